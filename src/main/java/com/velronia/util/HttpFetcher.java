/*
 * Rewrites raw MIME messages and fetches web pages over HTTP or TLS sockets. parseMessage parses
 * the bytes, runs EmailFileProcessor.applyReplacements with this object as the TagTransform, and
 * returns re-serialized bytes or null. fetch drives fetchWithRedirects, which parses the URL,
 * opens a socket through connectSsl or connectPlain, and lets sendRequest write the request and
 * read the status line, headers and body into a Response. That response is copied into a Record,
 * and 3xx replies are followed recursively. The context field, set by parseMessage or setContext,
 * is what revert later uses.
 */
package com.velronia.util;

import com.velronia.errors.CodedException;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.mail.attach.EmailFileProcessor;
import com.velronia.mail.attach.EmailMessage;
import com.velronia.mail.attach.TagTransform;
import com.velronia.license.log.PerfLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.X509Certificate;

import unnamed.StringDecoder;

public class HttpFetcher implements TagTransform {

	/**
	 * Holds the raw pieces of one exchange before fetchWithRedirects copies them into a Record;
	 * trusted and certificates are filled only by connectSsl, so a plain connection leaves them
	 * false and null.
	 */
	private static class Response {

		String statusLine;

		boolean trusted;

		List<X509Certificate> certificates;

		String headers;

		String body;

	}

	/**
	 * One field per instance, so the last call to parseMessage or setContext decides which mapper
	 * revert uses.
	 */
	private StringMapper context;

	public byte[] parseMessage(StringMapper rewriteContext, byte[] rawMessage) {
		this.context = rewriteContext;
		ByteArrayInputStream bis = new ByteArrayInputStream(rawMessage);
		try {
			MimeMessage msg = AddressUtils.parseMessage(bis);

			// A true result is taken to mean the message changed, and only then is it serialized
			// back to bytes; apply returns its input unchanged, and revert rewrites attributes.
			boolean result = new EmailFileProcessor().applyReplacements(msg, this);

			if (result) {
				return AddressUtils.toBytes(msg);
			}

			// nothing was replaced; log the message details
			try {
				// The raw bytes are parsed again only for logging; any Throwable here is logged as
				// well, so the method still ends by returning null rather than throwing.
				EmailMessage email = new EmailMessage(rawMessage);
				String headerText = email.getHeaderText();
				String from = EmailMessage.getHeaderValue(headerText, "");
				String to = EmailMessage.getHeaderValue(headerText, "");

				String subject = EmailMessage.getHeaderValue(headerText, "");
				PerfLog.log3(PerfLog.WARN,
						this,
						StringDecoder.decode("") + to
								+ StringDecoder.decode("") + from
								+ StringDecoder.decode("") + subject);
			} catch (Throwable e) {
				PerfLog.log3(PerfLog.WARN,
						this,
						StringDecoder.decode("") + e.getMessage());
			}

			// Null means that nothing was replaced or the message failed to parse, so callers must
			// handle it rather than expect the input back.
			return null;
		} catch (MessagingException e) {
			PerfLog.log3(PerfLog.ERROR,
					this,
					StringDecoder.decode("") + e.getMessage());
			return null;
		}
	}

	// hash of the address combined with a fixed suffix
	public static int hashOf(String url) {
		return (url + StringDecoder.decode("")).hashCode();
	}

	public static boolean hashMatches(String url, int hash) {
		// Equal hashes do not prove equal addresses, since String.hashCode can collide.
		if (hashOf(url) == hash) {
			return true;
		}
		return false;
	}

	private Response connectSsl(String url,
			String host,
			int port,
			String path) throws UnknownHostException, IOException,
			CodedException {
		// URL.getPort returns -1 when the address has no port, so any non-positive value falls
		// back to 443.
		if (port <= 0) {
			port = 443;
		}
		SSLSocket sock;
		boolean trusted = true;

		SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

		sock = (SSLSocket) factory.createSocket(host, port);
		// the certificate must also be issued for the host
		SSLParameters parameters = sock.getSSLParameters();
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		sock.setSSLParameters(parameters);
		// Final so the anonymous listener can add to it; the listener fills it when the handshake
		// completes, and it is registered before startHandshake so the chain is captured.
		final ArrayList<X509Certificate> certificateList = new ArrayList<X509Certificate>();
		try {
			sock.addHandshakeCompletedListener(new HandshakeCompletedListener() {

				@Override
				public void handshakeCompleted(HandshakeCompletedEvent event) {
					try {
						X509Certificate certs[] = event.getPeerCertificateChain();
						for (X509Certificate cert : certs) {
							certificateList.add(cert);
						}

					} catch (SSLPeerUnverifiedException e) {
						//log exception
						PerfLog.log3(PerfLog.ERROR,
								this,
								StringDecoder.decode("") + e.getMessage());
					}
				}
			});
			// Forces the handshake now, so a certificate or host-name failure surfaces here
			// instead of on the first write.
			sock.startHandshake();

		} catch (IOException e) {
			if (e instanceof SSLHandshakeException) {
				// try one more time, with all certificates
				factory = trustAllSocketFactory();

				sock = (SSLSocket) factory.createSocket(host, port);
				sock.startHandshake();
				trusted = false;
			}
		}

		// read timeout of 8 seconds
		sock.setSoTimeout(8000);

		Response response = sendRequest(host, port, path, sock);
		// sendRequest builds a fresh Response, so the TLS details are attached afterwards.
		response.trusted = trusted;
		response.certificates = certificateList;

		return response;
	}

	private Response connectPlain(String url,
			String host,
			int port,
			String path)
			throws UnknownHostException, IOException, CodedException {
		// As on the TLS path, a missing port (-1) becomes the default, here 80.
		if (port <= 0) {
			port = 80;
		}
		javax.net.SocketFactory factory = javax.net.SocketFactory.getDefault();

		Socket sock = factory.createSocket(host, port);

		return sendRequest(host, port, path, sock);
	}

	private SSLSocketFactory trustAllSocketFactory() {
		TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {

			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkServerTrusted(
					java.security.cert.X509Certificate[] certs,
					String authType) {
			}

			@Override
			public void checkClientTrusted(
					java.security.cert.X509Certificate[] certs,
					String authType) {
			}
		}};

		// Install the all-trusting trust manager
		SSLContext sc;
		try {
			sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new SecureRandom());
			return sc.getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			PerfLog.log3(PerfLog.ERROR,
					this,
					StringDecoder.decode("") + e.getMessage());
		} catch (KeyManagementException e) {
			PerfLog.log3(PerfLog.ERROR,
					this,
					StringDecoder.decode("") + e.getMessage());
		}
		return null;
	}

	@Override
	public String apply(String text) {
		return text;
	}

	private Response sendRequest(String host,
			int port,
			String path,
			Socket sock)
			throws IOException, CodedException {

		PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
				sock.getOutputStream())));

		// write request
		out.println(StringDecoder.decode("") + path
				+ StringDecoder.decode(""));
		out.println(StringDecoder.decode("") + host);
		out.println(StringDecoder.decode(""));
		out.println(StringDecoder.decode(""));
		out.println(StringDecoder.decode(""));
		out.println();

		out.flush();

		// PrintWriter swallows IOExceptions, so checkError is the only sign that the write failed;
		// it becomes a CodedException naming host and port.
		if (out.checkError()) {
			throw new CodedException(StringDecoder.decode("") + host
					+ StringDecoder.decode("") + port);
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(
				sock.getInputStream()));

		String s;
		String status = null;
		StringBuffer headers = new StringBuffer();
		// The first non-empty line is kept as the status line; later lines are rejoined with CRLF
		// as the header block, which ends at the first blank line or at end of stream.
		while ((s = in.readLine()) != null) {
			if (s.isEmpty()) {
				break;
			}
			if (status == null) {
				// set status line
				status = s;
			} else {
				headers.append(s).append("\r\n");
			}
		}

		// A throwaway Record parses only the headers, so hasBody can decide whether a body
		// follows.
		Record record = new Record();
		record.setRawContent(headers.toString());
		record.parseHeaders();

		// the body is read only when the headers call for it
		StringBuffer data = new StringBuffer();
		if (record.hasBody()) {
			// The body is read until the stream ends, with each line rejoined by CRLF, so reading
			// depends on the server closing the connection or the socket timing out.
			while ((s = in.readLine()) != null) {
				data.append(s).append("\r\n");
			}
		}

		in.close();
		out.close();
		sock.close();

		Response response = new Response();
		response.statusLine = status;
		response.headers = headers.toString();
		response.body = data.toString();

		return response;
	}

	public void setContext(StringMapper context) {
		this.context = context;
	}

	private Record fetchWithRedirects(String pageAddress, int depth) {

		String moreAddress = "";

		Record record = new Record();

		try {
			URL url = new URL(pageAddress);

			String host = url.getHost();
			int port = url.getPort();

			// With no path, path becomes empty; a query gets a decoded prefix. Without a query,
			// locator is just the path.
			String path = (url.getPath() == null || url.getPath().isEmpty())
					? ""
					: url.getPath();
			String query = (url.getQuery() == null)
					? ""
					: StringDecoder.decode("") + url.getQuery();
			String locator = path + query;

			Response response;
			// The scheme is compared case-insensitively with a decoded name; a match marks the
			// record secure and uses connectSsl.
			if (url.getProtocol().equalsIgnoreCase(StringDecoder.decode(""))) {
				record.setSecure(true);
				response = connectSsl(pageAddress, host, port, locator);
			} else {
				response = connectPlain(pageAddress, host, port, locator);
			}

			record.parseStatusLine(response.statusLine);
			record.setRawContent(response.headers);
			record.setBody(response.body);

			record.setTrusted(response.trusted);
			record.setCertificates(response.certificates);
			record.setPath(url.getPath());
			record.setHost(host);
			// fetch starts at depth 1, and the same bound stops following, so at most 19 redirects
			// are followed, and the request at depth 20 is flagged.
			record.setRedirectLimitReached(depth >= 20); // we have probably reached too deep

			// is the return code suggesting a new address?
			if (record.getStatusCode() >= 300
					&& record.getStatusCode() < 400
					&& depth < 20) {
				// A 3xx reply without this header leaves newLocation null, and the record is
				// returned as fetched.
				String newLocation = record.getHeader("");
				if (newLocation != null) {

					try {
						// A location that parses as a URL is used as is; a MalformedURLException
						// marks it as relative, and it is rebuilt from the current protocol, host
						// and explicit port.
						new URL(newLocation);
						// it is a valid URL.
						moreAddress = newLocation;
					} catch (MalformedURLException mue) {
						if (newLocation.startsWith("")) {
							moreAddress = url.getProtocol() + StringDecoder.decode("")
									+ url.getHost() + ((url.getPort() < 0)
											? ""
											: StringDecoder.decode("") + url.getPort())
									+ newLocation;
						} else {
							// build a new address with earlier path
							path = url.getPath();
							if (path != null) {
								String parts[] = FileUtils2.splitPath(path);

								StringBuffer fixedPath = new StringBuffer();
								// Stops before the last segment, the current document, so a
								// relative location resolves against its directory; for three
								// parts only the first two are kept.
								for (int i = 0; i < parts.length - 1; i++) {
									fixedPath.append("")
											.append(parts[i]);
								}

								moreAddress = url.getProtocol() + StringDecoder.decode("")
										+ url.getHost() + ((url.getPort() < 0)
												? ""
												: StringDecoder.decode("") + url.getPort())
										+ fixedPath.toString()
										+ "" + newLocation;
							} else {
								moreAddress = url.getProtocol() + StringDecoder.decode("")
										+ url.getHost() + ((url.getPort() < 0)
												? ""
												: StringDecoder.decode("") + url.getPort())
										+ "" + newLocation;

							}
						}

					}

					// The recursive result replaces this record, so the caller sees the final hop.
					// Each level appends its target while unwinding: for A→B→C the list becomes
					// [C, B], fetch adds A, and reversal gives [A, B, C].
					record = fetchWithRedirects(moreAddress, depth + 1);
					record.markRedirected();
					record.addAddress(moreAddress);
				}
			} else {
				// not a redirect
				return record;
			}

		} catch (MalformedURLException muex) {
			// Failures are stored on the record with a decoded prefix instead of being thrown, so
			// fetch always returns a record whose error must be checked.
			record.setError(StringDecoder.decode("") + muex.getMessage());
		} catch (UnknownHostException uhex) {
			record.setError(StringDecoder.decode("") + uhex.getMessage());
		} catch (IOException ioex) {
			record.setError(StringDecoder.decode("") + ioex.getMessage());
		} catch (CodedException e) {
			record.setError(StringDecoder.decode("") + e.getMessage());
		}

		return record;
	}

	public Record fetch(String address) {
		Record record;

		record = fetchWithRedirects(address, 1);

		// if redirect addresses are present, then reverse the order for the
		// caller
		if (record != null) {
			record.addAddress(address);
			Collections.reverse(record.getAddresses());
		}
		return record;
	}

	@Override
	public String revert(String html) {
		return new HtmlRewriter().rewriteAttributes(html, context);
	}

}
