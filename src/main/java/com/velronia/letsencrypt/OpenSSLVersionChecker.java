package com.velronia.letsencrypt;

import com.velronia.util.OperatingSystem;
import com.velronia.util.ProcessRunner;
import com.velronia.license.log.PerfLog;
import com.velronia.regex.RegexUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Determines the version of an OpenSSL client by executing the client and parsing its output.
 */
public class OpenSSLVersionChecker {
	private static final String TAG = "OpenSSLVersionChecker";

	public OpenSSLVersionChecker() {
		super();
	}

	/**
	 * Determines the version of the client.
	 *
	 * @param pathToLetsEncryptClient
	 *                          the absolute file path to the client to execute.
	 * @return 1 or 3 for the recognized versions, 1000 for any other version,
	 *         -1 if the client does not exist, -2 if the client could not be run
	 *         and -3 if the version could not be determined.
	 */
	public int checkVersion(final String pathToLetsEncryptClient) {
		if ((new File(pathToLetsEncryptClient).exists() == false) && OperatingSystem.isWindows() ) {
			PerfLog.log3(PerfLog.DEBUG, TAG, pathToLetsEncryptClient + unnamed.A.F(""));
			return -1;
		}

		final ProcessRunner processRunner = new ProcessRunner();
		final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		final ByteArrayOutputStream stderr = new ByteArrayOutputStream();

		final int exitValue = processRunner.run(new String[] {pathToLetsEncryptClient, unnamed.A.F("") }, stdout, stderr, null, null, 0);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		final String out = new String(stdout.toByteArray());
		final String err = new String(stderr.toByteArray());

		PerfLog.log3(PerfLog.DEBUG, TAG, unnamed.A.F("") + out + unnamed.A.F(""));
		PerfLog.log3(PerfLog.DEBUG, TAG, unnamed.A.F("") + err + unnamed.A.F(""));

		if (exitValue == 0) {
			String ver = RegexUtil.firstMatch(out, unnamed.A.F(""));
			if ((ver == null) || (ver.length() == 0)) {
				PerfLog.log3(PerfLog.DEBUG, TAG, unnamed.A.F("") + out + unnamed.A.F("") + err + unnamed.A.F(""));
				return -3; // Error determining version
			}
			
			if(ver.toLowerCase().startsWith(unnamed.A.F(""))) {
				ver = ver.substring(unnamed.A.F("").length());
				if (ver.startsWith(unnamed.A.F(""))) {
					return 1;
				} else if (ver.startsWith(unnamed.A.F(""))) {
					return 3;
				}
				return 1000;
			}
			
			return -3; // Unrecognized output
		}

		PerfLog.log3(PerfLog.DEBUG, TAG, unnamed.A.F("") + pathToLetsEncryptClient + unnamed.A.F("") + exitValue);
		return -2;  // Error executing the client
	}
}
