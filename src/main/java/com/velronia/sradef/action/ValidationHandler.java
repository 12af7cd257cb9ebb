/*
 * Runs an external validator through ProcessRunner when a setting permits it. A mode parameter
 * selects one of two argument sets. The result of the run chooses between two error views, and
 * each run is logged together with the request description. A denied permission or an unrecognized
 * mode forwards to an error view without running anything.
 */
package com.velronia.sradef.action;

import com.velronia.util.ProcessRunner;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.auth.BaseServlet;

import unnamed.StringDecoder;

public class ValidationHandler extends BaseServlet {
	
	@Override
	public boolean process() {
		
		String mode = request.getParameter(StringDecoder.decode(""));
		
		// check permission
		if(!SettingsStore.getInstance().isAllowed(StringDecoder.decode(""))){
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		if ( mode!=null && mode.equals(StringDecoder.decode("")) ) {
			PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("")+RequestUtils.describeRequest(request));
			boolean result =runValidator(false);
			if (result) {
				forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			} else {
				forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		} else if ( mode!=null && mode.equals("") ) {
			PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("")+RequestUtils.describeRequest(request));			
			boolean result = runValidator(true);			
			if (result) {
				forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			} else {
				forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		} else {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
		}		
		return false;
	}	
	
	/**
	 * true selects one single-element argument array and false selects the other. The runner is
	 * called with null as its second argument, and its boolean result is returned.
	 */
	private boolean runValidator(boolean mode) {
		ProcessRunner runner = new ProcessRunner();
		String [] params;
		if (mode) {
			params = new String [] {StringDecoder.decode("")};
		} else {
			params = new String [] {StringDecoder.decode("")};
		}
		return runner.run(params, null);
	}
	
}
