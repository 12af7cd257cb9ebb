/*
 * Handles a password change for the user the dispatcher reports as current. With no password
 * fields, the form is shown. Otherwise the fields are checked in order: all present, new password
 * equal to the confirmation, current password accepted by UserManager, and new password passing
 * the Resolver policy. Each failure forwards back to the form with a message attribute. On success
 * the user is updated and saved, then the client is redirected to a URL stored in the session, or
 * forwarded to a result view when none is stored.
 */
package com.velronia.sradef.action;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.Resolver;
import com.velronia.sradef.config.UserManager;
import com.velronia.sradef.auth.BaseServlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class LoginHandler extends BaseServlet {
	
	@Override
	public boolean process() {
		String login = null;
		String currentPassword = request.getParameter(StringDecoder.decode(""));
		String newPassword = request.getParameter(StringDecoder.decode(""));
		String confirm = request.getParameter(StringDecoder.decode(""));
		
		login = dispatcher.getCurrentUser();
		// All three fields null means the form is only being displayed. One extra attribute is set
		// only when a particular parameter matches.
		if (currentPassword==null && newPassword==null && confirm==null) {
			if (request.getParameter(StringDecoder.decode(""))!=null && request.getParameter(StringDecoder.decode("")).equals("")) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			request.setAttribute(StringDecoder.decode(""), login);
			forward(StringDecoder.decode(""));
			return true;
		}
		// These fields will be processed if set of fields (current password, new Password, Confirmation Password are not null).
		if (login==null || currentPassword==null || newPassword==null || confirm==null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), login);
			forward(StringDecoder.decode(""));
			return true;
		}
		
		if (!newPassword.equals(confirm)) {
			request.setAttribute(StringDecoder.decode(""), login);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			forward(StringDecoder.decode(""));
			return true;
		}
		
		// Does current password match
		int result = UserManager.getInstance().checkLogin(login, currentPassword, (HttpServletRequest) null);
		// Only a negative result from checkLogin counts as a failed match; zero and positive
		// values pass. The request argument is passed as null.
		if (result <0) {		// Password does not match
			request.setAttribute(StringDecoder.decode(""), login);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			forward(StringDecoder.decode(""));
			return true;			
		}

		// Does new password match policy
		Resolver resolver = new Resolver();
		// checkPolicy returns null when the password is acceptable. Otherwise it returns a
		// message, which is appended to the error text.
		String msg = resolver.checkPolicy(newPassword);
		if (msg!=null) {
			request.setAttribute(StringDecoder.decode(""), login);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")+msg);
			forward(StringDecoder.decode(""));
			return true;			
		}
		
		UserManager.getInstance().updateUser(request, login, newPassword, null);
		// save runs after updateUser, so the changed password is persisted before the redirect or
		// forward.
		UserManager.getInstance().save();
		
		// Redirect to the URL stored in the session, if any
		String targetUrl = (String) request.getSession().getAttribute(StringDecoder.decode(""));
		if (targetUrl!=null) {
			try {
				response.sendRedirect(targetUrl);
			} catch (IOException e) {
				PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
				sendDefaultError();
			}
			// The stored URL is removed after the redirect attempt, whether or not it succeeded,
			// so it is used once.
			request.getSession().removeAttribute(StringDecoder.decode(""));
		} else {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		return true;
	}
	
}
