/*
 * Connects the session-bound WebDAV resources to the resource framework. resolve builds a
 * SessionWebResource for the requested path, and authorize builds a throwaway one on a fresh
 * ServletResourceRoot only to call its hasAccess. A CodedException from the SessionWebResource
 * constructor is passed on by resolve but turned into a refusal by authorize.
 */
package com.velronia.wefmanager.webdav;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.UserManager;
import com.velronia.sradef.resource.AbstractFileResource;
import com.velronia.sradef.resource.AccessType;
import com.velronia.sradef.resource.ResourceResolver;
import com.velronia.sradef.resource.ServletResourceRoot;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResourceRoot;

public class WebResourceCreator implements ResourceResolver {

	private static final String LOG_TAG = "SynaManWebResourceCreator";
	
	@Override
	public ServletResourceRoot createResourceRoot(HttpServletRequest request_) {
		return new ServletResourceRoot(request_);
	}

	/**
	 * Checks whether the given access type is granted on the path.
	 * Dot files are refused for ACCESS_I when so configured; everything else is decided by SessionWebResource.
	 */
	@Override
	public boolean authorize(HttpServletRequest request_, String path_, AccessType accessType_) {
		
		// Only ACCESS_I gets this extra check against a system property and the path's prefix;
		// every other access type goes straight to hasAccess.
		if (accessType_ == AccessType.ACCESS_I) {
			String fileSystemPath = System.getProperty("hide.dot.files.in.access.log", unnamed.A.F(""));
			if (fileSystemPath.equals(unnamed.A.F("")) && path_.startsWith(unnamed.A.F(""))) {
				PerfLog.log3(PerfLog.DEBUG, LOG_TAG, unnamed.A.F("") + path_);
				return false;
			}
		}
		
		ServletResourceRoot root = new ServletResourceRoot(request_);
		try {
			SessionWebResource swr = new SessionWebResource(request_, root, path_);
			// hasAccess also refuses the modifying access types when the path has at most one
			// element.
			return swr.hasAccess(request_, path_, accessType_);
		} catch (CodedException e_) {
		}
		// Reached only after the constructor throws CodedException, so a path that cannot be
		// resolved is refused.
		return false;
	}

	@Override
	public AbstractFileResource resolve(HttpServletRequest request_, WebResourceRoot webResRoot_, String path_) throws CodedException {
		SessionWebResource swr = new SessionWebResource(request_, webResRoot_, path_);
		PerfLog.log3(PerfLog.DEBUG, LOG_TAG, unnamed.A.F("") + path_ + unnamed.A.F("") + swr.getCanonicalPath());
		return swr;
	}

	@Override
	public String buildPath(HttpServletRequest request_, String itemName_,	String path_) {
		return UserManager.getInstance().getPassword(itemName_);
	}

}
