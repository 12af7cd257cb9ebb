/*
 * Forwards each resource operation to one pluggable ResourceResolver, held by a single lazily
 * created shared instance. setResolver has to run before any other instance method, because every
 * forwarding method dereferences the resolver field directly.
 */
package com.velronia.sradef.resource;

import com.velronia.errors.CodedException;
import com.velronia.util.RequestUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResourceRoot;

public class ResourceRouter {

	private ResourceResolver resolver;
	/**
	 * Created by the first getInstance call and reused after that.
	 */
	private static ResourceRouter instance = null;
	
	public void setResolver(ResourceResolver resolver) {
		this.resolver = resolver;
	}
	
	private ResourceRouter(){ }

	public String resolvePath(HttpServletRequest request, String path) {
		// Reads the client address from the request here, so resolvers get it as a separate
		// argument.
		return resolver.buildPath(request, path, RequestUtils.getClientAddress(request));
	}

	public boolean authorize(HttpServletRequest req, String path, AccessType rule) {
		return resolver.authorize(req, path, rule);
	}

	public ServletResourceRoot createResourceRoot(HttpServletRequest req) {
		return resolver.createResourceRoot(req);
	}

	public AbstractFileResource resolve(HttpServletRequest request, WebResourceRoot res, String path) throws CodedException {
		return resolver.resolve(request, res, path);
	}

	public static ResourceRouter getInstance() {
		if (instance == null) {
			instance = new ResourceRouter();
		}
		return instance;
	}

}
