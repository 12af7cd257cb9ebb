/*
 * Sends a file to a clamd server over TCP and maps its one-line reply to a ScanResult. A reply
 * ending in FOUND means infected and one ending in OK means clean. Anything else, or an I/O
 * failure, becomes the error text.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.lookup.XmlBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Scans files with a ClamAV daemon (clamd), streaming them with its INSTREAM command.
 */
public class ClamAvProvider extends ProviderBase implements ScanService
{
	private static final String HOST_KEY = "hostName";
	private static final String PORT_KEY = "port";
	private static final int CHUNK = 8192;

	private String hostName;
	private int port;

	public ClamAvProvider(String hostName, int port)
	{
		this.name = "ClamAV";
		this.hostName = hostName;
		this.port = port;
	}


	public String getHostName() { return hostName; }
	public void setHostName(String hostName) { this.hostName = hostName; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }

	@Override
	public int getType() { return 1; }

	@Override
	public ScanResult scan(File file)
	{
		ScanResult result = new ScanResult();
		try (Socket socket = new Socket(hostName, port); InputStream in = new FileInputStream(file))
		{
			// Reads wait at most 60 seconds for the daemon. A timeout surfaces as an IOException
			// and so as an error result.
			socket.setSoTimeout(60000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// The z prefix asks for a null-terminated command and reply. Each chunk goes as a
			// four-byte big-endian length followed by its bytes, and a zero length ends the
			// stream.
			out.write("zINSTREAM\0".getBytes(StandardCharsets.US_ASCII));
			byte[] buf = new byte[CHUNK];
			int n;
			while ((n = in.read(buf)) > 0)
			{
				out.writeInt(n);
				out.write(buf, 0, n);
			}
			out.writeInt(0);
			out.flush();

			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			InputStream sin = socket.getInputStream();
			int c;
			// Reading stops at the reply's terminating zero byte or at the end of the stream.
			while ((c = sin.read()) > 0)
			{
				reply.write(c);
			}
			String text = reply.toString(StandardCharsets.US_ASCII.name()).trim();
			result.setOutput(text);
			if (text.endsWith("FOUND"))
				result.setInfected(true);
			else if (!text.endsWith("OK"))
				result.setError(text);
		}
		catch (IOException e)
		{
			result.setError(e.getMessage());
		}
		return result;
	}

	@Override
	public void writeConfig(Document doc, Element element, String prefix)
	{
		// Writes the host and port as text elements, which AntiVirusManager's loadConfig reads
		// back under the same tag names.
		XmlBuilder xb = new XmlBuilder(doc, element, prefix);
		xb.addTextElement(HOST_KEY, hostName);
		xb.addTextElement(PORT_KEY, String.valueOf(port));
	}
}
