package com.velronia.letsencrypt;

import com.velronia.codec.HttpClient;
import com.velronia.util.AppContext;
import com.velronia.util.FileUtils2;
import com.velronia.util.OperatingSystem;
import com.velronia.util.ProcessRunner;
import com.velronia.license.log.PerfLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * Stores the Let's Encrypt certificate properties and runs the Let's Encrypt client.
 */
public class LetsEncryptStore {

	public static final String STAGING = "staging";

	public static final String NOT_BEFORE = "notBefore";

	public static final String NOT_AFTER = "notAfter";

	public static final String HOST_NAME = "hostName";

	public static final String CERT_FILE_PATH = "certFilePath";

	public static final String LOCATION = "location";

	public static final String WEB_ROOT_PATH = "webRootPath";

	public static final String RENEWAL_AFTER = "renewalAfter";

	public static final String REG_DATE = "regDate";

	public static final String EXP_DATE = "expDate";

	public static final String CHALLENGE_TYPE = "challengeType";

	public static final String DIR_NAME = "letsEncrypt";
	protected static final String PROPERTIES_FILE = "properties.dat";
	protected static final String LETS_ENCRYPT = "LetsEncrypt";

	protected Properties properties = new Properties();

	public void cleanUp() {
		File parent = getPropertiesFile().getParentFile();
		if (parent.exists()) {
			PerfLog.log3(PerfLog.INFO, this, unnamed.A.F(""));
			new File(parent, unnamed.A.F("")).delete();
			new File(parent, unnamed.A.F("")).delete();
			new File(parent, unnamed.A.F("")).delete();
			new File(parent, unnamed.A.F("")).delete();
		}
	}

	/*
	 * Posts the CSR and key files to a remote service and checks that a
	 * certificate file of plausible size was received.
	 */
	private boolean verifyCertificate(final File csrTemplate, final File keyAndPwd, final File certificate, final String hostName) throws IOException {
		final HttpClient HttpClient = new HttpClient();
		final String val = unnamed.A.F("");
		final String csrTemplateText = FileUtils2.readFile(csrTemplate);
		final String keyAndPwdText = FileUtils2.readFile(keyAndPwd);
		final Map<String, String>varMap = new Hashtable<String, String>();
		varMap.put(unnamed.A.F(""), csrTemplateText);
		varMap.put(unnamed.A.F(""), keyAndPwdText);
		varMap.put("", hostName);
		varMap.put(unnamed.A.F(""), FileUtils2.getVersion());
		final boolean fileReceived = HttpClient.downloadPostForm(certificate, val, varMap, 60000);
		if ((fileReceived == false) || (certificate.exists() == false) || (certificate.length() <= 500)) {
			return false;
		}
		return true;
	}

	/**
	 * Writes the properties to the properties file.
	 *
	 * @throws LetsEncryptException if the file cannot be written.
	 */
	public void save() throws LetsEncryptException {
		try {
			final FileOutputStream fos = new FileOutputStream(getPropertiesFile());
			properties.store(fos, unnamed.A.F(""));
			fos.close();
		} catch (IOException e) {
			throw new LetsEncryptException(unnamed.A.F("") + e.getMessage(), LetsEncryptException.ERROR_SAVE);
		}
	}

	protected void initDefaults() {
		properties.put(REG_DATE, "");
		properties.put(EXP_DATE, "");
		properties.put(CERT_FILE_PATH, "");
	}

	/**
	 * @return true if the store directory and the properties file exist. Else
	 *         false. Does not verify whether the configuration is valid.
	 */
	public boolean isInitialized() {
		final File parent = new File(DIR_NAME);
		if (!parent.exists()) {
			return false;
		}
		return getPropertiesFile().exists();
	}

	/**
	 * @return the key-value pairs currently held in memory, without reading
	 *         them from disk.
	 */
	public Properties getProperties() {
		return loadProperties(false);
	}

	/**
	 * Writes the CSR template and the key and password to temporary files and
	 * runs the client to obtain a certificate for the given domain. The
	 * temporary input files are deleted afterwards.
	 *
	 * @param domainName
	 *                        the domain name of the certificate.
	 * @param csrTemplate
	 *                        the content of the CSR template.
	 * @param password
	 *                        the content of the key and password file.
	 * @return the file into which the certificate is written.
	 * @throws LetsEncryptException
	 *                                      If unable to obtain the certificate.
	 */
	public File issueCertificate(String domainName, String csrTemplate, String password) throws LetsEncryptException {
		final File csrTemplateFile = AppContext.getInstance().createTempFile();
		final File keyAndPwdFile = AppContext.getInstance().createTempFile();
		final File certificate = AppContext.getInstance().createTempFile();
		try {
			FileUtils2.writeFile(csrTemplateFile, csrTemplate);
			FileUtils2.writeFile(keyAndPwdFile, password);
			obtainCertificate(domainName, csrTemplateFile, keyAndPwdFile, certificate);
		} finally {
			csrTemplateFile.delete();
			keyAndPwdFile.delete();
		}
		return certificate;
	}

	/**
	 * Loads the contents of the Let's Encrypt store from disk into the properties
	 * object.
	 *
	 * @throws IOException in case of an IO error.
	 */
	public void load() throws IOException {
		File parent = new File(DIR_NAME);
		if (!parent.exists()) {
			parent.mkdirs();
		}
		if (!getPropertiesFile().exists()) {
			initDefaults();
			return; // Properties file hasn't been written yet.
		}
		final FileInputStream fis = new FileInputStream(getPropertiesFile());

		properties.load(fis);
		fis.close();

	}

	/**
	 * @return the stored renewal time. Returns zero if the properties file does
	 *         not exist or cannot be read.
	 */
	public long getRenewalAfter() {
		if (!getPropertiesFile().exists()) {
			return 0; // Properties file hasn't been written yet.
		}

		try {
			load();
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
			return 0;
		}

		return FileUtils2.parseLong(properties.getProperty(RENEWAL_AFTER), 0);
	}

	public File getPropertiesFile() {
		return new File(DIR_NAME, PROPERTIES_FILE);
	}

	public Properties loadProperties(boolean reload) {
		if (reload == true) {
			try {
				load();
			} catch (IOException e) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
				return null;
			}
		}
		return properties;
	}

	/**
	 * Determines the client path and runs the client to obtain a certificate.
	 *
	 * @param hostName
	 *                         the fully qualified domain name for the certificate.
	 * @param csrTemplate
	 *                         the file containing the CSR template.
	 * @param keyAndPwd
	 *                         the file containing the key and password.
	 * @param certificate
	 *                         the file into which the certificate is written.
	 * @throws LetsEncryptException if the client is missing or unable to obtain the certificate.
	 */
	public void obtainCertificate(String hostName, File csrTemplate, File keyAndPwd, File certificate) throws LetsEncryptException {
		String clientPath = unnamed.A.F("");
		if (OperatingSystem.isWindows()) {
			clientPath = System.getProperty(unnamed.A.F(""), unnamed.A.F(""));
			if (!new File(clientPath).exists()) {
				throw new LetsEncryptException(unnamed.A.F(""), LetsEncryptException.ERROR_RENEWAL);
			}
		}
		runClient(clientPath, hostName, csrTemplate, keyAndPwd, certificate);
	}

	protected void runClient(String clientPath, String hostName, File csrTemplate, File keyAndPwd, File certificate) throws LetsEncryptException {
		boolean isStaging; 
		if (System.getProperty(unnamed.A.F("")) == null) {
			final int ltsV = new OpenSSLVersionChecker().checkVersion(clientPath);
			isStaging = (ltsV >= 3);
			PerfLog.log3(PerfLog.DEBUG, LETS_ENCRYPT, unnamed.A.F("") + ltsV);
		} else {
			isStaging = System.getProperty(unnamed.A.F(""), "false").equalsIgnoreCase(unnamed.A.F(""));
			PerfLog.log3(PerfLog.DEBUG, LETS_ENCRYPT, unnamed.A.F("") + isStaging);
		}
		final String[] cmdLine;
		PerfLog.log3(PerfLog.DEBUG, LETS_ENCRYPT, unnamed.A.F(""));
		if (isStaging) {
			cmdLine = new String[] { clientPath, unnamed.A.F(""), unnamed.A.F(""), unnamed.A.F(""), unnamed.A.F(""),
					csrTemplate.getAbsolutePath(), unnamed.A.F(""), keyAndPwd.getAbsolutePath(), unnamed.A.F(""),
					certificate.getAbsolutePath(), unnamed.A.F(""), unnamed.A.F("") + hostName };
		} else {
			cmdLine = new String[] { clientPath, unnamed.A.F(""), unnamed.A.F(""), unnamed.A.F(""),
					csrTemplate.getAbsolutePath(), unnamed.A.F(""), keyAndPwd.getAbsolutePath(), unnamed.A.F(""),
					certificate.getAbsolutePath(), unnamed.A.F(""), unnamed.A.F("") + hostName };
		}

		PerfLog.log3(PerfLog.DEBUG, LETS_ENCRYPT, unnamed.A.F("") + FileUtils2.join(cmdLine, unnamed.A.F("")));

		final ProcessRunner processRunner = new ProcessRunner();
		final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
		int exitValue;

		if (System.getProperty(unnamed.A.F(""), unnamed.A.F("")).equals(unnamed.A.F(""))) {
			exitValue = processRunner.run(cmdLine, stdout, stderr, null, null, 0);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			exitValue = 1;
		}

		final String out = new String(stdout.toByteArray());
		final String err = new String(stderr.toByteArray());

		if (exitValue != 0) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + out + unnamed.A.F("") + err + unnamed.A.F("") + exitValue);
			if (!System.getProperty(unnamed.A.F(""), unnamed.A.F("")).equals(unnamed.A.F(""))) {
				throw new LetsEncryptException(unnamed.A.F("") + err, LetsEncryptException.ERROR_RENEWAL);
			}
			try {
				PerfLog.log3(PerfLog.INFO, this, unnamed.A.F(""));
				boolean verified = verifyCertificate(csrTemplate, keyAndPwd, certificate, hostName);
				if (verified) {
					return;
				}
			} catch (IOException e) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
			}
			throw new LetsEncryptException(unnamed.A.F("") + err, LetsEncryptException.ERROR_RENEWAL);
		} 
		
		if (PerfLog.isDebugEnabled2(LETS_ENCRYPT)) {
			PerfLog.log3(PerfLog.DEBUG, LETS_ENCRYPT, unnamed.A.F("") + out);
			PerfLog.log3(PerfLog.DEBUG, LETS_ENCRYPT, unnamed.A.F("") + err);
			PerfLog.log3(PerfLog.DEBUG, LETS_ENCRYPT, unnamed.A.F("") + exitValue);
		}

		// Any error output is logged even when the exit code is 0.
		if (err.length() > 0) {
			PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + err + unnamed.A.F("") + exitValue);
		}
	}

}
