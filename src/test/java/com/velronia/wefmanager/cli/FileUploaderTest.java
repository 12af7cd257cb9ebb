package com.velronia.wefmanager.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An upload as the command line client (CliClient.uploadFile) and the desktop client send it: one chunk posted to
 * the server with its header (mode, chunk number, chunk count, chunk size, remote folder) before the bytes.
 */
public class FileUploaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void postsTheFileAsAChunk() throws Exception {
		File file = tmp.newFile("a.txt");
		Files.write(file.toPath(), "twelve bytes".getBytes(StandardCharsets.UTF_8));
		byte[] body;
		// Port 0 takes any free port.
		try (ServerSocket server = new ServerSocket(0)) {
			// a plain HTTP/1.0 peer: the client's request names one header with a hidden string (a blank)
			CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
				try (Socket s = server.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					int length = 0;
					// Header lines are read up to the blank one, and only Content-Length is kept
					// so the body is read exactly.
					for (String line; !(line = readLine(in)).isEmpty();) {
						if (line.toLowerCase().startsWith("content-length:")) {
							// 15 is the length of "content-length:".
							length = Integer.parseInt(line.substring(15).trim());
						}
					}
					byte[] b = new byte[length];
					in.readFully(b);
					// Content-Length 8 is the length of "<reply/>".
					s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 8\r\n\r\n<reply/>".getBytes(StandardCharsets.US_ASCII));
					return b;
				} catch (Exception e) {
					// Wrapping the exception makes a failure in the peer show up in
					// received.get().
					throw new IllegalStateException(e);
				}
			});
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/upload";
			assertTrue(new FileUploader().uploadInChunks(new CliClient(), file, url, "/docs", 0, new StringBuffer(), url, false));
			// The call waits for the peer to finish, inside the try so the server socket is still
			// open.
			body = received.get();
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		assertEquals(1, in.readInt());   // no checksum
		assertEquals(1, in.readInt());   // first chunk
		assertEquals(1, in.readInt());   // of one
		assertEquals(12, in.readInt());  // bytes in it
		// The folder is sent as an int byte count followed by UTF-8 bytes: 5 for "/docs".
		byte[] folder = new byte[in.readInt()];
		in.readFully(folder);
		assertEquals("/docs", new String(folder, StandardCharsets.UTF_8));
		// The remaining 12 bytes are the file, with nothing after them.
		assertArrayEquals("twelve bytes".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
	}

	private static String readLine(DataInputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Bytes are read as chars and '\r' is dropped; -1 also ends a line, so a closed stream
		// cannot loop.
		for (int c; (c = in.read()) != '\n' && c != -1;) {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}
}
