package com.velronia.sradef.servlet;

import com.velronia.sradef.resource.AccessType;
import com.velronia.sradef.resource.ResourceRouter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.servlets.WebdavServlet;

/**
 * WebDAV access to the resources of the ResourceRouter: each request is served by Tomcat's
 * WebdavServlet over the resource root that the router creates for that request. A request that
 * changes something must first be granted by ResourceRouter.authorize, for its path and for the
 * path of its Destination.
 */
public class WebdavResourceServlet extends HttpServlet {

	/**
	 * These methods run without asking the router; every other method needs both checks below.
	 */
	private static final List<String> READING_METHODS = Arrays.asList("GET", "HEAD", "OPTIONS", "PROPFIND");

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A request without path info is checked as "/".
		if (!READING_METHODS.contains(request.getMethod())
				&& !(authorize(request, request.getPathInfo() == null ? "/" : request.getPathInfo())
						&& authorize(request, destinationPath(request)))) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// A new WebdavServlet per request, since its resources are fixed at init; it is destroyed
		// even when serving fails.
		RequestWebdav webdav = new RequestWebdav(ResourceRouter.getInstance().createResourceRoot(request));
		webdav.init(getServletConfig());
		try {
			// The cast picks the public service(ServletRequest, ServletResponse), which dispatches
			// to the WebDAV method handlers.
			webdav.service((ServletRequest) request, response);
		} finally {
			webdav.destroy();
		}
	}

	/**
	 * Asks the router whether the path may be changed; no path (no usable Destination) is left to WebdavServlet.
	 */
	private static boolean authorize(HttpServletRequest request, String path) {
		return path == null || ResourceRouter.getInstance().authorize(request, path, AccessType.ACCESS_B);
	}

	/**
	 * The path of the Destination header below this servlet, as WebdavServlet takes it; null where there is none.
	 */
	private static String destinationPath(HttpServletRequest request) {
		String destination = request.getHeader("Destination");
		String prefix = request.getContextPath() + request.getServletPath();
		try {
			// Example: prefix "/app/dav" and Destination path "/app/dav/docs/a.txt" give
			// "/docs/a.txt". getPath decodes percent escapes, and a path outside the prefix gives
			// null.
			String path = destination == null ? null : new URI(destination).getPath();
			return path == null || !path.startsWith(prefix) ? null : path.substring(prefix.length());
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * WebdavServlet over the resource root of one request.
	 */
	private static class RequestWebdav extends WebdavServlet {

		private final WebResourceRoot root;

		RequestWebdav(WebResourceRoot root) {
			this.root = root;
		}

		@Override
		public void init() throws ServletException {
			// Must come after super.init(), which sets resources from the context; this replaces
			// them with the request's root.
			super.init();
			resources = root;
		}
	}
}
