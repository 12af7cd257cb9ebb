package com.velronia.sradef.auth;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.errors.ServiceException;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Takes the port number, and updates all the files with port settings. It does not
 * stop or start any service itself.
 */
public class PortUpdater {
	/**
	 * Writes the given port into the stored settings, the port file and two
	 * further configuration files. Failures are logged only.
	 * 
	 * @param port the new port
	 * @return always true
	 */
	public boolean updatePort( int port ) {
		if( ! updateStoredPort( port ) ) {
			PerfLog.log3( PerfLog.ERROR, this, StringDecoder.decode( "") ); 
		}
		if( ! rewritePortFile( port ) ) {
			PerfLog.log3( PerfLog.ERROR, this, StringDecoder.decode( "") ); 
		}
		replacePortInFile( StringDecoder.decode( ""), port ) ;
		replacePortInFile( StringDecoder.decode( ""), port ) ;
		return true ;
	}

	/**
	 * Rewrites the port file to hold the given port. A copy of the original
	 * content is written first if it does not exist yet.
	 * @param port the new port
	 * @return true on success
	 */
	private boolean rewritePortFile( int port ) {
		try {
			String content = FileUtils2.readFile( StringDecoder.decode( "") ) ;
			File fileName ;
			if( ! ( fileName = new File( StringDecoder.decode( "") ) ).exists() ) {
				FileUtils2.writeText( fileName, content ) ;
			}
			content = content.replaceAll( StringDecoder.decode( ""),  StringDecoder.decode( "")+port ) ;
			FileUtils2.writeText( new File( StringDecoder.decode( "") ), content ) ;
			return true ;
		} catch (FileNotFoundException e) {
			PerfLog.log3( PerfLog.WARN, this, StringDecoder.decode( "") ); 
			return false ;
		} catch (IOException e) {
			PerfLog.log2( PerfLog.ERROR, this, e.getMessage(), e ); 
			return false ;
		} 
	}
	
	/**
	 * Replaces the port in the given file
	 * @param fileName the file to update
	 * @param port the new port
	 * @return true on success, false if the file is missing or can not be written
	 */
	private boolean replacePortInFile( String fileName, int port ) {
		try {
			File file ;
			if( ! ( file = new File( fileName ) ).exists() ) {
				PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode( "")+fileName+StringDecoder.decode( "") ); 
				return false ;
			}
			String content = new String(FileUtils2.readBytes( file ) ) ;
			content = content.replaceAll( StringDecoder.decode( ""),  StringDecoder.decode( "")+port+StringDecoder.decode( "") ) ;
			FileUtils2.writeText( file, content) ;
			return true ;
		} catch (FileNotFoundException e) {
			PerfLog.log3( PerfLog.WARN, this, StringDecoder.decode( "") ); 
			return false ;
		} catch (IOException e) {
			PerfLog.log2( PerfLog.ERROR, this, e.getMessage(), e ); 
			return false ;
		} 
	}
	
	/**
	 * Replaces the port in the stored setting and saves the settings.
	 * 
	 * @param port the new port
	 * @return the result of saving the settings
	 * @see SettingsStore
	 */
	private boolean updateStoredPort( int port ) {
		String portKey = SettingsStore.getInstance().getString( StringDecoder.decode( "" ) ) ;
		String newPortKey = portKey.replaceAll( StringDecoder.decode( ""),  StringDecoder.decode( "")+port+StringDecoder.decode( "") ) ;
		PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode( "")+newPortKey );
		try {
			SettingsStore.getInstance().setValue( StringDecoder.decode( ""), newPortKey ) ;
		} catch (ServiceException c) {
			PerfLog.log2(PerfLog.ERROR, this, c.getMessage(), c ) ;
		}
		return SettingsStore.getInstance().save() ;
	}
}
