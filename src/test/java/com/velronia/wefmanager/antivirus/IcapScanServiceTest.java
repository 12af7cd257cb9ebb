/*
 * Starts a fake ICAP server on loopback in a daemon thread before each test and closes it after.
 * It answers OPTIONS with its capabilities, and any other request with 204 when the body lacks
 * "VIRUS" or 200 with X-Infection-Found when it contains it. IcapScanService then scans one clean
 * and one flagged temporary file.
 */
package com.velronia.wefmanager.antivirus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ICAP scan of a clean and of a flagged file, against a small ICAP responder on loopback. */
public class IcapScanServiceTest
{
	private ServerSocket server;

	@Before
	public void startResponder() throws Exception
	{
		// Port 0 picks a free port, which reaches the service through getLocalPort, and a backlog
		// of 5 lets connections wait while one is served.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// The loop ends after stop() closes the socket: accept then throws, the catch swallows
			// it, and isClosed becomes true.
			while (!server.isClosed())
			{
				try (Socket s = server.accept())
				{
					InputStream in = s.getInputStream();
					// Reads the ICAP request headers up to the blank line.
					String req = readUntil(in, "\r\n\r\n");
					String reply;
					// A scan request is read further, up to the "0; ieof" chunk and blank line
					// that end the body, and everything read is searched for "VIRUS".
					if (req.startsWith("OPTIONS"))
						reply = "ICAP/1.0 200 OK\r\nMethods: REQMOD\r\nPreview: 1024\r\nAllow: 204\r\nEncapsulated: null-body=0\r\n\r\n";
					else
						reply = readUntil(in, "0; ieof\r\n\r\n").contains("VIRUS")
								? "ICAP/1.0 200 OK\r\nX-Infection-Found: Type=0; Resolution=2; Threat=Test;\r\n\r\n"
								: "ICAP/1.0 204 No Content\r\n\r\n";
					OutputStream out = s.getOutputStream();
					out.write(reply.getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
				catch (Exception e)
				{
					// closed
				}
			}
		});
		// As a daemon, the thread cannot keep the JVM alive while it is blocked.
		t.setDaemon(true);
		t.start();
	}

	private static String readUntil(InputStream in, String end) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		// End of stream also stops the loop and returns whatever has arrived.
		while ((c = in.read()) >= 0)
		{
			b.write(c);
			// ISO-8859-1 maps each byte to one character, so the end marker is found whatever
			// bytes come before it.
			if (b.toString("ISO-8859-1").endsWith(end))
				break;
		}
		return b.toString("ISO-8859-1");
	}

	@After
	public void stop() throws Exception
	{
		server.close();
	}

	@Test
	public void scansCleanAndInfectedFiles() throws Exception
	{
		IcapScanService icap = new IcapScanService("avscan", "127.0.0.1", server.getLocalPort());
		File clean = File.createTempFile("clean", ".txt");
		File bad = File.createTempFile("bad", ".txt");
		Files.write(clean.toPath(), "hello".getBytes());
		Files.write(bad.toPath(), "a VIRUS inside".getBytes());

		// A clean scan must report not infected and no error.
		ScanResult r = icap.scan(clean);
		assertFalse(r.isInfected());
		assertNull(r.getError());

		r = icap.scan(bad);
		assertTrue(r.isInfected());
		assertNotNull(r.getOutput());

		clean.delete();
		bad.delete();
	}
}
