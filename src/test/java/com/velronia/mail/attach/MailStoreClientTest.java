/*
 * Starts an in-JVM GreenMail IMAP server on loopback before each test, with one mailbox user
 * holding three numbered text messages. It opens that mailbox through AddressUtils.openStore and
 * checks the message order. The server is stopped after each test, so every test starts from a
 * fresh store of exactly three messages.
 */
package com.velronia.mail.attach;

import static org.junit.Assert.assertEquals;

import javax.mail.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** The mailbox store against an in-JVM IMAP server on loopback. */
public class MailStoreClientTest {

	private GreenMail server;

	@Before
	public void start() {
		// With port 0 and dynamicPort, the server picks a free port, so the test reads the real
		// one back from getImap().getPort().
		server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
		server.start();
		GreenMailUser user = server.setUser("ann@example.com", "ann", "secret");
		for (int i = 1; i <= 3; i++) {
			user.deliver(GreenMailUtil.createTextEmail("ann@example.com", "bob@example.com", "subject " + i, "body " + i, server.getImap().getServerSetup()));
		}
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void opensTheInboxNewestFirst() throws Exception {
		String host = "127.0.0.1:" + server.getImap().getPort();
		// The first argument joins host and port, and getMessages must return the newest message
		// first: index 0 is the last one delivered.
		AddressUtils store = AddressUtils.openStore(host, "ann", "", "", "", "secret", "", true, true, false, "", "", null);
		Message[] msgs = store.getMessages();
		assertEquals(3, msgs.length);
		assertEquals("subject 3", msgs[0].getSubject());
		assertEquals("subject 1", msgs[2].getSubject());
	}
}
