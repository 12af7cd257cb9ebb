/*
 * Looks up a mailbox account through an LdapService connector from the command line and prints the
 * result. main scans the arguments into options, checks that a host and a password are present,
 * optionally turns on console logging and then hands over to runLookup. runLookup picks a
 * connector type and lists members when no DN or mailbox is given. It falls back to the first
 * listed member as the DN, then prints the distinguished name of the entry that findEntry returns.
 */
package com.velronia.ldap;

import java.util.Iterator;
import java.util.List;

import javax.naming.CommunicationException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import com.velronia.errors.CodedException;

public class LdapLookupTool {

	public static void setupConsoleLogging() {
		// Sets the logger to DEBUG and stops it passing events upward before adding a console
		// appender; calling this twice adds a second appender, so every line prints twice.
		Logger.getLogger("").setLevel(Level.DEBUG);
		Logger.getLogger("").setAdditivity(false);
		PatternLayout pl = new PatternLayout(unnamed.A.F(""));
		ConsoleAppender ca = new ConsoleAppender(pl);
		Logger.getLogger("").addAppender(ca);
	}

	private static void printUsage() {
		System.out.println(unnamed.A.F(""));
		System.out.println(unnamed.A.F(""));
		System.out.println(unnamed.A.F(""));
		System.out.println();
		System.out.println(unnamed.A.F(""));
		System.out.println(unnamed.A.F(""));
		System.out.println(unnamed.A.F(""));
		System.out.println(unnamed.A.F(""));
		System.out.println(unnamed.A.F(""));
		System.out.println(unnamed.A.F(""));
		System.out.println(unnamed.A.F(""));
		System.out.println(unnamed.A.F(""));
		System.out.println(unnamed.A.F(""));

	}

	private static void runLookup(String host, String pwd, String dn,
			String connectorType, String exchangeAcct, String ldapAcct)
			throws CodedException {

		LdapService c = null;
		// A null or matching type selects DEFAULT, a second match selects ALTERNATE, and anything
		// else selects DIRECTORY, which is configured before use.
		if (connectorType == null || connectorType.equalsIgnoreCase(unnamed.A.F(""))) {
			c = ConnectorFactory.getInstance().createConnector(
					ConnectorType.DEFAULT);
			System.out.println(unnamed.A.F(""));
		} else if (connectorType.equalsIgnoreCase(unnamed.A.F(""))) {
			c = ConnectorFactory.getInstance().createConnector(
					ConnectorType.ALTERNATE);
			System.out.println(unnamed.A.F(""));
		} else {
			// The cast requires the DIRECTORY connector to be an LdapDirectory; any other class
			// throws ClassCastException.
			c = ConnectorFactory.getInstance().createConnector(ConnectorType.DIRECTORY);
			System.out.println(unnamed.A.F(""));
			((LdapDirectory) c).configure("uid", "", "");

		}

		List<String> v = null;
		// Members are listed and printed whenever the DN or the mailbox is missing, since they are
		// needed either to pick a DN or as the only output.
		if (dn == null || exchangeAcct == null) {

			for (Iterator<String> it = (v = c.listMembers(host)).iterator(); it
					.hasNext();) {
				String str = it.next();
				System.out.println(str);
			}
		}

		if (dn == null) {
			if (v == null || v.size() == 0) {
				System.out.println(unnamed.A.F(""));
				System.out.println(unnamed.A.F(""));
				return;
			}
			// Without an explicit DN the first listed member is used; for example, members m1 and
			// m2 give dn m1.
			dn = v.get(0);
		}

		// With no mailbox given, the printed member list is the whole output.
		if (exchangeAcct == null) {
			return;
		}

		// With LdapDirectoryService, a null result covers both no match and a logged failure, and
		// both print the same message.
		LdapEntry r = c.findEntry(exchangeAcct, ldapAcct, pwd, host, dn);
		if (r == null) {
			System.out.println(unnamed.A.F(""));
			System.out.println(unnamed.A.F(""));
			return;
		}

		System.out.println(unnamed.A.F(""));
		System.out.println(unnamed.A.F(""));
		System.out.println(unnamed.A.F("") + r.getDistinguishedName());
	}

	public static void main(String[] args) {
		String host = null;
		String dn = null;
		String pwd = null;
		String connectorType = null;
		String mailbox = null;
		String account = null;

		boolean showLog = false;
		// Each value option consumes the next argument through ++i, so a value option given last
		// throws ArrayIndexOutOfBoundsException, and the later tests in the same pass check the
		// consumed value.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase(unnamed.A.F(""))) {
				host = args[++i];
			}
			if (args[i].equalsIgnoreCase(unnamed.A.F(""))) {
				dn = args[++i];
			}

			if (args[i].equalsIgnoreCase(unnamed.A.F(""))) {
				connectorType = args[++i];
			}

			if (args[i].equalsIgnoreCase(unnamed.A.F(""))) {
				mailbox = args[++i];
			}

			if (args[i].equalsIgnoreCase(unnamed.A.F(""))) {
				account = args[++i];
			}

			if (args[i].equalsIgnoreCase(unnamed.A.F(""))) {
				pwd = args[++i];
			}

			if (args[i].equalsIgnoreCase(unnamed.A.F(""))) {
				showLog = true;
			}

		}

		if (host == null) {
			System.out.println(unnamed.A.F(""));
			printUsage();
			System.exit(-1);
		}

		// Any connector other than the default one gets an empty password, which passes the null
		// check below even when no password was given.
		if (!(connectorType == null || connectorType
				.equalsIgnoreCase(unnamed.A.F(""))))
			pwd = "";

		if (pwd == null) {
			System.out.println(unnamed.A.F(""));
			printUsage();
			System.exit(-1);
		}

		try {
			if (showLog)
				setupConsoleLogging();

			runLookup(host, pwd, dn, connectorType, mailbox, account);
		} catch (CodedException e) {
			Throwable t = null;
			// A CommunicationException cause, which signals that the server could not be reached,
			// gets its own message; other errors print the exception's message.
			if (e.getCause() != null
					&& ((t = e.getCause()) instanceof CommunicationException)) {
				System.out.println(unnamed.A.F("") + t.getMessage());
			} else
				System.out.println(unnamed.A.F("") + e.getMessage());
		}

	}
}
