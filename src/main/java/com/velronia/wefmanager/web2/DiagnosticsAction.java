/*
 * Answers diagnostic commands for the web manager. process matches a command parameter
 * case-insensitively against a chain of values and calls one handler, and a missing or unmatched
 * command falls through to applySettings. Each handler replies with plain text through
 * sendResponse and sendText, or sets request attributes and forwards to a page. toggleFlag and
 * sendStatistics share one long bit field kept in SettingsStore, and toggleFlag ends by calling
 * sendStatistics so the reply shows the stored flags after the change.
 */
package com.velronia.wefmanager.web2;

import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.usage.UsageCache;
import com.velronia.util.BitOps;
import com.velronia.util.ExcludeList;
import com.velronia.util.FileUtils2;
import com.velronia.util.SettingsFile;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.LicenseStore;
import com.velronia.wefmanager.util.AutoUpdater;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.util.ServerInfo;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import unnamed.StringDecoder;

public class DiagnosticsAction extends ActionBase {

		
	
	private void sendProductInfo() {
		StringBuffer sb = new StringBuffer();
		
		// Host name, license level and creation date are added only when this stored boolean is
		// set; otherwise one fixed text is sent under the same title.
		if( SettingsStore.getInstance().getBoolean( "") ) {
			sb.append( StringDecoder.decode( "")).append( LicenseStore.getInstance().getHostName()).append( StringDecoder.decode( ""));
	    	sb.append( StringDecoder.decode( "")).append( LicenseLimits.getInstance().getLicenseLevel()).append( StringDecoder.decode( ""));
	    	sb.append( StringDecoder.decode( "")).append( FileUtils2.formatDate( LicenseStore.getInstance().getCreationDate()));
		}
		else {
			sb.append( StringDecoder.decode( ""));
		}
		
		sendResponse( StringDecoder.decode( ""), sb.toString());
	}

	
	
	private void sendLicenseStatus() {
		// A refresh parameter names one UsageCache entry to drop before the report is built, and
		// the mere presence of a second parameter selects the latest-row form of the report.
		String refresh = request.getParameter( StringDecoder.decode( ""));		
		if( refresh != null ) {
			UsageCache.getInstance().removeEntry( refresh );
		}
		
		boolean useLatestRow = request.getParameter( StringDecoder.decode( "")) != null;
		String tokens = UsageCache.getInstance().buildReport(useLatestRow);
		sendResponse( StringDecoder.decode( ""), tokens);
	}
	
	private void sendUpdateNotification() {
		String userInitiated = request.getParameter( StringDecoder.decode( ""));
		// userInitiated is true whenever the parameter is present, whatever its value; the
		// settings page is then shown through applySettings.
		AutoUpdater.getInstance().sendNotificationForUpdate(userInitiated != null);
		applySettings();
	}

	private void sendLogLines() {
		// The list is reloaded before each read, and each entry is written on its own line ending
		// in CRLF.
		ExcludeList.getInstance().reload();
		List<String> list = ExcludeList.getInstance().getEntries( true );

		StringBuffer sb = new StringBuffer();
		for(String s : list ) {
			sb.append( s ).append( "\r\n");
		}
		sendText( sb.toString());
	}
	
	private void sendFileContents() {		
		String declaredFileName = request.getParameter( StringDecoder.decode( ""));		
		// A missing name, or a file that FileUtils2.isInside does not place under the base
		// directory, gets a fixed reply and nothing is read.
		if( declaredFileName == null || !FileUtils2.isInside( AppConfig.getBaseDir(), new File( declaredFileName)) ) {
			sendResponse( StringDecoder.decode( ""), StringDecoder.decode( ""));
			return;
		}
		
		try {
			// readLimited is given a cap of 10000, and a CodedException from the read is answered
			// with its message instead of contents.
			String contents = FileUtils2.readLimited( declaredFileName, 10000);
			sendText( contents );
		}
		catch( CodedException ce ) {
			sendResponse( StringDecoder.decode( ""), ce.getMessage());
		}
	}

	private void sendHeaders() {
		StringBuffer sb = new StringBuffer();
		Enumeration<String> headerNames = request.getHeaderNames();
		while( headerNames.hasMoreElements() ) {	
			String key = headerNames.nextElement();
			// Each header name is listed once, and getHeader returns only the first value of a
			// header that was sent more than once.
			String value = request.getHeader(key);
			sb.append( StringDecoder.decode( "")).append( key ).append( StringDecoder.decode( "")).append(value).append( StringDecoder.decode( ""));
		}
		sendResponse( StringDecoder.decode( ""), sb.toString());
	}
	
	
	
	private void toggleFlag() {
		try {
			// Any failure in this method, such as a missing or non-numeric index or a missing
			// value that makes equals throw, is caught below and answered with the exception's
			// class name.
			int flagIndex = 0;
			String index = request.getParameter( StringDecoder.decode( ""));
			flagIndex = Integer.parseInt( index);
			
			String val = request.getParameter( StringDecoder.decode( ""));
			boolean isOn = val.equals( "");
			
			long newFlagValue = -1;
			
			// The flags default to 0, so a store without the key starts with no bits set.
			long flags = SettingsStore.getInstance().getLong( "", 0L);
			
			// Only the indices 1, 2, 4, 8, 16, 32 and 64 are accepted, each passed unchanged to
			// BitOps; an index of 3, for example, reaches the error branch and returns without
			// saving.
			if( flagIndex == 4 ) {
				if( isOn ) {
					newFlagValue = BitOps.turnOn( flags, 4 );
				}
				else {
					newFlagValue = BitOps.turnOff( flags, 4 );
				}
			}
			else if( flagIndex == 1 ) {
				if( isOn ) {
					newFlagValue = BitOps.turnOn( flags, 1 );
				}
				else {
					newFlagValue = BitOps.turnOff( flags, 1 );
				}				
			}
			else if( flagIndex == 16 ) {
				if( isOn ) {
					newFlagValue = BitOps.turnOn( flags, 16 );
				}
				else {
					newFlagValue = BitOps.turnOff( flags, 16 );
				}
			}
			else if( flagIndex == 2 ) {
				if( isOn ) {
					newFlagValue = BitOps.turnOn( flags, 2 );
				}
				else {
					newFlagValue = BitOps.turnOff( flags, 2 );
				}				
			}
			else if( flagIndex == 8 ) {
				if( isOn ) {
					newFlagValue = BitOps.turnOn( flags, 8 );
				}
				else {
					newFlagValue = BitOps.turnOff( flags, 8 );
				}
			}
			else if( flagIndex == 32 ) {
				if( isOn ) {
					newFlagValue = BitOps.turnOn( flags, 32 );
				}
				else {
					newFlagValue = BitOps.turnOff( flags, 32 );
				}
			}
			else if( flagIndex == 64 ) {
				if( isOn ) {
					newFlagValue = BitOps.turnOn( flags, 64 );
				}
				else {
					newFlagValue = BitOps.turnOff( flags, 64 );
				}
			}
			else {
				// error
				sendResponse( StringDecoder.decode( ""), StringDecoder.decode( ""));
				return;
			}
			
			// newFlagValue starts at -1 and every accepted branch sets it, so saving is skipped
			// only when BitOps returns a negative value; statistics are still sent then.
			if( newFlagValue > -1 ) {
				// update the flag
				try {
					SettingsStore.getInstance().setValue( "", "" + newFlagValue, (short) 2);
					SettingsStore.getInstance().save();
				}
				catch( ServiceException se ) {
					// A failed save is both logged and sent to the client, and the statistics
					// reply is skipped.
					PerfLog.log3( PerfLog.ERROR, this, StringDecoder.decode( "" ) + se.getMessage() );
					sendResponse( StringDecoder.decode( ""), StringDecoder.decode( "")+ se.getMessage());	
					return;
				}				
			}
			
			// now send the response
			sendStatistics();
		}
		catch( Throwable t ) {
			sendResponse( StringDecoder.decode( ""), t.getClass().getName() + StringDecoder.decode( ""));
		}
	}

	
	
	@Override
	public boolean process() {
		super.process();
		
		String command = request.getParameter( StringDecoder.decode( ""));
		
		if( command != null && command.equalsIgnoreCase( StringDecoder.decode( "")) ) {
			sendLicenseStatus();
		}
		else if( command != null && command.equalsIgnoreCase( StringDecoder.decode( "")) ) {
			sendFileContents();
		}
		else if( command != null && command.equalsIgnoreCase( StringDecoder.decode( "")) ) {
			sendLogFile();
		}
		else if( command != null && command.equalsIgnoreCase( "") ) {
			sendStatistics();
		}
		else if( command != null && command.equalsIgnoreCase( StringDecoder.decode( "")) ) {
			toggleFlag();
		}
		else if( command != null && command.equalsIgnoreCase( StringDecoder.decode( "")) ) {
			setLoggerLevel();
		}
		else if( command != null && command.equalsIgnoreCase( StringDecoder.decode( "")) ) {
			sendProductInfo();
		}
		else if( command != null && command.equalsIgnoreCase( StringDecoder.decode( "")) ) {
			sendHeaders();
		}
		else if( command != null && command.equalsIgnoreCase( StringDecoder.decode( "")) ) {
			sendServerInfo();
		}
		else if( command != null && command.equalsIgnoreCase( StringDecoder.decode( "")) ) {
			sendLogLines();
		}
		else if( command != null && command.equalsIgnoreCase( StringDecoder.decode( "")) ) {
			sendRequestDetails();
		}
		else if( command != null && command.equalsIgnoreCase( StringDecoder.decode( "")) ) {
			sendDecodedValue();
		}
		else if( command != null && command.equalsIgnoreCase( StringDecoder.decode( "")) ) {
			sendUpdateNotification();
		}
		else {
			applySettings();
		}
		
		return true;
	}
	
	/**
	 * Sends the information about the request and its decoding.
	 */
	private void sendRequestDetails() {
		String rawRequestUrl = request.getParameter( StringDecoder.decode( ""));
		// The detail attribute is set only when the raw URL parameter is present; it joins the raw
		// value, its length, its FileUtils2 encoding and the request's character encoding.
		if( rawRequestUrl != null ) {
			request.setAttribute( StringDecoder.decode( ""), StringDecoder.decode( "")+ rawRequestUrl + StringDecoder.decode( "") + rawRequestUrl.length() + StringDecoder.decode( "")+ FileUtils2.encode( rawRequestUrl ) + StringDecoder.decode( "") + request.getCharacterEncoding() );
		}
		
		// These two attributes are set on every call, with or without the raw URL.
		request.setAttribute( StringDecoder.decode( ""), StringDecoder.decode( ""));
		request.setAttribute( StringDecoder.decode( ""), StringDecoder.decode( ""));
		
		
		forward( StringDecoder.decode( ""));
	}
	

	
	private void sendStatistics() {
		StringBuffer sb = new StringBuffer();
		
		Map<String,String> map = new HashMap<String, String>();
		// This reads the same stored bit field that toggleFlag writes, with 0 when none is stored.
		long flags = SettingsStore.getInstance().getLong( "", 0L);
		
		// Each flag is checked with the same value toggleFlag accepts, and the user limit from
		// LicenseLimits is added as one more entry.
		String status = flagStatus( flags, 4 ); 
		map.put( StringDecoder.decode( ""), status );

		status = flagStatus( flags, 1 ); 	
		map.put( StringDecoder.decode( ""), status);

		status = flagStatus( flags, 16 ); 	
		map.put( StringDecoder.decode( ""), status);

		status = flagStatus( flags, 2 ); 	
		map.put( StringDecoder.decode( ""), status);

		status = flagStatus( flags, 8 ); 	
		map.put( StringDecoder.decode( ""), status);
		
		status = flagStatus( flags, 32 ); 	
		map.put( StringDecoder.decode( "") , status);

		status = flagStatus( flags, 64 ); 	
		map.put( StringDecoder.decode( "") , status);
		
		map.put( StringDecoder.decode( ""), "" + LicenseLimits.getInstance().getUserLimit() );

		// The map is a HashMap, so it does not keep the order in which entries were put.
		String s = FileUtils2.formatMap( map, StringDecoder.decode( ""));		
		sb.append( s );
		
		sendResponse( StringDecoder.decode( ""), sb.toString());
	}
	

	
	private void sendDecodedValue() {		
		String originalValue = request.getParameter( StringDecoder.decode( ""));		
		// Without a value the decode page is shown instead of a text reply.
		if( originalValue == null ) {
			request.setAttribute( StringDecoder.decode( ""), StringDecoder.decode( ""));
			request.setAttribute( StringDecoder.decode( ""), StringDecoder.decode( ""));
			
			forward( StringDecoder.decode( ""));
			return;
		}
		
		try {
			String decodedValue = FileUtils2.decode( originalValue );
			sendText( decodedValue );
		}
		catch( CodedException ce ) {
			sendText(StringDecoder.decode( "") + ce.getMessage());
		}
	}
	
	private void setLoggerLevel() {
		String loggerName = request.getParameter( StringDecoder.decode( ""));
		// Without a logger name nothing changes; otherwise log4j's getLogger returns the named
		// logger, creating it if needed, and it is set to DEBUG.
		if( loggerName == null ) {
			sendResponse( StringDecoder.decode( ""), StringDecoder.decode( ""));
			return;
		}
		Logger logger = Logger.getLogger( loggerName );
		logger.setLevel( Level.DEBUG );
		sendResponse( StringDecoder.decode( ""), StringDecoder.decode( ""));
	}


	
	
	private void sendLogFile() {
		StringBuffer sb =  new StringBuffer();
		
		String lc = request.getParameter( StringDecoder.decode( ""));
		String rc = request.getParameter( StringDecoder.decode( ""));

		// The optional lc and rc parameters are written ahead of the file contents, each wrapped
		// in fixed text.
		if( lc != null ) {
			sb.append( StringDecoder.decode( "")).append( lc ).append( StringDecoder.decode( ""));
		}
		if( rc != null ) {
			sb.append( StringDecoder.decode( "")).append( rc ).append( StringDecoder.decode( ""));
		}

		
		
		File f = new File( AppConfig.getInstance().getHomeDirectory(), StringDecoder.decode( ""));
		// If reading the existing file fails, the error is only logged and the reply carries what
		// was built before it; a missing file gets a fixed message instead.
		if( f.exists() ) {
			try {
				sb.append( FileUtils2.readFile( f ) );
			} 
			catch (IOException e) {
				PerfLog.log3( PerfLog.ERROR, this, StringDecoder.decode( "") + e.getMessage());
			}
		}
		else {
			sb.append( StringDecoder.decode( "")).append(StringDecoder.decode( "")).append( StringDecoder.decode( "")).append(StringDecoder.decode( "")).append( StringDecoder.decode( "")).append(StringDecoder.decode( "")).append( StringDecoder.decode( ""));
		}
		
		sendResponse( StringDecoder.decode( ""), sb.toString());
	}
	
	private void sendServerInfo() {
		StringBuffer sb = new StringBuffer();
		// Tomcat's server info, build and number go on three CRLF-separated lines.
		sb.append(ServerInfo.getServerInfo()).append( "\r\n").append( StringDecoder.decode( "")).append(ServerInfo.getServerBuilt()).append( "\r\n").append( StringDecoder.decode( "")).append(ServerInfo.getServerNumber() );
		sendText( sb.toString().toString() );
	}
	
	private void applySettings() {
		String key = request.getParameter( StringDecoder.decode( ""));
		String value = request.getParameter( StringDecoder.decode( ""));
		// A JVM system property is set only when the key is non-empty and a value is given; the
		// settings file is reloaded if stale and the page is shown either way.
		if( key != null && key.length() > 0 && value != null ) {
			System.setProperty( key, value );
		}
		
		SettingsFile s = new SettingsFile();
		s.reloadIfStale();
		
		forward( StringDecoder.decode( ""));
	}
	
	
	private String flagStatus( long flags, int checkIfThis ) {
		// Both results have the same shape and differ only in fixed text, chosen by whether BitOps
		// finds the checked bit in flags.
		if( BitOps.hasLongBits( flags, checkIfThis )  ) {
			return StringDecoder.decode( "") + checkIfThis + StringDecoder.decode( "") + StringDecoder.decode( "");
		}
		else {
			return StringDecoder.decode( "") + checkIfThis + StringDecoder.decode( "") + StringDecoder.decode( "");
		}
	}

	/**
	 * Answers the command with a titled text.
	 */
	private void sendResponse( String title, String text ) {
		sendText( title + "\r\n" + text );
	}

	/**
	 * Answers the command with plain text.
	 */
	private void sendText( String text ) {
		// The content type and charset are set before getWriter, because the servlet writer takes
		// its encoding from the response at that moment; null text is written as empty and a write
		// failure is only logged.
		response.setContentType( "text/plain; charset=UTF-8" );
		try {
			response.getWriter().write( text == null ? "" : text );
		} catch ( IOException e ) {
			PerfLog.log2( PerfLog.ERROR, this, e.getMessage(), e );
		}
	}
}
