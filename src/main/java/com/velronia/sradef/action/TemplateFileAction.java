package com.velronia.sradef.action;

import com.velronia.sradef.auth.BaseServlet;
import com.velronia.license.log.PerfLog;
import com.velronia.util.FileUtils2;

import unnamed.StringDecoder;

import java.io.File;

public class TemplateFileAction extends BaseServlet {

	@Override
	public boolean process() {
	
		/*
		 * Get the file name
		 */
		String theFile = request.getParameter( StringDecoder.decode("") ); 
		
		boolean	isVideo = request.getParameter( StringDecoder.decode(""))!= null;		

		if ( theFile == null ) {
			/*
			 * Just in case the file name is not specified
			 */
			forwardError( StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}

		File   file = new File( theFile );						

		/*
		 * Unless the flag parameter is present, a requested name that is already
		 * an absolute path is rejected, as is a relative name that leads out of
		 * the working folder
		 */
		if ( ( !isVideo && file.getAbsolutePath().equalsIgnoreCase( theFile ) ) || ( !file.isAbsolute() && !FileUtils2.isInside( new File( "" ), file ) ) ) {
			
			/*
			 * Log it, exit with an error message
			 */
			PerfLog.log3( PerfLog.WARN, this, StringDecoder.decode(""));
			forwardError( StringDecoder.decode(""), StringDecoder.decode(""));		
			return false;
		}

		/*
		 * Send the file to the client
		 */
		sendFileDefault( file , true );
				
		return true;
}
	
}
