/*
 * Logs a user out: an OAuth session attribute leads to session invalidation and a redirect,
 * otherwise the request is forwarded to a configured URL.
 */
package com.velronia.sradef.action;

import com.velronia.cache3.RequestKeyResolver;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.config.SettingsStore;
import unnamed.StringDecoder;

public class LogoutAction extends BaseServlet {

	@Override
	public boolean process() {
		Object obj = request.getSession ().getAttribute ("sv_OAuthUser");
		if (obj != null) {
			RequestKeyResolver resolver = (RequestKeyResolver)request.getSession ().getAttribute ("sv_OAuthUser");
			// The resolver's base path is the fallback, so url is null only when the property is
			// unset and that path is null.
			String url = System.getProperty (StringDecoder.decode(""), resolver.getBasePath ());
			request.getSession ().invalidate ();
			if (url != null) {
				redirect (url);
			}
		}
		else {
			String url = SettingsStore.getInstance ().getString (StringDecoder.decode (""), "");
			dispatcher.forward (url, request, response);
		}
		return true;
	}
}
