package com.velronia.wefmanager.servlets;

import com.velronia.sradef.action.RegistrationHandler;
import com.velronia.sradef.build.ShutdownManager;
import unnamed.StringDecoder;

/**
 * This class exists to execute commands that control the service operation.
 * 
 */

public class ServiceCommand extends RegistrationHandler {

	@Override
	public boolean process() {

		String cmd = request.getParameter( StringDecoder.decode("") );

		if ( cmd!= null && cmd.equals( StringDecoder.decode("") ) ) {
			super.process();
			return true;
		}else if ( cmd!= null && cmd.equals( "" ) ) {
			ShutdownManager.getInstance().restartWithMessage("" );
			forwardToView( StringDecoder.decode("") );
			return true;
		}

		sendNotFound();
		return true;

	}

}
