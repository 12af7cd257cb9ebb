package com.velronia.sradef.build;

import com.velronia.sradef.api.AccessChecker;
import com.velronia.sradef.auth.AuthFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A singleton that holds the AccessChecker used to decide whether a request
 * may pass.
 */
public class RequestHandlerHolder {
	private AccessChecker handler = null;
	private static RequestHandlerHolder instance = null;

	private RequestHandlerHolder() {
		// Singleton
	}

	public boolean dispatch(AuthFilter ac, HttpServletRequest req, HttpServletResponse res) {
		if (ac == null) {
			return false;
		}

		if (handler != null) {
			return handler.allow(ac, req, res);
		} else {
			return false; // An implementation must be provided by the invoker
		}
	}

	/**
	 * Sets the handler.
	 *
	 * @param value the new handler
	 * @return the previous handler
	 */
	public AccessChecker setHandler(AccessChecker value) {
		AccessChecker tmp = this.handler;
		this.handler = value;
		return tmp;
	}

	public static RequestHandlerHolder getInstance() {
		if (instance == null) {
			instance = new RequestHandlerHolder();
		}
		return instance;
	}


}
