/*
 * Keeps one shared list of trigger rules, loaded from a file in the data directory when the
 * instance is first created, and runs the rules on file actions reported by FileActionDispatcher.
 * Action id 1 runs every rule with state 2, action id 2 runs them with state 1, and other ids do
 * nothing. A license level below 3 disables all of this. Rules added through addTrigger exist only
 * in memory until saveTriggers rewrites the whole file.
 */
package com.velronia.wefmanager.cache;

import com.velronia.util.FileUtils2;
import com.velronia.errors.CodedException;
import com.velronia.errors.ServiceException;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.util.RequestUtils;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.dispatch.FileActionDispatcher;
import com.velronia.wefmanager.dispatch.FileActionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class TriggerManager implements FileActionListener
{
	/**
	 * Rules run in list order: the rules loaded from the file first, then those added later.
	 */
	private List<TriggerRule> triggers = new ArrayList<TriggerRule>();	
	private static TriggerManager instance = null;
	
	@Override
	public void handle( HttpServletRequest request, List<java.io.File> files, int actionId, String user, int timeout, Object recordId, String additionalInfo )
	{
		PerfLog.log3( PerfLog.DEBUG, "Trigger.trigMgr",  StringDecoder.decode("")+user+StringDecoder.decode("")+FileUtils2.listToString(files) );
		
		// If the license level is below 3, then this feature is not allowed. 
		if( LicenseLimits.getInstance().getLicenseLevel() < 3 ) 
		{
			PerfLog.log3( PerfLog.DEBUG, "Trigger.trigMgr",  StringDecoder.decode(""));
			return;
		}
		
		// The action id is mapped to the opposite state number: action 1 runs state 2, and action
		// 2 runs state 1.
		if( actionId == 1 )
		{
			runTriggers( files, 2, RequestUtils.getRemoteAddress(request), user ); 
		}
		else if( actionId == 2 )
		{
			runTriggers( files, 1, RequestUtils.getRemoteAddress(request), user );
		}
	}
	
	public List<TriggerRule> getTriggers() { return triggers; }
	
	/**
	 * A rule that throws CodedException is logged and the remaining rules still run, so one bad
	 * rule does not block the others.
	 */
	public void runTriggers( List<File> files, int state, String originIp, String userId )
	{
		PerfLog.log3( PerfLog.DEBUG, "Trigger.trigMgr",  StringDecoder.decode("")+triggers.size() );
		for( int i=0; i<triggers.size(); i++ )
		{
			TriggerRule t = triggers.get( i ); 
			try{
				t.runForFiles( files, state, originIp, userId );
			}
			catch( CodedException sve )
			{
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("")+sve.getMessage());
			}
		}		
	}
	
	private File getTriggerFile()
	{
		return new File(AppConfig.getInstance().getDataDir(),StringDecoder.decode(""));
	}
	
	private void loadTriggers()
	{
		File triggerFile = getTriggerFile();
		// A missing file leaves the list empty, without any error.
		if( !triggerFile.exists() ) return;
		
		try {
			InputStream is = new FileInputStream( triggerFile );
			Reader r = new InputStreamReader( is, "UTF-8");
			LineNumberReader lnr = new LineNumberReader(r);
			String line;
			while( true )
			{
				line = lnr.readLine();
				if( line == null ) break;
				line = line.trim();
				// Lines starting with the skip prefix, and blank lines after trimming, are
				// ignored. A line that fails to parse is logged and left out, and the following
				// lines still load.
				if( line.startsWith(StringDecoder.decode("")))
				{
					continue;
				}
				if( line.length() == 0 ) continue;
				TriggerRule t = new TriggerRule();
				try{
					t.parseLine(line);
					triggers.add(t);
				}
				catch( ServiceException sve )
				{
					PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("")+sve.getMessage() );
				}
			}
			r.close();
			is.close();			
		} catch (IOException e) {
			// An IOException stops loading, but the rules already parsed stay in the list.
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("")+e.getMessage());
		}
	}
	
	private TriggerManager()
	{
		// The rules are loaded before the instance registers as a listener, so the first
		// dispatched event already sees them.
		loadTriggers();
		FileActionDispatcher.getInstance().addListener(this);
	}
	
	public void addTrigger( TriggerRule rule )
	{
		triggers.add( rule );
	}
	
	public static TriggerManager getInstance()
	{
		// The first call builds the instance, which loads the file and registers with the
		// dispatcher. Later calls return that same object.
		if( instance == null )
		{
			instance = new TriggerManager();
		}
		return instance;
	}
	
	public void saveTriggers()
	{
		// The output is one header line, then one serialized rule per line, with CRLF line
		// endings. The whole file is replaced.
		StringBuffer sb = new StringBuffer();
		
		sb.append(StringDecoder.decode(""));
		sb.append("\r\n");
		for( int i=0; i<triggers.size(); i++ )
		{
			TriggerRule t = triggers.get(i);
			sb.append(t.serialize());
			sb.append("\r\n");
		}
		FileUtils2.writeFile( getTriggerFile(), sb.toString(), "UTF-8");		
	}
}
