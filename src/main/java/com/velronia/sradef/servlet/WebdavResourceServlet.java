package com.velronia.sradef.servlet;

import com.velronia.sradef.resource.ResourceRouter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.servlets.WebdavServlet;

/**
 * WebDAV access to the resources of the ResourceRouter: each request is served by Tomcat's
 * WebdavServlet over the resource root that the router creates for that request.
 */
public class WebdavResourceServlet extends HttpServlet {

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RequestWebdav webdav = new RequestWebdav(ResourceRouter.getInstance().createResourceRoot(request));
		webdav.init(getServletConfig());
		try {
			webdav.service((ServletRequest) request, response);
		} finally {
			webdav.destroy();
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
			super.init();
			resources = root;
		}
	}
}
