/*
 * Exposes the files that one request may reach as a Tomcat WebResourceRoot. Every resource lookup
 * goes through lookupResource. That method returns null for paths it rejects and otherwise asks
 * the ResourceRouter singleton to resolve the path for the stored request. Listing, directory
 * creation and writing all start from that lookup and then work on the java.io.File behind the
 * returned AbstractFileResource. The lifecycle, caching, archive and resource-set methods do
 * nothing or return null, false or zero, so the only state is the request given to the
 * constructor.
 */
package com.velronia.sradef.resource;

import com.velronia.errors.CodedException;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.TrackedWebResource;
import org.apache.catalina.WebResource;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.WebResourceSet;

/**
 * WebResourceRoot that resolves the resources of a single request
 * through the ResourceRouter.
 */
public class ServletResourceRoot implements WebResourceRoot {

	private static final String EMPTY_STRING = "";
	
	public void setTrackLockedFiles(boolean b) {
	}
	
	public WebResource getClassLoaderResource(String path) {
		return getResource(path);
	}
	
	public void setCacheObjectMaxSize(int n) {
	}
	
	public WebResource[] listResources(String path) {
		return getResources(path);
	}

	/**
	 * Resolves the path through the ResourceRouter. Paths whose first
	 * segment or last segment is rejected resolve to null.
	 */
	protected WebResource lookupResource(String path) {

		// A CodedException from the resolver is logged as a warning and becomes null, so a failed
		// resolution looks the same to callers as a path that is not found.
		try {
			if (path == null) {
				return null;
			}
			String[] segments;
			// Tests the first segment before anything else. If splitPath returns null or no
			// segments, both checks are skipped and the router decides alone.
			if ((segments = FileUtils2.splitPath(path)) != null && segments.length > 0
					&& segments[0].startsWith(unnamed.A.F(""))) {
				PerfLog.log3(PerfLog.DEBUG, "", unnamed.A.F("") + path + unnamed.A.F(""));
				return null;
			}

			if (segments != null && segments.length > 0) {

				// Checks the last segment, the file name, against IgnoredFileFilter. A name the
				// filter accepts is treated as not found.
				if (IgnoredFileFilter.getInstance().accept(segments[segments.length - 1])) {
					PerfLog.log3(PerfLog.DEBUG, "", unnamed.A.F("") + path + unnamed.A.F(""));
					return null;
				}
			}

			// Passes this root as the WebResourceRoot argument, together with the request stored
			// at construction.
			return ResourceRouter.getInstance().resolve(request, this, path);
			
		} catch (CodedException e) {
			PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + e.getMessage() + unnamed.A.F("") + path);
			return null;
		}
	}

	/**
	 * Set once by the constructor and handed to the router on every lookup.
	 */
	protected HttpServletRequest request;


	public void createWebResourceSet(ResourceSetType arg0, String arg1, URL arg2, String arg3) {
	}

	@Override
	public String[] list(String relativeDirPath) {

		// The cast relies on ResourceResolver.resolve declaring AbstractFileResource as its return
		// type.
		AbstractFileResource vres = (AbstractFileResource)getResource(relativeDirPath);
		if (vres != null && vres.isDirectory()) {

			// Returns the names exactly as the directory listing gives them. Unlike getResources,
			// this does not run each child through lookupResource, so filtered names still appear
			// here.
			File[] files = vres.getFile().listFiles();
			int i = 0;
			String[] names = new String[files.length];
			for (File file : files) {
				names[i++] = file.getName();
			}
			return names;
		}
		return null;
	}

	@Override
	public WebResource getResource(String path){

		return lookupResource(path);
	}

	public WebResource[] getClassLoaderResources(String arg0) {
		return getResources(arg0);
	}

	public void setCachingAllowed(boolean arg0) {
	}

	public LifecycleListener[] findLifecycleListeners() {
		return null;
	}


	/**
	 * Create the directory defined by the supplied path
	 */
	public boolean mkdir(String path) {
		// Only a path that resolves is created. File.mkdir makes just the last directory, so a
		// missing parent makes it return false.
		WebResource res = lookupResource(path);
		if (res == null) {
			return false;
		}
		File file = ((AbstractFileResource)res).getFile();
		return file.mkdir();
	}


	public void setArchiveIndexStrategy(String arg0) {
	}

	public String getStateName() {
		return null;
	}


	public void addLifecycleListener(LifecycleListener arg0) {
	}

	public ServletResourceRoot(HttpServletRequest request) {
		this.request = request;
	}

	public void addPostResources(WebResourceSet arg0) {
	}

	public ArchiveIndexStrategy getArchiveIndexStrategyEnum() {
		return null;
	}

	/**
	 * Write content into the file defined by path
	 * @return false if the path can't be resolved, or the file exists
	 *         and isVirtual is false
	 */
	public boolean write(String relativePath,
			InputStream is,
			boolean isVirtual) {
		WebResource res = lookupResource(relativePath);
		if (res == null) {
			return false;
		}
		File file = ((AbstractFileResource)res).getFile();
		// An existing file is replaced only when isVirtual is true; otherwise the write is
		// refused.
		if (!isVirtual && file.exists()) {
			return false;
		}

		is = wrapStream(file, relativePath, is);

		// Deletes any old file, which can exist here only when isVirtual is true. The result of
		// FileUtils2.writeStream becomes this method's result.
		file.delete();
		return FileUtils2.writeStream(file, is);
	}

	/**
	 * Hook for subclasses to wrap the stream before it is written.
	 *
	 * @param file file the stream will be written to
	 * @param path requested path
	 * @param is input stream that intends to write data
	 * 
	 * @return the supplied stream by default
	 */
	protected InputStream wrapStream(File file, String path, InputStream is) {
		// The default passes the stream through unchanged. Subclasses can override it to work per
		// file or per path.
		return is;
	}

	public String getArchiveIndexStrategy() {
		return null;
	}


	public void start() throws LifecycleException {
	}

	public void setCacheMaxSize(long arg0) {
	}

	public void setAllowLinking(boolean arg0) {
	}

	public void destroy() throws LifecycleException {
	}

	public boolean getTrackLockedFiles() {
		return false;
	}

	public WebResource[] getResources(String path) {

		AbstractFileResource vres = (AbstractFileResource)getResource(path);
		if (vres != null && vres.isDirectory()) {
			File[] files = vres.getFile().listFiles();
			int i = 0;
			// The array is sized for every child, but children whose lookup returns null are
			// skipped, so it is trimmed to the filled count. For example, 5 files with 2 rejected
			// give i = 3 and a 3-element result.
			WebResource[] resources = new WebResource[files.length];

			for (File file : files) {

				// Builds the child path, adding '/' only when it is missing; "docs" and "a.txt"
				// give "docs/a.txt". Running the child through lookupResource applies the same
				// filters as for a direct request.
				WebResource res = lookupResource((path.endsWith("/") ? path : path + "/") + file.getName());
				if (res == null) {
					continue;
				}
				resources[i++] = res;
			}
			return Arrays.copyOf(resources, i);

		} else {
			return null;
		}
	}

	public void setCacheTtl(long arg0) {
	}


	public void addJarResources(WebResourceSet arg0) {
	}

	public boolean getAllowLinking() {
		return false;
	}

	public int getCacheObjectMaxSize() {
		return 0;
	}

	public void deregisterTrackedResource(TrackedWebResource arg0) {
	}


	public List<URL> getBaseUrls() {
		return null;
	}

	public void setContext(Context arg0) {
	}


	public long getCacheMaxSize() {
		return 0;
	}


	public void removeLifecycleListener(LifecycleListener arg0) {
	}

	public Context getContext() {
		return null;
	}


	public long getCacheTtl() {
		return 0;
	}


	public void addPreResources(WebResourceSet arg0) {
	}


	public void registerTrackedResource(TrackedWebResource arg0) {
	}


	public void backgroundProcess() {
	}


	public WebResourceSet[] getPostResources() {
		return null;
	}


	public void stop() throws LifecycleException {
	}


	public boolean isCachingAllowed() {
		return false;
	}


	public void createWebResourceSet(ResourceSetType arg0, String arg1,
			String arg2, String arg3, String arg4) {
	}


	public void gc() {
	}


	public WebResourceSet[] getJarResources() {
		return null;
	}

	public LifecycleState getState() {
		return null;
	}


	public Set<String> listWebAppPaths(String arg0) {
		// Returns the same one-element set whatever the argument is.
		HashSet<String> set = new HashSet<String>();
		set.add(unnamed.A.F(""));
		return set;
	}


	public WebResourceSet[] getPreResources() {
		return null;
	}


	public void init() throws LifecycleException {
	}
}
