package com.velronia.sradef.session;

import java.io.Serializable;

/**
 * State of the user kept in the session by BaseServlet.getUserState().
 */
public class UserState implements Serializable {

	/**
	 * Fixed, so that stored sessions stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String userName;
	private String basePath;

	public String getUserName() {
		return userName;
	}

	public String getBasePath() {
		return basePath;
	}

	/** Forgets the state of the session. */
	public void clear() {
		userName = null;
		basePath = null;
	}
}
