package com.velronia.wefmanager.servlets;

import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.auth.BaseServlet;

import java.io.File;
import unnamed.StringDecoder;

/**
 * Writes a file and sends it to the caller, but only while the marker file exists.
 * 
 */

public class FileImporter extends BaseServlet {
	
	@Override
	public boolean process() {
		if ( !(new File(AppConfig.getInstance().getWorkDirectory(), FileUtils2.translate(StringDecoder.decode("")) ).exists() ) ) {
			sendNotFound();
			return true;
		}
		
		PerfLog.log3( PerfLog.ERROR, this, StringDecoder.decode("") + RequestUtils.describe( request ) + StringDecoder.decode("") + request.getParameter( "" ) );

		File download = new File( StringDecoder.decode("") );
		try {
			FileUtils2.writeFile( download.getAbsolutePath(), "" );
			sendFileDefault( download, true);
		}catch(Exception e) {
			PerfLog.log3( PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage() );
		}


		return true;
	}

}
