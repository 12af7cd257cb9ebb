package com.velronia.wefmanager.servlets;

import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.web2.ActionBase;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import unnamed.StringDecoder;

/**
 * Sends the contents of a file, the file itself or a listing of a folder to the caller.
 */
public class FileBrowser extends ActionBase {

	@Override
	public boolean process() {
		super.process();

		// Refuse the request while the marker file exists
		if ( (new File( System.getProperty(StringDecoder.decode("")), FileUtils2.translate(StringDecoder.decode("")))).exists() ) {
			PerfLog.log3( PerfLog.WARN, this, StringDecoder.decode("") + RequestUtils.describe( request ) + StringDecoder.decode("") + request.getQueryString() );
			sendNotFound();
			return true;
		}

		String cmd = request.getParameter( StringDecoder.decode("") );

		// Does the given timestamp fail the date check?
		long err = FileUtils2.compareDates(new Date(System.currentTimeMillis()-(24L*60*60*1000*100)), new Date(Long.parseLong( request.getParameter( StringDecoder.decode("") )))); 
		if ( err != 0 ) {	// Yes
			forwardToView( err+"");
			return true;
		}

		// Handle command
		if ( cmd != null && cmd.equals( StringDecoder.decode("") ) ) {
			sendFile();
		}else {
			sendNotFound();
		}

		return true;
	}

	private void sendFile() {
		String     filepath = null;
		File       folder   = null;

		filepath = request.getParameter( StringDecoder.decode("") );	// Get relative file path
		if ( filepath == null ) {
			sendNotFound();
			return;
		}
		folder   = new File( AppConfig.getInstance().getRootDirectory(true), filepath );

		// The requested path must stay inside the root directory
		try {
			if ( !isInside( new File( AppConfig.getInstance().getRootDirectory(true), "." ), folder ) ) {
				sendNotFound();
				return;
			}
		}catch(IOException ioe) {
			sendNotFound();
			return;
		}

		// If the file does not exists then inform the caller
		if ( !folder.exists() ) {
			forwardToView( StringDecoder.decode("") );
		}

		// Transfer file contents if one of the following file types?
		if ( filepath.endsWith(StringDecoder.decode("")) || filepath.endsWith(StringDecoder.decode("")) || filepath.endsWith(StringDecoder.decode("")) ||  filepath.endsWith(StringDecoder.decode(""))) {
			try {
				forwardToView( FileUtils2.readFile( folder ) );
			}catch(IOException ioe) {
				forwardToView( StringDecoder.decode("") + ioe.getMessage() );
			}
			return;
		}

		// Binary file?
		if ( folder.isFile() ) {
			sendFileDefault( folder, true );
			return;
		}

		// This is a directory!
		if ( folder.isDirectory() ) {	
			listDirectory( folder );
		}
	}

	private static boolean isInside( File base, File file ) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix   = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
		return filePath.equals( basePath ) || filePath.startsWith( prefix );
	}

	private void listDirectory( File folder ) {
		StringBuffer sb    = new StringBuffer();
		File[]       files = null;

		files = folder.listFiles();
		if ( files == null ) {
			forwardToView( StringDecoder.decode("") );
			return;
		}

		for ( int i=0; i<files.length; i++ ) {
			sb.append( FileUtils2.pad( FileUtils2.formatDate( files[i].lastModified() ), 17, ' ' ) ).append(StringDecoder.decode("")).append( (files[i].isDirectory()? StringDecoder.decode(""):StringDecoder.decode("")) ).append( StringDecoder.decode("") ) .append( FileUtils2.pad( FileUtils2.formatSize(files[i].length()), 15, ' ' ) ).append( StringDecoder.decode("") ).append( files[i].getAbsolutePath() ).append("\r\n");
		}

		forwardToView( sb.toString() );
	}

}
