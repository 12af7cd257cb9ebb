package com.velronia.sradef.action;

import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.core.letsencrypt.CertEnvironment;
import com.velronia.letsencrypt.CertInfo;
import com.velronia.letsencrypt.CertificateManager;
import com.velronia.letsencrypt.LetsEncryptException;
import com.velronia.letsencrypt.LetsEncryptStore;
import com.velronia.letsencrypt.NameValue;
import com.velronia.codec.HttpClient;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.util.AppContext;
import com.velronia.util.FileUtils2;
import com.velronia.util.OperatingSystem;
import com.velronia.util.ZipUtil;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlDocument;
import com.velronia.sradef.build.Notifier;
import com.velronia.sradef.build.RefreshScheduler;
import com.velronia.sradef.build.SettingsRecord;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.auth.BaseServlet;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public abstract class LetsEncryptHandler extends BaseServlet {
	
	protected static final String INTRO_PAGE = "LetsEncryptIntro.jsp";
	
	protected static final String THANKS_PAGE = "LetsEncryptThanks.jsp";
	
	protected static final String CHALLENGE_DNS = "dns"; 
	
	protected static final String CHALLENGE_SELF = "self";
	
	protected static final String CHALLENGE_OTHER = "other";
	
	protected static final String WEB_ROOT_PATH = "htdocs/webapps/ROOT";
	
	private static final String LOG_TAG = "LetsEncHandler";
	
	protected static final int MAX_RETRIES = 3;
	
	protected static final String KEYSTORE_PASSWORD = System.getProperty("password", "password");

	protected static final String SESSION_PARAMS_KEY = "LetsEncryptSessionParams";
	
	protected static final String SESSION_WORKER_KEY = "LetsEncryptSessionWorker";
	
	public static final int RESULT_FAILURE_CODE = -1;
	
	public static final int RESULT_ERROR_CODE = -2;
	
	public static final int RESULT_DENIED_CODE = -3;
	
	public static final int RESULT_CONFLICT_ALT_CODE = -4;
	
	public static final int RESULT_RETRY_CODE = -5;
	
	public static final int RESULT_CONFLICT_CODE = -6;
	
	public static final int RESULT_INVALID_CODE = -7;
	
	public static final int RESULT_FATAL_CODE = -100;
	
	/**
	 * Gets the path to the file that will hold the certificate
	 * 
	 * @return path to the file that will hold the certificate
	 */
	protected abstract String getCertificatePath();
	
	/**
	 * Gets a convenient place to store backup certificate(s)
	 * 
	 * @return returns a path that will hold backup certificate(s)
	 */
	protected abstract String getBackupCertificatePath();

	/**
	 * Sends a notification 
	 * 
	 * @param adminEmail
	 * @param hint
	 * @param content
	 * @return status code of the notification
	 */
	protected abstract int sendNotification(String adminEmail, String hint, String content);
	
	
	public LetsEncryptHandler() {
	}
	
	public LetsEncryptHandler(final HttpServletRequest request) {
		this.request = request;
	}
	
	/**
	 * Gets the context path used when building page paths and links
	 * 
	 * @return the context path
	 */
	protected abstract String getContextPath();

	/**
	 * The action being implemented
	 * 
	 * @return whether the resulting record is enabled
	 */
	@Override
	public boolean process() {
		SettingsRecord rec = null;
		String cmd = request.getParameter(unnamed.A.F(""));
		
		if ( cmd != null && cmd.equals(unnamed.A.F("")) ) {
			rec = handleSubmit();
		} else if (cmd != null && cmd.equals(unnamed.A.F(""))) {
			rec = resumeSession();
		} else if (cmd != null && cmd.equals(unnamed.A.F(""))) {
			rec = handleRenewalStatus();
		} else if (cmd != null && cmd.equals(unnamed.A.F(""))) {
			rec = handleInitialRequest();
		} else if (cmd != null && cmd.equals(unnamed.A.F(""))) {
			rec = resumeChallenge();
		} else if (cmd != null && cmd.equals(unnamed.A.F(""))) {
			rec = requestCertificate();
		} else {
			ensureOpenSsl();
			rec = loadSavedState();
		}
	
		if ( rec.getTitle().equals(unnamed.A.F("")) ) {
			request.setAttribute(unnamed.A.F(""), unnamed.A.F("")+getContextPath()+unnamed.A.F(""));
		} else { 
			request.setAttribute(unnamed.A.F(""), unnamed.A.F("")+getContextPath()+unnamed.A.F(""));
		}
		
		request.setAttribute(unnamed.A.F(""), new String [][] {{"Home", unnamed.A.F("")}, {unnamed.A.F(""), unnamed.A.F("")}, {unnamed.A.F(""), unnamed.A.F("")} });
		request.setAttribute(unnamed.A.F(""), rec.getName());
		onInit();
		
		forward(rec.getTitle());
	
		return rec.isEnabled();
	}
	
	/**
	 * Invoked after process() is called. Anything that needs to be done before
	 * returning control to caller should happen here
	 */
	protected void onInit() {
	}

	/**
	 * Creates and returns a certificate manager. The class is loaded from an optional
	 * jar file when that file is present, otherwise from the current class path.
	 * 
	 * @return the certificate manager or null if it could not be created
	 */
	protected CertificateManager createWorker() {
		final String clsName = unnamed.A.F("");
		
		final String BASE_DIR=unnamed.A.F("");
		final String JAR_FILE=unnamed.A.F("");
		CertificateManager worker = null;
		
		try {
			File file = new File(BASE_DIR, JAR_FILE);
			
			if ( !file.exists() ) {
				worker = (CertificateManager)Class.forName(clsName).newInstance();
			} else {
				URL urls [] = new URL [] {file.toURI().toURL()};
				URLClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader());
				worker = (CertificateManager)Class.forName(clsName, true, loader).newInstance();
			}
		} catch ( ClassNotFoundException ex) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+ex.getMessage());
		} catch ( IllegalAccessException ex) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+ex.getMessage());
		} catch ( InstantiationException ex) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+ex.getMessage());
		} catch ( Throwable ex ) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+ex.getClass().getName()+unnamed.A.F("")+ex.getMessage());
		}
		return worker;
	}
	
	/**
	 * Creates a challenge directory under the directory from which web server serves files
	 * and asks a remote server to check it. An error, if any, is placed in the record
	 * 
	 * @param hostName the host name in question
	 * @param rec the settings record
	 * @param rootPathName the path to the server from which web server runs
	 * @param challengeType type of challenge being performed
	 * @return 1 if the check is successful, a negative number if it fails, 0 otherwise
	 */
	protected int downloadChallengeFile(final String hostName, final SettingsRecord rec, String rootPathName, final String challengeType) {
		if ( challengeType.equals(CHALLENGE_SELF) ) {
			rootPathName = WEB_ROOT_PATH;		// Since it is on the same server, there is only one option
		}
		
		int returnCode = 0;
		File file = getChallengeDirectory(rootPathName);
		
		if ( file.exists() && file.length() != 0 ) {
			final String sessionKey = unnamed.A.F("") + hostName + "" + file.getName();
			final long sessionAsKey = sessionKey.hashCode();
			final String requestId = sessionKey+unnamed.A.F("")+sessionAsKey*13+unnamed.A.F("")+sessionKey.length();
			final String validationRequestQuery = unnamed.A.F("")+requestId;
			final HttpClient httpClient = new HttpClient();
			String text = null;
			
			try {
				text = httpClient.readTextWithTimeout(validationRequestQuery, 30000);
				XmlDocument doc = new XmlDocument(text);
				if ( !doc.isLoaded() ) {
					PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+text);
					returnCode = RESULT_FAILURE_CODE;
					
				} else {
					int status = FileUtils2.parseIntOr(doc.queryText(unnamed.A.F("")), -200);
					if ( status == 200 ) {
						returnCode = 1;
						
					} else if ( status > 0 ) {
						PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+status+unnamed.A.F("")+doc.queryText("errorMsg"));
						returnCode = RESULT_ERROR_CODE;
						if ( status >= 300 && status < 400 ) {
							rec.setName(unnamed.A.F("")+doc.queryText("location")+unnamed.A.F("")+unnamed.A.F("")+status);
						} else if ( status == 404 ) {
							rec.setName(unnamed.A.F(""));
						} else {
							rec.setName(unnamed.A.F("")+status);
						}
					} else {
						returnCode = 0;
						PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+status+unnamed.A.F("")+doc.queryText("errorMsg"));
						
						if ( status == RESULT_ERROR_CODE ) {
							rec.setName(unnamed.A.F("")+hostName+unnamed.A.F(""));
						} else if ( status == RESULT_CONFLICT_ALT_CODE ) {
							rec.setName(unnamed.A.F("")+hostName+unnamed.A.F("")+unnamed.A.F("")+unnamed.A.F("")+unnamed.A.F(""));
						} else {
							rec.setName(unnamed.A.F(""));
						}
					}
				}
			} catch (IOException e) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+e.getMessage());
				returnCode = RESULT_FAILURE_CODE;
			} finally {
				file.delete();
			}
			
		} else {
			returnCode = 0;
			rec.setName(unnamed.A.F("")+rootPathName+unnamed.A.F(""));
		}
		return returnCode;
	}
	
	/**
	 * Gets the time (in milliseconds) after which certificate is to be renewed
	 * 
	 * @return time of next renewal
	 */
	public long getExpiryTime() {
		LetsEncryptStore store = new LetsEncryptStore();
		return store.getRenewalAfter();
	}

	/**
	 * Moves the current certificate to the backup location
	 * 
	 * @return true if the certificate was moved
	 */
	public boolean backupCertificate() {
		File file = new File(getCertificatePath());
		if ( file.exists() ) {
			File backupFile = new File(getBackupCertificatePath());
			if ( backupFile.exists() && !backupFile.delete() ) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+backupFile+unnamed.A.F(""));
				return false;
			}
			if ( file.renameTo(backupFile) ) {
				return true;
			}
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+file+unnamed.A.F("")+backupFile+unnamed.A.F(""));
		}
		return false;
	}

	/**
	 * Installs a certificate in a keystore based on a supplied session parameters
	 * 
	 * @param keyStoreFile
	 * @param params
	 * @throws ServiceException
	 */
	protected void installCertificate(final File keyStoreFile, final SessionParams params) throws ServiceException {
		SettingsStore.getInstance().remove("SslCertificatePassword");
		SettingsStore.getInstance().set("SslCertificateFileName", keyStoreFile.getPath(), (short) 1);
		SettingsStore.getInstance().set("SslCertificatePassword", KEYSTORE_PASSWORD, (short) 1);
		SettingsStore.getInstance().set("SslCertKeystoreType", unnamed.A.F(""), (short) 1);
		SettingsStore.getInstance().save();
	}

	/**
	 * Completes the request for the certificate by updating the properties in the 
	 * certificate registry so that we have a record of what happened during this
	 * request process, i.e. the host name requested, when certificate expires, etc. 
	 * 
	 * @param forward
	 * @param rec
	 * @param params
	 * @param worker
	 */
	protected void completeRequest(final boolean forward, final SettingsRecord rec, final SessionParams params, final CertificateManager worker) {
		final int days = FileUtils2.parseIntOr(System.getProperty(""), 80);
		
		worker.getProperties().put("challengeType", params.challengeType+"");
		worker.getProperties().put("renewalAfter", (System.currentTimeMillis()+days*24L*3600L*1000L)+"");
		worker.getProperties().put("webRootPath", params.webRootPath == null ? "" : params.webRootPath);
		worker.getProperties().put("hostName", params.hostName);
		worker.getProperties().put("staging", params.staging ? unnamed.A.F("") : "false");
		
		try {
			worker.saveProperties();
		} catch ( LetsEncryptException ex) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
		}
		
		String hostName = params.hostName;
		if ( SettingsStore.getInstance().getInt("httpPortSSL", -1) > 0 && SettingsStore.getInstance().getInt("httpPortSSL", -1) != 443 ) {
			hostName += unnamed.A.F("")+SettingsStore.getInstance().getInt("httpPortSSL", -1);
		}
		if ( SettingsStore.getInstance().getInt("httpPortSSL", -1) <= 0 ) {
			request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
		}
		
		request.setAttribute(unnamed.A.F(""), new File("letsEncrypt").getAbsolutePath());
		request.setAttribute(unnamed.A.F(""), forward+"");
		request.setAttribute(unnamed.A.F(""), FileUtils2.formatDate(System.currentTimeMillis()+days*24L*3600L*1000L));
		request.setAttribute(unnamed.A.F(""), hostName);
		request.setAttribute("staging", params.staging+"");

		rec.setTitle(THANKS_PAGE);
	}
	
	/** 
	 * Handles initial request that is typically a loading of a page from a registry, 
	 * and not a submission of a given form 
	 * 
	 * @return the action code
	 */
	protected SettingsRecord handleInitialRequest() {
		return loadSavedState();
	}
	
	/**
	 * Checks whether the certificate needs renewal, attempts the renewal where possible
	 * and notifies the administrator
	 * 
	 * @return 0 if no certificate exists, 1 if renewal is not due yet, 2 if a dns challenge
	 * requires manual renewal, 3 if renewal succeeded and 4 if renewal failed
	 */
	protected int checkRenewalState() {
		PerfLog.log3(PerfLog.DEBUG, LOG_TAG, unnamed.A.F(""));

		long expiryTime = getExpiryTime();
		int result;
		if ( expiryTime == 0 ) {				// No certificate exists, nothing to report
			PerfLog.log3(PerfLog.DEBUG, LOG_TAG, unnamed.A.F(""));
			return 0;
		} else if ( expiryTime > System.currentTimeMillis() ) {
			PerfLog.log3(PerfLog.DEBUG, LOG_TAG, unnamed.A.F(""));
			return 1;
		}
		
		LetsEncryptStore store = new LetsEncryptStore();
		try {
			store.load();
			PerfLog.log3(PerfLog.DEBUG, LOG_TAG, unnamed.A.F(""));
		} catch (IOException ex) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+ex.getMessage());
			return 4;
		}

		String challengeType = store.getProperties().getProperty("challengeType");
		PerfLog.log3(PerfLog.DEBUG, LOG_TAG, unnamed.A.F("")+challengeType);
		if ( challengeType.equals(CHALLENGE_DNS) ) {
			PerfLog.log3(PerfLog.INFO, this, unnamed.A.F(""));
			String message = readCertificateContent("", challengeType, null, true, false);
			if ( ( result = sendNotification(SettingsStore.getInstance().getString("adminEmail"), getChallengeHint(challengeType, true), message) ) == 3 ) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
			}
			result = 2;
			
		} else {
			PerfLog.log3(PerfLog.INFO, this, unnamed.A.F(""));
	
			CertificateManager worker = createWorker();
			if ( worker.loadProperties(true) == null ) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
				return 4;
			}
			
			SessionParams params = new SessionParams();
			params.challengeType = worker.getProperties().getProperty("challengeType");
			params.hostName = worker.getProperties().getProperty("hostName");
			params.staging = worker.getProperties().getProperty("staging", unnamed.A.F("")).equalsIgnoreCase(unnamed.A.F(""));
			params.webRootPath = worker.getProperties().getProperty("webRootPath");
			if ( params.challengeType.equalsIgnoreCase(CHALLENGE_SELF) && (params.webRootPath == null || params.webRootPath.isEmpty()) ) {
				params.webRootPath = WEB_ROOT_PATH;
			}
	
			String error = renewCertificate(worker, params);
			if ( error == null ) {
				PerfLog.log3(PerfLog.INFO, this, unnamed.A.F(""));
				String message = readCertificateContent(params.hostName, challengeType, null, true, true);
				String hint = getChallengeHint(challengeType, true);
				if ( ( result = sendNotification(SettingsStore.getInstance().getString("adminEmail"), hint, message) ) == 3 ) {
					PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
				}
				result = 3;
				
				onRenewalDone();
	
			} else {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+error);
				String message = readCertificateContent(params.hostName, challengeType, error, false, false);
				String hint = getChallengeHint(challengeType, false);
				if ( ( result = sendNotification(SettingsStore.getInstance().getString("adminEmail"), hint, message) ) == 3 ) {
					PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
				}
				result = 4;
			}
		}
		return result;
	}
	
	/**
	 * Invoked after a successful renew of the certificate
	 */
	protected void onRenewalDone() {
	}

	/**
	 * Asynchronously invoke checkRenewalState() 
	 */
	public void runRenewalAsync() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					checkRenewalState();
				} catch ( Throwable ex ) {
					PerfLog.log2(PerfLog.ERROR, this, unnamed.A.F("")+ex.getMessage(), ex);
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * Calls the renew method in certificate manager and returns a null if renewal is successful, 
	 * or an error message if it is not.
	 * 
	 * @param worker
	 * @param params
	 * @return null on success, otherwise an error message
	 */
	protected String renewCertificate(CertificateManager worker, SessionParams params) {
		try {
			if ( params.isValid() ) {
				PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("")+params.hostName+unnamed.A.F("")+params.staging);

				AcmeConfig certInfo = buildAcmeConfig(params.hostName, params.staging);
				certInfo.domainName = params.webRootPath;
				
				worker.configure(certInfo);
				worker.renew();
				
				int days = FileUtils2.parseIntOr(System.getProperty(""), 80);
				worker.getProperties().put("renewalAfter", (System.currentTimeMillis()+days*24L*3600L*1000L)+"");
				PerfLog.log3(PerfLog.INFO, this, unnamed.A.F(""));
				
				File keyStoreFile = worker.requestCertificate(getCertificateDirectory(), getCertificatePath(), KEYSTORE_PASSWORD);
				if ( keyStoreFile.exists() ) {
					installCertificate(keyStoreFile,  params);
				}
			} else {
				return unnamed.A.F("");
			}
			
		} catch ( LetsEncryptException ex) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+ex.getMessage()+unnamed.A.F("")+ex.getErrorCode());
			return ex.getMessage();
		} catch ( NullPointerException ex ) {
			PerfLog.log2(PerfLog.ERROR, this, unnamed.A.F(""), ex);
			return unnamed.A.F("");
		} catch ( Throwable ex ) {
			PerfLog.log2(PerfLog.ERROR, this, ex.getClass().getName()+unnamed.A.F("")+ex.getMessage(), ex);
			return ex.getMessage();
		}

		
		return null;
	}

	/**
	 * Asks to schedule automatic renewal of certificate
	 */
	public void scheduleRenewal() {
		Notifier scheduler = new Notifier() {
			@Override
			public void onTrigger() {
				runRenewalAsync();
			}
			
			@Override
			public String getLabel() {
				return unnamed.A.F("");
			}
		};
		RefreshScheduler.getInstance().addTask(scheduler);
	}
	
	/**
	 * On Windows, installs OpenSSL in the background unless it is already present
	 */
	public void ensureOpenSsl() {
		if ( OperatingSystem.isWindows() ) {
			File file = new File(unnamed.A.F(""), unnamed.A.F(""));
			if ( !file.exists() ) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						installOpenSsl();
					}
				};
				Thread t = new Thread(r);
				t.start();
			}
		}
	}

	/**
	 * Gets the directory where updated certificates are installed, i.e. where the keystore
	 * will normally reside. A system property overrides the default location
	 * 
	 * @return the directory where updated certificates are installed
	 */
	protected String getCertificateDirectory() {
		String dirName = System.getProperty(unnamed.A.F(""));
		if ( dirName != null ) {
			return dirName;
		}
		if ( OperatingSystem.isWindows() ) {
			return unnamed.A.F("");
		} else {
			return unnamed.A.F("");
		}
	}

	/**
	 * Downloads the OpenSSL archive for Windows, verifies it and extracts it
	 * to the file system
	 */
	protected void installOpenSsl() {
		File openSslDir = new File(unnamed.A.F(""));
		if ( !openSslDir.exists() ) {
			openSslDir.mkdirs();
		}
		File file = AppContext.getInstance().getDataDir();
		final String DEFAULT_OPENSSL_ZIP_URL = "http://xeams.com/files/opensslWin32.zip";
		final String OPENSSL_ZIP_URL = System.getProperty(DEFAULT_OPENSSL_ZIP_URL, unnamed.A.F(""));
		
		if ( com.velronia.http.client.HttpClient.matchesFileContent(file, OPENSSL_ZIP_URL, OPENSSL_ZIP_URL+unnamed.A.F("")) ) {
			try {
				ZipUtil.extractAll(file.getAbsolutePath(), unnamed.A.F(""));
			} catch (CodedException ex) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+OPENSSL_ZIP_URL+unnamed.A.F("")+unnamed.A.F("")+ex.getMessage());
			}
		} else {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+OPENSSL_ZIP_URL+unnamed.A.F(""));
		}
	}

	/**
	 * Gets hint that will be displayed in the form
	 * 
	 * @param challengeType
	 * @param success
	 * @return hint that will be displayed in the form
	 */
	protected String getChallengeHint(final String challengeType, final boolean success) {
		if ( challengeType.equalsIgnoreCase(LetsEncryptHandler.CHALLENGE_DNS) ) {
			return unnamed.A.F("");
		} else {
			if ( success ) {
				return unnamed.A.F("");
			} else {
				return unnamed.A.F("");
			}
		}
	}

	/**
	 * Reads a content of a message file that is to be emailed to user. If the file is not
	 * available, a default message is built, and in case of a failure the additional 
	 * message is appended to it.
	 * 
	 * @param hostName
	 * @param challengeType
	 * @param optionalMessage
	 * @param wasSuccessful
	 * @param appendNote
	 * @return content of a message file that is to be emailed to user
	 */
	protected String readCertificateContent(final String hostName, final String challengeType, final String optionalMessage, final boolean wasSuccessful, final boolean appendNote) {
		if ( challengeType.equalsIgnoreCase(LetsEncryptHandler.CHALLENGE_DNS) ) {
			return unnamed.A.F("")+getContextPath()+unnamed.A.F("")+unnamed.A.F("");
		}
		File file;
		if ( wasSuccessful ) {
			if ( appendNote ) {
				file =  new File(AppConfig.getInstance().getDataDirectory(), unnamed.A.F(""));
				if ( file.exists() ) {
					try {
						return FileUtils2.readFileText(file);
					} catch (IOException ex) {
						PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+file+unnamed.A.F("")+ex.getMessage());
					}
				}
				return unnamed.A.F("")+hostName+unnamed.A.F("")+getContextPath()+unnamed.A.F("");
			} else {
				file =  new File(AppConfig.getInstance().getDataDirectory(), unnamed.A.F(""));
				if ( file.exists() ) {
					try {
						return FileUtils2.readFileText(file);
					} catch (IOException ex) {
						PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+file+unnamed.A.F("")+ex.getMessage());
					}
				}
				return unnamed.A.F("")+hostName+unnamed.A.F("")+unnamed.A.F("")+getContextPath()+unnamed.A.F("");
			}
		} else {
			file =  new File(AppConfig.getInstance().getDataDirectory(), unnamed.A.F(""));
			if ( file.exists() ) {
				try {
					return FileUtils2.readFileText(file);
				} catch (IOException ex) {
					PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+file+unnamed.A.F("")+ex.getMessage());
				}
			}
			return unnamed.A.F("")+hostName+unnamed.A.F("")+optionalMessage;
		}
	}

	/**
	 * Returns a SettingsRecord after performing a load of the last saved state
	 * 
	 * @return a SettingsRecord after performing a load of the last saved state
	 */
	protected SettingsRecord loadSavedState() {
		LetsEncryptStore store = new LetsEncryptStore();
		try {
			store.load();
		} catch (IOException ex) {
			// Missing or unreadable properties are treated as no saved state
		}

		long expDate = store.getRenewalAfter();
		if ( (expDate == 0) || (request.getParameter(unnamed.A.F("")) != null) ) {
			if ( (store.getProperties().get("challengeType") != null) ) {
				request.setAttribute(unnamed.A.F(""), store.getProperties().get("challengeType")); 
			} 
			if ( (store.getProperties().get("webRootPath") != null) ) {
				request.setAttribute(unnamed.A.F(""), store.getProperties().get("webRootPath")); 
			} 
			if ( (store.getProperties().get("hostName") != null) ) {
				request.setAttribute(unnamed.A.F(""), store.getProperties().get("hostName"));
			}
			SettingsRecord rec = new SettingsRecord();
			rec.setEnabled(true);
			rec.setTitle(INTRO_PAGE);
			return rec;
		}
		
		String challengeType = store.getProperties().getProperty("challengeType");
		if ( (challengeType == null) || challengeType.isEmpty() ) {
			SettingsRecord rec = new SettingsRecord();
			rec.setName(unnamed.A.F(""));
			rec.setTitle(INTRO_PAGE);
			return rec;
		}

		String hostName = store.getProperties().getProperty("hostName");
		if ( SettingsStore.getInstance().getInt("httpPortSSL", -1) > 0 && SettingsStore.getInstance().getInt("httpPortSSL", -1) != 443 ) {
			hostName += unnamed.A.F("")+SettingsStore.getInstance().getInt("httpPortSSL", -1);
		}
		if ( SettingsStore.getInstance().getInt("httpPortSSL", -1) <= 0 ) {
			request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
		}
		request.setAttribute("hostName", hostName);
		request.setAttribute("challengeType", challengeType);
		request.setAttribute(unnamed.A.F(""), FileUtils2.formatDate(expDate));
		request.setAttribute("expDate", FileUtils2.formatDate(FileUtils2.parseLongOr(store.getProperties().getProperty("expDate"), 0L)));

		SettingsRecord rec = new SettingsRecord();
		rec.setEnabled(true);
		rec.setTitle(unnamed.A.F(""));
		return rec;
	}

	/**
	 * Creates the temporary directory that will hold the challenge file
	 * 
	 * @param rootPath the directory from where the web server serves files
	 * @return the temporary directory that will hold the challenge file
	 */
	protected File getChallengeDirectory(final String rootPath) {
		String dirName = FileUtils2.randomString(8) + unnamed.A.F("");
		File file = new File(rootPath, dirName);
		FileUtils2.createDirectory(file, unnamed.A.F(""));
		return file;
	}

	/**
	 * Chains session to resume a challenge
	 */
	protected SettingsRecord resumeChallenge() {
		SettingsRecord rec = new SettingsRecord();
		CertificateManager worker = (CertificateManager)request.getSession().getAttribute(SESSION_WORKER_KEY);
		SessionParams params;
		if ( (params = (SessionParams)request.getSession().getAttribute(SESSION_PARAMS_KEY)) == null || worker == null ) {
			rec.setName(unnamed.A.F(""));
			rec.setTitle(INTRO_PAGE);
			return rec;
		}

		try {
			worker.getCertificateInfo();
			File keyStoreFile = worker.requestCertificate(getCertificateDirectory(), getCertificatePath(), KEYSTORE_PASSWORD);
			if ( keyStoreFile.exists() ) {
				installCertificate(keyStoreFile, params);
			}
			completeRequest(true, rec, params, worker);

		} catch ( LetsEncryptException ex) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+ex.getMessage()+unnamed.A.F("")+ex.getErrorCode());
			rec.setName(ex.getMessage());
			rec.setTitle(INTRO_PAGE);
			return rec;

		} catch (ServiceException ex) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+ex.getMessage());
			rec.setName(ex.getMessage());
			rec.setTitle(INTRO_PAGE);
			return rec;
		}
		
		return rec;
	}

	/**
	 * Requests a certificate using the saved settings and installs it
	 * 
	 * @return the settings record
	 */
	protected SettingsRecord requestCertificate() {
		SettingsRecord rec = new SettingsRecord();
		rec.setTitle(INTRO_PAGE);
		
		LetsEncryptStore store = new LetsEncryptStore();
		try {
			store.load();
		} catch (IOException ex) {
			rec.setName(unnamed.A.F(""));
			return rec;
		}
		SessionParams params = new SessionParams();
		params.challengeType = store.getProperties().getProperty("challengeType");
		params.hostName = store.getProperties().getProperty("hostName");
		params.staging = store.getProperties().getProperty("staging").equals(unnamed.A.F(""));
		params.webRootPath = store.getProperties().getProperty("webRootPath");

		CertInfo certInfo = buildAcmeConfig(params.hostName, params.staging);
		CertificateManager worker = createWorker();
		
		try {
			worker.configure(certInfo);
			File keyStoreFile = worker.requestCertificate(getCertificateDirectory(), getCertificatePath(), KEYSTORE_PASSWORD);
			if ( !keyStoreFile.exists() ) {
				return rec;
			}
			
			installCertificate(keyStoreFile, params);
			return rec;

		} catch ( LetsEncryptException ex) {
			rec.setName(ex.getMessage()+unnamed.A.F("")+ex.getErrorCode());
			return rec;

		} catch (ServiceException ex) {
			ex.printStackTrace();
		}
		return rec;
	}

	/**
	 * Builds and returns an acme configuration object
	 * 
	 * @param hostName the host name for which certificate is requested
	 * @param staging whether in staging or debug mode 
	 * @return an imminently usable acme configuration object
	 */
	protected AcmeConfig buildAcmeConfig(final String hostName, final boolean staging) {
		String contactEmail;
		if ( AddressUtils.isValidAddress(SettingsStore.getInstance().getString("adminEmail")) ) {
			contactEmail = SettingsStore.getInstance().getString("adminEmail");
		} else {
			contactEmail = null;
		}
		
		final CertEnvironment environment = staging ? CertEnvironment.STAGING : CertEnvironment.PRODUCTION;
		return new AcmeConfig(hostName, contactEmail, environment);
	}

	/**
	 * Handles the form submission from the dialog box
	 * 
	 * @return a SettingsRecord based on the action executed and its status
	 */
	protected SettingsRecord handleSubmit() {
		SettingsRecord rec = new SettingsRecord();

		String hostName = request.getParameter("hostName");
		String rootPathName = request.getParameter(unnamed.A.F(""));
		String challengeType = request.getParameter("challengeType");
		boolean wantStaging = request.getParameter("staging") != null && request.getParameter("staging").equals("");
		
		if ( challengeType == null ) {
			rec.setTitle(INTRO_PAGE);
			return rec;
		}
		if ( challengeType.equals(CHALLENGE_OTHER) ) {
			if ( rootPathName == null || rootPathName.isEmpty() ) {
				rec.setName(unnamed.A.F(""));
				rec.setTitle(INTRO_PAGE);
				return rec;
			}
			File file = new File(rootPathName);
			if ( !file.exists() ) {
				rec.setTitle(INTRO_PAGE);	
				rec.setName(unnamed.A.F(""));
				return rec;
			} else if ( file.isFile() ) {
				rec.setName(unnamed.A.F(""));
				rec.setTitle(INTRO_PAGE);	
				return rec;
			}
		}
		
		if ( challengeType.equals(CHALLENGE_OTHER) || challengeType.equals(CHALLENGE_SELF) ) {
			int result = downloadChallengeFile(hostName, rec, rootPathName, challengeType);
			if ( result == 1 ) {
				startSession(rec, hostName, challengeType, rootPathName, wantStaging);
			} else {
				rec.setTitle(INTRO_PAGE);
			}
		} else {
			startSession(rec, hostName, challengeType, rootPathName, wantStaging);
		}
		
		return rec;
	}

	/**
	 * Resumes the session
	 * 
	 * @return settings record that governs the rest of the handling
	 */
	protected SettingsRecord resumeSession() {
		SettingsRecord rec = new SettingsRecord();

		SessionParams params;
		if ( (params = (SessionParams)request.getSession().getAttribute(SESSION_PARAMS_KEY)) == null ) {
			rec.setName(unnamed.A.F(""));
			rec.setTitle(INTRO_PAGE);
			return rec;
		}

		AcmeConfig certInfo = buildAcmeConfig(params.hostName, params.staging);

		try {
			if ( params.challengeType.equals(CHALLENGE_OTHER) ) {
				certInfo.domainName = params.webRootPath;
			}

			CertificateManager worker;
			if ( (worker = createWorker()) == null ) {
				rec.setName(unnamed.A.F(""));
				rec.setTitle(INTRO_PAGE);
				return rec;
			}
			
			worker.configure(certInfo);
			if ( params.challengeType.equals(CHALLENGE_DNS) ) {
				List <NameValue> list;
				list = worker.getChallenges();
				request.setAttribute(unnamed.A.F(""), list.get(0).getName());
				request.setAttribute(unnamed.A.F(""), list.get(0).getValue());

				List<String[]> data = new ArrayList<String[]>();
				for ( Iterator<NameValue> alt = list.iterator(); alt.hasNext();) {
					NameValue pair = alt.next();
					data.add(new String[] {pair.getName(), pair.getValue()});
				}
				request.setAttribute(unnamed.A.F(""), data);
				request.getSession().setAttribute(SESSION_WORKER_KEY, worker);
				
				rec.setEnabled(true);
				rec.setTitle(unnamed.A.F(""));
				
			} else {
				worker.renew();
				File keyStoreFile = worker.requestCertificate(getCertificateDirectory(), getCertificatePath(), KEYSTORE_PASSWORD);
				if ( keyStoreFile.exists() ) {
					installCertificate(keyStoreFile,  params);
				}
				completeRequest(false, rec, params, worker);
			}

		} catch ( LetsEncryptException ex) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+ex.getMessage()+unnamed.A.F("")+ex.getErrorCode());
			rec.setName(ex.getMessage());
			rec.setTitle(INTRO_PAGE);
			return rec;
			
		} catch ( Throwable ex) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+ex.getMessage()+unnamed.A.F("")+ex.getClass().getName());
			rec.setName(ex.getMessage());
			rec.setTitle(INTRO_PAGE);
			return rec;
		}
		
		return rec;
	}

	/**
	 * Starts a session
	 *  
	 * @param rec settings which acts a key-value parameters for what to do next
	 * @param hostName host name
	 * @param challengeType challenge type
	 * @param rootPathName root directory that holds website root
	 * @param wantStaging whether or not to use production or debug environment
	 */
	protected void startSession(final SettingsRecord rec, final String hostName, final String challengeType, final String rootPathName, final boolean wantStaging) {
		SessionParams params = new SessionParams();
		params.hostName = hostName;
		params.challengeType = challengeType;
		params.webRootPath = rootPathName;
		params.staging = wantStaging;
		
		request.getSession().setAttribute(SESSION_PARAMS_KEY, params);

		try {
			CertificateManager worker;
			if ( (worker = createWorker()) == null ) {
				rec.setName(unnamed.A.F(""));
				rec.setTitle(INTRO_PAGE);
				return;
			}
			CertInfo certInfo = buildAcmeConfig(hostName, wantStaging);
			worker.configure(certInfo);
			URI uri = worker.getServerUri();
			request.setAttribute(unnamed.A.F(""), uri.toString());
			rec.setTitle(unnamed.A.F(""));
			
		} catch ( LetsEncryptException ex) {
			rec.setName(ex.getMessage());
			rec.setTitle(INTRO_PAGE);
			return;
		}
	}
	
	/**
	 * Checks the renewal state of the certificate and returns a record holding
	 * a message that describes it
	 * 
	 * @return status of certificate
	 */
	protected SettingsRecord handleRenewalStatus() {
		SettingsRecord rec = new SettingsRecord();

		int status = checkRenewalState();
		if ( status == 0 ) {
			rec.setName(unnamed.A.F(""));
		} else if ( status == 1 ) {
			rec.setName(unnamed.A.F(""));
		} else if ( status == 2 ) {
			rec.setName(unnamed.A.F(""));
		} else if ( status == 3 ) {
			rec.setName(unnamed.A.F(""));
		} else if ( status == 4 ) {
			rec.setName(unnamed.A.F(""));
		}
		rec.setTitle(INTRO_PAGE);
		return rec;
	}

	/**
	 * Acme configuration for a host name
	 */
	protected class AcmeConfig implements CertInfo {
		private String domainName;
		private String keyPath;
		private String contactEmail;
		private String hostName;
		private String webRootPath;

		AcmeConfig(final String hostName, final String contactEmail, final CertEnvironment environment) {
			this.hostName = hostName;
			this.contactEmail = contactEmail;
			this.webRootPath = "letsEncrypt";
			this.domainName = WEB_ROOT_PATH;
			this.keyPath = environment == CertEnvironment.PRODUCTION ? unnamed.A.F("") : "acme://letsencrypt.org/staging";
		}
		@Override
		public String getDomainName() {
			return this.domainName;
		}
		@Override
		public String getKeyPath() {
			return this.keyPath;
		}
		@Override
		public String getContactEmail() {
			return this.contactEmail;
		}
		@Override
		public String getWebRootPath() {
			return this.webRootPath;
		}
		@Override
		public String getChallengeType() {
			return this.hostName;
		}
	}

	/**
	 * Parameters associated with the session
	 *
	 */
	protected static class SessionParams {
		
		/** Type of challenge - self, other or dns */
		public String challengeType;

		/** Path to web root directory */
		public String webRootPath;
		
		/** Whether staging or production URL will be used */
		public boolean staging;
		
		/** The host name for which certificate is being requested */
		public String hostName;
		
		/**
		 * Gets a boolean to indicate whether everything is ready to kick off the request
		 * 
		 * @return boolean to indicate whether everything is ready to kick off the request
		 */
		public boolean isValid() {
			if ( hostName == null || hostName.length() <= 0 || challengeType == null || challengeType.length() <= 0 ) {
				return false;
			}
			return true;
		}
	}

	
}
