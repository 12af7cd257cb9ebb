/*
 * Runs a server registration form against a watchdog service reached through KennelKeeper.
 * process() calls prepare() and then picks, by a request parameter, a registration update, a
 * reachability check, a failure simulation or a plain display. Every handled path ends in
 * finish(), which fills request attributes either from the submitted parameters (to redisplay the
 * form) or from the stored RegistrationInfo, then loads an account summary and forwards to
 * getPageName(). Enabling can take two requests: the first checks the host and mails a
 * verification code kept in the session, and a later request with the matching code reaches
 * applyRegistration. Subclasses supply the server identity, product, type and whether registration
 * is allowed at all.
 */
package com.velronia.sradef.action;

import com.velronia.errors.CodedException;
import com.velronia.core.support.LicenseInfo;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.RegistrationInfo;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.watchdog.api.KennelKeeper;
import com.velronia.watchdog.api.SummaryRecord;

import java.util.ArrayList;
import java.util.List;

public abstract class ServerRegistrationPage extends BaseServlet {

	/**
	 * Written as the account key after a successful deletion; loadSummary treats an empty key as
	 * having no account.
	 */
	private static final String EMPTY_KEY = "";
	protected static final String EMPTY_VALUE = "";

	private static final String EMPTY_TEXT = "";
	/**
	 * When this returns false, processRequest changes nothing and only redisplays the stored
	 * settings.
	 */
	abstract protected boolean isRegistrationEnabled();

	abstract protected long getServerId();

	abstract protected String getProductName();

	abstract protected KennelKeeper.WatchdogServerType getServerType();

	/**
	 * Hook run before any dispatch in process(); the default does nothing.
	 */
	protected void prepare(){}

	protected String getPageName(){
		return unnamed.A.F("");
	}

	/**
	 * A CodedException from the license lookup is swallowed and EMPTY_TEXT is returned; finish
	 * uses this as the host shown when none is stored.
	 */
	protected String getLicenseId() {
		try {
			return LicenseInfo.getInstance().getLicenseId();
		} catch (CodedException e) { }
		return EMPTY_TEXT;
	}
	abstract protected String getServerName();
	abstract protected String getCompanyName();

	/**
	 * Checks whether the registered host can be reached.
	 */
	private void checkLiveServer(){

		// A true result with text in buff still counts as an error; only a true result with an
		// empty buff sets the success status.
		RegistrationInfo ri = new RegistrationInfo();
		StringBuffer buff = new StringBuffer();
		if(checkLive(buff, ri.getHost())){

			if(buff.length() > 0){
				setError(unnamed.A.F("") + buff.toString());
				
			} else {
				setStatus(unnamed.A.F(""));
			}	
		} else {
			setError(unnamed.A.F("") + buff.toString());
		}
		// Always redisplays from the stored settings, not from the submitted form.
		finish(false);
	}

	/**
	 * Uses the stored account key and host rather than request parameters; the status text differs
	 * for test and non-test registrations.
	 */
	private void runSimulation(){

		KennelKeeper kk = new KennelKeeper();
		RegistrationInfo ri = new RegistrationInfo();
		String accountKey = ri.getAccountKey();
		String host = ri.getHost();

		StringBuffer buff = new StringBuffer();
		try {
			if (kk.simulateFailure(accountKey, host, buff)){
				setStatus(unnamed.A.F("") + (ri.isTest() ? unnamed.A.F("") + ri.getLabel() : unnamed.A.F("") + ri.getLabel()));
			} else {					
				setError(buff.toString());
			}
		} catch(CodedException ex) {
			setError(unnamed.A.F("") + ex.getMessage());
		}
		finish(false);
	}

	private void processRequest(){

		if (!isRegistrationEnabled()){
			finish(false);
			return;
		}

		RegistrationInfo ri = new RegistrationInfo();
		// Set when the request carries a verification code
		boolean noFromAddress = request.getParameter(unnamed.A.F("")) != null;
		boolean currentSettingsDisplay = ri.isRegistered();
		boolean registrationEnabled = request.getParameter(unnamed.A.F("")) != null;
		boolean noticeDisabled = request.getParameter("") != null;

		String host = request.getParameter("");

		// Compares the stored registered state with the requested enabled state; the two early
		// exits cover "off and staying off" and "on and being turned off".
		if ((!currentSettingsDisplay) && (!registrationEnabled)){
			// Nothing is selected and nothing is registered yet
			setStatus(unnamed.A.F(""));
			finish(false);
			return;
		}

		if (currentSettingsDisplay && !registrationEnabled){
			// Registered but no longer enabled: unregister
			applyRegistration(registrationEnabled, noticeDisabled);
			finish(false);
			return;
		}

		// Skipped on the code-confirmation request, because the host was already checked on the
		// submit that sent the code.
		if (!currentSettingsDisplay && registrationEnabled && !noFromAddress){
			StringBuffer buff = new StringBuffer();
			/*
				Check Host only if we are changing state from disabled to enabled.
		 	 */
			if (!checkLive(buff, host)){
				setError(buff.toString());
				finish(true);
				return;
			}
		}

		String verificationCode = null;
		if (noFromAddress){
			verificationCode = (String)request.getSession().getAttribute(unnamed.A.F(""));
			// Without a code in the session there is nothing to compare against, so this is logged
			// and reported without echoing the form.
			if (verificationCode == null){
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
				setError(unnamed.A.F(""));
				finish(false);
				return;
			}
			// A mismatch redisplays the submitted data so the user can retry the code.
			if (!verificationCode.equals(request.getParameter(unnamed.A.F("")))){
				setError(unnamed.A.F(""));
				request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
				finish(true);
				return;
			}
		}
		String adminAddress = request.getParameter("");

		// A verification round is needed only when enabling, no code was submitted, and the
		// address differs from the stored label; an unchanged address goes straight to
		// applyRegistration.
		if (!noFromAddress && registrationEnabled && (adminAddress == null || !adminAddress.equals(ri.getLabel()))){

			if ((adminAddress == null) || (adminAddress.trim().length() == 0)){
				request.setAttribute("", unnamed.A.F(""));
				finish(true);
				return;
			}		
			KennelKeeper kk = new KennelKeeper();
			try {
				List<String> addresses = FileUtils2.splitList(adminAddress);
				if (addresses.size() > 1)
					request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));

				int ret = 0;
				for(String temp : addresses){
					temp = temp.trim();
					// The first invalid address stops the loop, so earlier addresses may already
					// have been sent a confirmation while no code is stored in the session.
					if (!AddressUtils.isValidAddress(temp)){
						request.setAttribute("", temp + unnamed.A.F(""));
						finish(true);
						return;
					}
					String result = kk.confirmNotificationEmail(temp);
					// The code is the sum of the numeric replies: replies "12" and "30" give "42";
					// non-numeric replies add nothing, so all-non-numeric replies give "0".
					if (FileUtils2.isNumeric(result)) 
						ret += Integer.parseInt(result);
				}
				
				verificationCode = "" + ret;
				// Stored for the next request, whose submitted code is compared against it above.
				request.getSession().setAttribute(unnamed.A.F(""), verificationCode);

				request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
				finish(true);
				return;
			} catch(CodedException ex){
				request.setAttribute("", "");
				finish(true);
				return;
			}
		}

		// Reached when the server is registered and stays enabled, when a submitted code matched,
		// or when the address equals the stored label.
		applyRegistration(registrationEnabled, noticeDisabled);
		finish(false);
	}

	/**
	 * Validates the host first; an invalid host sets an error and returns without saving, and the
	 * caller still calls finish.
	 */
	private void applyRegistration(boolean registrationEnabled, boolean noticeDisabled){
		// Registers or unregisters this server and stores the resulting settings

		String host = request.getParameter("");

		String serverAdminEmail = request.getParameter("");
		KennelKeeper kk = new KennelKeeper();

		if (!kk.isFQDNKosher(host)){
			setError(unnamed.A.F(""));
			return;
		}

		RegistrationInfo ri = new RegistrationInfo();

		if (registrationEnabled){
			try {
				String timeZone = SettingsStore.getInstance().getString("");
				// The access key from registerCompany is stored and also passed to registerServer.
				String accessKey = kk.registerCompany(getCompanyName(), getProductName(), timeZone, serverAdminEmail, getServerId());
				ri.setAccountKey(accessKey);
				ri.setRegisteredAt(System.currentTimeMillis());

				StringBuffer buff = new StringBuffer();
				int port = buildAddress(host, buff);
				ri.setPort(port);

				// The outcome of registerServer is only logged; either way the settings below are
				// saved and the status is set.
				if (kk.registerServer(getServerName(), host, port, buff.toString(), getServerType(), accessKey, !noticeDisabled)){					
					PerfLog.log3(PerfLog.INFO, this, unnamed.A.F(""));
				} else {
					PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
				}
			} catch(CodedException e){
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
				setError(unnamed.A.F(""));
				return;
			}
		} else {
			// Registration is disabled: delete the account if one exists
			String accountKey = ri.getAccountKey();
			// Deletion is tried only for a non-empty key; a false result is just logged as a
			// warning, and the key is kept.
			if ((accountKey != null) && (accountKey.length() > 0)){
				try {
					if (kk.deleteAccount(accountKey)){
						ri.setAccountKey(EMPTY_KEY);
						PerfLog.log3(PerfLog.INFO, this, unnamed.A.F(""));
					} else {
						PerfLog.log3(PerfLog.WARN, this, unnamed.A.F(""));
					}
				}catch(CodedException e){
					PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
					setError(unnamed.A.F(""));
					return;
				}
			}
		}

		// Reached on both the enable and disable paths unless a CodedException occurred, and
		// RegistrationInfo is saved only here.
		setStatus(unnamed.A.F(""));
		ri.setRegistrationEnabled(registrationEnabled);
		ri.setNoticeDisabled(noticeDisabled);
		ri.setHost(host);
		ri.setServerName(serverAdminEmail);
		ri.save();
	}

	/**
	 * Tries up to three port settings in turn, each with its own protocol, and the first positive
	 * port wins. Ports 80 and 443 are left out of the address, so 8080 is appended but 443 is not.
	 * If every setting is 0, port 0 is returned and appended.
	 */
	private int buildAddress(String value, StringBuffer buff){
		String protocol = unnamed.A.F("");
		int port = SettingsStore.getInstance().getInt("", 0);
		if (port <= 0){
			port = SettingsStore.getInstance().getInt("", 0);
			protocol = unnamed.A.F("");
		}
		if (port <= 0){
			port = SettingsStore.getInstance().getInt("", 0);
			protocol = unnamed.A.F("");
		}
		String p = ((port == 80) || (port == 443)) ? "" : unnamed.A.F("") + port;
		value = protocol + value + p + unnamed.A.F("");
		buff.append(value);

		return port;
	}

	/** 
	 * Sets the form state shown by the page.
	 * @param value
	 */
	protected void setStatus(String value){		
		request.setAttribute(unnamed.A.F(""), value);
	}
	
	protected void setError(String value){
		request.setAttribute("", value);	
	}

	/**
	 * Called once you are done processing the request and is ready to forward to the JSP page.
	 */
	protected void finish(boolean repeatWithData){


		// Echoes the submitted parameters back, so the form keeps the user's input; each flag
		// attribute depends only on whether its parameter was present.
		if (repeatWithData){
			PerfLog.log3(PerfLog.DEBUG, this, unnamed.A.F("") + request.getParameter(""));
			copyParametersToAttributes(request, response);
			request.setAttribute(unnamed.A.F(""), 
					request.getParameter(unnamed.A.F("")) != null ? unnamed.A.F("") : "");
			request.setAttribute(unnamed.A.F(""), 
					request.getParameter(unnamed.A.F("")) != null ? unnamed.A.F("") : "");
			request.setAttribute(unnamed.A.F(""), 
					request.getParameter(unnamed.A.F("")) != null ? unnamed.A.F("") : "");
			request.setAttribute("", 
					request.getParameter("") != null ? unnamed.A.F("") : "");
		} else {
			RegistrationInfo ri = new RegistrationInfo();
			request.setAttribute(unnamed.A.F(""), ri.isRegistered() ? unnamed.A.F("") : "");
			String host = ri.getHost();
			// With no stored host, the license id is shown in its place.
			if ((host == null) || (host.trim().isEmpty()))
				host = getLicenseId();
			request.setAttribute("", ri.isTest() ? unnamed.A.F("") : "");
			request.setAttribute("", host);
			request.setAttribute("", ri.getLabel());
		}
		// Both branches load the summary and forward, so every handled request ends with a forward
		// to getPageName().
		loadSummary();
		forward(getPageName());
	}
	protected void loadSummary(){
		RegistrationInfo ri = new RegistrationInfo();
		String ak = ri.getAccountKey();
		// No summary is fetched without a non-blank account key and a registered state.
		if ((ak == null || (ak.trim().length() == 0)))
			return;

		if (!ri.isRegistered())
			return;

		KennelKeeper kk = new KennelKeeper();
		try {
			List<SummaryRecord> lsr = (List<SummaryRecord>)request.getSession().getAttribute("");

			long summaryLastLoaded = request.getSession().getAttribute("") == null ? 0L
					: ((Long) request.getSession().getAttribute("")).longValue();

			// The session copy is refetched when it is missing or the session timestamp is more
			// than 600000 ms (ten minutes) old.
			if (lsr == null || summaryLastLoaded < System.currentTimeMillis() - 600000) {
				lsr = kk.getSummaryRecords(ri.getAccountKey());
				request.getSession().setAttribute("", lsr);
			}

			List<Object[]> lst = new ArrayList<Object[]>();
			for(SummaryRecord sr : lsr){
				// Each record becomes an array for the view.
				lst.add(sr.toArray());
			}
			request.setAttribute(unnamed.A.F(""), lst);
		} catch(CodedException ex) {
			// Fetch failures are only logged; the page still renders, just without the summary
			// list.
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + ex.getMessage());
		}
	}
	/**
	 * Builds the address from the given host and returns the service's result; on a CodedException
	 * it returns false and appends a message to buff, which callers show as the error.
	 */
	private boolean checkLive(StringBuffer buff, String host){
		KennelKeeper kk = new KennelKeeper();
		StringBuffer hostBuff = new StringBuffer();
		int port = buildAddress(host, hostBuff);
		boolean result = false;
		try {
			result = kk.liveCheck(buff, host, hostBuff.toString(), port, getServerType());
		} catch(CodedException ex){
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + ex.getMessage());
			buff.append(unnamed.A.F(""));
		}
		return result;

	}

	@Override
	public boolean process() {

		prepare();
		// A null or unmatched action falls through to finish(false), which just shows the stored
		// settings.
		String value = request.getParameter(unnamed.A.F(""));

		if ((value != null) && (value.equals(""))){
			processRequest();
		} else if ((value != null) && (value.equals(""))){
			checkLiveServer();
		} else if ((value != null) && (value.equals(unnamed.A.F("")))){
			runSimulation();
		} else
			finish(false);


		// Returns false on every path, after the chosen handler has forwarded.
		return false;
	}
}
