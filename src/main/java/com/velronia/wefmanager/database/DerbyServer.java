/*
 * Runs a Derby network server as a lazily created singleton and sets up a connection pool for it.
 * The first getInstance call builds the instance, whose constructor prepares a directory, sets two
 * system properties, starts and pings the server, then creates the pool on connectionUrl. Later
 * calls return that same instance. The initialized flag records whether the directory had to be
 * created on this run.
 */
package com.velronia.wefmanager.database;

import com.velronia.license.log.PerfLog;
import com.velronia.pool.ConnectionPool;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.derby.drda.NetworkServerControl;

public class DerbyServer {
	private NetworkServerControl server;
	/**
	 * True only when the directory did not exist and was created in initialize, so it marks a
	 * fresh database location.
	 */
	private boolean	initialized = false;
	
	private static	DerbyServer	instance	= null;
	private static final String url = "";
	private static final String user = "";
	/**
	 * Read once at class load from a system property with a fallback; a value that is not an
	 * integer makes class initialization fail.
	 */
	private static final int 	port	= Integer.parseInt (System.getProperty (unnamed.A.F(""), unnamed.A.F("")));
	private static final String connectionUrl	= new StringBuilder (unnamed.A.F("")).append (port).append (unnamed.A.F("")).toString ();
	
	public static DerbyServer getInstance () {
		if (instance == null) 
			instance	= new DerbyServer ();
		return instance;
	}
	
	public void testConnection () {
		try {
			DriverManager.getConnection (url);
		} catch (SQLException s) {
			PerfLog.log(PerfLog.INFO, this, s.getMessage ());
		}
	}
	private DerbyServer () {
		initialize (); 
	}
	
	private void initialize () {
        File	f	= new File (unnamed.A.F(""));
        if (!f.exists()) {
        	initialized	= true;
        	f.mkdir ();
        }
		// Set before startNetworkServer so the values are already in place when the server starts.
		System.setProperty (unnamed.A.F(""), f.getAbsolutePath ());
		System.setProperty (unnamed.A.F(""), port + "");
		
        try {
			startNetworkServer ();
	        Class.forName("").newInstance();
			ConnectionPool.getInstance(connectionUrl, unnamed.A.F(""), 
											unnamed.A.F(""), "", 3, 1, unnamed.A.F(""));
        } catch (Exception e) {
			PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("")+e.getMessage (),e);
        }
	}
	
	public void setSessionAttributes (HttpServletRequest request) {
		request.getSession ().setAttribute (unnamed.A.F(""), "");
		request.getSession ().setAttribute (unnamed.A.F(""), connectionUrl);
		request.getSession ().setAttribute (unnamed.A.F(""), unnamed.A.F(""));
		request.getSession ().setAttribute (unnamed.A.F(""), unnamed.A.F(""));
	}
	
	public boolean isInitialized () {
		return initialized;
	}
	
	public void setInitialized (boolean initialized) {
		this.initialized	= initialized;
	}
	
	/*
	 * Start network server
	 */
	private boolean startNetworkServer() 
	{
	   try{
	   	server = new NetworkServerControl();
	   	// A failure to start is only logged; control still falls through to the ping below, which
	   	// then reports the outcome.
	   	server.start(null);
	   } catch (Exception e) {
	   	PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("")+e.getMessage (),e);
	   }
	
	   try {
		   try {
			   // Gives the server half a second to come up before the first ping.
			   Thread.sleep(500);
		   } catch (InterruptedException e) {
		   }
		    // Test the connection to the server.
		    // The connection will not succeed until
		    // the server is started.
	           server.ping();
		   PerfLog.log (PerfLog.INFO, this, unnamed.A.F(""));
		   return true;
	   } catch (Exception e){
	   	PerfLog.log(PerfLog.ERROR, this, unnamed.A.F("")+e.getMessage ());
	      return false;
	   }
	}
}
