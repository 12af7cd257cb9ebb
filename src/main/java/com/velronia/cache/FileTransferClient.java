package com.velronia.cache;

import com.velronia.util.ByteArrays;
import com.velronia.util.FileUtils2;
import com.velronia.wefmanager.gui.UploadCallback;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Client of the file transfer server ({@link UdpServer} with {@link UdpFileSender}, and the TCP listener beside it
 * on the same port, {@link FileTransferHandler}). An upload opens a session over TCP (request 4, with the user, the
 * password, the size, the time and the remote path), then sends the encoded file in numbered UDP chunks
 * (packet types 1, 3, 2), asks for the chunks that did not arrive (type 4) until none is missing, and has the server
 * check and store the file (types 5 and 6). The command line (CommandLine) opens its session by page index and
 * revision (request 2) or by group, key and suffix (request 4) instead.
 */
public class FileTransferClient
{
	/**
	 * Each datagram begins with this many header bytes, so a chunk carries the server's size minus
	 * 5 bytes of data.
	 */
	private static final int HEADER = 5;
	/**
	 * Caps both the configured datagram size and the receive buffer.
	 */
	private static final int MAX_DATAGRAM = 65488;

	private final String host;
	private final int port;
	private int bufferSize = 8192;
	private int window = 64;
	private boolean sslEnabled;
	/**
	 * Each UDP receive waits this long; opening the TCP session waits five times as long.
	 */
	private int timeoutMillis = 2000;

	public FileTransferClient(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	/** Sets the datagram size and how many chunks are sent before the client pauses for the server. */
	public void configure(int bufferSize, int window)
	{
		// A size of 5 or less, or a window below 1, is ignored and the current value is kept;
		// larger sizes are capped at MAX_DATAGRAM.
		if (bufferSize > HEADER)
			this.bufferSize = Math.min(bufferSize, MAX_DATAGRAM);
		if (window > 0)
			this.window = window;
	}

	public void setSslEnabled(boolean sslEnabled)
	{
		this.sslEnabled = sslEnabled;
	}

	/**
	 * Asks the server at the host and port for its time (request 1). Returns 0 when it answers, -1 when it cannot be
	 * reached, -2 when it answers with something else.
	 */
	public int probe(String host, int port, boolean ssl)
	{
		// Uses the host and port given here, not those of the client.
		try (Socket s = new Socket(host, port))
		{
			s.setSoTimeout(timeoutMillis);
			OutputStream out = s.getOutputStream();
			out.write(ByteArrays.toBytes(FileTransferHandler.TIME_REQUEST));
			out.flush();
			byte[] time = new byte[8];
			new DataInputStream(s.getInputStream()).readFully(time);
			// The reply is eight bytes read as a long; any value above zero counts as an answer,
			// and a short or closed reply gives -1.
			return ByteArrays.toLong(time) > 0 ? 0 : -2;
		}
		catch (IOException e)
		{
			return -1;
		}
	}

	public void uploadFile(UploadCallback callback, File file, String user, String password, String site) throws IOException, ServerException
	{
		upload(callback, file, user, password, site);
	}

	public void uploadEntry(UploadCallback callback, File file, String user, String password, String site) throws IOException, ServerException
	{
		upload(callback, file, user, password, site);
	}

	/**
	 * Uploads the file to the remote path (site) of the user.
	 */
	public void upload(UploadCallback callback, File file, String user, String password, String site) throws IOException, ServerException
	{
		send(callback, null, file, openSession(file, user, password, site));
	}

	/** Sends the file to the slot the server keeps for the page index and revision (request 2). */
	public void sendFile(TransferStats stats, File file, int pageIndex, long revision) throws IOException, ServerException
	{
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(ByteArrays.toBytes(FileTransferHandler.QUERY_REQUEST));
		request.write(ByteArrays.toBytes(pageIndex));
		request.write(ByteArrays.longToBytes(revision));
		// An empty suffix is sent, and the page index is the name used in any error.
		send(null, stats, file, openSession(request, file, "", String.valueOf(pageIndex)));
	}

	/** Sends the file to the slot the server keeps for the group, key and suffix (request 4). */
	public void sendFileWithNames(TransferStats stats, File file, String group, String key, String suffix) throws IOException, ServerException
	{
		// Group, key and suffix fill the slots that user, password and site fill in an upload.
		send(null, stats, file, openSession(file, group, key, suffix));
	}

	private void send(UploadCallback callback, TransferStats stats, File file, short session) throws IOException, ServerException
	{
		// Chunks, count and progress all refer to the encoded bytes, not the file's own size; a
		// null from encode fails the transfer before any datagram is sent.
		byte[] content = new StreamCodec().encode(Files.readAllBytes(file.toPath()));
		if (content == null)
			throw new ServerException(file.getName(), ServerException.ERROR_CODE_LOW);

		try (DatagramSocket socket = new DatagramSocket())
		{
			socket.setSoTimeout(timeoutMillis);
			InetAddress address = InetAddress.getByName(host);

			// the server tells the chunk size it takes
			byte[] probe = new byte[bufferSize];
			probe[0] = Packet.TYPE_1;
			int size = Integer.parseInt(new String(exchange(socket, address, probe), StandardCharsets.UTF_8).trim());
			// With a size of 8192, a chunk holds 8187 bytes, so 20000 encoded bytes make 3 chunks
			// of 8187, 8187 and 3626 bytes.
			int chunk = size - HEADER;
			int count = (content.length + chunk - 1) / chunk;
			// Chunk numbers travel as a short shifted by 0x8000, so no more than 65536 chunks fit.
			if (count > 0x10000)
				throw new ServerException(file.getName(), ServerException.ERROR_CODE_HIGH);

			// The payload is the size as an int, then the count as a long, then the transformed
			// content; the server reads it in this order.
			byte[] init = FileUtils2.concat(FileUtils2.concat(ByteArrays.toBytes(size), ByteArrays.longToBytes(count)), new StreamCodec().transform(content));
			exchange(socket, address, new Packet(Packet.TYPE_3, (short) 0, session).combineWithHeader(init));

			if (stats != null)
			{
				stats.setTotal(content.length);
				stats.setWindowSize(window);
			}
			// The first round sends every chunk; each later round sends only those the server
			// reports missing.
			List<Integer> pending = new ArrayList<Integer>();
			for (int i = 0; i < count; i++)
				pending.add(i);
			long sent = 0;
			while (!pending.isEmpty())
			{
				int n = 0;
				for (int i : pending)
				{
					int from = i * chunk;
					int len = Math.min(chunk, content.length - from);
					byte[] data = new byte[len];
					System.arraycopy(content, from, data, 0, len);
					// Subtracting 0x8000 moves chunk numbers 0 to 65535 into the short range
					// -32768 to 32767.
					byte[] packet = new Packet(Packet.TYPE_2, (short) (i - 0x8000), session).combineWithHeader(data);
					socket.send(new DatagramPacket(packet, packet.length, address, port));
					// Resent chunks count again, so after a round with losses the sent total can
					// exceed content.length.
					sent += len;
					if (stats != null)
						stats.setSentBytes(sent);
					// A callback that returns false aborts the upload with an IOException named
					// after the file.
					if (callback != null && !callback.onProgress(content.length, sent, len))
						throw new IOException(file.getName());
					// After each window of chunks the client pauses briefly, so the server can
					// keep up.
					if (++n % window == 0)
						FileUtils2.sleep(1);
				}
				// The loop ends only when the server reports nothing missing; a reply that does
				// not arrive ends it with an IOException.
				pending = missing(socket, address, session);
			}
			// Type 5A, then type 6, each waiting for the server's reply before going on.
			exchange(socket, address, new Packet(Packet.TYPE_5A, (short) 0, session).toBytes());
			exchange(socket, address, new Packet(Packet.TYPE_6, (short) 0, session).toBytes());
		}
	}

	/** Request 4 over TCP; returns the session number the server gave the upload. */
	private short openSession(File file, String user, String password, String site) throws IOException, ServerException
	{
		// User and password are joined by the separator StringDecoder returns, then encoded
		// together.
		byte[] names = new StreamCodec().encode((user + StringDecoder.decode("") + password).getBytes(StandardCharsets.UTF_8));
		if (names == null)
			throw new ServerException(site, ServerException.ERROR_CODE_LOW);
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(ByteArrays.toBytes(FileTransferHandler.LOOKUP_REQUEST));
		// The length prefix lets the server tell where the names end.
		request.write(ByteArrays.toBytes(names.length));
		request.write(names);
		// The site is both the path suffix and the name used in errors.
		return openSession(request, file, site, site);
	}

	/** Ends the request with the size, the time and the suffix, sends it over TCP and reads the session number. */
	private short openSession(ByteArrayOutputStream request, File file, String suffix, String site) throws IOException, ServerException
	{
		byte[] path = new StreamCodec().encode(suffix.getBytes(StandardCharsets.UTF_8));
		if (path == null)
			throw new ServerException(site, ServerException.ERROR_CODE_LOW);
		// The size is that of the file on disk, not of the encoded bytes; File gives 0 for both
		// size and time when the file does not exist.
		request.write(ByteArrays.longToBytes(file.length()));
		request.write(ByteArrays.longToBytes(file.lastModified()));
		request.write(ByteArrays.toBytes(path.length));
		request.write(path);

		try (Socket s = new Socket(host, port))
		{
			// With the default timeout, the session reply may take 10000 ms.
			s.setSoTimeout(timeoutMillis * 5);
			s.getOutputStream().write(request.toByteArray());
			s.getOutputStream().flush();
			byte[] reply = new byte[2];
			new DataInputStream(s.getInputStream()).readFully(reply);
			short session = ByteArrays.toShort(reply);
			// A negative session is an error code from the server and is thrown with that code.
			if (session < 0)
				throw new ServerException(site, session);
			return session;
		}
	}

	/** Type 4: the chunks the server still lacks. */
	private List<Integer> missing(DatagramSocket socket, InetAddress address, short session) throws IOException
	{
		byte[] reply = exchange(socket, address, new Packet(Packet.TYPE_4, (short) 0, session).toBytes());
		List<Integer> list = new ArrayList<Integer>();
		// The reply holds two-byte entries; an odd last byte is ignored, and an empty reply means
		// nothing is missing.
		for (int i = 0; i + 1 < reply.length; i += 2)
		{
			short v = ByteArrays.toShort(new byte[] { reply[i], reply[i + 1] });
			// Each entry undoes the 0x8000 shift, e.g. -32768 gives chunk 0; 32767 gives 0x8000
			// (32768) rather than 65535.
			list.add(v == Short.MAX_VALUE ? 0x8000 : v + 0x8000);
		}
		return list;
	}

	private byte[] exchange(DatagramSocket socket, InetAddress address, byte[] request) throws IOException
	{
		socket.send(new DatagramPacket(request, request.length, address, port));
		// The receive buffer is always MAX_DATAGRAM, whatever bufferSize is; a longer datagram is
		// cut to this length.
		byte[] buf = new byte[MAX_DATAGRAM];
		DatagramPacket reply = new DatagramPacket(buf, buf.length);
		try
		{
			socket.receive(reply);
		}
		catch (SocketTimeoutException e)
		{
			// A timeout fails at once with the host and port; the request is sent only once.
			throw new IOException(host + ":" + port, e);
		}
		byte[] data = new byte[reply.getLength()];
		// Only the bytes actually received are returned.
		System.arraycopy(buf, 0, data, 0, data.length);
		return data;
	}
}
