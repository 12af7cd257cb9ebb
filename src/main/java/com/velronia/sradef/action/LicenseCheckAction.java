package com.velronia.sradef.action;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.UpdateTask;
import com.velronia.sradef.auth.BaseServlet;
import unnamed.StringDecoder;

/** Checks the version of the current build and forwards to the page that shows the result.
 *
 */
public class LicenseCheckAction extends BaseServlet{

	/** Sets the result of the version check as a request attribute and forwards to the result page.
	 * 
	 */
	@Override
	public boolean process(){
		try {
			UpdateTask updateTask = UpdateTask.getInstance();
			if(  updateTask.checkVersion()){
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") );
			}else{
				request.setAttribute(StringDecoder.decode(""), "" );
			}
		} catch (CodedException e) {
			PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode("")+e.getMessage(), e);
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		this.forward( StringDecoder.decode(""));
		return true;
	}
	
}
