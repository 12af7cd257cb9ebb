/*
 * Splits a connection string into server, user and password, held in a ParseResult. parse takes
 * the server from a regex match, then tests the string for a series of fixed markers in order. The
 * first marker that matches decides how the credentials are cut out. isValid reruns parse and
 * checks the resulting server text.
 */
package com.velronia.k.e.parser;

import com.velronia.license.log.PerfLog;
import com.velronia.regex.RegexUtil;

public class ConnectionStringParser {
	private String connectionString;

	/**
	 * Parses afresh on every call, and the lowercased server must contain one of two fixed
	 * markers.
	 */
	public boolean isValid() {
		ParseResult pr = parse();
		if (pr.getServer() == null)
			return false;
		String temp = pr.getServer();
		temp = temp.toLowerCase();
		if (!temp.toLowerCase().contains(unnamed.A.F(""))
				&& !temp.toLowerCase().contains(unnamed.A.F("")))
			return false;
		return true;
	}

	public ConnectionStringParser(String inConnectionString) {
		connectionString = inConnectionString;
	}

	public ParseResult parse() {
		String cs = connectionString;

		ParseResult res = new ParseResult(connectionString);

		// Null input gives a result whose three fields are all empty strings, set by the
		// one-argument ParseResult constructor.
		if (connectionString == null)
			return res;

		String server = RegexUtil.firstMatch(connectionString,
				unnamed.A.F(""));
		// drop the first character of the match
		if (server != null && server.length() > 2)
			server = server.substring(1);

		res.server = server;
		// Any exception below, such as reading creds[1] after a split that gave a single part, is
		// caught and logged as a warning, and the result keeps whatever fields were already set.
		try {
			if (cs.contains(unnamed.A.F(""))) {
				String leftPart = cs.substring(cs.indexOf(unnamed.A.F("")));
				String[] creds = leftPart.split(unnamed.A.F(""))[0].split(unnamed.A.F(""));
				res.user = creds[0];
				res.password = creds[1];

			} else if (cs.contains("")) {
				// Cuts the server before its second semicolon, so "a;b;c" becomes "a;b". A server
				// that starts with ';' is left whole, because firstSemi must be above zero.
				int firstSemi = server.indexOf(';');
				if (firstSemi > 0) {
					int secondSemi = server.indexOf(';', firstSemi + 1);
					if (secondSemi > 0)
						server = server.substring(0, secondSemi);
				}

				res.server = server;
				res.user = "";
				String pwd = RegexUtil.firstMatch(connectionString,
						unnamed.A.F(""));
				// The match must be longer than the fixed prefix. Its text after the prefix
				// becomes the password, and otherwise the password is empty.
				if (pwd != null && pwd.length() > unnamed.A.F("").length()) {
					res.password = pwd.substring(unnamed.A.F("").length());
				} else {
					res.password = "";
				}
			} else if (cs.contains("")) {
				res.server = "";
				res.user = "";
				res.password = "";

			} else if (cs.contains(unnamed.A.F(""))) {
				String leftPart = cs.substring(cs.indexOf(unnamed.A.F("")));
				String[] creds = leftPart.split(unnamed.A.F(""))[0].split("");
				res.user = "";
				res.password = creds[1];
			} else if (cs.contains(unnamed.A.F(""))) {
				String leftPart = cs.substring(cs.indexOf(unnamed.A.F("")));
				String[] creds = leftPart.split(unnamed.A.F(""))[0].split("");
				res.user = creds[0];
				res.password = creds[1];
			} else if (cs.contains(unnamed.A.F(""))) {
				String leftPart = cs.substring(cs.indexOf(unnamed.A.F("")));
				String[] creds = leftPart.split(unnamed.A.F(""))[0].split("");
				res.user = creds[0];
				res.password = creds[1];
			} else if (cs.contains(unnamed.A.F(""))) {
				String leftPart = cs.substring(cs.indexOf(unnamed.A.F("")));
				String[] creds = leftPart.split(unnamed.A.F(""))[0].split("");
				res.user = creds[0];
				res.password = creds[1];
			} else if (cs.contains(unnamed.A.F(""))) {
				String leftPart = cs.substring(cs.indexOf(unnamed.A.F("")));
				String[] creds = leftPart.split(unnamed.A.F(""))[0].split("");
				res.user = creds[0];
				res.password = creds[1];
			} else if (cs.contains(unnamed.A.F(""))) {
				String leftPart = cs.substring(cs.indexOf(unnamed.A.F("")));
				String[] creds = leftPart.split(unnamed.A.F(""))[0].split("");
				res.user = creds[0];
				res.password = creds[1];

			} else {

				// Fallback: the last separated piece is taken as the credential part. If it splits
				// into fewer than two sub-parts, the whole piece becomes the user and the password
				// is empty.
				String[] creds = cs.split(unnamed.A.F(""));
				String usr = creds[creds.length - 1];

				if (usr.contains("")) {
					String[] temp = usr.split("");
					if (temp.length >= 2) {
						res.user = temp[0];
						res.password = temp[1];
					} else {
						res.user = usr;
						res.password = "";
					}
				} else {
					res.user = usr;
					res.password = "";
				}

			}

		} catch (Throwable th) {
			PerfLog.log3(PerfLog.WARN, this, unnamed.A.F(""));
		}
		return res;
	}
}
