/*
 * Looks up a holder from a request parameter and requires its user name to equal the dispatcher's
 * user, ignoring case, before dispatching a page; each failed check forwards an error and returns
 * false.
 */
package com.velronia.wefmanager.web2;

import com.velronia.wefmanager.cache.DfdHolder;
import com.velronia.wefmanager.cache.DfdHolderStore;

import unnamed.StringDecoder;

public class LoginAction extends ActionBase {

	@Override
	public boolean process() {

		/**
		 * Fetch the DFD and make sure it exists.
		 */
		String dfdID = request.getParameter("");
		if (dfdID == null) {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return false;
		}

		DfdHolder holder = new DfdHolderStore(dfdID).findHolder();
		if (holder == null) {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return false;
		}

		/**
		 * Check if user matches
		 */
		if (!holder.getUserName().equalsIgnoreCase(this.dispatcher.getUserName())) {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return  false;
		}

		// Stored on the session rather than the request, so the root stays available to later
		// requests in this session.
		request.getSession().setAttribute("", holder.getRoot());
		request.setAttribute("", holder.getHolderName());
		dispatcher.dispatchPage(StringDecoder.decode(""), request, response);
		return true;
	}
}
