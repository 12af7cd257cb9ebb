package com.velronia.wefmanager.web2;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.action.LetsEncryptHandler;
import com.velronia.sradef.build.ShutdownManager;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.cache.MailSender;

import unnamed.Strings;

/**
 * Let's Encrypt handler that writes a new certificate to the file letenc.pfx.new, which the server then uses,
 * and keeps its backup in letenc.pfx.
 */
public class CertificateRenewalStep extends LetsEncryptHandler {
	
	// Name of the certificate file
	private static final String CERT_FILE_NAME = "letenc.pfx";
	
	// Name of the newly written certificate file
	private static final String TEMP_FILE_NAME = "letenc.pfx.new";
	
	/* 
	 * @see com.velronia.sradef.action.LetsEncryptHandler#getCertificatePath()
	 */
	@Override
	protected String getCertificatePath() { 
		return TEMP_FILE_NAME; 
	}
	
	/* 
	 * @see com.velronia.sradef.action.LetsEncryptHandler#getContextPath()
	 */
	@Override
	protected String getContextPath() {
		return Strings.get (""); 
	}
	
	/* 
	 * @see com.velronia.sradef.action.LetsEncryptHandler#onRenewalDone()
	 */
	@Override
	protected void onRenewalDone() {
		
		if (SettingsStore.getInstance().getBoolean("autoRestart")) {
			PerfLog.log3(PerfLog.INFO, this, Strings.get (""));
			ShutdownManager.getInstance().restartWithMessage ("");
		}
	}

	/* 
	 * @see com.velronia.sradef.action.LetsEncryptHandler#getBackupCertificatePath()
	 */
	@Override
	protected String getBackupCertificatePath() { 
		return CERT_FILE_NAME; 
	}
	
	/* 
	 * @see com.velronia.sradef.action.LetsEncryptHandler#sendNotification(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	protected int sendNotification(String subject, String remoteTo, String message)  {
		MailSender sender = new MailSender();
		int status = sender.sendToAdmin (subject, remoteTo, MailSender.buildUserAgent() + message);
		if(status == 3)
			PerfLog.log3(PerfLog.ERROR, this, Strings.get (""));
		return status;
	}

}
