/*
 * Handles a login request: process either resumes a pending second-factor check or runs a fresh
 * login, and both paths end in finishLogin. A fresh login takes credentials from parameters, from
 * a key resolver held in the session or from an encrypted token, applies throttle and
 * request-tracker checks, then authenticates through UserManager.checkLogin. When an enabled
 * verification entry's expiry time has passed, a code is sent and finishLogin stores the login
 * data in session attributes, which resumeLogin reads back when the code arrives. Tokens built by
 * encodeToken are read by parseToken using the shared cipherKey and fieldSeparator.
 */
package com.velronia.sradef.action;

import com.velronia.cache3.RequestKeyResolver;
import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.auth.twofactor.HandlerRegistry;
import com.velronia.auth.twofactor.HandlerType;
import com.velronia.auth.twofactor.VerificationEntry;
import com.velronia.usage.UsageCache;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.ByteCodec;
import com.velronia.util.FileCipher;
import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.RequestHandlerHolder;
import com.velronia.sradef.build.RequestTracker;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.config.UserManager;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.web.auth.SessionState.AccessMode;
import unnamed.StringDecoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

public class LoginHandler2 extends BaseServlet {


	/**
	 * Read from a system property, with a key derived by FileUtils2 as the fallback; encodeToken
	 * and parseToken both use it, so a token parses only where the same key value is in effect.
	 */
	private static final String cipherKey = System.getProperty(StringDecoder.decode(""), FileUtils2.deriveKey(StringDecoder.decode("")));

	/**
	 * Joins user name, password and expiry with fieldSeparator, encrypts the result,
	 * Base64-encodes it, then URL-encodes it. parseToken needs exactly three fields, so a name or
	 * password containing the separator gives a token that never parses; an expiry of -1 gives one
	 * that parseToken accepts at any time.
	 */
	public static String encodeToken(String userName, String password, long expiry) throws CodedException  {
		final String value =  userName + fieldSeparator + password + fieldSeparator + expiry;
		final String encryptedString = FileCipher.encryptText(value, cipherKey);
		String token = StringDecoder.decode("");
		try {
			// Because of the inner assignment, a failure in URLEncoder.encode leaves the Base64
			// text as the return value, while a failure in getBytes leaves the initial value.
			token = URLEncoder.encode(token = new String(ByteCodec.encodeBase64(encryptedString.getBytes(blankValue))), blankValue);
		} catch (final UnsupportedEncodingException e) {
			/* Do nothing */
		}
		return token;
	}

	private static final String defaultValue = "";
	private static final String blankValue = "";
	/**
	 * Splits the token fields again in parseToken through ArgumentTokenizer.
	 */
	private static final String fieldSeparator = "^^^^^^^^";

	/**
	 * Forwards to the code-entry view, choosing between two targets by dispatcher.isAlternateView;
	 * only the second-factor steps use it.
	 */
	private void redirectAfterCheck() {
		if(dispatcher.isAlternateView(request)){
			forward(StringDecoder.decode(""));
		}else{
			forward(StringDecoder.decode(""));
		}
	}

	/**
	 * Copies every session attribute into a Hashtable, invalidates the session, then writes the
	 * attributes back. The copy has to finish before invalidate, because attributes can no longer
	 * be read from the old session after that.
	 */
	private void renewSession() {
		final Enumeration oldKeys = request.getSession().getAttributeNames();
		final Hashtable attrs = new Hashtable();
		String currentKey = null;
		while(oldKeys.hasMoreElements()){
			currentKey = (String) oldKeys.nextElement();
			attrs.put(currentKey, request.getSession().getAttribute(currentKey));
			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + currentKey);
		}
		// After invalidation, the next request.getSession() call creates a new session, so the
		// loop below fills that new session.
		request.getSession().invalidate();

		final Enumeration keys = attrs.keys();
		while(keys.hasMoreElements()){
			currentKey = (String) keys.nextElement();
			request.getSession().setAttribute(currentKey, attrs.get(currentKey));
			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + currentKey);
		}
	}


	/**
	 * A particular parameter with an expected value selects the resume path; the null test keeps
	 * equals from running on a missing parameter.
	 */
	@Override
	public boolean process(){
		String temp = null;

		if((temp = request.getParameter(StringDecoder.decode("") )) != null && temp.equals(StringDecoder.decode(""))){
			return resumeLogin();
		}else{
			return processLogin();
		}

	}


	/**
	 * Serves every early exit of processLogin (throttled, rejected, failed or missing user ID),
	 * each of which first sets a request attribute for the page.
	 */
	private void redirectAfterAuth() {

		if(dispatcher.isAlternateView(request)){
			forward(StringDecoder.decode(""));
		}else{
			forward(StringDecoder.decode(""));
		}

	}

	/**
	 * Credential sources in order: the uid parameter, then an encoded parameter used only while
	 * uid is still null, then the session key resolver, which also sets a fixed password, then a
	 * token used only when both values are still null.
	 */
	private boolean processLogin() {

		/* Get the user credentials */
		String uid = request.getParameter("uid");
		String pwd = request.getParameter("");
		if( (request.getParameter(StringDecoder.decode("")) != null) && (uid == null) ){
			uid = FileUtils2.decodeValue(request.getParameter(StringDecoder.decode("")));
		}

		String userFolder = AppConfig.getInstance().getUserFolder();

		/* Take the user ID from the key resolver stored in the session */
		if(uid == null && request.getSession().getAttribute("") != null){
			final RequestKeyResolver rkr = (RequestKeyResolver) request.getSession().getAttribute("");
			uid = rkr.getUserId();
			pwd = StringDecoder.decode("");
		}

		/* Check if a valid token is available to authenticate the user */
		String encToken = null;
		// parseToken fills the buffers only on success, so a bad token leaves uid and pwd null and
		// the request ends on the login page.
		if((encToken = request.getParameter(StringDecoder.decode(""))) != null && uid == null && pwd == null){
			final StringBuffer theUid = new StringBuffer();
			final StringBuffer thePwd = new StringBuffer();
			if(parseToken(encToken, theUid, thePwd)){
				uid = theUid.toString();
				pwd = thePwd.toString();
			}
		}

		/* Check if the client address is being throttled */
		boolean enableIPTracking = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
		// Tracking defaults from a system property; when it is on and isAllowedOfType returns true
		// for the client address with type 6, the request ends before any authentication.
		if(enableIPTracking && UsageCache.getInstance().isAllowedOfType(RequestUtils.getClientAddress(request), false, 6)){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			redirectAfterAuth();
			PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("") + RequestUtils.getClientAddress(request) + StringDecoder.decode(""));
			return true;
		}

		/* Check the second throttle index for the client address */
		if(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) && UsageCache.getInstance().isAllowedOfType(RequestUtils.getClientAddress(request), false, 5)){
			// This second check has its own property switch and uses type 5, so it runs even when
			// enableIPTracking is off.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			redirectAfterAuth();
			PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("") + RequestUtils.getClientAddress(request) + StringDecoder.decode(""));
			return true;
		}

		// Stays -1 until checkLogin runs; -1 marks a failed login, and any other value is passed
		// to finishLogin.
		int result = -1;
		/* If the UID is not provided, return back to the login page */
		if(uid != null && pwd != null && uid.trim().length() != 0){
			// Trimming comes after the blank test, so "  " is rejected while " Alice " becomes
			// "alice".
			uid = uid.toLowerCase().trim();

			if(PerfLog.isEnabled(StringDecoder.decode("")))
				PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + RequestUtils.getClientAddress(request) + StringDecoder.decode("") + uid + StringDecoder.decode("") + "********" + StringDecoder.decode(""));

			/* If password is blank, assign a random password */
			if(pwd.trim().length() == 0 && !SettingsStore.getInstance().getBoolean(StringDecoder.decode(""))){
				// Unless the setting permits blanks, an all-space password becomes a 10-character
				// random string before the tracker and checkLogin see it.
				pwd = FileUtils2.randomString(10);
			}

			// The returned flag reaches finishLogin, where true causes a forward instead of the
			// normal redirect.
			boolean isInitialized = UserManager.getInstance().initialize("", StringDecoder.decode(""), false);

			/* Check if IP Address has been tracked */
			if(enableIPTracking && RequestTracker.getInstance().isAllowed(request, uid, pwd)){
				// When tracking is on and the tracker's isAllowed returns true, checkLogin is
				// never called.
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				redirectAfterAuth();
				return true;
			}

			/* Authenticate the user */
			if((result = UserManager.getInstance().checkLogin(uid, pwd, request)) == -1) {
				/* Login failed - update request tracker */
				RequestTracker.getInstance().handleRequest(request, uid, pwd, false);
				// The failed attempt is recorded with false before the message is chosen.
				String  msg =  (String) request.getAttribute("");
				msg = (msg == null) ? StringDecoder.decode(""): msg;
				// With the setting off, any specific message from checkLogin is replaced by fixed
				// text.
				msg = SettingsStore.getInstance().getBoolean("") ? msg: StringDecoder.decode("");
				request.setAttribute(StringDecoder.decode(""), msg);
				redirectAfterAuth();
				return true;
			}

			// The missing key is written with type 4 and saved; a ServiceException is swallowed,
			// so the login still goes on.
			if(!SettingsStore.getInstance().containsKey("")){
				try{
					SettingsStore.getInstance().setValue("", StringDecoder.decode(""), (short) 4);
					SettingsStore.getInstance().save();
				}catch(final ServiceException e){
					/* Do nothing */
				}
			}

			boolean foundAuthToken = false;
			// The presence of this attribute skips the second-factor branch below.
			if(request.getSession().getAttribute("") != null){
				foundAuthToken = true;
			}

			VerificationEntry entry = null;
			// findEntry runs only when the property matches and no auth token is present; a found
			// entry fails the else-if at once and is kept for the code check below.
			if(!System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) || foundAuthToken){
				/* No Error - user is authenticated */
			}else if((entry = HandlerRegistry.getInstance().findEntry(uid)) == null && SettingsStore.getInstance().getBoolean("")){

				if(SettingsStore.getInstance().getBoolean("")){

					// Only result 1 marks the session; other successful results leave it unmarked.
					if(result == 1){
						PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + uid);
						request.getSession().setAttribute("", StringDecoder.decode(""));
					}
				}else{
					String validCertName = null;
					// When the resolver maps the user, a new enabled entry of type d is registered
					// and saved, so later logins find it through findEntry and this login uses it
					// at once.
					if((validCertName = HandlerRegistry.getInstance().getResolver().resolve(uid)) != null){
						entry = new VerificationEntry();
						entry.setEnabled(true);
						entry.setTarget(validCertName);
						entry.setHandlerType(HandlerType.d);
						entry.setKey(uid);
						HandlerRegistry.getInstance().addEntry(entry);
						HandlerRegistry.getInstance().saveEntries();
					}
				}
			}
			// A code goes out only for an enabled entry whose computed expiry time is earlier than
			// now; an expiry still in the future lets the login finish directly.
			if(entry != null && entry.isEnabled()){
				if(entry.computeExpiryTime() < System.currentTimeMillis()){
					final VerificationEntry e = entry;
					HandlerRegistry.getInstance().sendCode(request, e);
					// CODE_SENT is what makes finishLogin store the pending data instead of
					// completing the login.
					dispatcher.setAccessMode(AccessMode.CODE_SENT);
					request.getSession().setAttribute(StringDecoder.decode(""), e.getTypeLabel());
					request.getSession().setAttribute(StringDecoder.decode(""), e.getTarget());
					PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + uid + StringDecoder.decode("") + e.getTarget() + StringDecoder.decode("") + e.getTypeLabel());

				}
			}

			return finishLogin(isInitialized,  result, uid, pwd, userFolder);

		}else{

			/* Return back to login page */
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			// Reached when uid or pwd is null or uid is blank.
			redirectAfterAuth();
			return true;

		}
	}

	/**
	 * Needs all five attributes written by finishLogin; if any is missing, it runs processLogin
	 * and returns true whatever that returns. With no code parameter, or a code that fails
	 * verification, the user is sent back to the code view.
	 */
	private boolean resumeLogin() {

		final String uid = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		final String pwd = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		final String result = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		final String userFolder = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		final String isInitialzied = (String) request.getSession().getAttribute(StringDecoder.decode(""));

		if(uid == null || pwd == null || result == null || userFolder == null || isInitialzied == null){
			/* Pending login data is incomplete, fall back to the normal login */
			processLogin();
			return true;
		}

		String code = null;
		if((code = request.getParameter(StringDecoder.decode(""))) == null){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + uid);
			redirectAfterCheck();
			return true;
		}
		if(HandlerRegistry.getInstance().verify(request, uid, code)){
			PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + uid);
			dispatcher.setAccessMode(AccessMode.CODE_VERIFIED);
			// The values were stored as text, so a result of 1 comes back from "1", and the flag
			// is recovered by a case-insensitive comparison.
			return finishLogin(isInitialzied.equalsIgnoreCase(StringDecoder.decode("")), Integer.parseInt(result), uid, pwd, userFolder);
		}else{
			PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + uid);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			redirectAfterCheck();
			return true;
		}
	}

	static boolean isLocalUrl(final String url){
		try{
			final URI uri = new URI(url);
			return !uri.isAbsolute() && uri.getRawAuthority() == null && !url.startsWith("//");
		}catch(final URISyntaxException e){
			return false;
		}
	}

	/**
	 * Returns values through the two buffers; any exception from Base64 decoding, decryption or
	 * number parsing is logged at debug level and gives false.
	 */
	private static boolean parseToken(final String theToken, StringBuffer uid, StringBuffer pwd){

		if(theToken == null || theToken.isEmpty()){
			return false;
		}

		try{
			String encToken = new String(ByteCodec.decodeBase64(theToken.toCharArray()), blankValue);
			encToken = FileCipher.decryptString(encToken, cipherKey);
			final ArgumentTokenizer at = new ArgumentTokenizer(encToken, fieldSeparator);
			if(at.countTokens() == 3){
				// Example: an expiry of now+60000 or -1 is accepted; 0, -2 or a past time is
				// rejected.
				final long lt = Long.parseLong(at.getToken(2));
				/* Accept tokens that expire in the future or never expire (-1) */
				if(lt > 0 && lt > System.currentTimeMillis() || lt == -1 ){
					uid.append(at.getToken(0));
					pwd.append(at.getToken(1));
					return true;
				}
			}
		}catch(final Exception e){
			PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), e.getMessage());
		}

		return false;
	}

	/**
	 * Sets the user ID first. When a code is sent or required, it stores the five values as text
	 * for resumeLogin and stops; otherwise it completes the login and then forwards, dispatches or
	 * redirects.
	 */
	public boolean finishLogin(boolean isInitialized, int result, String uid, String pwd, String userFolder){
		dispatcher.setUserId(uid);

		if(dispatcher.getAccessMode() == AccessMode.CODE_SENT || dispatcher.getAccessMode() == AccessMode.CODE_REQUIRED){
			request.getSession().setAttribute(StringDecoder.decode(""), uid);
			request.getSession().setAttribute(StringDecoder.decode(""), pwd);
			request.getSession().setAttribute(StringDecoder.decode(""), result + "");
			request.getSession().setAttribute(StringDecoder.decode(""), userFolder + "");
			request.getSession().setAttribute(StringDecoder.decode(""), isInitialized + "");
			PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + uid);
			redirectAfterCheck();
			return true;
		}

		// Reached only when no code step is pending.
		dispatcher.setLoginResult(result);

		/* Track IP */
		RequestTracker.getInstance().handleRequest(request, uid, pwd, true);

		/* ... protect against session fixation attacks */
		renewSession();

		/* Save user information in the session */
		request.getSession().setAttribute("", uid);
		// Stored here as an Integer, unlike the text form kept for a pending login.
		request.getSession().setAttribute("", result);
		if(isInitialized){
			request.setAttribute(StringDecoder.decode(""), "");
			forward(StringDecoder.decode(""));
			return true;
		}
		dispatcher.isAlternateView(request);
		// A true return means the holder handled the response, so no redirect is sent.
		if(RequestHandlerHolder.getInstance().dispatch(dispatcher, request, response)){
			return true;
		}

		/* Work out the redirect target */
		String redURL = (String) request.getSession().getAttribute(StringDecoder.decode(""));

		// Redirect order: session attribute, then the request parameter only if isLocalUrl accepts
		// it, otherwise a URL built from userFolder and a setting; "//other/x" falls through to
		// the built URL.
		if(redURL == null && ((redURL = request.getParameter("")) == null || !isLocalUrl(redURL))){
			redURL = "" + userFolder + StringDecoder.decode("") + SettingsStore.getInstance().getString(StringDecoder.decode(""), "") + "";
		}

		// A matching session attribute overrides any earlier choice with a userFolder-based URL.
		if(request.getSession().getAttribute("") != null && request.getSession().getAttribute("").equals(StringDecoder.decode(""))){
			redURL = "" + userFolder + StringDecoder.decode("") + "";
		}

		PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + (redURL == null ? StringDecoder.decode("") : redURL));
		try {
			// A URL with a particular ending is swapped for a fixed one; an IOException from
			// sendRedirect is logged, and the method still returns true.
			if(redURL.endsWith(StringDecoder.decode(""))){
				redURL = StringDecoder.decode("");
			}
			response.sendRedirect(redURL);
		} catch (final IOException e) {
			PerfLog.log3(PerfLog.WARN, this, e.getMessage());
		}

		return true;
	}
}
