/*
 * Handles a web page's license and checkout actions. process reads one action parameter and routes
 * to a handler, and each handler reads request parameters, consults LicenseManager,
 * LicenseChecker, SettingsStore and the VelroniaPaymentGateway singleton, sets request attributes,
 * then forwards, redirects or reports an error. An order in progress is kept as a LicenseInfo in
 * the session, created by prepareOrder or replaced by updateOrder, and processPayment and
 * submitPayment read it back, so those steps need an earlier order step in the same session.
 * Payment details go into the gateway's PaymentHolder through copyFrom, and populateForm refills
 * the form from the order, the submitted parameters and that holder. isLicensed caches its outcome
 * as bits in a stored settings value.
 */
package com.velronia.wefmanager.web2;

import com.velronia.util.NetworkUtils;
import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.util.BitOps;
import com.velronia.util.FileUtils2;
import com.velronia.util.TextNormalizer;
import com.velronia.license.log.PerfLog;
import com.velronia.spg.PaymentHolder;
import com.velronia.spg.ProductInfo;
import com.velronia.spg.VelroniaPaymentGateway;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.LicenseChecker;
import com.velronia.wefmanager.cache.RateLookup;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.license.LicenseInfo;
import com.velronia.wefmanager.license.LicenseManager;
import unnamed.StringDecoder;

/**
 * Relies on ActionBase for request, response, dispatcher, forward, redirect and forwardError;
 * process is the only public entry point besides isLicensed.
 */
public class PaymentPage extends ActionBase {
	/**
	 * Shared by every instance and request thread; -1 means no positive rate has been seen yet,
	 * and loadCosts replaces a value only with a positive rate, so each field keeps the last
	 * positive rate it got.
	 */
	private static double cachedTrialCost = -1;
	private static double cachedUpgradeCost = -1;
	private static double cachedLicenseCost = -1;

	/**
	 * Redirects rather than forwards, so the browser makes a fresh request and request attributes
	 * set so far are not carried over.
	 */
	private void forwardToSummary() { 
		redirect( StringDecoder.F(""));	
	}
	
	/**
	 * An expiry time of 0 from getExpiryTime(false) is treated as having no license: the error
	 * page is shown and getLicenseInfo is never reached. Otherwise expiry, count and state values
	 * are exposed, and depending on the stored currency code one of two attributes gets a text
	 * while the other is blanked. currencyCode must be non-null here, or equals throws
	 * NullPointerException.
	 */
	private void showLicenseStatus() {
		LicenseManager lm = new LicenseManager();
		long expiryTime = lm.getExpiryTime(false);
		if ( expiryTime == 0) {
			forwardError (StringDecoder.F(""), StringDecoder.F(""));
			return;
		}
		LicenseInfo info = lm.getLicenseInfo();
		request.setAttribute(StringDecoder.F(""), FileUtils2.formatDate(expiryTime));	// expiry date
		request.setAttribute("", lm.getUserCount());									// current count
		request.setAttribute(StringDecoder.F(""), lm.isInstalled() + "");										// is installed
		request.setAttribute(StringDecoder.F(""), lm.getDaysRemaining());								// days remaining
		request.setAttribute(StringDecoder.F(""), lm.isExpiringSoon());									// is expiring soon

		if ( info.currencyCode.equals("")) {
			request.setAttribute(StringDecoder.F(""), StringDecoder.F(""));
			request.setAttribute(StringDecoder.F(""), "");
		} else {
			request.setAttribute(StringDecoder.F(""), "");
			request.setAttribute(StringDecoder.F(""), StringDecoder.F(""));
		}
		forward(StringDecoder.F(""));
	}
	
	// Action Methods
	private void dispatchHome() {
		// isLicensed may answer from the cached settings bits or run a full license check before
		// choosing between the details page and the pricing page.
		if ( isLicensed()) showLicenseDetails();
		else showPricing();
	}
	
	private void checkLicenseState() {
		LicenseManager lm = new LicenseManager();
		// A recent renewal shows a status page; otherwise a marker is put in the session before
		// the pricing page is shown.
		if ( lm.isRecentlyRenewed()) {
			request.setAttribute(StringDecoder.F(""), StringDecoder.F(""));
			forward(StringDecoder.F(""));
		} else {
			request.getSession().setAttribute("", StringDecoder.F(""));
			showPricing();
		}
	}
	
	private void activateLicense() {
		String serial = request.getParameter("");
		String name = request.getParameter(StringDecoder.F(""));
		LicenseChecker lc = new LicenseChecker();
		// Only a positive result from verify counts as accepted; zero or negative sends the user
		// to the error page without storing anything.
		int expirySit = lc.verify(serial, name, 0);
		if ( expirySit > 0) {
			try {
				SettingsStore.getInstance().setValue("", name, (short) 1);
				SettingsStore.getInstance().setValue("", serial, (short) 1);
				// Both values are saved before the limits reload and the redirect; a
				// ServiceException from any of these store calls skips the redirect and shows the
				// error page instead.
				SettingsStore.getInstance().save();
				LicenseLimits.getInstance().load(); // reload limits for the new license
				dispatcher.redirect(StringDecoder.F(""), request, response);
			} catch(ServiceException e) {
				forwardError (StringDecoder.F(""), 
		    			"");
	 			return;
			}
		} else {
			forwardError (StringDecoder.F(""), 
	    			"");	
		}
	}
	
	
	private void resetLicense() {
		LicenseManager lm = new LicenseManager();
		// The refresh runs before the redirect, so the summary request sees the refreshed license.
		lm.refreshLicense();			
		forwardToSummary();
	}
	
	private void showPricing() {		
		// The pricing key switches to a second value only when a session attribute is present and
		// equals a given text; prepareOrder repeats the same test when building a non-initial
		// order.
		String key = StringDecoder.F("");
		if ( request.getSession().getAttribute("") != null && request.getSession().getAttribute("").equals(StringDecoder.F(""))) {
			key = StringDecoder.F("");
		}
		// The first argument is a seat count, as in the other getCost calls where info.userCount
		// is passed; both prices are formatted with FileUtils2.formatAmount before going to the
		// page.
		float p = VelroniaPaymentGateway.getInstance().getCost(0, key, 0, StringDecoder.F(""));
		float p2 = VelroniaPaymentGateway.getInstance().getCost(1, "", 0, "");
		String s1 = FileUtils2.formatAmount(p);
		String s2 = FileUtils2.formatAmount(p2);
		
		request.setAttribute(StringDecoder.F(""), s1);
		request.setAttribute(StringDecoder.F(""), s2);
		PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.F(""));
		
		forward(StringDecoder.F(""));
	}
	
	private void savePaymentDetails() {
		// Passing null means copyFrom sets no order flag and no license count on the holder.
		PaymentHolder pd = copyFrom((LicenseInfo) null);
		try {
			VelroniaPaymentGateway paymentGateway2 = VelroniaPaymentGateway.getInstance();
			paymentGateway2.setPaymentHolder(pd);
			paymentGateway2.savePaymentInfo();
			// Reached only when savePaymentInfo did not throw; on either exception the message
			// goes into a request attribute and populateForm(null) refills the form.
			forwardToSummary();
		} catch (ServiceException e) {
			request.setAttribute("", e.getMessage());
 			populateForm(null);
		} catch (CodedException e) {
			request.setAttribute("", StringDecoder.F("") + e.getMessage());
 			populateForm(null);
		}
	}
	
	
	private void processPayment() {
		// Ensure all required data is present
		LicenseInfo info = (LicenseInfo) request.getSession().getAttribute("");
		if ( info == null) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.F(""));
 			showCheckoutError();
			return;
		}

		LicenseManager licman = new LicenseManager(); 
		// The order is saved to LicenseManager before purchase2 runs, so the stored license info
		// holds the order whether or not the purchase succeeds.
		licman.saveLicenseInfo(info);
 		if ( PerfLog.isDebugEnabled2("")) PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.F("") + info.summarize());
		
		// A null product means no answer and sends the user back to pricing with an error;
		// otherwise status 1 counts as success and any other status shows the product's message on
		// the pricing page.
		ProductInfo product = licman.purchase2(info);
		if ( product == null) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.F(""));
			request.setAttribute("", StringDecoder.F(""));
 			showPricing();
			return;
		}
		
		if ( product.getStatus() == 1) {
			PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.F(""));
			forwardToSummary();
		} else {
			PerfLog.log3(PerfLog.WARN, "", StringDecoder.F("") + product.getMessage());
			request.setAttribute("", StringDecoder.F("") + product.getMessage());
			showPricing();
			return;
		}
	}

	/**
	 * Reads two stored values and leaves the comparison to the gateway; isLicensed uses it for
	 * check results other than 2.
	 */
	boolean isGrandfathered2() {
		String refDate = SettingsStore.getInstance().getValue("");
		String grandfatherDate = SettingsStore.getInstance().getValue("");
		return VelroniaPaymentGateway.getInstance().isGrandfathered(refDate, grandfatherDate);
	
	}
	
	private void prepareOrder(boolean isInitial, LicenseInfo info) {
		// A negative cost for one seat is taken as a pricing failure, and the method returns to
		// pricing before creating or changing any session order.
		float p = VelroniaPaymentGateway.getInstance().getCost(1, "", 0, "");
		if ( p < 0) {		
			request.setAttribute("", StringDecoder.F(""));
 			showPricing();
 			return;
 		}
		
		// A new order is put in the session before its fields are filled, so the fields set below
		// land on the session object itself.
		if ( info == null) {
			info = new LicenseInfo();
			request.getSession().setAttribute("", info);
		}
		info.initialOrder = isInitial;
		// Only the presence of the parameter matters, not its value.
		info.activated = (request.getParameter(StringDecoder.F("")) != null);
		
		if ( isInitial) {
			if ( request.getParameter(StringDecoder.F("")) != null) info.currencyCode = request.getParameter(StringDecoder.F(""));
			// Integer.parseInt throws NumberFormatException if the submitted count is not a
			// number.
			if ( request.getParameter("") != null) info.userCount = Integer.parseInt(request.getParameter(""));	
			info.expiryTime  = new LicenseManager().computeExpiryTime("", info.currencyCode);
			if ( info.currencyCode.equals("")) {
				info.price = VelroniaPaymentGateway.getInstance().getCost(info.userCount, "", 0, "");	
				info.serial   =  "";  
				info.email    =  "";
				info.reference = FileUtils2.formatAmount(info.price) + StringDecoder.F("");		
				info.label = info.userCount + StringDecoder.F("");
				// Per-seat note: a price of 500 for 10 seats gives formatAmount(50); with a count
				// of 0 the float division yields Infinity or NaN instead of throwing.
				info.note = FileUtils2.formatAmount(info.price/info.userCount) + StringDecoder.F("");			
			} else {
				// The per-seat note in this branch comes from a separate getCost call for the same
				// count rather than from info.price.
				info.price = VelroniaPaymentGateway.getInstance().getCost(info.userCount, "", 0, "");	 	 		
				info.serial   =  "";  
				info.email    =  "";
				info.reference = FileUtils2.formatAmount(info.price) + StringDecoder.F("");	
				info.label = info.userCount + StringDecoder.F("");
				float p4 = VelroniaPaymentGateway.getInstance().getCost(info.userCount, "", 0, "");
				info.note = FileUtils2.formatAmount(p4/info.userCount) + StringDecoder.F("");					
			}
			info.licenseModel = "";
		} else if ( request.getParameter(StringDecoder.F("")) != null && request.getParameter(StringDecoder.F("")).equals(StringDecoder.F(""))) {
			info.currencyCode = "";
			info.userCount    	 = 0;
			info.label	 = "";
			info.price = VelroniaPaymentGateway.getInstance().getCost(0, "", 0, "");
			info.serial   =  "";  
			info.email    =  "";
			info.reference = FileUtils2.formatAmount(info.price);
			info.note = null;
			info.licenseModel = "";
		} else {
			// The same pricing-key choice as in showPricing, and the chosen key is stored as the
			// order's licenseModel.
			String key = StringDecoder.F("");
			if ( request.getSession().getAttribute("") != null && request.getSession().getAttribute("").equals(StringDecoder.F(""))) {
				key = StringDecoder.F("");
			}
			info.currencyCode = "";
			info.userCount    	 = 0;
			info.label	 = "";
			info.price = VelroniaPaymentGateway.getInstance().getCost(0, key, 0, StringDecoder.F(""));
			info.serial   =  "";  
			info.email    =  "";
			info.reference = FileUtils2.formatAmount(info.price);
			info.note = null;
			info.licenseModel = key;
		}
		
		// The form is filled before the forward so the page sees the order and payment attributes.
		populateForm(info);
		forward(StringDecoder.F(""));


	}
	
	
	/**
	 * Null or empty gives an empty string and anything shorter than 5 characters is returned
	 * unchanged. Otherwise the last four characters are kept: for a 16-character number len is 12,
	 * FileUtils2.pad with 'X' supplies the first 12 and substring(12) the last 4.
	 */
	private String maskCardNumber(String cardNumber) {
		if ( cardNumber == null || cardNumber.isEmpty()) return "";
		if ( cardNumber.length() < 5) return cardNumber;
		int len = cardNumber.length() - 4;
		return FileUtils2.pad("", len, 'X') + cardNumber.substring(len);
	}
	
	
	// Recomputes the order after the stored license's count or currency code changed
	private void updateOrder() {
		// The stored license info is changed in place; the old count and currency code are kept
		// first so the change can be detected after the parameters overwrite them.
		LicenseManager licman = new LicenseManager();
		LicenseInfo info = licman.getLicenseInfo();
		int oldUserCount = info.userCount;
		String oldCurrencyCode = info.currencyCode;
		// Any other licenseModel, including null, is replaced with a fixed value and logged as a
		// warning.
		if ( info.licenseModel == null || !info.licenseModel.equals("")) {
			info.licenseModel = "";
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.F(""));
		}
		info.activated = (request.getParameter(StringDecoder.F("")) != null);
		// A missing currency parameter leaves currencyCode null, and the equals calls below would
		// then throw NullPointerException; a missing or non-numeric count makes parseInt throw.
		info.currencyCode   =  request.getParameter(StringDecoder.F(""));
		info.userCount    	 = Integer.parseInt(request.getParameter(""));
		
		// No change in count or currency code, and license is not expiring soon.
		if ( !licman.isExpiringSoon() && oldCurrencyCode.equals(info.currencyCode) && oldUserCount == info.userCount) {
			// Nothing changed and no renewal is due, so the info is saved as it is and no new
			// price is worked out.
			licman.saveLicenseInfo(info);
			forwardToSummary();		
 			return;
		}
 			
		LicenseChecker lc2 = new LicenseChecker();
		// The parsed expiry is used only by the seat-increase branches to set the new expiry time.
		long refDate = lc2.parseExpiry(SettingsStore.getInstance().getValue(""), true);

		if ( info.currencyCode.equals("")) {
			float p;
			// Three cases: a license near expiry is repriced in full for the new count with a
			// fresh expiry; a larger count is priced only for the added seats up to the current
			// expiry (10 to 15 seats prices 5); any other change is repriced in full for the new
			// count.
			if ( licman.isExpiringSoon()) {
				info.expiryTime  = licman.computeExpiryTime(info.licenseModel, info.currencyCode);
				p = VelroniaPaymentGateway.getInstance().getCost(info.userCount, "", 0, "");
				info.reference = FileUtils2.formatAmount(p) + StringDecoder.F("");			
			} else if ( info.userCount > oldUserCount) {
				p = VelroniaPaymentGateway.getInstance().getCost(info.userCount - oldUserCount, "", licman.getExpiryTime(false), "");
				info.upgrade = true;
				// For an increase, tag holds the full price for the new count while reference
				// holds only the cost of the added seats.
				info.tag = FileUtils2.formatAmount(VelroniaPaymentGateway.getInstance().getCost(info.userCount, "", 0, "")) + StringDecoder.F("");	
				info.reference = FileUtils2.formatAmount(p) ;
				info.expiryTime = 	FileUtils2.adjustTime(refDate);
			} else {
				p = VelroniaPaymentGateway.getInstance().getCost(info.userCount, "", 0, "");
				info.reference = FileUtils2.formatAmount(p) + StringDecoder.F("");
				info.expiryTime  = licman.computeExpiryTime(info.licenseModel, info.currencyCode);		
			}
			info.price = p;
			info.serial   =  "";  
			info.email    =  ""; 
			info.label = info.userCount + StringDecoder.F("");
			// The note divides info.price by the new count, so for an increase it spreads the
			// added-seat cost over all seats: 250 for 5 added seats on 15 seats gives 250/15.
			info.note = FileUtils2.formatAmount(info.price/info.userCount) + StringDecoder.F("");			
		} else {
			float p;
			if ( licman.isExpiringSoon()) {
				p = VelroniaPaymentGateway.getInstance().getCost(info.userCount, "", 0, "");
				info.expiryTime  = licman.computeExpiryTime(info.licenseModel, info.currencyCode);
				info.reference = FileUtils2.formatAmount(p) + StringDecoder.F("");
			} else if ( info.userCount > oldUserCount) {
				p = VelroniaPaymentGateway.getInstance().getCost(info.userCount - oldUserCount, "", licman.getExpiryTime(false), "");
				info.upgrade = true;
				info.tag = FileUtils2.formatAmount(VelroniaPaymentGateway.getInstance().getCost(info.userCount, "", 0, "")) + StringDecoder.F("");
				info.reference = FileUtils2.formatAmount(p);
				info.expiryTime = FileUtils2.adjustTime(refDate);
			} else {
				p = VelroniaPaymentGateway.getInstance().getCost(info.userCount, "", 0, "");
				info.reference = FileUtils2.formatAmount(p) + StringDecoder.F("");
				info.expiryTime  = licman.computeExpiryTime(info.licenseModel, info.currencyCode);
			}
			info.price = p;
			info.serial   =  "";  
			info.email    =  ""; 
			info.label = info.userCount + StringDecoder.F("");
			// Unlike the other branch, the note here always uses the full price for the whole
			// count: 750 for 15 seats gives 50, even when price holds only the upgrade cost.
			float p5 = VelroniaPaymentGateway.getInstance().getCost(info.userCount, "", 0, "");
			info.note = FileUtils2.formatAmount(p5/info.userCount) + StringDecoder.F("");			
		}
		// The changed order goes to the session only; it reaches LicenseManager when
		// processPayment saves it.
		request.getSession().setAttribute("", info);
		
		populateForm(info);
		forward(StringDecoder.F(""));	
	}
	

	/**
	 * The raw parameter is sanitized and then must pass requireAscii, which can throw
	 * CodedException; every caller catches that and either falls back to the raw parameter or
	 * shows an error.
	 */
	private String getCompanyName() throws CodedException {
		String originalStr = request.getParameter("");
		String company = FileUtils2.sanitize(originalStr);
		company = (new TextNormalizer()).requireAscii(company);
		PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.F("")+ company);
		return company;
	}
	
	// ------------------- 
	// Checkout action functions
	// -------------------

	public boolean isLicensed() {
		// The default of 0 means no bit is set on a fresh install, so the full check runs.
		long extendedSettings = SettingsStore.getInstance().getLong("", 0L);
		boolean validSerial = BitOps.hasLongBits(extendedSettings, 1L);
		boolean validLicense = BitOps.hasLongBits(extendedSettings, 2L);  
		
		// Bit 1 caches a positive result, bit 2 a negative one
		if ( validSerial || validLicense) return validSerial;
		
		boolean isValid = false;
		// A result above 1 other than 100 passes: exactly 2 is valid at once, and any other such
		// value (for example 3) depends on isGrandfathered2; 0, 1, negatives and 100 are invalid.
		int ret = (new LicenseChecker()).checkStatus(false);
		if ( ret > 1 && ret != 100) {
			
			if ( ret == 2) {
				PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.F(""));
				isValid = true;
			} else {
				PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.F(""));
				isValid = isGrandfathered2();
				PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.F("") + isValid);
			}
			
		} else {
			PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.F(""));
			isValid = false;
		}

		// Update bitmask
		long newExtendedSettings = BitOps.setLongBits(extendedSettings, isValid? 1 : 2);
		try {
			PerfLog.log3(PerfLog.INFO, this, StringDecoder.F("")+extendedSettings + StringDecoder.F("")+newExtendedSettings);
			SettingsStore.getInstance().setValue("", newExtendedSettings +"", (short) 2); 
			SettingsStore.getInstance().save();
		}catch(ServiceException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.F("")+ e.getMessage());
		}
		
		return isValid;
	}
	
	
	private void showSeatCount2() {
    	forward(StringDecoder.F("")); 
	}	
	
	private void showCheckoutError() {
		// Sets an error message, then reuses the pricing page.
		request.setAttribute("", StringDecoder.F(""));
		showPricing();
	}
	
	private void submitPayment() {
		// Without an order in the session there is nothing to pay for, so the pricing page shows a
		// checkout error.
		LicenseInfo info = (LicenseInfo) request.getSession().getAttribute("");
		if ( info == null) {
			showCheckoutError();
			return;
		}	

		try {
			// Run only to validate the company name; on failure the order is redisplayed through
			// prepareOrder's non-initial branches, which reset its count, label and price.
			getCompanyName();
		} catch(CodedException e) {
			request.setAttribute("", StringDecoder.F(""));
 			prepareOrder(false, info);
			return;
		}
		
		// The holder is saved only after the company name passed validation; any save failure also
		// goes back through prepareOrder with the message set.
		PaymentHolder pd = copyFrom(info);
		
		try {
			VelroniaPaymentGateway paymentGateway2 = VelroniaPaymentGateway.getInstance();
			paymentGateway2.setPaymentHolder(pd);
			paymentGateway2.savePaymentInfo();
		} catch (ServiceException e) {
			request.setAttribute("", e.getMessage());
 			prepareOrder(false, info);
			return;
		} catch (CodedException e) {
			request.setAttribute("", StringDecoder.F("") + e.getMessage());
 			prepareOrder(false, info);
			return;
		}
				
		finishOrder(info);
	}

	
	/**
	 * Starts from the gateway's current holder so fields not overwritten here, such as a stored
	 * card number, are kept; a new holder is made only when the gateway has none.
	 */
	private PaymentHolder copyFrom(LicenseInfo info) {
		String company;
		PaymentHolder pd = VelroniaPaymentGateway.getInstance().getPaymentHolder();
		if ( pd == null) pd = new PaymentHolder();		
		pd.setAddress1(request.getParameter(StringDecoder.F("")));
		pd.setAddress2(request.getParameter(StringDecoder.F("")));
		pd.setBillingEmail(request.getParameter(StringDecoder.F("")));
		pd.setCardHolderName(request.getParameter(StringDecoder.F("")));
	    // A missing card parameter, or one starting with a given prefix, counts as the masked
	    // value and leaves the stored number in place.
	    if ( request.getParameter(StringDecoder.F("")) == null || request.getParameter(StringDecoder.F("")).startsWith(StringDecoder.F(""))) {
	    	if ( info != null) info.enabled = true;	// keep the stored card number
	    } else {
	    	// false makes populateForm show the stored number unmasked, since the user entered a
	    	// new one.
	    	if ( info != null) info.enabled = false;
	    	pd.setCardNumber(request.getParameter(StringDecoder.F("")));
	    }
		// Card type, expiry month and expiry year go through Integer.parseInt and throw
		// NumberFormatException when absent or not numeric, before the holder is returned.
		pd.setCardType(Integer.parseInt(request.getParameter(StringDecoder.F(""))));
		pd.setCity(request.getParameter(StringDecoder.F("")));
	
		try {
			company = getCompanyName();
		} catch (CodedException e) {
			// When the name fails validation the raw parameter is stored instead.
			company = request.getParameter("");
		}
		pd.setCompany(company);
		
		pd.setContactFn(request.getParameter(StringDecoder.F("")));
		pd.setContactLn(request.getParameter(StringDecoder.F("")));
		pd.setContactMi(request.getParameter(StringDecoder.F("")));
		pd.setCountry(request.getParameter(StringDecoder.F("")));
		pd.setEmail(request.getParameter(StringDecoder.F("")));
		pd.setExpMonth(Integer.parseInt(request.getParameter(StringDecoder.F(""))));	
		pd.setExpYear(Integer.parseInt(request.getParameter(StringDecoder.F(""))));		
		pd.setJobTitle(request.getParameter(StringDecoder.F("")));		
		pd.setLearnedHow(StringDecoder.F(""));
		// The license count is copied only when an order is given; savePaymentDetails passes null.
		if ( info != null) pd.setLicCount(info.userCount);		
		pd.setPhone(request.getParameter(StringDecoder.F("")));		
		pd.setSecurityCode(request.getParameter(StringDecoder.F("")));
		pd.setState(request.getParameter(StringDecoder.F("")));
		pd.setZip(request.getParameter(StringDecoder.F("")));
		
		return pd;
	
	}
	

	private void showLicenseDetails() {
		String NA = StringDecoder.F("");
		String colorTag = StringDecoder.F("");
		
		// Combines the base class's request info with the local host name.
		String requestInfo = getRequestInfo() + StringDecoder.F("") + NetworkUtils.getHostName2() +  StringDecoder.F("") ;
		
		// Costs are refreshed into the static fields first; each one is shown formatted only if
		// positive, otherwise as the not-available text.
		loadCosts(); // cache costs
		if ( cachedUpgradeCost > 0) request.setAttribute(StringDecoder.F(""), FileUtils2.formatAmount(cachedUpgradeCost));
		else request.setAttribute(StringDecoder.F(""), NA);
	 	if ( cachedLicenseCost > 0) request.setAttribute(StringDecoder.F(""), FileUtils2.formatAmount(cachedLicenseCost));	
	 	else request.setAttribute(StringDecoder.F(""), NA);	 	
   		if ( cachedTrialCost > 0) request.setAttribute(StringDecoder.F(""), FileUtils2.formatAmount(cachedTrialCost));
   		else request.setAttribute(StringDecoder.F(""), NA);
		request.setAttribute(StringDecoder.F(""), colorTag + StringDecoder.F(""));
		request.setAttribute(StringDecoder.F(""), colorTag + StringDecoder.F(""));
		request.setAttribute(StringDecoder.F(""), colorTag + StringDecoder.F(""));
		request.setAttribute(StringDecoder.F(""), StringDecoder.F(""));
   		request.setAttribute(StringDecoder.F(""), requestInfo);
   		request.setAttribute("", LicenseLimits.getInstance().getLicenseLevel());
		PerfLog.log3(PerfLog.DEBUG, "",  StringDecoder.F(""));
		forward(StringDecoder.F(""));
	}

	private void finishOrder(LicenseInfo info) {
		// The form is filled from the order and holder before the forward.
		populateForm(info);
		forward(StringDecoder.F(""));	
	}
	

	private void loadCosts() {
		// Looks up three rate ids; a result of 0 or less leaves the earlier cached value, so a
		// failed lookup never overwrites a known cost.
		RateLookup sr = new RateLookup();
		double c = sr.getRate(28, 1);
		if ( c > 0) cachedTrialCost = c;		
		c = sr.getRate(33, 1);
		if ( c > 0) cachedUpgradeCost = c;		
		c = sr.getRate(34, 1);
		if ( c > 0) cachedLicenseCost = c;
		PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.F("")+ cachedTrialCost + StringDecoder.F("")+ cachedUpgradeCost + StringDecoder.F("")+ cachedLicenseCost);
	}


	@Override
	/**
	 * This is the single point where all actions will come to.  
	 */
	public boolean process() {
		// The base class runs first; its return value is ignored and this method always returns
		// true.
		super.process();
		// Actions are checked in order and the first match wins; a missing or unmatched action
		// falls through to dispatchHome.
		String requestedAction = request.getParameter(StringDecoder.F(""));
		request.setAttribute("", SettingsStore.getInstance().getValue(""));
		PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.F(""));
		if ( requestedAction != null && requestedAction.equals(StringDecoder.F(""))) {
			activateLicense();
		} else if ( requestedAction != null && requestedAction.equals(StringDecoder.F(""))) {
			showSeatCount2();
		} else if ( requestedAction != null && requestedAction.equals(StringDecoder.F(""))) {
			prepareOrder(false, null);
		} else if ( requestedAction != null && requestedAction.equals(StringDecoder.F(""))) {
			prepareOrder(true, null);
		} else if ( requestedAction != null && requestedAction.equals(StringDecoder.F(""))) {
			showSeatCount();
		} else if ( requestedAction != null && requestedAction.equals(StringDecoder.F(""))) {
			submitPayment();
		} else if ( requestedAction != null && requestedAction.equals(StringDecoder.F(""))) {
			showLicenseStatus();
		} else if ( requestedAction != null && requestedAction.equals(StringDecoder.F(""))) {
			resetForm();
		} else if ( requestedAction != null && requestedAction.equals(StringDecoder.F(""))) {
			savePaymentDetails();
		} else if ( requestedAction != null && requestedAction.equals(StringDecoder.F(""))) {
			updateOrder();
		} else if ( requestedAction != null && requestedAction.equals(StringDecoder.F(""))) {
			processPayment();
		} else if ( requestedAction != null && requestedAction.equals(StringDecoder.F(""))) {
			checkLicenseState();
		} else if ( requestedAction != null && requestedAction.equals(StringDecoder.F(""))) {
			resetLicense();		
		} else {
			dispatchHome();
		}
		return true;
	}

	// Copies the order, the submitted form fields and the stored payment details into request attributes
	private void populateForm(LicenseInfo info) {
		
		// Order fields go to the page; the note is set only when non-null, the upgrade flag and
		// tag only for seat increases, and the expiry date only when positive.
		if ( info != null) {
			request.setAttribute(StringDecoder.F(""), info.serial);
			request.setAttribute(StringDecoder.F(""), info.email);
 			request.setAttribute(StringDecoder.F(""), info.reference);
			request.setAttribute(StringDecoder.F(""), info.label);
			if ( info.note != null) request.setAttribute(StringDecoder.F(""), info.note);
			if ( info.upgrade) {
				request.setAttribute(StringDecoder.F(""), StringDecoder.F(""));
				request.setAttribute(StringDecoder.F(""), info.tag);
			}        	
 			if ( info.expiryTime > 0) request.setAttribute(StringDecoder.F(""), FileUtils2.formatDate(info.expiryTime));
			
			if ( PerfLog.isDebugEnabled2("")) PerfLog.log3(PerfLog.DEBUG, "", info.summarize());
       	} else {
        	// With no order a single fixed attribute is set instead of the order fields.
        	request.setAttribute(StringDecoder.F(""), StringDecoder.F(""));
        }
		
		String company;
		try {
			// The company is the validated name, or the raw parameter when validation throws.
			company = getCompanyName();
			if ( PerfLog.isDebugEnabled2("") && !company.equals(request.getParameter(""))) {
				PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.F("") + request.getParameter(""));
			}
		} catch(CodedException e) {
			company = request.getParameter("");
		}

		// Each submitted field is echoed back only when present, so a field missing from the
		// request is not set from the parameters.
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter("") != null) request.setAttribute("", company);
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		if ( request.getParameter(StringDecoder.F("")) != null) request.setAttribute(StringDecoder.F(""), request.getParameter(StringDecoder.F("")));
		
		// Fill the rest from the stored payment details
		VelroniaPaymentGateway pg = VelroniaPaymentGateway.getInstance();
		PaymentHolder pd = pg.getPaymentHolder();
		
		// Without a stored holder the stored payment fields are left unset.
		if ( pd == null) return;
		request.setAttribute(StringDecoder.F(""), pd.getAddress1());
		request.setAttribute(StringDecoder.F(""), pd.getAddress2());
		request.setAttribute(StringDecoder.F(""), pd.getBillingEmail());
		request.setAttribute(StringDecoder.F(""), pd.getCardHolderName());
		request.setAttribute(StringDecoder.F(""), pd.getCardNumber());
		// Masked when there is no order or the order kept the stored card; for an order with a
		// newly entered number the number is shown as typed.
		if ( info == null || info.enabled ) {
			request.setAttribute(StringDecoder.F(""), maskCardNumber(pd.getCardNumber()));
		} else {
			request.setAttribute(StringDecoder.F(""), pd.getCardNumber());
		}
		request.setAttribute(StringDecoder.F(""), pd.getCardType()  + "");
		request.setAttribute(StringDecoder.F(""), pd.getCardTypeStr());
		request.setAttribute(StringDecoder.F(""), pd.getCity());
		request.setAttribute("", pd.getCompany());
		request.setAttribute(StringDecoder.F(""), pd.getContactFn());
		request.setAttribute(StringDecoder.F(""), pd.getContactLn());
		request.setAttribute(StringDecoder.F(""), pd.getContactMi());
		request.setAttribute(StringDecoder.F(""), pd.getCountry());
		request.setAttribute(StringDecoder.F(""), pd.getEmail());		
		request.setAttribute(StringDecoder.F(""), pd.getCardExpDateStr());
		request.setAttribute(StringDecoder.F(""), pd.getExpMonth()  + "");
		request.setAttribute(StringDecoder.F(""), pd.getExpYear() + "");		
		request.setAttribute(StringDecoder.F(""), pd.getJobTitle());			
		request.setAttribute(StringDecoder.F(""), pd.getLearnedHow());			
		request.setAttribute(StringDecoder.F(""), pd.getPhone());		
		request.setAttribute(StringDecoder.F(""), pd.getSecurityCode());
		request.setAttribute(StringDecoder.F(""), pd.getState());
		request.setAttribute(StringDecoder.F(""), pd.getZip());
	}


	private void resetForm() {
		// With no order the form is filled only from the parameters and the stored holder.
		populateForm(null);
		forward(StringDecoder.F(""));	
	}

	private void showSeatCount() {
		// A stored count of 0 falls back to the registry size minus one: 4 items give 3. With an
		// empty registry the result is -1 and, like 0, is not put on the page.
		int count = SettingsStore.getInstance().getInt("", 0);
		if ( count == 0) {
			count = ItemRegistry.getInstance().getItems().size() - 1;
		}
    	if ( count > 0) request.setAttribute(StringDecoder.F(""), count + "");
    	forward(StringDecoder.F(""));	
	}
	
}
