/*
 * Runs a password recovery flow in three steps, chosen by a request parameter in process(). The
 * activate step looks up the account for a submitted address and mails either the phrase from
 * findPassword or a time-limited link. The token step checks that link and stores the address in
 * the session. The login step sets a new password for that session address, so a token or link
 * step must come before it. Mail bodies come from template files in the data directory, which are
 * created with default text on first use.
 */
package com.velronia.wefmanager.web2;

import com.velronia.util.FileCipher;
import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.build.Resolver;
import com.velronia.wefmanager.cache.MailSender;
import com.velronia.sradef.config.UserManager;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.sradef.auth.BaseServlet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Work happens per request through process(); the request field and the forward, redirect and
 * forwardError helpers are inherited from BaseServlet.
 */
public class LoginHandler extends BaseServlet {
	private static final String suffixValue = "", prefixValue = "";

	/**
	 * Fills the default template with a request description, the given code and a setting value,
	 * mails it, and forwards to a result page whatever the outcome. A return of 3 from sendMail
	 * counts as failure and any other value as success. If reading the template throws, msg keeps
	 * its initial value and no mail is sent.
	 */
	private void sendRequest(String to, String code) {
		String body = null, msg = null;
		String str = SettingsStore.getInstance().getSetting("");
		Hashtable ht = new Hashtable();
		ht.put(unnamed.A.F(""), RequestUtils.describeRequest(request));
		ht.put(unnamed.A.F(""), code);
		ht.put(unnamed.A.F(""), str);

		String from = System.getProperty("", unnamed.A.F(""));

		msg = unnamed.A.F("");

		try {
			// ensureDefaultFile runs first so the template exists before it is read.
			body = FileUtils2.readFileText(ensureDefaultFile());
			body = FileUtils2.fillTemplate(body, ht);
			int sent = new MailSender().sendMail(to, from, body);
			if (sent == 3) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
				msg = unnamed.A.F("");
			} else {
				msg = unnamed.A.F("");
			}
		} catch (FileNotFoundException fe) {
			PerfLog.log3(PerfLog.ERROR, this, fe.getMessage());
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
		}
		request.setAttribute(unnamed.A.F(""), msg);
		forward(unnamed.A.F(""));
	}

	/**
	 * Without both password fields it only redisplays the form. With both, it checks that they
	 * match and passes the password to Resolver, where a non-null result is an error text shown to
	 * the user. It then finds or creates the folder for the session address and checks the stored
	 * password before updating. Each failure calls storeSession, so the address stays in the
	 * session and the form comes back.
	 */
	private void handleLogin() {
		String password = request.getParameter(unnamed.A.F(""));
		String confirm = request.getParameter(unnamed.A.F(""));

		String email = (String) request.getSession().getAttribute("");

		// No session address means neither verifyToken nor an earlier form submission stored one.
		if (email == null) {
			forwardError(unnamed.A.F(""), unnamed.A.F(""));
			return;
		}

		if (password!=null && confirm!=null) {
			if (!password.equals(confirm)) {
				request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
				storeSession(email);
				return;
			}

			String err = new Resolver().resolve(password);
			if (err != null) {
				request.setAttribute(unnamed.A.F(""), unnamed.A.F("") + err);
				storeSession(email);
				return;
			}

			CacheFolder h = ItemRegistry.getRegistry().findFolder(email);
			if (h == null) {
				h = ItemRegistry.getRegistry().createItem(email);
			}

			// This second check covers createItem failing after findFolder found nothing.
			if (h == null) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + RequestUtils.describeRequest(request)+unnamed.A.F("") + email);
				request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
				storeSession(email);
				return;
			}

			// A null stored password, or one matching either literal below, blocks the change and
			// is logged with the request and address.
			String current = UserManager.getInstance().getPassword(h.getName());
			if (current == null) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + RequestUtils.describeRequest(request)+unnamed.A.F("") + email);
				request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
				storeSession(email);
				return;
			}
			if (current.equalsIgnoreCase("") ||  current.equalsIgnoreCase("")) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + RequestUtils.describeRequest(request)+unnamed.A.F("") + email);
				request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
				storeSession(email);
				return;
			}

			// save runs only when updateUser reports true. The session attribute is removed
			// afterwards either way, so a further change needs a new verified token.
			if (UserManager.getInstance().updateUser(request, h.getName(), password, null))
				UserManager.getInstance().save();
			request.getSession().removeAttribute("");
			redirect(getServerBase());
			return;
		}
		storeSession(email);
	}

	/**
	 * Keeps the address in the session for handleLogin, exposes it and an encrypted copy to the
	 * page, and forwards to the form. If encryption fails, an error attribute is set instead, but
	 * the forward still happens.
	 */
	private void storeSession(String email) {
		request.getSession().setAttribute("", email);
		request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
		request.setAttribute(unnamed.A.F(""), email);
		try {
			request.setAttribute(unnamed.A.F(""), FileUtils2.encryptValue(email));
		} catch (CodedException e) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
			request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
		}
		forward(unnamed.A.F(""));
	}

	/**
	 * Rejects a missing address, a user level of 2, or an empty phrase, each with a message on the
	 * same page. A value that is not a valid mail address is treated as an account name and
	 * replaced by its folder's alias if that alias is valid. A system property then picks between
	 * mailing a link and mailing the phrase.
	 */
	private void handleActivate() {
		String addr = request.getParameter(unnamed.A.F(""));
		if (addr==null) {
			request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
			forward(unnamed.A.F(""));
			return;
		}

		int t = UserManager.getInstance().getUserLevel(addr);

		if (t == 2) {
			request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
			forward(unnamed.A.F(""));
			return;
		}

		String phrase = UserManager.getInstance().findPassword(addr, false);
		if (phrase==null || phrase.equals("")) {
			request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
			forward(unnamed.A.F(""));
			return;
		}

		if (phrase.equals("")) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
			request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
			forward(unnamed.A.F(""));
			return;
		}

		ItemRegistry.getRegistry().findItem(addr);
		if (!AddressUtils.isValidAddress(addr)) {
			// not an address: look up the entry and use its alias instead
			CacheFolder h = ItemRegistry.getRegistry().findFolder(addr);
			if (h!=null && AddressUtils.isValidAddress(h.getAlias())) {
				addr = h.getAlias();
			} else {
				request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
				forward(unnamed.A.F(""));
				return;
			}
		}

		if (System.getProperty("", unnamed.A.F("")).equals(unnamed.A.F(""))) {
			requestKey(addr);
		} else {
			sendRequest(addr, phrase);
		}
	}



	/**
	 * Returns the template path, writing a short CRLF-separated default body only when the file is
	 * absent, so an existing file is never overwritten.
	 */
	private String ensureDefaultFile() {
		String defMessageFile = AppConfig.getSettings().getDataDirectory() + unnamed.A.F("");
		File fi = new File(defMessageFile);
		if (fi.exists()) {
			return (defMessageFile);
		}
		StringBuffer sb = new StringBuffer(201);
		sb.append(unnamed.A.F("")).append("\r\n");
		sb.append(unnamed.A.F("")).append("\r\n");
		sb.append("\r\n");
		sb.append(unnamed.A.F("")).append("\r\n");
		sb.append("\r\n");
		sb.append(unnamed.A.F(""));
		FileUtils2.writeFile(fi, sb.toString());
		return (defMessageFile);
	}

	/**
	 * Works like ensureDefaultFile, but first tries a body from buildBody with 5000. Only when
	 * that throws CodedException does it log and write the built-in text.
	 */
	private String ensureConfigFile() {
		String defMessageFile = AppConfig.getSettings().getDataDirectory() + unnamed.A.F("");
		File fi = new File(defMessageFile);
		if (fi.exists()) {
			return (defMessageFile);
		}

		try {
			FileUtils2.writeFile(fi, FileUtils2.buildBody(unnamed.A.F(""), 5000));
			return (defMessageFile);
		} catch (CodedException cx) {
			// fall back to the built-in template below
		}

		PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
		StringBuffer sb = new StringBuffer(201);
		sb.append(unnamed.A.F("")).append(unnamed.A.F(""));
		sb.append(unnamed.A.F(""));
		sb.append(unnamed.A.F(""));
		sb.append(unnamed.A.F(""));
		sb.append(unnamed.A.F(""));
		FileUtils2.writeFile(fi, sb.toString());
		return (defMessageFile);
	}




	/**
	 * Builds a link that carries an encrypted token holding the address and expiry, plus the
	 * expiry in plain form, and mails it using the config template. The expiry is now plus the
	 * property in minutes times 60000, so 30 minutes gives now + 1,800,000 ms.
	 */
	private void requestKey(String addr) {
		String serBase = getFullRequestUrl();
		FileUtils2.prepareDirectory(addr, 8);

		int expires = Integer.parseInt(System.getProperty("", unnamed.A.F("")));
		long now = System.currentTimeMillis();
		String token = null;

		try {
			// The same absolute expiry goes into the token, the link and the mail text, so
			// verifyToken can compare the decrypted value with the plain parameter.
			String temp = addr + unnamed.A.F("") + (now + (expires*60000L));
			token =  FileUtils2.encryptValue(temp);
		} catch (CodedException cx) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + cx.getMessage() + unnamed.A.F(""));
			// On encryption failure the method logs and returns before any mail is built.
			return;
		}

		try {
			// The charset named here is tried first, with the platform default used if it is
			// unsupported; the decode at 312 follows the same pattern.
			token = new String(FileUtils2.transformBytes(token.getBytes("")));
		} catch (UnsupportedEncodingException ux) {
			token = new String(FileUtils2.transformBytes(token.getBytes()));
		}

		String addl = serBase + unnamed.A.F("") + token + unnamed.A.F("") + (now + (expires*60000L));

		String to = addr;
		String text = null, body=null, msg = null;
		String str = SettingsStore.getInstance().getSetting("");
		Hashtable ht = new Hashtable();
		ht.put(unnamed.A.F(""), RequestUtils.describeRequest(request));
		ht.put(unnamed.A.F(""), addl);
		ht.put(unnamed.A.F(""), str);
		ht.put(unnamed.A.F(""), ""+expires);

		ht.put(unnamed.A.F(""), FileUtils2.formatTimestamp(now + (expires*60000L)));

		String from = System.getProperty("", unnamed.A.F(""));

		msg = unnamed.A.F("");

		try {
			text = FileUtils2.readFileText( ensureConfigFile());
			body = FileUtils2.fillTemplateWith(text, ht, unnamed.A.F(""));
			int sent = new MailSender().sendMail(to, from, body);
			if (sent == 3) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
				msg = unnamed.A.F("");
			} else {
				msg = unnamed.A.F("");
			}
		} catch (FileNotFoundException fe) {
			PerfLog.log3(PerfLog.ERROR, this, fe.getMessage());
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
		}
		request.setAttribute(unnamed.A.F(""), msg);
		forward(unnamed.A.F(""));
	}


	/**
	 * Optionally rejects an expired link, decodes the token, requires FileCipher.SUFFIX, then
	 * decrypts it. The token is accepted only if the text after '#' equals the expiry parameter.
	 * The address before '#' then goes to storeSession, which is the entry point for handleLogin.
	 */
	private void verifyToken() {
		String temp = request.getParameter(unnamed.A.F(""));
		String tmp2= request.getParameter(unnamed.A.F(""));

		if (temp == null) {
			forwardError(unnamed.A.F(""), "");
			return;
		}
		if (tmp2==null) {
			tmp2="";
		}


		long exp = Long.parseLong(tmp2);

		// Invalidate the link if it has expired
		if (System.getProperty("", unnamed.A.F("")).equals(unnamed.A.F("")) &&
			exp < System.currentTimeMillis()) {
			forwardError(unnamed.A.F(""), unnamed.A.F(""));
			return;

		}

		try {
			temp = new String(FileUtils2.decodeChars(temp.toCharArray()),"");
		} catch (UnsupportedEncodingException e) {
			temp = new String(FileUtils2.decodeChars(temp.toCharArray()));
		}

		if (!temp.endsWith(FileCipher.SUFFIX)) {
			forwardError(unnamed.A.F(""), "");
			return;
		}

		String email = null;
		try {
			// the decrypted token holds the address and the expiry separated by '#'
			String fromMail = FileUtils2.decryptToken(temp);
			int indx = fromMail.indexOf('#');
			if (indx == -1) {
				forwardError(unnamed.A.F(""), "");
				return;
			}
			// This is an exact string match: for a decrypted "a@b#1800000", the parameter
			// "1800000" passes and "1800001" fails, so a changed expiry in the link breaks it.
			if (!fromMail.substring(indx+1).equals(tmp2)) {
				forwardError(unnamed.A.F(""), "");
				PerfLog.log3(PerfLog.WARN, this, unnamed.A.F(""));
				return;
			}
			email = fromMail.substring(0, indx);
		} catch (CodedException cx) {
			PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + cx.getMessage());
			forwardError(unnamed.A.F(""), "");
			return;
		}
		storeSession(email);
	}

	/**
	 * When the setting matches the literal in the check, the flow is refused with an error page.
	 * Otherwise the action parameter picks handleActivate, verifyToken or handleLogin, and
	 * anything else, including no action, forwards to the default page. Every path returns true.
	 */
	@Override
	public boolean process() {
		String action = request.getParameter(unnamed.A.F(""));
		String action2 = SettingsStore.getInstance().getSettingOrDefault(unnamed.A.F(""), unnamed.A.F(""));
		if (action2.equals("")) {
			forwardError(unnamed.A.F(""), unnamed.A.F(""));
			return (true);
		}

		if (action!=null && action.equals(unnamed.A.F("")))
			handleActivate();
		else if (action!=null && action.equals(unnamed.A.F("")))
			verifyToken();
		else if (action!=null && action.equals(unnamed.A.F("")))
			handleLogin();
		else
			forward(unnamed.A.F(""));
		return (true);
	}

}
