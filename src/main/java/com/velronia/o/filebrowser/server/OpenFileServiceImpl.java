/*
 * GWT RPC servlet for the file dialog. Its listing calls take the current HTTP request from the
 * servlet's thread-local and pass it, with the arguments, to the shared FileBrowser. It also
 * chooses which base URL is used to locate the serialization policy.
 */
package com.velronia.o.filebrowser.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.o.filebrowser.client.OpenFileService;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class OpenFileServiceImpl 
                 extends    RemoteServiceServlet        
                 implements OpenFileService {
	
	@Override
	public String[] listDirectories(String path) {
		return FileBrowser.getInstance().listDirectories(getThreadLocalRequest(), path);
	}
	
	@Override
	protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {
		String url    = request.getRequestURL().toString();
		String proxy  = System.getProperty(StringDecoder.decode(""), "");
	    // When the system property differs from the decoded value and the request URL does not
	    // start with the module base, the request URL is cut after its last slash and used as the
	    // base: one ending in /app/openfiledlg becomes one ending in /app/.
	    if (proxy.equals(StringDecoder.decode(""))     == false && 
	    		url.toLowerCase().startsWith(moduleBaseURL) == false) {
	          // Then we should use the request URL to determine module's base URL.
	          int i = 0;
	          // lastIndexOf always returns less than the length, so the trim always runs.
	          if ((i = url.lastIndexOf('/')) < url.length()) {
	            url = url.substring(0, i + 1);
	          }
	          return super.doGetSerializationPolicy(request, url, strongName);        
	    } else {
	    	return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
	    }
	}
	
	@Override
	public String[] listRoots() {
		return FileBrowser.getInstance().listRoots(getThreadLocalRequest());
	}
	
	@Override
	public String getPathSeparator() {
		// Returns null when the property is not set.
		return System.getProperty(StringDecoder.decode(""));
	}
	
	@Override
	public String[] listFiles(String path, String filter) {
		return FileBrowser.getInstance().listFiles(getThreadLocalRequest(), path, filter);
	}
	
	
}
