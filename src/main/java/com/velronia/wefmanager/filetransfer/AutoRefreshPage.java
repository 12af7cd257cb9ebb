/*
 * Servlet that forwards every request to view "1" and reports it handled.
 */
package com.velronia.wefmanager.filetransfer;

import com.velronia.sradef.auth.BaseServlet;

public class AutoRefreshPage extends BaseServlet {

	@Override public boolean process(){
		forwardToView("1");
		return true;
	}
}
