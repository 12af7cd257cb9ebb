package com.velronia.wefmanager.license;

import com.velronia.license.log.PerfLog;
import com.velronia.spg.ProductInfo;
import com.velronia.spg.PurchaseHolder;
import com.velronia.spg.VelroniaPaymentGateway;
import com.velronia.errors.ServiceException;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.util.BitOps;
import com.velronia.util.FileUtils2;
import com.velronia.util.NetworkUtils;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.LicenseChecker;
import com.velronia.wefmanager.cache.MailSender;
import com.velronia.wefmanager.cache.ReportMailer;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.web2.PaymentPage;

import java.util.Calendar;
import java.util.Date;

import unnamed.StringDecoder;

/**
 * Manages interaction with the Velronia payment gateway. Knows how to transform 
 * an entry in the LicenseInfo object to a ProductInfo object and places orders 
 * with the payment gateway.  
 * 
 */
public class LicenseManager {


	/**
	 * Renews the license if it is due for renewal.  
	 * @return -1 when the license is not installed, not purchased or the daily cutoff 
	 *         has not passed yet; the purchase result (1 approved, 2 failed) when the 
	 *         license is expiring soon; 3 otherwise
	 */
	public int refreshLicense() {
		
		if ( isInstalled() == false ) {
			return -1;
		}
		
		if ( getLicenseType() != 2 ) {
			return -1;
		}
		
		if ( isPastDailyCutoff() == false ) {
			return -1;
		}
		
		if ( isExpiringSoon() ) {
			return purchaseLicense(0);
		}
		
		if ( isDueForRenewal() ) {
			int discount = 0;
			long expiryTime = com.velronia.wefmanager.cache.LicenseManager.getInstance().fetchExpiry(false);
			boolean expiredInThePast = expiryTime > System.currentTimeMillis();
			if ( expiredInThePast ) {
				discount = 10;
			}
			purchaseLicense(discount);
		}
		
		// the result of a renewal started here is not reported
		return 3;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	//
	//                Attributes that forward to configuration store
	//
	///////////////////////////////////////////////////////////////////////////////
	/**
	 * @return the users purchased for server edition
	 */
	public int getUserCount() {
		if ( isServerEdition() == false ) {
			return 0;
		}
		
		return SettingsStore.getInstance().getInt("userCount", 0);
	}
	
	
	public boolean isExtended() {
		long settings = SettingsStore.getInstance().getLong("flags", 0L);
		return BitOps.hasLongBits(settings, 16L);
	}
	
	
	
	/**
	 * Sends e-mail to the admin with the receipt and the new expiry date
	 */
	private void sendActivationEmail(long newServerEditionExpiry, long newWindowsEditionExpiry, String receipt) {
		String to = SettingsStore.getInstance().getString("adminEmail");
		String subject = StringDecoder.decode("");
		String edition = isServerEdition() ? StringDecoder.decode("") : StringDecoder.decode("");
		String content = ReportMailer.getInstance().buildMailHeader(); 
		content += StringDecoder.decode("") + edition + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("") + NetworkUtils.getHostName2() + "\r\n";
		content += StringDecoder.decode("") + receipt + "\r\n";

		if ( isServerEdition()) {
			content += StringDecoder.decode("") + FileUtils2.formatDate(newServerEditionExpiry);
		} else {
			content += StringDecoder.decode("") + FileUtils2.formatDate(newWindowsEditionExpiry);
		}
		new MailSender().sendToAdmin(to, subject, content);
	}
	
	/**
	 * Returns one of the license models below. 
	 *  
	 *   1 (evaluation)
	 *   2 (purchased)
	 */
	public int getLicenseType() {
		long settings = SettingsStore.getInstance().getLong("flags", 0L);
		boolean evalX = BitOps.hasLongBits(settings, 1L);
		boolean evalY = BitOps.hasLongBits(settings, 2L);
		
		if ( evalX || evalY ) {
			return evalX ? 1 : 2;
		}
		
		PaymentPage page = new PaymentPage();
		if ( page.isLicensed() ) {
			return 1; 
		}
		
		return 2;
	}
	
	
	public boolean isRecentlyRenewed() {

		if ( isServerEdition() ) {
			return false;
		}
		
		if ( LicenseLimits.getInstance().getLicenseLevel() != 3 ) {
			return false;
		}
		
		long expiry = com.velronia.wefmanager.cache.LicenseManager.getInstance().fetchExpiry(false);
		long oneMonthAgo = System.currentTimeMillis() - 2592000000L;
		if ( expiry > oneMonthAgo ) {
			return true;
		}
		return false;
	}
	

	
	/**
	 * Returns the expiration time of the server edition license
	 * @return 0 if this is not the server edition. 
	 */
	public long getExpiryTime(boolean decrypt) {
		if ( isServerEdition() == false ) {
			return 0L;
		}
		
		LicenseChecker checker = new LicenseChecker();
		return checker.parseExpiry(SettingsStore.getInstance().getString(""), decrypt );
	}
	
	/**
	 * Prices the license, applies the discount and places the order with the payment gateway. 
	 * @param discountPercent discount applied when between 1 and 99
	 * @return 1 when the purchase was approved, 2 otherwise
	 */
	private int purchaseLicense(int discountPercent) {
		LicenseInfo info = getLicenseInfo();
		if ( info.licenseModel.equals(StringDecoder.decode("")) || info.licenseModel.equals(StringDecoder.decode("")) ) {
			info.licenseModel = "";
		}
		
		info.price = VelroniaPaymentGateway.getInstance().getCost(info.userCount, info.licenseModel, 0L, info.currencyCode);
		if ( info.price <= 0.0F ) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
			sendErrorEmail(StringDecoder.decode(""));
			return 2;
		}
		
		if ( discountPercent > 0 && discountPercent < 100 ) {
			info.price -= info.price * discountPercent / 100.0F;
		}
		
		info.expiryTime = computeExpiryTime(info.licenseModel, info.currencyCode);
		String expiry = FileUtils2.formatTimestamp(info.expiryTime);
		PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + expiry);
		
		ProductInfo product = purchase2(info);
		if ( product == null ) {
			sendErrorEmail(StringDecoder.decode(""));
			return 2;
		}
		
		if ( product.getStatus() == 1 ) {
			sendActivationEmail(product.getExpirationDate(), product.getSuppExpDate(), product.getReceiptNum());
			com.velronia.wefmanager.cache.LicenseManager.getInstance().resetFetchTime();
			com.velronia.wefmanager.cache.LicenseManager.getInstance().fetchExpiry(false);
			return 1;
		}
		
		if ( product.getStatus() == -1 ) {
			sendErrorEmail(StringDecoder.decode(""));
		} else if ( product.getStatus() == 2 ) {
			sendErrorEmail(StringDecoder.decode(""));
		} else if ( product.getStatus() == 3 ) {
			sendErrorEmail(StringDecoder.decode(""));
		} else if ( product.getStatus() == 4 ) {
			sendErrorEmail(product.getMessage());
		}
		return 2;
	}
	
	/**
	 * Returns true if the server edition of WEF is expiring soon
	 */
	public boolean isExpiringSoon() {
		if ( isServerEdition() == false ) {
			return false;
		}
		
		int days = getDaysRemaining();
		int warningIntervalInDays = isExtended() ? 3 : 5;
		if ( days <= warningIntervalInDays ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true once the current time is past 8:00 today
	 */
	boolean isPastDailyCutoff() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 8);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);

		long threshold = c.getTimeInMillis();
		if ( System.currentTimeMillis() > threshold ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the license details stored in the settings
	 */
	public LicenseInfo getLicenseInfo() {
		LicenseInfo info = new LicenseInfo();
		long settings = SettingsStore.getInstance().getLong("flags", 0L);
		
		// One bit
		info.activated = BitOps.hasLongBits(settings, 4L);

		// One bit
		info.serverEdition = BitOps.hasLongBits(settings, 8L);
		
		// One bit
		if ( BitOps.hasLongBits(settings, 16L)) {
			info.currencyCode = "";
		} else {
			info.currencyCode = "";
		}
		
		info.licenseModel = SettingsStore.getInstance().getString("licModel");
		info.userCount = SettingsStore.getInstance().getInt("userCount", 0);
		return info;
	}



	/**
	 * Sends an error notice by e-mail to the admin
	 */
	private void sendErrorEmail(String notice) {
		String to = SettingsStore.getInstance().getString("adminEmail");
		String subject = StringDecoder.decode("");
		String edition = isServerEdition() ? StringDecoder.decode("") : StringDecoder.decode("");
		String content = ReportMailer.getInstance().buildMailHeader(); 
		content += StringDecoder.decode("") + edition + StringDecoder.decode("") + StringDecoder.decode("") +
		StringDecoder.decode("") + NetworkUtils.getHostName2() + "\r\n" + StringDecoder.decode("") + notice;
		new MailSender().sendToAdmin(to, subject, content);
	}

	/**
	 * @return true when the activation flag is set
	 */
	public boolean isInstalled() {
		long settings = SettingsStore.getInstance().getLong("flags", 0L);
		return BitOps.hasLongBits(settings, 4L);
	}

	/**
	 * Purchases the license through the payment gateway and stores the result in the settings
	 * @param info
	 */
	public ProductInfo purchase2(LicenseInfo info) {
		String description;
		String company = SettingsStore.getInstance().getStringOrDefault("company", StringDecoder.decode("")).trim();
		String serial = SettingsStore.getInstance().getStringOrDefault("", StringDecoder.decode("")).trim();

		long serverEditionExpiry;
		long windowEditionExpiry;
		int userCount;
		float price;
		
		if ( info.serverEdition == true ) {
			userCount  = info.userCount;
			price = info.price;
			if ( isExtended()) {
				description = StringDecoder.decode("") + userCount + StringDecoder.decode("");
				windowEditionExpiry = info.expiryTime;
				serverEditionExpiry = info.expiryTime;
			} else {
				description = StringDecoder.decode("") + userCount + StringDecoder.decode("");
				windowEditionExpiry = info.expiryTime;
				serverEditionExpiry = info.expiryTime;
			}

		} else {
			description = StringDecoder.decode("");

			userCount = SettingsStore.getInstance().getInt("userCount", 0);
			price = info.price;
			serverEditionExpiry = info.expiryTime;
			windowEditionExpiry = FileUtils2.endOfDay( System.currentTimeMillis() );
		}

		if ( price <= 0 ) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + price);
			return null;
		}
		
		PurchaseHolder holder = new PurchaseHolder(company, serial, userCount, price, "", serverEditionExpiry, windowEditionExpiry );
		holder.setDescription( description );
		holder.setAuthType(1);
		ProductInfo m = VelroniaPaymentGateway.getInstance().purchase(holder);
		
		if ( m == null ) {
			return null;
		}
		
		if ( m.getStatus() == 1 ) { 
			// Update the configuration store, first
			try {
				SettingsStore.getInstance().put("company", m.getCompanyName(), (short) 1);
				SettingsStore.getInstance().put("", m.getSerialNumber(), (short) 1);
				SettingsStore.getInstance().put("userCount", String.valueOf(m.getLicenseCount()), (short) 2);
				LicenseLimits.getInstance().refresh();
				SettingsStore.getInstance().save();
				 
				if ( m.getLicenseCount() <= 0 ) {
					return m;
				}
				
				// Licenses were granted, reload the registry
				ItemRegistry.getInstance().reload();
			} catch (ServiceException e) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			}
		} 
		return m;
	}

	
	/**
	 * @return true when the server edition flag is set
	 */
	public boolean isServerEdition() {
		return BitOps.hasLongBits(SettingsStore.getInstance().getLong("flags", 0L), 8L);
	}

	/**
	 * Computes the new expiry time for this license product
	 * @return the expiry time in milliseconds, 0 for the excluded license models
	 */
	public long computeExpiryTime(String licenseModel, String currencyCode ) {
		if ( licenseModel.equals(StringDecoder.decode("")) || licenseModel.equals("") || licenseModel.equals(StringDecoder.decode(""))) {
			return 0;
		}
		
		LicenseChecker checker = new LicenseChecker();
		long expiryTime = checker.parseExpiry(SettingsStore.getInstance().getString(""), false );
		
		if ( expiryTime < System.currentTimeMillis() ) {
			if ( currencyCode.equals("")) {
				return FileUtils2.normalizeMillis( FileUtils2.startOfDay( System.currentTimeMillis()));
			} 
			return FileUtils2.normalizeMillis( FileUtils2.endOfDay( System.currentTimeMillis() ));
		}
		
		long t = currencyCode.equals("") ? FileUtils2.startOfDay( expiryTime) : FileUtils2.endOfDay( expiryTime);
		return FileUtils2.normalizeMillis(t);
	}


	public boolean isDueForRenewal() {
		if ( isServerEdition() ) {
			return false;
		}
		
		if ( LicenseLimits.getInstance().getLicenseLevel() != 3 ) {
			return false;
		}
		
		long expiry = com.velronia.wefmanager.cache.LicenseManager.getInstance().fetchExpiry(false);
		long range1 = System.currentTimeMillis() - 432000000L;
		long range2 = System.currentTimeMillis() + 259200000L;
		
		// Expiry lies between 5 days ago and 3 days from now
		if ( range1 < expiry && expiry < range2 ) {
			return true;
		}
		
		return false;
	}

	/**
	 * Returns the number of days remaining for licensing
	 */
	public int getDaysRemaining() {
		long expiry = getExpiryTime(false);
		if ( expiry < System.currentTimeMillis() ) {
			return 0;
		} 
		return (int) FileUtils2.daysBetween( new Date(expiry) ); 
	}

	/** 
	 * @param newInfo
	 */
	public void saveLicenseInfo(LicenseInfo newInfo) {
		long settings = SettingsStore.getInstance().getLong("flags", 0L);

		if (newInfo.activated) {
			settings = BitOps.setLongBits(settings, 4L);
		} else {
			settings = BitOps.clearLongBits(settings, 4L);
		}
		
		if ( newInfo.serverEdition ) {
			settings = BitOps.setLongBits(settings, 8L);
			if ( newInfo.currencyCode.equals("")) {
				settings = BitOps.setLongBits(settings, 16L);
			} else {
				settings = BitOps.clearLongBits(settings, 16L);
			}
		} else {
			settings = BitOps.clearLongBits(settings, 8L);
		}

		try {
			SettingsStore.getInstance().put("licModel", newInfo.licenseModel, (short) 1);
			SettingsStore.getInstance().put("flags", String.valueOf(settings), (short) 2);
			SettingsStore.getInstance().save();
		} catch (ServiceException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		}
	}
}
