/*
 * Handles two steps of a ticket-based login. Without the expected job value, processTicket
 * decrypts a ticket parameter and checks its server id and expiry. It also checks that no session
 * exists for the user, then stores the user and a keep flag in the HTTP session. With that value,
 * authenticate checks two matching form values, takes the user from the session, registers and
 * saves it in ItemRegistry, may mail a notification and dispatches onward. Problems are reported
 * by forwarding, dispatching or logging, never by throwing.
 */
package com.velronia.wefmanager.web2;

import com.velronia.sradef.build.Resolver;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileCipher;
import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.wefmanager.cache.MailSender;
import com.velronia.wefmanager.cache.ReportMailer;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;

import unnamed.StringDecoder;

public class LoginHandler2 extends ActionBase {

	private static final String DEFAULT_VALUE = "";

	@Override
	public boolean process() {
		
		super.process();
		
		String job = request.getParameter(StringDecoder.decode(""));
		// A null job, or any value other than the expected one, falls through to the ticket path.
		if (job != null && job.equals("")) {
			authenticate();
		} else {
			processTicket();
		}
		
		return true;
	}

	private void processTicket() {
		String ticket = request.getParameter("");
		// An absent or empty ticket is not an error: the request is dispatched onward without
		// touching the session.
		if (ticket == null || ticket.isEmpty()) {
			dispatcher.dispatch(StringDecoder.decode(""), request, response);
			return;
		}
		
		// The ticket is decoded from characters to bytes, turned into text and decrypted. Its
		// tokens are read as server id, expiry in epoch milliseconds, keep flag and user name.
		byte[] txt = FileUtils2.decode(ticket.toCharArray());
		String ticketDecrypted;
		
		try {
			ticketDecrypted = new String(txt, "");
			ticketDecrypted = FileCipher.decryptString(ticketDecrypted, "");
			ArgumentTokenizer at = new ArgumentTokenizer(ticketDecrypted, StringDecoder.decode(""));
			String serverId = at.getToken(0);
			// A non-numeric expiry throws NumberFormatException, which the catch below handles.
			long expiry = Long.parseLong(at.getToken(1));
			boolean keepme = at.getToken(2).equals("");
			String user = at.getToken(3);

			// Verify the server ID
			if (!SettingsStore.getInstance().getValue("").equals(serverId)) {
				// On a mismatch, an event at level 5 with the caller's IP and user is logged
				// through ReportMailer. The method then returns without forwarding, so nothing is
				// written to the response here.
				String iP = RequestUtils.getRemoteIp(request);
				String msg = new StringBuilder(StringDecoder.decode("")).append(iP).append(StringDecoder.decode("")).append(user).append(StringDecoder.decode("")).toString();
				ReportMailer.getInstance().logEvent(request, 5, msg, user);
				return;
			}
			// Verify that the ticket has not expired
			if (expiry < System.currentTimeMillis()) {
				// Example: an expiry token of 1000 lies long before the current clock, so the
				// ticket is rejected.
				forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}
			// User already has a session
			CacheFolder session = ItemRegistry.getInstance().findSession(user.toLowerCase());
			// The lookup uses the lower-cased name, so names that differ only in case count as the
			// same user.
			if (session != null) {
				forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
				return;
			}
			request.getSession().setAttribute(StringDecoder.decode(""), user);
			// keepme is stored as the text "true" or "false", not as a Boolean.
			request.getSession().setAttribute(StringDecoder.decode(""), String.valueOf(keepme));
			forward(StringDecoder.decode(""));
			
		} catch(Exception e) {
			// Any failure in decoding, decryption or parsing is logged with the remote IP only,
			// and no response is sent from this method.
			String remoteIP = RequestUtils.getRemoteIp(request);
			PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(remoteIP).append(StringDecoder.decode("")).toString());
			return;
		}
		
		return;
	}
		

	/*
	 * Creates the login for the user stored in the session once both entered values match.
	 */
	private void authenticate() {
		String domain = request.getParameter(StringDecoder.decode(""));
		String tokenNum = request.getParameter(StringDecoder.decode(""));
		// Both values must be non-empty and identical. Otherwise a request attribute is set and
		// the request is forwarded before any registry work.
		if (domain == null || domain.isEmpty() || !domain.equals(tokenNum)) {
			request.setAttribute("", StringDecoder.decode(""));
			forward(StringDecoder.decode(""));
			return;
		}
		String baseDomain = null;
		String alreadyInSession = null;
		
		Resolver resolver = new Resolver();
		// A non-null result from the resolver stops registration: it is stored, with extra text
		// appended, as a request attribute and forwarded. Only null lets the steps below run.
		String intraHour = resolver.resolve(domain);
		if (intraHour != null) {
			request.setAttribute("", new StringBuilder(intraHour).append(StringDecoder.decode("")).toString());
			forward(StringDecoder.decode(""));
			return;
		}
		
		// The user name must already be in the session. A missing name, or one that ItemRegistry
		// already has a session for, ends with an error page.
		alreadyInSession = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		if (alreadyInSession == null) {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		CacheFolder session = ItemRegistry.getInstance().findSession(alreadyInSession.toLowerCase());
		if (session != null) {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		// Registration is refused while the registry reports itself blocked.
		if (ItemRegistry.getInstance().isBlocked()) {
			forwardError(StringDecoder.decode(""), "");
			return;
		}
		
		// The base domain is looked up only when this setting has non-blank text; otherwise null
		// is passed to addUser.
		if (SettingsStore.getInstance().getValue("").trim().length() > 0) {
			baseDomain = ItemRegistry.getInstance().getBaseDomain(alreadyInSession, true);
			PerfLog.log3(PerfLog.DEBUG, "", new StringBuilder(StringDecoder.decode("")).append(baseDomain).toString());
		}
		
		// Starts from a default address, which the setting replaces only when its flag is enabled.
		String emailAddress = StringDecoder.decode("");
		if (SettingsStore.getInstance().isEnabled("")) {
			emailAddress = SettingsStore.getInstance().getValue("");
		}
		boolean isLite = System.getProperty("", "").equals(StringDecoder.decode(""));
		boolean isFree = System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""));
		
		// The session user name is passed twice, along with the entered domain and fixed zero
		// values. save persists the change before any mail is sent, so a mail failure leaves the
		// registration in place.
		ItemRegistry.getInstance().addUser(request.getParameter(StringDecoder.decode("")),
				alreadyInSession, 
				alreadyInSession, domain, "", 0, 
				baseDomain, emailAddress, isLite, 
				isFree, 
				0);
		ItemRegistry.getInstance().save();
		
		// Send email notification, if necessary
		if (request.getSession().getAttribute(StringDecoder.decode("")) != null 
				&& request.getSession().getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			// Notification subject
			String subject = new StringBuilder(StringDecoder.decode("")).append(alreadyInSession).append(StringDecoder.decode("")).toString();
			String msg = new StringBuilder(StringDecoder.decode("")).append(alreadyInSession).append("\r\n").append(StringDecoder.decode("")).append(request.getParameter(StringDecoder.decode(""))).append("\r\n").append(StringDecoder.decode("")).append(RequestUtils.getRemoteIp(request)).toString();
			MailSender mailer = new MailSender();
			int ret = mailer.sendMail(SettingsStore.getInstance().getValue(""), subject, msg);
			// Only return code 3 from sendMail is logged; other results are ignored.
			if (ret == 3) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
			}
		}
		dispatcher.dispatch(StringDecoder.decode(""), request, response);
	}
}
