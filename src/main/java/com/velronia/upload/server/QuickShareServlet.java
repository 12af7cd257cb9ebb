/*
 * GWT RPC service that backs an upload page by relaying calls to the shared UploadManager, keyed
 * by the caller's HTTP session id. getConfig builds the client settings from system properties,
 * session attributes and the static version, build and name strings. Those strings, set through
 * the static setters, become the upload, callback and success paths respectively. getStatus
 * converts the manager's UploadState for the session into an UploadStatus, and
 * doGetSerializationPolicy can load the RPC policy relative to the requested URL.
 */
package com.velronia.upload.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.common.upload.UploadManager;
import com.velronia.common.upload.UploadState;
import com.velronia.ui.FileUploadService;
import com.velronia.ui.UploadConfig;
import com.velronia.ui.UploadStatus;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

@SuppressWarnings("serial")
public class QuickShareServlet extends RemoteServiceServlet implements FileUploadService, QuickShareSettings {

	/**
	 * Static, so the value set by setVersion is shared by every instance in the class loader and
	 * read by getConfig.
	 */
	private static String version = "";

	private static String name = "";

	private static String build = "";

	public static final String EMPTY = "";

	/**
	 * Returns a string describing the given prefix, the server and the request
	 */
	public String describeRequest(String prefix) {

		ServletContext context = getServletContext();
		String serverInfo = context.getServerInfo();

		String hostURL = getThreadLocalRequest().getHeader(unnamed.A.F(""));

		// The result joins the prefix, the container's server info and a request header value; a
		// missing header appears as "null".
		prefix = unnamed.A.F("") + prefix + unnamed.A.F("") + serverInfo + unnamed.A.F("") + hostURL;

		return prefix;

	}

	public static void setVersion(String _name) {
		version = _name;
	}


	/**
	 * Passes the message to the upload manager for the current session
	 */
	@Override
	public void sendMessage(String key, String title, String message) {
		// The key argument is replaced by the session id and title is not forwarded, so messages
		// always target the caller's own session.
		key = getThreadLocalRequest().getSession().getId();
		UploadManager.getInstance().sendMessage(key, message);
	}

	private UploadStatus collectStatus(HttpServletRequest request) {
		UploadStatus status = new UploadStatus();
		String key = request.getSession().getId();

		double progress = 0;
		UploadState requestStat = UploadManager.getInstance().getState(key);
		// With no recorded state for the session, a status with zero progress and default fields
		// is returned instead of null.
		if (requestStat != null) {
			progress = requestStat.getProgress();

			status.setTitle( FileUtils2.sanitize( requestStat.getTitle() ) );

			status.setRedirectUrl( requestStat.getRedirectUrl() );
			status.setProgress(progress);
			// The file key is filled with the formatted progress value.
			status.setFileKey(FileUtils2.formatNumber(progress));
			status.setFileName( FileUtils2.sanitize( requestStat.getFileName() ) );
			status.setFilePath(requestStat.getFilePath());
			status.setMessage(requestStat.getMessage());
			status.setDownloadUrl(requestStat.getDownloadUrl());
			
		} else {
			status.setTitle(unnamed.A.F(""));
			status.setRedirectUrl("");
			status.setProgress(0);
			status.setFileKey(unnamed.A.F(""));
			status.setFileName("");
			status.setFilePath("");
			status.setMessage("");
			status.setDownloadUrl(unnamed.A.F(""));
		}
		return status;
	}

	@Override
	public UploadConfig getConfig() {
	
		String host = EMPTY;
		String hostURL = getThreadLocalRequest().getHeader(unnamed.A.F(""));
		// Host stays empty unless the request carries a non-empty value for a particular header. A
		// system property then supplies the host, and one particular value resets it to empty,
		// leaving the URLs relative.
		if(hostURL != null && hostURL.length() > 0 ){
			host = System.getProperty("", unnamed.A.F(""));
			if( host != null && host.equalsIgnoreCase(unnamed.A.F(""))){
				host = EMPTY;
			}
		}

		boolean noMenu = System.getProperty(unnamed.A.F(""), unnamed.A.F("")).equalsIgnoreCase(unnamed.A.F(""));
		
		String uploadUrl = host + version;
		
		UploadConfig config = new UploadConfig();
		config.setUploadUrl(uploadUrl);
		config.setCallbackUrl(host + build);
		config.setSuccessUrl(host + name);
		config.setSimpleMode(noMenu);
		
		config.setDragHint(System.getProperty(unnamed.A.F(""), unnamed.A.F("")));
		config.setBaseUrl(System.getProperty(unnamed.A.F(""), unnamed.A.F("")));
		config.setHelpText(System.getProperty(unnamed.A.F(""), unnamed.A.F("")));
		config.setTextAreaVisible(System.getProperty(unnamed.A.F(""), unnamed.A.F("")).equalsIgnoreCase(unnamed.A.F("")));
		config.setSessionKey(unnamed.A.F(""));

		// Session attributes can override the defaults. A match forces simple mode and sets the
		// drop style and text area visibility.
		if( getThreadLocalRequest().getSession().getAttribute("") != null ){
			config.setDropStyleName(unnamed.A.F(""));
			config.setTextAreaVisible(false);
			config.setSimpleMode(true);
		}
		else if( getThreadLocalRequest().getSession().getAttribute("") != null ){
			config.setDropStyleName(unnamed.A.F(""));
			config.setTextAreaVisible(true);
			config.setSimpleMode(true);
		}
		else{
			config.setDropStyleName(unnamed.A.F(""));
		}

		// Record the first call time once; it is handed out as the salt
		if( System.getProperty(unnamed.A.F("")) == null ) {
	    	System.setProperty(unnamed.A.F(""), System.currentTimeMillis() + EMPTY);
		}
		
		config.setSalt( new StringBuilder().append( System.getProperty(unnamed.A.F("")) ).toString() );
		return config;
	}
	
	@Override
	public void submitFiles(List<String> asx, String string) {
		String key = getThreadLocalRequest().getSession().getId();
		UploadManager.getInstance().submitFiles(key, asx, string);
	}

	@Override
	public UploadStatus getStatus() {
		return collectStatus(getThreadLocalRequest());
	}

	public static void setName(String name) {
		QuickShareServlet.name = name;
	}

	public static void setBuild(String build) {
		QuickShareServlet.build = build;
	}
	
	@Override
	protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {

		String url = request.getRequestURL().toString();
		
		// The default policy lookup is used when a system property selects it or when the request
		// URL starts with the module base URL; the request URL is lowercased for this check.
		if( System.getProperty(unnamed.A.F(""),"").equals(unnamed.A.F("")) || url.toLowerCase().startsWith(moduleBaseURL) ){
			return super.doGetSerializationPolicy(request, moduleBaseURL, strongName); 
		}
		
		// Load the policy relative to the requested URL instead of the module base URL
		int i = url.lastIndexOf('/');
    	if ( i < url.length() )
        	url = url.substring(0, i + 1);
    	
    	SerializationPolicy termA = super.doGetSerializationPolicy(request, url, strongName);
		PerfLog.log3(PerfLog.DEBUG, this, unnamed.A.F("") + moduleBaseURL + unnamed.A.F("") + url + unnamed.A.F("") + request.getRequestURL().toString());

    	return termA;
        	
	}
	

}
