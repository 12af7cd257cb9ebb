package com.velronia.sradef.web.auth;

/**
 * State of a login session.
 */
public class SessionState {

	/**
	 * Access mode of a login filter: plain, or in one of the steps of a second-factor check.
	 */
	public enum AccessMode {
		/**
		 * A type of its own, distinct from resource.AccessMode despite the same name.
		 */
		BOTH, CODE_SENT, CODE_REQUIRED, CODE_VERIFIED
	}
}
