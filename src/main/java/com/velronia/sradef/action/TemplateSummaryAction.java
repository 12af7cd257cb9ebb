package com.velronia.sradef.action;

import com.velronia.sradef.auth.BaseServlet;

import unnamed.StringDecoder;

public class TemplateSummaryAction extends BaseServlet {

	@Override
	public boolean process () {

		/*
		 * We'll get the information from the BaseServlet class
		 */
		String info = getRequestInfo();
		request.setAttribute( StringDecoder.decode(""), info );
		
		forward( StringDecoder.decode("") );
		
		return true;
	}	
}
