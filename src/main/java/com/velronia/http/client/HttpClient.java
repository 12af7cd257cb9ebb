package com.velronia.http.client;

import com.velronia.cache3.ProgressListener;
import com.velronia.errors.CodedException;
import com.velronia.core.http.client.request.GetRequest;
import com.velronia.core.http.client.request.PostRequest;
import com.velronia.core.http.client.request.UrlRequest;
import com.velronia.license.log.PerfLog;
import com.velronia.util.DigestUtil;
import com.velronia.util.FileUtils2;
import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Simple HTTP client built on top of {@link HttpSession2}. Requests follow
 * up to five redirects, use the proxy given in the system properties when
 * enabled there, and can be downloaded to files.
 * <p>
 * The {@link FileHttpClient} is a subclass of HttpClient, which adds extra
 * request headers through {@link #configure()}.
 */
public class HttpClient {
	
	protected Header2[] headers;
	protected HttpSession2 connection;
	protected HttpResponse response;
	
	protected static String baseUrl = null;
	private static final String empty = "";
	protected InputStream stream = null;
	
	
	/**
	 * Opens a plain URL request to <code>url</code>, following redirects.
	 * 
	 * @param url
	 * @param redirectCount number of redirects already followed
	 * @param entityHeader value of an extra request header, ignored when empty
	 * @throws CodedException 
	 */
	protected void connectTo(String url, int redirectCount, String entityHeader) throws CodedException {
		connectFollowingRedirects(RequestType.URL, url, redirectCount, entityHeader); 
	}
	
	/**
	 * Adds proxy information to the connection, if it is
	 * set and enabled in the system properties.
	 */
	private void applySystemProxy() {
		try {
			if (System.getProperty(StringDecoder.decode("")) != null) {
				if (System.getProperty(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
					// Now we know we can go ahead and establish a proxy
					String host = System.getProperty(StringDecoder.decode(""));
					String port = System.getProperty(StringDecoder.decode(""));
					String id   = System.getProperty(StringDecoder.decode(""));
					String pwd  = System.getProperty(StringDecoder.decode(""));
					if (host != null && FileUtils2.isNumeric(port)) {
						connectWithCredentials(host, Integer.parseInt(port), id, pwd);
					} // end of if clause
				} // end of if clause
			} // end of if clause
		} 
		catch (Throwable e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			return; 
		}
	}
	
	/**
	 * Does the same job as {@link #connectTo(String, int, String)}, starting
	 * with a redirect count of zero.
	 * 
	 * @param baseUrl
	 * @param entityHeader
	 * @throws CodedException 
	 */
	public void connect(String baseUrl, String entityHeader) throws CodedException {
		connectFollowingRedirects(RequestType.URL, baseUrl, 0, entityHeader);
	}
	
	/**
	 * Returns the status code, or zero when no request was made
	 */
	public int getStatusCode() { 
		return response == null ? 0 : response.getStatusCode(); 
	} 
	
	/**
	 * Downloads <b>url</b> into <b>candidate</b> and compares the digest of the
	 * downloaded file with the text returned by <b>hashUrl</b>, ignoring case and
	 * surrounding white space. If something goes wrong, logs the error to
	 * {@link PerfLog} and returns <code>false</code>.
	 *  
	 * @param candidate the local file the download is written to
	 * @param url		the source of the file
	 * @param hashUrl   the source of the hash
	 * @return <code>true</code> if the digests match; <code>false</code> otherwise
	 */
	public static boolean matchesFileContent(File candidate, String url, String hashUrl) {
		if (downloadFile(candidate, url)) {
			try {
				String hash = fetchText(hashUrl);
				if (hash != null && hash.length() > 0) {
					String urlHash = DigestUtil.hashFile(candidate);
					if (urlHash != null) {
						if (urlHash.trim().equalsIgnoreCase(hash.trim())) {
							return true;
						} 			
					} 
				} // end of if clause
			} 
			catch (CodedException e) {
				PerfLog.log3(PerfLog.ERROR, empty, StringDecoder.decode("") + url + StringDecoder.decode("") + e.getMessage());
			}
		} // end of if clause
		return false;
	}
	
	
	/**
	 * Fetches the contents of <code>url</code> without collecting the response headers.
	 * 
	 * @param url
	 * @param contentType
	 * @return the contents of the page
	 * @throws CodedException 
	 */
	public String fetchString(String url, String contentType) throws CodedException {
		return requestWithHeaders(url, contentType, null);
	}
	
	
	/**
	 * Sets up the HTTP client for issuing the request
	 * 
	 * @param timeout connect and read timeout in milliseconds
	 */
	public HttpClient(int timeout) { 
		connection = new HttpSession2();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
	}
	
	/**
	 * Sets the proxy <code>host</code> and <code>port</code> on the connection.
	 * When <b>user</b> is given, <b>user</b> and <b>pass</b> are converted to
	 * {@link Credentials} and that instance is added to {@link HttpSession2}.
	 *  
	 * @param host the host  
	 * @param port the port
	 * @param user userid
	 * @param pass password
	 */
	protected void connectWithCredentials(String host, int port, String user, String pass) {
		if (host != null && host.length() != 0) {
			
			connection.getProxy().setProxy(host, port);
			if (user != null && user.length() > 0) {
				Credentials cred = new Credentials(user, pass);
				connection.getCredentials().addCredentials(null, null, cred);
			} // end of if clause
		}
	}  
	
	/**
	 * Fetches the contents of HTTP page as a string without caring for the
	 * content type of the response
	 * 
	 * @param url
	 * @return Contents of the URL reported as a string
	 * @throws CodedException
	 */
	public static String fetchText(String url) throws CodedException {
		HttpClient client = new HttpClient(10000);
		String contents = client.fetch(url);
		client.close();
		return contents;
	} 
	
	/**
	 * Downloads a file to a specified location and returns true on success.
	 * The call is successful when the status code is 2xx and at least as many
	 * bytes as the reported content length were received. The timeout is
	 * 1 minute.
	 * 
	 * @param destination
	 * @param url
	 * @param error a string buffer for recording the error message
	 * @param progressListener notified about the progress, may be null
	 * @return
	 */
	public static boolean downloadToFile(File destination, String url, StringBuffer error, ProgressListener progressListener) {
		boolean flag = false;
		int totalBytes = 0, contentLength = 0;
		long systemCallCount = 0;
		
		try {
			HttpClient httpConn = new HttpClient(60000);
			httpConn.open(url);
			
			int statusCode = httpConn.getStatusCode();
			if (statusCode >= 200 && statusCode < 300)  {
				contentLength = httpConn.getContentLength();
				if (contentLength < 0) {
					contentLength = 0; // to avoid any possible problems with comparison below
				} // end of if clause
				
				InputStream byteStream = httpConn.getInputStream();
				BufferedInputStream buffStream= new BufferedInputStream(byteStream);
				FileOutputStream fileIS = new FileOutputStream(destination);
				BufferedOutputStream os = new BufferedOutputStream(fileIS);
				
				byte data[] = new byte[4096];
				int num = 0;
				while ((num = buffStream.read(data)) != -1) {
					totalBytes += num;
					
					os.write(data, 0, num);
					systemCallCount++;
					if (progressListener != null) {
						// report every 15th read
						if (systemCallCount % 15 == 0) {
							progressListener.onTransfer(contentLength, totalBytes);
						}
					} // end of if clause
				} // end of while loop
				PerfLog.log3(PerfLog.DEBUG, empty, StringDecoder.decode("") + totalBytes);
				os.flush();
				os.close();
				fileIS.close();
				httpConn.close();
				if (progressListener != null) {
					progressListener.onTransfer(totalBytes, totalBytes);
				}
				if (totalBytes >= contentLength) { flag = true; }
				else {
					if (error != null)
						error.append(StringDecoder.decode("") + contentLength + StringDecoder.decode("") + totalBytes);
				} // end of if clause
			}  //end of if clause
			else {
				if (error != null) error.append(StringDecoder.decode("") + httpConn.getStatusCode() + StringDecoder.decode(""));
			} // end of else clause
		} 
		catch (CodedException e) { 
			PerfLog.log3(PerfLog.WARN, empty, StringDecoder.decode("") + destination.getName() + StringDecoder.decode("") + e.getMessage());
			if (error != null) error.append(StringDecoder.decode("") + destination.getName() + StringDecoder.decode("") + e.getMessage());
		}
		catch (IOException e)  { 
			PerfLog.log3(PerfLog.WARN, empty, StringDecoder.decode("") + destination.getName() + StringDecoder.decode("") + e.getMessage());
			if (error != null) error.append(StringDecoder.decode("") + destination.getName() + StringDecoder.decode("") + e.getMessage());
		} 
		return(flag);
	} 
	
   
   
    /**
     * Fetch the contents of the page at the location specified. An empty
     * string is returned when the status code is 400 or higher. When
     * <code>strict</code> is set, the body is only returned if the status
     * line passes the check below; otherwise an empty string is returned.
     * 
     * @param url the URL of the page
     * @param strict whether the status line is checked before returning the body
     * @param contentType value of an extra request header, ignored when empty
     * @throws CodedException 
     */
        
    public String requestText(String url, boolean strict, String contentType) throws CodedException {
        String contents = "";
    	
        try {
        	PerfLog.log3(PerfLog.DEBUG, empty, StringDecoder.decode("") + url);
            connect(url, contentType); 
            
            if (getStatusCode() >= 400) {
            	PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + url + StringDecoder.decode("") + getStatusCode());
            	return empty;
            } // end of if clause
            String m1 = getStatusLine();
            PerfLog.log3(PerfLog.DEBUG, empty, empty + m1);
            if (strict) {
	            if (getStatusLine().toLowerCase().startsWith(empty) || m1.equalsIgnoreCase(StringDecoder.decode(""))) {
	                contents = response.getBody();
	            } // end of if clause
            } 
            else {
            	contents = response.getBody();
            }
        } 
        catch (Exception e) {throw new CodedException(StringDecoder.decode("") + url + StringDecoder.decode("") + e.getMessage());}
        return contents; 
    } 
    
    
    /**
     * Gets the status code and status message from the server &  returns it
     */
    public String getStatusLine() { 
    	if (response != null) {
    		if (response.getHeader(empty) != null) {
    			return response.getHeader(empty).getValue();	
    		}
    	}
    	return empty;
    }
    
    /**
     * Downloads a file to a specified location and returns true on success,
     * as described in {@link #downloadToFile(File, String, StringBuffer, ProgressListener)}.
     * 
     * @param destination 
     * @param url 
     * @return <code>true</code> when the file is successfully downloaded; 
     * 			<code>false</code> otherwise
     */
    public static boolean downloadFile(File destination, String url) {
    	return downloadToFile(destination, url, null, null);
    }
    
    /**
     * Returns the stream from the provided connection
     * @throws IOException 
     */
    public InputStream getInputStream() throws IOException {
    	return response.getBytesStream();
    }
    
    
    /**
     * Opens a plain URL request to <code>url</code>, following redirects,
     * without an extra request header.
     * 
     * @param url
     * @throws CodedException
     */
    public void open(String url) throws CodedException {
       	connectFollowingRedirects(RequestType.URL, url, 0, null);
    }
    
    /**
     * Executes a URL request to <code>url</code> and returns the stream of its body.
     * 
     * @param url
     * @throws CodedException 
     */
    public InputStream openStream(String url) throws CodedException {
        UrlRequest request = new UrlRequest(url);
        request.setFollowRedirects(true);
        try {
			connection.execute(request);
			return request.getBytesStream();
		} catch (HttpFailure h) {
			throw new CodedException(h.getMessage(), h);
		} catch (IOException e1) {
			throw new CodedException(e1.getMessage(), e1);
		} 
    }
    
    /**
     * Returns the {@link HttpSession2} instance in use
     */
    public HttpSession2 getConnection() {
    	return this.connection;
    }
    
    /**
     * Fetches the contents of <code>url</code> and, when <code>headers</code> is
     * given, adds the response headers to it under their lower case names.
     */
    public String requestWithHeaders(String url, String contentType, Map<String, List<String>> headers) throws CodedException {
        String body = requestText(url, false, contentType);
        if (headers != null) {
	        for (Header2 header: getHeaders()) {
	        	String key = header.getName().toLowerCase();
	            String value = header.getValue();
	            List<String> list = headers.get(key);
	            if (list == null) {
	            	list = new ArrayList<String>();
	            	headers.put(key, list); 
	            } // end of if clause
	            list.add(value);
	        } // end of for loop
        }
        return body;
    }
    
    /**
     * Returns the content length returned by the host, or zero when unknown
     */
    public int getContentLength() {
    	if (response != null) {
    		if (response.getHeader(empty) != null) {
    			return Integer.parseInt(response.getHeader(empty).getValue());	
    		}
    	}
        return 0;
    }
    

	/**
	 * Fetch the contents of the page at the location specified, without
	 * checking the status line.
	 * 
	 * @param url
	 *            the URL of the page
	 * @throws CodedException 
	 */
	public String fetch(String url) throws CodedException {
		return requestText(url, false, null);
	}
    
    /**
     * Fetch the contents of the page, if the response header checked below is
     * present and passes the check. Otherwise null is returned; call
     * {@link #getStatusCode()} to find out which status code was returned by
     * the web server. Any failure is thrown as {@link CodedException}.
     * 
     * @return the bytes of the page, or <code>null</code>
     * @throws CodedException 
     */
    public byte[] fetchBytesIfOk(String url) throws CodedException {
		try {
			open(url);
			if (response.getHeader(empty) != null && response.getHeader(empty).getValue().startsWith(empty)) {
				return response.getBytes();
			} // end of if clause
		} catch (Exception e) {
			throw new CodedException(StringDecoder.decode("") + url + StringDecoder.decode("") + e.getMessage());
		}
		return null;
    }
    
	public static byte[] fetchBytes(String baseUrl) throws CodedException {
		HttpClient client = new HttpClient(10000);
		try {
			client.open(baseUrl);
			int contentLength = client.getContentLength();
			int statusCode = client.getStatusCode();
			if (statusCode > 300) {
				throw new CodedException(StringDecoder.decode("") + baseUrl + StringDecoder.decode("") + statusCode);
			} 
			else {
				byte[] byteContent = client.response.getBytes();
				if (contentLength > 0 && contentLength != byteContent.length) {
					throw new CodedException(StringDecoder.decode("") + contentLength + StringDecoder.decode("") + byteContent.length + StringDecoder.decode("") + baseUrl);
				}
				return byteContent; 
			}
		} catch (Exception e) {
			throw new CodedException(e.getMessage());
		} 
	}

    
    /**
     * Calls {@link #downloadFile(File, String)} after converting <code>filePath</code> 
     * to an instance of {@link File}
     * 
     * @param filePath the full path of the file 
     * @param url the url from which the file is to be downloaded
     */
    public static boolean downloadFileAt(String filePath, String url) {
    	return downloadFile(new File(filePath), url);
    }
    
    
    /**
     * Returns the Http Response class that is internally used
     */
    public HttpResponse getResponse() { 
		return response;
    }
    
    /**
     * Makes a connection to the URL provided using the Http Method provided
     * @param requestType one of {@link RequestType#URL}, {@link RequestType#GET} or {@link RequestType#POST}
     * @throws CodedException 
     */
    protected void connectFollowingRedirects(RequestType requestType, String baseUrl, int redirectCount, String entityType) throws CodedException {
		if (redirectCount > 5) 
			throw new CodedException(StringDecoder.decode("")); 
		
		if (requestType == RequestType.GET) response = new GetRequest(baseUrl);
		else if (requestType == RequestType.POST) response = new PostRequest(baseUrl);
		else response = new UrlRequest(baseUrl);
		response.setFollowRedirects(true);
		response.setUseCaches(false);
		configure();
		
		try {
			if (!response.getSession().isConnected()) {
				response.getSession().connect(baseUrl);
			} 
			if (entityType != null && entityType.length() > 0) {
				response.addHeader(StringDecoder.decode(""), entityType);
			} // end of if clause
			applySystemProxy();
			connection.execute(response);
			headers = response.getHeaders();
			if (response.isRedirect()) {
				Header2 redirectLocation = response.getHeader(empty);
				if (redirectLocation != null) {
					String locationURL = redirectLocation.getValue();
					if (locationURL != null && locationURL.length() > 0) {
						connectFollowingRedirects(requestType, locationURL, redirectCount + 1, entityType);
						return;
					} // end of if clause
				} // end of if clause
			} // end of if clause
		} catch (HttpFailure h) {
			throw new CodedException(h.getMessage(), h);
		} catch (UnknownHostException e1) {
			throw new CodedException(StringDecoder.decode("") + e1.getMessage(), e1);
		} catch (IOException e1) {
			throw new CodedException(e1.getMessage(), e1);
		} 
    } 
    
    /**
     * Returns all the headers returned while receiving the response
     */
    public Header2[] getHeaders() {
		return headers;
    } 

	public static void main(String[] args) {
    	
    	HttpClient readTimeoutClient = new HttpClient(5000);
    	readTimeoutClient.connection.setReadTimeout(5000);
    	
    	try {
			byte[] bytes = fetchBytes(StringDecoder.decode(""));
			FileUtils2.writeFile(StringDecoder.decode(""), bytes);
		} catch (CodedException e) {
			e.printStackTrace();
		}
    	
    	HttpClient client = new HttpClient(5000);
    	try {
			
			String b = client.requestText(StringDecoder.decode(""), true, null);
			System.out.println(b);
	    	client.close();
	    	
	    	b = client.fetch(StringDecoder.decode(""));
	    	System.out.println(b);
	    	client.close();
			
	    	client.open(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode("") + client.response.getSession().getCookies() + StringDecoder.decode("") + client.response.getRedirectUrl());
	    	for (Header2 h : client.response.getHeaders()) {
	    		System.out.print(h.toString());
	    	} // end of for loop
	    	
	    	client.close();
		} catch (CodedException e) {
			e.printStackTrace();
		}
   } 
	
    /**
     * Override to configure the request before it is sent
     */
    protected void configure() { }
    
    /**
     * Closes the input stream and the current response
     */
    public void close() {
    	try { 
    		if (stream != null) {
    			stream.close();
    		} // end of if clause
    	} catch (IOException io) {} 
    	
    	if (this.response != null) {
    		this.response.close();
    	}
    } 
    
}
