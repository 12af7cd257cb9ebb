package com.velronia.codec;

import com.velronia.util.ByteCodec;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.regex.RegexUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * A simple HTTP client built on HttpURLConnection for fetching resources, posting forms
 * and downloading files.
 *  
 */
public class HttpClient {
	
	/**
	 * System property holding the user agent sent with every request.
	 */
	public static final String USER_AGENT_PROPERTY = "velronia.http.user.agent";
	public static final int MODE_GET = 3;
	public static final int MODE_FORM_POST = 2; 
	public static final int MODE_BINARY_POST = 1;
	
	private int lastResponseCode;
	/**
	 * Sent as a request header with every request and updated from the
	 * response of form posts.
	 */
	private String cookie;
	private Map<String, String> requestHeaders = new Hashtable<String, String>();

		
	/**
	 * Fetches the content specified by <code>contentUrl</code> and saves it to file
	 * specified by <code>toFile</code>. 
	 * 
	 * @param toFile
	 * @param contentUrl
	 * @return <code>true</code> if the whole file was succesfully downloaded and saved,
	 * <code>false</code> otherwise.
	 * @throws IOException
	 */
	public boolean downloadToFile(File toFile, String contentUrl) throws IOException { 
		return downloadWithListener(toFile, contentUrl, null);
	}
	
	/**
	 * Fetches content using <code>HTTP/GET</code> method and returns it as text
	 * decoded with <code>charset</code>.
	 * 
	 * @param contentUrl
	 * @param charset
	 * @return
	 * @throws IOException
	 */
	public String readText(String contentUrl, Charset charset) throws IOException {
		Response rsp = openStream(contentUrl, true);
		
		StringBuffer sb = new StringBuffer(4096);
		BufferedReader br = new BufferedReader( new InputStreamReader(rsp.getInputStream(), charset));
		String line;
		while ((line = br.readLine()) != null) {
			sb.append(line).append("\r\n");
		}
		rsp.getInputStream().close();
		br.close();
		return sb.toString();	
	}

	
	protected String getProxyPassword() {
		return System.getProperty(StringDecoder.decode(""), "");
	}

	/**
	 * Downloads resource specified by contentUrl and then follows redirections given by the response header.
	 * Redirections are followed <i>only</i> in the case where the response code is 301, 302 or 307, and
	 * at most 10 times; after that the last response is saved as it is.
	 * 
	 * @param toFile
	 * @param contentUrl
	 * @param listener
	 * @return
	 * @throws IOException
	 */
	public boolean downloadFollowingRedirects(File toFile, String contentUrl, ProgressListener listener, boolean append) throws IOException {
		Response response = openStream(contentUrl, true);
		
		// Limits the number of redirections that are followed
		int numIter = 0;
		int maxIter = 10;
		while (numIter < maxIter) {
			int responseCode = response.getConnection().getResponseCode();
			if ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP) // 302
					|| (responseCode == HttpURLConnection.HTTP_MOVED_PERM) // 301
					|| (responseCode == 307) // 307
					) {
				String next = response.getConnection().getHeaderField(StringDecoder.decode(""));
				response = openStream(next, true);
				numIter++;
			}
			else break;
		}

		return saveResponse(toFile, response, listener, append);
	}
	
	public String getCookie() {
		return cookie;
	}


	/**
	 * Submits a form to the address specified in <code>contentUrl</code>
	 * using <i>POST</i> and retrieves a textual response, if any.
	 *  
	 * @param contentUrl
	 * @param formFields
	 * @return
	 * @throws IOException
	 */
	public String postFormText(String contentUrl, Map<String, String> formFields) throws IOException {
		return postFormTextWithCharset(contentUrl, formFields, null);
	}
	
	
	public Response openStream(String contentUrl, boolean autoRedirect) throws IOException {
		return openStreamWithTimeout(contentUrl, autoRedirect, 7200000);
	}
	
	public byte[] fetchBytes(String contentUrl) throws IOException {
		URL url = new URL(contentUrl);
		if (url.getProtocol().equalsIgnoreCase(StringDecoder.decode(""))) {
			return FileUtils2.readBytes(url.openStream());
		}
		
		Response rsp = openStream(contentUrl, true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int readSize = 1024;
		byte[] b = new byte[readSize];
		int numRead;
		while ((numRead = rsp.getInputStream().read(b, 0, readSize)) != -1) {
			baos.write(b, 0, numRead);
		}
		rsp.close();
		return baos.toByteArray();
	}

	
	/**
	 * Returns the response headers of a GET request, together with the
	 * response code stored under its own key.
	 * 
	 * @param contentUrl
	 * @return
	 * @throws IOException
	 */
	public Map<String, java.util.List<String>> getResponseHeaders(String contentUrl) throws IOException {
		HttpURLConnection con = openConnection2(contentUrl, MODE_GET);
		Map<String, java.util.List<String>> map = con.getHeaderFields();
		
		Map<String, java.util.List<String>> result = new HashMap<String, java.util.List<String>>();
		List<String> list = new ArrayList<String>();
		list.add(Integer.toString(con.getResponseCode()));
		result.put(StringDecoder.decode(""), list);
		result.putAll(map);
		
		con.disconnect();
		return result;
	}
	
	
	/**
	 * This method submits the specified form data using HTTP POST. If the HTTP response
	 * code is in the 200s range, the content is saved to the File specified
	 * by <code>downloadTo</code>. Otherwise, if
	 * the response was received but did not fall in the 200s range,
	 * <code>false</code> is returned. If there was a
	 * connection or security error, an exception is thrown.
	 * 
	 * @param downloadTo
	 *            The file to save content; an existing file is overwritten.
	 * @param contentUrl
	 *            The URL to fetch the content from using HTTP POST.
	 * @param formFields
	 *            The HTTP Form fields and values.
	 * @param timeoutInMilliseconds
	 *            The response timeout, used for reseting a read which could be
	 *            stuck; however, since different system calls could be
	 *            involved, the total time spent could be a multiple of this
	 *            number. If it is specified as <code>0</code>, then no timeout
	 *            is set and the OS's is in place.
	 * @return <code>true</code> if successfully downloaded, <code>false</code> otherwise
	 * @throws IOException
	 */
	public boolean downloadPostForm(File downloadTo, String contentUrl, Map<String, String> formFields, 
			int timeoutInMilliseconds) throws IOException {
		Response rsp = openPostWithTimeout(contentUrl, formFields, timeoutInMilliseconds);
		return saveResponse(downloadTo, rsp, null, false);
	}
	


	/**
	 * Subclasses which wish to rewrite the URL before it is submitted override this method.
	 * 
	 * @param contentUrl
	 * @return
	 */
	protected String rewriteUrl(String contentUrl) {
		return contentUrl;
	}
	
	
	/**
	 * This method may be overriden by caller to supply the proxy host. If 
	 * the host is <code>null</code> or blank, no proxy credentials are sent.
	 * 
	 * @return
	 */
	protected String getProxyHost() {
		return System.getProperty(StringDecoder.decode(""), "");
	}
	
	/**
	 * Submits a form using <i>POST</i> and returns the open response.
	 * 
	 * @param contentUrl the address of the URL where the data is POSTed to
	 * @param formFields URL-Encoded form data
	 * @return
	 * @throws IOException
	 */

	public Response openPost(String contentUrl, Map<String, String> formFields) throws IOException {
		return openPostWithTimeout(contentUrl, formFields, 0);
	}

	/**
	 * A progress listener, if specified, will be called for every chunk of data downloaded.
	 * Downloads the document specified by <code>contentUrl</code> into file specified
	 * by <code>toFile</code>. The caller has the option to supply a progress
	 * listener, and, as a result, the possibility to decide with per-chunk
	 * granularity whether to resume or cancel the download operation.
	 * 
	 * @param toFile
	 * @param contentUrl
	 * @param listener
	 * @return
	 * @throws IOException
	 */
	public boolean downloadWithListener(File toFile, String contentUrl, ProgressListener listener) throws IOException {
		return downloadFollowingRedirects(toFile, contentUrl, listener, false);
	}
	
	public HttpURLConnection openConnection2(String contentUrl, int mode) throws MalformedURLException, IOException {
		return configureConnection(contentUrl, mode, 7200000);
	}
	
	public boolean saveResponse(File toFile, Response response, ProgressListener listener, boolean append) throws NumberFormatException, IOException {
		if ((response.getConnection().getResponseCode() >= 200) && (response.getConnection().getResponseCode() < 300)) {
			FileOutputStream fos;
			BufferedOutputStream bos;
	
			String cl = response.getConnection().getHeaderField(StringDecoder.decode(""));
			long contentLength = response.getConnection().getContentLength();
			if ((cl != null) && FileUtils2.isNumber(cl)) {
				contentLength = Long.parseLong(cl);
			}
			fos = new FileOutputStream(toFile, append);
			bos = new BufferedOutputStream(fos);
			long totalBytesRead = append?toFile.length():0;	
			try {
				byte[] buffer = new byte[4096];
				int numBytesRead;
				while ((numBytesRead = response.getInputStream().read(buffer)) != -1) {
					totalBytesRead += numBytesRead;
					bos.write(buffer, 0, numBytesRead);
					
					if (listener != null) {
						boolean result = listener.shouldContinue(contentLength, totalBytesRead, numBytesRead);
						if (result == false) break;
					}
				}
			} catch (IOException ioe) {
				throw ioe;
			} finally {
				PerfLog.log3(PerfLog.DEBUG, this, new StringBuilder(StringDecoder.decode("")).append(totalBytesRead).toString());
				bos.flush();
				bos.close();
				fos.close();
			}
			// An unknown content length counts as a complete download
			return (contentLength > 0)?totalBytesRead == contentLength:true;
		}
		
		return false;
	}
	
	/**
	 * Creates new instance with the given cookie.
	 */
	public HttpClient(String cookie) {
		this.cookie = cookie;
	}
	
	public String readTextDefault(String contentUrl) throws IOException {
		return readTextWithTimeout(contentUrl, 7200000);
	}
	
	public HttpClient() {	
	}
	
	public void setCookie(String cookie) {
		this.cookie = cookie;
	}
	
	/**
	 * 
	 * @param contentUrl
	 * @param formFields
	 * @param charset
	 * @return
	 * @throws IOException
	 */
	public String postFormTextWithCharset(String contentUrl, Map<String, String> formFields, String charset) throws IOException {
		return postFormTextWithCharsetAndTimeout(contentUrl, formFields, charset, 0);
	}
	

	public void addRequestHeader(String name, String value) {
		requestHeaders.put(name, value);
	}
	
	public int getLastResponseCode() {
		return lastResponseCode;
	}
	
	protected String getProxyUser() {
		return System.getProperty(StringDecoder.decode(""), "");
	}
	
	public Response openStreamWithTimeout(String contentUrl, boolean autoRedirect, int timeoutInMilliseconds) throws IOException {
		HttpURLConnection connection = configureConnection(contentUrl, MODE_GET, timeoutInMilliseconds);
		Response result = new Response();
		OutputStreamWriter wr  = null;

		if (!autoRedirect) {
			wr = new OutputStreamWriter(connection.getOutputStream());
		}
		
		result.connection = connection;
		result.statusCode = connection.getResponseCode();
		lastResponseCode = result.statusCode;
		// Blocks until the response is available
		result.stream = connection.getInputStream();
		result.writer = wr;
		return result;
	}


	public HttpURLConnection configureConnection(String contentUrl, int mode, int timeoutInMilliseconds) throws MalformedURLException, IOException {
		HttpURLConnection connection;

		contentUrl = rewriteUrl(contentUrl);	
		URL url = new URL(contentUrl);
		connection = (HttpURLConnection) url.openConnection();
		if (getProxyHost() != null && getProxyHost().trim().length() > 0 && getProxyUser().length() > 0 && getProxyPassword().length() > 0) {
			// If there is a proxy server, and a user/password set, send the proxy credentials
			String userPassword = getProxyUser();
			String password = getProxyPassword();
			userPassword = new String(ByteCodec.encode((userPassword + StringDecoder.decode("") + password).getBytes()));
			connection.setRequestProperty("Proxy-Authorization", new StringBuilder(StringDecoder.decode("")).append(userPassword).toString());
		}
		
		// Allow inputs
		connection.setDoInput(true);

		// Allow outputs
		if (mode != MODE_GET) connection.setDoOutput(true);
		
		// Do not use caching on either locally or at the server's
		connection.setUseCaches(false);
		connection.setDefaultUseCaches(false);

		// Set cookie
		if ((cookie != null) && (cookie.length() > 0)) {
			connection.setRequestProperty(StringDecoder.decode(""), cookie);
		}

		// Set the content type
		if (mode == MODE_BINARY_POST) {
			connection.setRequestProperty("Content-Type", "application/octet-stream");
		}
		else if (mode == MODE_FORM_POST) {
			connection.setRequestProperty("Content-Type", StringDecoder.decode(""));
		}

		String agent = System.getProperty(USER_AGENT_PROPERTY, "");
		if (agent.length() > 0) {
			connection.setRequestProperty(StringDecoder.decode(""), agent);
		}
		
		
		if (requestHeaders.size() > 0) {
			// User defined request headers override the defaults set above
			Set<String> set = requestHeaders.keySet();
			for (String key : set) {
				String value = requestHeaders.get(key);
				connection.setRequestProperty(key, value);
			}
		}
		
		// Specify the timeout. This will translate to SoTimeout in Socket which will 
		// cause a SocketTimeoutException
		if (timeoutInMilliseconds > 0) {
			connection.setReadTimeout(timeoutInMilliseconds);
		}
		return connection;
	}
	
	/**
	 * Extracts a value from a response header of <code>connection</code> using
	 * a regular expression.
	 * 
	 * @param connection the HTTP client object whose response was already received
	 * by the server.
	 * @return the value if any, <code>null</code> otherwise. 
	 */
	public static String getContentDispositionFilename(HttpURLConnection connection) {
		String cd = connection.getHeaderField(StringDecoder.decode(""));
		if ((cd == null) || (cd.length() == 0)) return null;
		String filename  = RegexUtil.firstMatch(cd, StringDecoder.decode(""));
		if ((filename == null) || (filename.length() == 0)) return null;
		return filename;
	}
	

	private OutputStreamWriter writeFormBody(URLConnection connection, Map<String, String> formFields) 
	throws IOException {
		Set<String> keySet = formFields.keySet();
		Iterator<String> iterator = keySet.iterator();
		StringBuffer content = new StringBuffer();
		while (iterator.hasNext()) {
			String key =  iterator.next();
			String value = formFields.get(key);
			if (value == null) continue;
			if (content.length() > 0) {
				content.append(StringDecoder.decode(""));
			}
			content.append(URLEncoder.encode(key, "UTF-8"));
			content.append(StringDecoder.decode("")).append(URLEncoder.encode(value, "UTF-8"));
		}
		OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
		wr.write(content.toString());
		wr.flush();
		return wr;
	}
	
	public String readTextWithTimeout(String contentUrl, int timeoutInMilliseconds) throws IOException {
		Response rsp = openStreamWithTimeout(contentUrl, true, timeoutInMilliseconds);
		
		StringBuffer sb = new StringBuffer(4096);
		BufferedReader br = new BufferedReader( new InputStreamReader(rsp.getInputStream()));
		String line;
		while ((line = br.readLine()) != null) {
			sb.append(line).append("\r\n");
		}
		rsp.getInputStream().close();
		br.close();
		return sb.toString();
	}

	public Response openPostWithTimeout(String contentUrl, Map<String, String> formFields, int timeoutInMilliseconds) throws IOException {
		HttpURLConnection connection = openConnection2(contentUrl, MODE_FORM_POST);
		Response result = new Response();
		// Specify the timeout. This will translate to SoTimeout in Socket which will 
		// cause a SocketTimeoutException
		if (timeoutInMilliseconds > 0) {
			connection.setReadTimeout(timeoutInMilliseconds);
		}
		
		OutputStreamWriter wr = writeFormBody(connection, formFields);
		
		// Determine the response code (e.g. HTTP status)
		int status = 0;
		if ((status = connection.getResponseCode()) >= 400) {
			PerfLog.log3(PerfLog.WARN, this,new StringBuilder(StringDecoder.decode("")).append(contentUrl).append(StringDecoder.decode("")).append(status).toString());  
		}

		result.connection = connection;
		result.statusCode = connection.getResponseCode();
		lastResponseCode = result.statusCode;
		result.stream = connection.getInputStream();
		result.writer = wr;
		return result;		
	}
	
	
	public byte[] postFormBytes(String contentUrl, Map<String, String> formFields, int timeoutInMilliseconds) throws IOException {
		Response rsp = openPostWithTimeout(contentUrl, formFields, timeoutInMilliseconds);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int readSize = 1024;
		byte[] b = new byte[readSize];
		int numRead;
		while ((numRead = rsp.getInputStream().read(b, 0, readSize)) != -1) {
			baos.write(b, 0, numRead);
		}
		rsp.close();
		
		if (rsp.statusCode >= 400) {
			return "ERROR".getBytes();
		}
		return baos.toByteArray();
	}

	/**
	 * Saves a cookie from the response, if present, making it available in 
	 * future requests.
	 */
	private void storeCookie(Response o) {
		String cookieValue = getContentDispositionFilename(o.getConnection());
		if (cookieValue != null) {
			cookie = cookieValue;
		}		
	}
	
	/**
	 * Uses the platform's default character encoding if charset is <code>null</code>.
	 * 
	 * @param contentUrl
	 * @param formFields
	 * @param charset
	 * @param timeoutInMilliseconds
	 * @return
	 * @throws IOException
	 */
	public String postFormTextWithCharsetAndTimeout(String contentUrl, Map<String, String> formFields, String charset, int timeoutInMilliseconds) throws IOException {
		Response o = openPostWithTimeout(contentUrl, formFields, timeoutInMilliseconds);
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		if (charset != null) {
			br = new BufferedReader( new InputStreamReader(o.getInputStream(), charset));
		}
		else {
			br = new BufferedReader( new InputStreamReader(o.getInputStream()));
		}
			
		String nextLine;
		while ((nextLine = br.readLine()) != null) {
			sb.append(nextLine).append("\r\n");
		}
		storeCookie(o);
		br.close();
		o.close();
		return sb.toString();	
	}

	
	/**
	 * Holds the connection, the status code and the streams of one request.
	 *
	 */
	public static class Response {
		private InputStream stream;
		private OutputStreamWriter writer;
		private HttpURLConnection connection;
		private int statusCode;
			
		public OutputStreamWriter getWriter() { return writer; }
		
		public InputStream getInputStream() { return stream; }
		
		/**
		 * Closes the input stream and the writer, if any.
		 * @throws IOException
		 */
		public void close() throws IOException {
			if (stream != null) {
				stream.close();
			}
			if (writer != null) {
				writer.close();
			}
		}
		public HttpURLConnection getConnection() { return connection; }
		
	}
}
