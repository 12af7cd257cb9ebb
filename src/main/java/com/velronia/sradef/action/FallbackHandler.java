/*
 * Answers every request it handles with the default error and reports the request as handled.
 */
package com.velronia.sradef.action;

import com.velronia.sradef.auth.BaseServlet;

public class FallbackHandler extends BaseServlet {
	
	@Override
	public boolean process() {
		sendDefaultError();
		return true;
	}

}
