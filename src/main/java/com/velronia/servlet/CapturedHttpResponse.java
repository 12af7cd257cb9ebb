/*
 * Records what a servlet does to a response and keeps it in memory: the status, headers, cookies
 * and body bytes are held in fields. getResponseBytes then joins them into one byte array made of
 * a status line, the header lines, a blank line and the body. Body data goes either straight into
 * the BufferOutputStream from getOutputStream or through a PrintWriter wrapped around it, and
 * getResponseBytes flushes that writer first. reset and resetBuffer swap in a new buffer and drop
 * the writer, so a stream or writer obtained earlier keeps writing into the buffer that was
 * discarded.
 */
package com.velronia.servlet;

import com.velronia.util.FileUtils2;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * A stand-in for an HttpResponse object
 */

public class CapturedHttpResponse implements HttpServletResponse {
	private int status = 200;
	private String contentType = "", characterEncoding = "";
	private int contentLength = -1;
	private List<Cookie> cookies = new ArrayList<Cookie>();
	private Locale locale = Locale.getDefault();

	/**
	 * Holds the header lines. The set* methods replace any existing values for that name, and the
	 * add* methods add one more value.
	 */
	private InternetHeaders headers;

	/**
	 * Receives all body bytes. getWriter wraps it and getOutputStream returns it directly, so both
	 * paths fill the same buffer.
	 */
	BufferOutputStream outputStream = new BufferOutputStream();
	private PrintWriter writer;

	public CapturedHttpResponse() {
		headers = new InternetHeaders();
	}

	public String encodeRedirectUrl(final String arg0) {
		return arg0;
	}

	public void setHeader(final String arg0, final String arg1) {
		headers.setHeader(arg0, arg1);
	}

	public void addCookie(final Cookie arg0) {
		cookies.add(arg0);
	}

	/**
	 * Names match without regard to case. An unknown name gives an empty list, never null.
	 */
	public Collection<String> getHeaders(final String arg0) {
		final Enumeration<?> e = headers.getAllHeaders();
		final List<String> list = new ArrayList<String>();
		while (e.hasMoreElements()) {
			final Header header = (Header) e.nextElement();
			if (header.getName().equalsIgnoreCase(arg0)) {
				list.add(header.getValue());
			}
		}
		return list;
	}

	/**
	 * A name is listed once for each stored value, so a header added twice appears twice.
	 */
	public Collection<String> getHeaderNames() {
		final Enumeration<?> e = headers.getAllHeaders();
		final List<String> list = new ArrayList<String>();
		while (e.hasMoreElements()) {
			final Header header = (Header) e.nextElement();
			list.add(header.getName());
		}
		return list;
	}

	/**
	 * Only the body is discarded; the status, headers and cookies stay as they were set.
	 */
	public void reset() {
		outputStream = new BufferOutputStream();
		writer = null;
	}

	public String encodeUrl(final String arg0) {
		return arg0;
	}

	public String encodeURL(final String arg0) {
		return arg0;
	}

	/**
	 * Stores the time as the text produced by formatDate, so getHeader returns that string and not
	 * the millisecond count.
	 */
	public void setDateHeader(final String arg0, final long arg1) {
		headers.setHeader(arg0, formatDate(arg1));
	}

	/**
	 * Only the code is recorded; the headers and body written so far are left in place.
	 */
	public void sendError(final int arg0) throws IOException {
		status = arg0;
	}

	public void addDateHeader(final String arg0, final long arg1) {
		headers.addHeader(arg0, formatDate(arg1));
	}

	public void setContentLengthLong(final long arg0) {
	}

	/**
	 * Values of a repeated header are joined with a decoded delimiter, and null is returned when
	 * no header has that name.
	 */
	public String getHeader(final String arg0) {
		return headers.getHeader(arg0, StringDecoder.decode(""));
	}

	public void addIntHeader(final String arg0, final int arg1) {
		headers.addHeader(arg0, String.valueOf(arg1));
	}

	public void setIntHeader(final String arg0, final int arg1) {
		headers.setHeader(arg0, String.valueOf(arg1));
	}

	public boolean containsHeader(final String arg0) {
		// This relies on getHeader returning null only when no header of that name exists.
		if (headers.getHeader(arg0, StringDecoder.decode("")) != null) {
			return true;
		}
		return false;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#setStatus(int)
	 */
	public void setStatus(final int arg0) {
		status = arg0;
	}

	public int getStatus() {
		return status;
	}

	public void setContentType(final String arg0) {
		contentType = arg0;
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	/**
	 * @see javax.servlet.ServletResponse#setCharacterEncoding(java.lang.String)
	 */
	public void setCharacterEncoding(final String charset) {
		this.characterEncoding = charset;
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#addHeader(java.lang.String,
	 *      java.lang.String)
	 */
	public void addHeader(final String arg0, final String arg1) {
		headers.addHeader(arg0, arg1);
	}

	public boolean isCommitted() {
		return false;
	}

	public void setContentLength(final int arg0) {
		contentLength = arg0;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * @see javax.servlet.http.HttpServletResponse#setLocale(java.util.Locale)
	 */
	public void setLocale(final Locale arg0) {
		this.locale = arg0;
	}

	public void setBufferSize(final int arg0) {
		this.bufferSize = arg0;
	}

	public PrintWriter getWriter() throws IOException {
		// The writer is created once and reused, so repeated calls share it and its unflushed
		// characters. PrintWriter(OutputStream) encodes with the platform default charset, not
		// with characterEncoding.
		if (writer == null) writer = new PrintWriter(outputStream);
		return writer;
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * A new SimpleDateFormat is made on each call, so no formatter instance is shared between
	 * callers. The long is formatted as a Number of milliseconds, and both the pattern and the
	 * time zone come from decoded constants.
	 */
	private String formatDate(final long time) {
		final SimpleDateFormat sdf = new SimpleDateFormat(StringDecoder.decode(""), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(StringDecoder.decode("")));
		return sdf.format(time);
	}

	public void sendRedirect(final String arg0) throws IOException {
	}

	/**
	 * The bytes that will comprise all data going to the client. This includes
	 * the HTTP response headers and the HTTP contents (specified via an
	 * OutputStream or a Writer obtained from the response)
	 */
	public byte[] getResponseBytes() {
		// Flushing moves characters still held in the PrintWriter into outputStream; without it,
		// text written through getWriter could be missing from the result.
		if (writer != null) writer.flush();
		// getBytes encodes the header text with the platform default charset.
		return FileUtils2.join(buildHeaderText().getBytes(), outputStream.getContent());
	}

	/**
	 * Returns the status line and the HTTP response headers, ending with an
	 * empty line.
	 */
	private String buildHeaderText() {
		// The status line is a decoded prefix, then the numeric status, then a decoded suffix.
		final String statusReason = new StringBuilder(StringDecoder.decode("")).append(status).append(StringDecoder.decode("")).toString();
		final Enumeration<?> e = headers.getAllHeaderLines();
		final StringBuffer headersBuffer = new StringBuffer();
		while (e.hasMoreElements()) {
			final String headerLine = (String) e.nextElement();
			// Each stored header line is ended with CRLF.
			headersBuffer.append(headerLine).append("\r\n");
		}
		// The default block is written only when no header was stored at all. For example, a
		// response with only setContentType and setContentLength(10) gets the block, including a
		// length line; after one extra setHeader call, none of the content type, date or length
		// lines appear.
		if (headersBuffer.length() == 0) {
			final StringBuilder sb = new StringBuilder("");
			sb.append(getContentType());
			sb.append(StringDecoder.decode(""));
			sb.append(getCharacterEncoding());
			sb.append("\r\n");
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));
			sb.append(formatDate(System.currentTimeMillis()));
			sb.append("\r\n");
			sb.append(StringDecoder.decode(""));
			headersBuffer.append(sb.toString());
			// A length of 0, or the initial -1, writes no length line.
			if (contentLength > 0) {
				headersBuffer.append(StringDecoder.decode("")).append(contentLength).append("\r\n");
			}
		}
		// The final CRLF forms the blank line that separates the headers from the body.
		return statusReason + headersBuffer.toString() + "\r\n";
	}

	/**
	 * The message sm is dropped and only the code is kept.
	 */
	public void setStatus(int sc, String sm) {
		status = sc;
	}

	/**
	 * The message is dropped, so this acts exactly like sendError(int).
	 */
	public void sendError(int sc, String msg) throws IOException {
		sendError(sc);
	}

	public void flushBuffer() throws IOException {
		if (writer != null) writer.flush();
		// outputStream keeps its data in memory, so flushing it delivers nothing further; the
		// writer flush above is the step that matters.
		outputStream.flush();
	}

	public ServletOutputStream getOutputStream() throws IOException {
		return outputStream;
	}

	/**
	 * Returns the live list, so callers see later addCookie calls and any change they make affects
	 * this response.
	 */
	public List<Cookie> getCookies() {
		return cookies;
	}

	public String encodeRedirectURL(String arg0) {
		return arg0;
	}

	/**
	 * This has the same effect as reset here: the status and headers are kept.
	 */
	public void resetBuffer() {
		outputStream = new BufferOutputStream();
		writer = null;
	}

	/**
	 * The size is only stored and returned; writes are never limited or flushed because of it.
	 */
	private int bufferSize = 4096;
}
