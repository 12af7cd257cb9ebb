package com.velronia.wefmanager.servlets;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.auth.BaseServlet;
import unnamed.StringDecoder;

/**
 * Remote hosts may invoke this servlet to report a status. The request parameters are
 * copied to attributes, logged and shown on a page.
 */
public class StatusReporter extends BaseServlet {
	
	@Override
	public boolean process() {
		
		copyParametersToAttributes( request, response );
		PerfLog.log3( PerfLog.INFO, this, StringDecoder.decode("") + request.getParameter( StringDecoder.decode("") ) );
		PerfLog.log3( PerfLog.INFO, this, StringDecoder.decode("") + request.getAttribute( StringDecoder.decode("") )      );
		forward(StringDecoder.decode(""));

		return true;
	}

}
