package com.velronia.wefmanager.web2;

import com.velronia.sradef.auth.BaseServlet;

import unnamed.Strings;

/**
 * Stores a text in the request scope and forwards to the next page.
 */
public class CertificateSkipStep extends BaseServlet {

	/*---------------------------------------------------------------------
	 | Constructor
	 ----------------------------------------------------------------------*/
	/**
	 * Main constructor of this Class.
	 */
	public CertificateSkipStep() {
		super();
	}

	/*---------------------------------------------------------------------
	 | Public APIs
	 ----------------------------------------------------------------------*/
	/** 
	 * @see com.velronia.sradef.auth.BaseServlet#process()
	 */
	@Override
	public boolean process() {
		String s = Strings.get ("");
		request.setAttribute ("", s);
		forward( Strings.get (""));
		return true;
	}
}
