/*
 * Declares what ResourceRouter delegates to: resolving a path to a file resource for a request,
 * creating a per-request resource root, checking access, and building a path from the request and
 * the client address.
 */
package com.velronia.sradef.resource;

import com.velronia.errors.CodedException;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResourceRoot;

/**
 * Contract for classes that resolve a requested path to a resource.
 */
public interface ResourceResolver {
	
	/**
	 * Gets the root the resolved resource belongs to, along with the request.
	 */
	public AbstractFileResource resolve(HttpServletRequest request, WebResourceRoot res, String path)
											throws CodedException;
	
	public ServletResourceRoot createResourceRoot(HttpServletRequest request);

	public boolean authorize(HttpServletRequest request, String path, AccessType accessRules);

	public String buildPath(HttpServletRequest request, String path, String ipAddress);
}
