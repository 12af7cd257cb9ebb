/*
 * Starts a small DNS responder on a loopback UDP port and checks that a cached lookup pointed at
 * that port returns the responder's MX answer, formatted as preference then host. The responder
 * thread answers queries until its socket is closed. The test switches the shared lookup service
 * on first and off again in the finally block, so later tests find it off.
 */
package com.velronia.cache2;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import org.junit.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class DnsLookupServerTest {

	/** A DNS server on loopback that answers every MX question with one mail host. */
	private static DatagramSocket startServer() throws Exception {
		// Port 0 lets the system pick a free port, which the test reads back with getLocalPort.
		final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread t = new Thread() {
			public void run() {
				byte[] buf = new byte[512];
				while (!socket.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						socket.receive(p);
						// Only the received length is copied, because the 512-byte buffer is
						// reused for each packet and may still hold bytes of a longer earlier
						// query.
						Message q = new Message(java.util.Arrays.copyOf(p.getData(), p.getLength()));
						// The reply keeps the query's ID and sets QR, so the client takes it as
						// the answer to its own question.
						Message r = new Message(q.getHeader().getID());
						r.getHeader().setFlag(Flags.QR);
						Record question = q.getQuestion();
						r.addRecord(question, Section.QUESTION);
						if (question.getType() == Type.MX) {
							r.addRecord(new MXRecord(question.getName(), DClass.IN, 60, 10, Name.fromString("mail.example.test.")), Section.ANSWER);
						}
						byte[] w = r.toWire();
						socket.send(new DatagramPacket(w, w.length, p.getSocketAddress()));
					} catch (Exception e) {
						// closed
					}
				}
			}
		};
		// Daemon, so a thread still blocked in receive cannot keep the JVM alive; closing the
		// socket makes receive throw, the catch swallows it and the loop ends on isClosed.
		t.setDaemon(true);
		t.start();
		return socket;
	}

	@Test
	public void mailExchangerComesFromTheGivenServer() throws Exception {
		DatagramSocket server = startServer();
		LookupService.getInstance().setEnabled(true);
		try {
			// The first argument names the server as host:port; the expected text is preference 10
			// followed by the absolute host name with its trailing dot.
			List<String> mx = DnsLookup.getInstance().lookupWithCache("127.0.0.1:" + server.getLocalPort(), "example.test", new String[] { "MX" }, false);
			assertEquals("[10 mail.example.test.]", mx.toString());
		} finally {
			LookupService.getInstance().setEnabled(false);
			server.close();
		}
	}
}
