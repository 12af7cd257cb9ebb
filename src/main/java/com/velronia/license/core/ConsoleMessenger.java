package com.velronia.license.core;

import com.velronia.util.FileUtils2;

import java.util.List;

public class ConsoleMessenger implements Messenger {
	/** Returns true always. */
	public boolean isActive() {
		return true;
	}


	public boolean checkKey(String usekey, String productName) {
		if (usekey != null && usekey.equalsIgnoreCase(unnamed.A.F(""))) {
			return true;
		}

		return false;
	}

	/** Prints the message to the console and writes the body to a file */
	public String deliver(String mserver, String from, String to, List<String> rcpt, String subject, byte[] body) {
		System.out.println(unnamed.A.F("") + from + unnamed.A.F("") + to + unnamed.A.F("") + subject);
		System.out.println(new String(body));
		FileUtils2.writeBytes(unnamed.A.F(""), body);

		return "";
	}

	/** Prints the error to the error stream */
	public void printError(String error) {
		System.err.println(error);
	}


	/** Returns null */
	public String requestCode(String to, String name, String product) {
		return null;
	}


	/** Returns false always */
	public boolean isConnected() {
		return false;
	}
}
