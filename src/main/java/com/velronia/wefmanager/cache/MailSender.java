package com.velronia.wefmanager.cache;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.util.CancelCheck;
import com.velronia.util.FileUtils2;
import com.velronia.util.NetworkUtils;
import com.velronia.util.ServerRequest;

import unnamed.StringDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

public class MailSender implements CancelCheck {
	
	// Status values
	public static final int SENT_VIA_WEB = 1;
	public static final int SENT = 2;
	public static final int FAILED = 3;
	
	private static final String EMPTY = ""; //$NON-NLS-1$
		
	
	/**
	 * Reads the settings file directly and substitutes the host name, the given
	 * name and the default value into it.
	 * 
	 * To avoid notifying on any error condition, this method returns the default 
	 * value instead of throwing an exception 
	 */
	public static String readSetting(String name, String def) {
		File f = new File(AppConfig.getPaths().getDirectory(false), StringDecoder.decode("")); //$NON-NLS-1$
		if (!f.exists()) {
			return def;
		}
		try {
			String text = FileUtils2.readText(f);
			String host2 = NetworkUtils.getHostName2();
			
			Hashtable dic = new Hashtable();
			dic.put(StringDecoder.decode(""), host2); //$NON-NLS-1$
			dic.put(StringDecoder.decode(""), name); //$NON-NLS-1$
			dic.put(StringDecoder.decode(""), def); //$NON-NLS-1$
			
			return FileUtils2.substitute(text, dic, StringDecoder.decode(""));		 //$NON-NLS-1$
		} catch (FileNotFoundException e) {
			return def;
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, "", StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return def;
	}
	
	/**
	 * Determines if this operation must be cancelled
	 */
	@Override
	public boolean isCancelled() {
		LicenseChecker lic = new LicenseChecker();
		int status = lic.getLicenseStatus();
		if (status > 0) { 
			return true;
		}
		return false;
	}

	/**
	 * General purpose function, mainly for sending email to the admin
	 */
	public int sendMail(String from, String subject, String body) {
		try {
			return sendMailToAdmin(from, subject, body, true);			
		} catch (CodedException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
		}
		return FAILED;
	}
	
	/**
	 * Sends a mail with the administrator's address as reply-to. The web SMTP
	 * fallback is not used for the flag passed to the mail itself.
	 */
	public int sendToAdmin(String from, String subject, String body) {
		try {
			String name = System.getProperty("default.email.sender.name", StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			String toAdmin = null;
			
			toAdmin = SettingsStore.getInstance().getSetting("adminEmail"); //$NON-NLS-1$
						
			return deliverMail(
					toAdmin,
					name, 
					from, 
					EMPTY, 
					EMPTY, 
					subject, 
					body, 
					null, 
					false, 
					true,
					false);
		} catch (CodedException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
		}
		return FAILED;
	}

	public int deliverMail(String adminEmail, String senderName, String sentFrom, String to,
			String cc, String subject, String body, List<File> attachments, boolean ragEnabled, boolean includeSystemInfo, boolean reply2Admin ) throws CodedException {

		AddressUtils au = BaseServlet.buildMailSettingsFor(senderName);
		if (adminEmail != null && AddressUtils.isValidAddress(adminEmail)) {
			au.setReplyTo(adminEmail);
		}
		
		// If requested force to the admin's address
		if (System.getProperty("use.admin.email.in.from", "false").equalsIgnoreCase(StringDecoder.decode(""))) { //$NON-NLS-1$ //$NON-NLS-2$
			au.setReplyTo(SettingsStore.getInstance().getSetting("adminEmail")); //$NON-NLS-1$
		}
		
			
		au.setCharset("UTF-8"); //$NON-NLS-1$
		try {
			
			if (SettingsStore.getInstance().getBoolean("useAdminAsSender")) { //$NON-NLS-1$
				au.getSession().getProperties().put( StringDecoder.decode(""), SettingsStore.getInstance().getSetting("adminEmail")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			au.send(sentFrom, to, cc, subject, body, ragEnabled, attachments);
			return SENT_VIA_WEB; // All is good, return
		} catch (Throwable e) {
			// fall back to the web SMTP service when enabled
			if (includeSystemInfo && SettingsStore.getInstance().getBoolean("useWebSmtp")) { //$NON-NLS-1$
				ServerRequest sr = new ServerRequest();
				int status = sr.sendRequest(
						2,
						SettingsStore.getInstance().getSetting("company"), //$NON-NLS-1$
						SettingsStore.getInstance().getSetting(EMPTY),
						adminEmail, 
						senderName, 
						sentFrom, 
						subject,
						body,
						ragEnabled,
						this,
						attachments);
				
				if (status == 1 ||
					status == 2) {
					return SENT;
				} else if (status == -4) {
					PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("")); //$NON-NLS-1$
				} 
			}
			
			if (reply2Admin && e instanceof CodedException) {
				throw (CodedException)e;
			}
			PerfLog.log3(PerfLog.ERROR, this,  e.getClass().getName() + StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
			return FAILED;
		}
	}
	
	
	public static String buildUserAgent() {
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode("")) //$NON-NLS-1$
		  .append(StringDecoder.decode("")) //$NON-NLS-1$
		  .append(NetworkUtils.getHostName2())
		  .append(StringDecoder.decode("")) //$NON-NLS-1$
		  .append(NetworkUtils.getPrimaryAddress())
		  .append(StringDecoder.decode("")) //$NON-NLS-1$
		  .append(StringDecoder.decode("")) //$NON-NLS-1$
		  .append(StringDecoder.decode("")); //$NON-NLS-1$
		return sb.toString();
	}
	
	public int sendMailToAdmin(String from, String subject, String body, boolean reply2Admin) throws CodedException {

		// Sender name
		String name = System.getProperty("default.email.sender.name", StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		
		return deliverMail(
				SettingsStore.getInstance().getSetting("adminEmail"), //$NON-NLS-1$
				name, 
				from, 
				EMPTY, 
				EMPTY, 
				subject, 
				body, 
				null, 
				true, 
				true,
				reply2Admin);
	}

}
