package com.velronia.wefmanager.web;

import com.velronia.sradef.auth.AuthFilter;
import com.velronia.license.log.PerfLog;
import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request on a mount point of a user's folders: answers "not found" unless the mount point is allowed
 * (both are decided by subclasses), and hands out copies of the files it serves.
 */
public class RequestHandler {

	protected HttpServletRequest request;
	protected HttpServletResponse response;
	/** The front controller's filter of the session: the logged-in account. */
	protected AuthFilter account;

	/** @return true when the mount point is allowed; else "not found" has been answered */
	public boolean process(HttpServletRequest request, HttpServletResponse response, AuthFilter account) {
		// Kept in fields so that the subclass checks and answers below can read them.
		this.request = request;
		this.response = response;
		this.account = account;
		if (isMountPointAllowed()) {
			return true;
		}
		sendNotFound();
		return false;
	}

	/**
	 * Writes nothing here; subclasses write the not-found answer.
	 */
	protected void sendNotFound() {
	}

	/**
	 * Every mount point is allowed unless a subclass overrides this.
	 */
	protected boolean isMountPointAllowed() {
		return true;
	}

	/** Copies the file at the inner path of a mount point to the target file; false when that fails. */
	public boolean copyFile(String innerPath, File source, File target) {
		try {
			FileUtils2.copyFile(source, target);
			return true;
		} catch (IOException e) {
			// A failed copy is logged with the inner path and reported as false, never thrown.
			PerfLog.log3(PerfLog.ERROR, this, innerPath + ": " + e.getMessage());
			return false;
		}
	}
}
