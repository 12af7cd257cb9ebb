package com.velronia.sradef.action;

import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.build.UpdateTask;

public class VersionAction extends BaseServlet {

	/**
	 * Forwards the latest version number as its reponse..
	 */
	@Override
	public boolean process() {
		String version = "" + UpdateTask.getInstance ().getLatestVersion ();
		forwardToView (version);
		return true;
	}
}
