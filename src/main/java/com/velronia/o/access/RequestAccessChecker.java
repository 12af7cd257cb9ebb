package com.velronia.o.access;

import javax.servlet.http.HttpServletRequest;

public interface RequestAccessChecker {
	
	/**
	 * Implementations can decide whether this is a valid request that needs
	 * a file listing. 
	 * <br/><br/>
	 * For example, if an application wants to make sure that file dialog is used only
	 * within the website, it could check the <code>Referer</code> header from the 
	 * calling page to make sure that file listing indeed originated from somewhere 
	 * within the website. 
	 */
	public boolean isAllowed(HttpServletRequest req, String filePath);

}
