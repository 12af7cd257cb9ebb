/*
 * Access checker that grants every request and every path; FileBrowser uses it until another
 * checker is set.
 */
package com.velronia.o.filebrowser.server;

import com.velronia.o.access.RequestAccessChecker;

import javax.servlet.http.HttpServletRequest;

public class AllowAllAccessChecker implements RequestAccessChecker {

	@Override
	public boolean isAllowed(HttpServletRequest req, String filePath) {
		// here we allow everything
		return true;
	}
	
}
