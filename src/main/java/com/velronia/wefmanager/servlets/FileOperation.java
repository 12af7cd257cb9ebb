package com.velronia.wefmanager.servlets;

import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.config.AppConfig;
import com.velronia.util.FileUtils2;
import com.velronia.wefmanager.cache.FileTask;

import java.io.File;
import unnamed.StringDecoder;

public class FileOperation extends BaseServlet {


	// Process the file when the command asks for it, otherwise just show the page
	@Override
	public boolean process() {
		String command = request.getParameter( StringDecoder.decode("") );

		if ( command!= null && command.equals( StringDecoder.decode("")) ) {
			processFile();
		}else {
			forward();
		}

		return false;
	}

	private void processFile() {
		String    url      = request.getParameter( "" );
		boolean   reverse  = (request.getParameter( StringDecoder.decode("") ) != null && request.getParameter( StringDecoder.decode("") ).equals(StringDecoder.decode(""))); 
		FileTask  ft       = null;
		File      file     = null;

		// Check if file exists, among the stored files of the data folder
		file = new File( url );
		if ( !file.exists() || !FileUtils2.isInside( new File( AppConfig.getInstance().getDataDir(), "" ), file ) ) {
			request.setAttribute( "", StringDecoder.decode("") +file.getAbsolutePath() );
			forward();
			return;
		}

		// Do the file processing
		ft = new FileTask( true );
		ft.apply(file, reverse);

		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
		forward();
	}


	private void forward() {
		forward(StringDecoder.decode(""));
	}
}
