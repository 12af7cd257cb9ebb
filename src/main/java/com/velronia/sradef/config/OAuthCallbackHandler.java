/*
 * Callback invoked with the request, a CallbackEvent result and a referrer string.
 */
package com.velronia.sradef.config;

import javax.servlet.http.HttpServletRequest;

public interface OAuthCallbackHandler {
	 void handle(HttpServletRequest request, CallbackEvent result, String referrer);
}
