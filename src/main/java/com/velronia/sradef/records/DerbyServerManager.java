package com.velronia.sradef.records;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.pool.ConnectionPool;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.derby.drda.NetworkServerControl;

import unnamed.StringDecoder;

/**
 * 
 * This class implements Singleton pattern. The constructor is private. To use this 
 * class obtain an instance as below
 * 
 * DerbyServerManager.getInstance().testConnection();
 * 
 */
public class DerbyServerManager {
	
	private NetworkServerControl server;

	/**
	 * 
	 * Starts the Derby Network Server
	 * 
	 * 
	 */	
	private boolean startNetworkServer() {
		try {
			
			server = new NetworkServerControl();
			server.start(null);
		} catch (Exception e) {
			PerfLog.logException(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage(), e);
	    }
	    
		boolean success = false;
		String errMessage = "";
		int numTries = Integer.parseInt(System.getProperty( StringDecoder.decode(""), 
				StringDecoder.decode("")));

		for (int i=0; i < numTries; i++) {
			try {
				server.ping();
				PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode(""));
				success=true;
				break;
			} catch (Exception e) {
				errMessage = e.getMessage();
			}
			try {
				Thread.sleep(2 * 1000);
			} catch (InterruptedException e) {
			}
		}
		if (!success ) PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + errMessage);
		return success;
	}
	
	/**
	 * Shuts down the Network Server.
	 * 
	 */
	private void shutdownServer() {
		try {
			server.shutdown();
		} catch (Exception e1) {
			PerfLog.logException(PerfLog.ERROR, this, StringDecoder.decode("") + e1.getMessage(), e1);
		}
	}
	
	/**
	 * In network mode shuts down the network server; otherwise opens a connection to the configured URL.
	 * A failure is logged.
	 */
	public void testConnection() {
		try {
			if (AppConfig.getInstance().getConnectionMode() == 2 /* Network */) {
				shutdownServer();
			} else { 
				DriverManager.getConnection ( AppConfig.getInstance().getConnectionUrl() );
			}
		} catch (SQLException e) {
			PerfLog.log(PerfLog.INFO, this, e.getMessage());
		}
	}
	
	/**
	 * Prepares the database folder and system properties, starts the network server when configured,
	 * loads the driver and creates the connection pool.
	 * 
	 */
	private void initialize() {
		File f = new File( StringDecoder.decode(""));
		if (AppConfig.getInstance().isResetDatabase()) {
			PerfLog.log(PerfLog.INFO, this, StringDecoder.decode(""));
			FileUtils2.deleteDirectory(f);
		}
		
		if (!f.exists())
			f.mkdir();
		
		System.setProperty( StringDecoder.decode(""), f.getAbsolutePath());
		System.setProperty( StringDecoder.decode(""), AppConfig.getInstance().getDatabaseProperty() + "");

		try {
			if (AppConfig.getInstance().getConnectionMode() == 2 /* Network */) {
				startNetworkServer();
			} 
			
			PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("") + AppConfig.getInstance().getDriverClass());
			PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("") + AppConfig.getInstance().getDatabaseUrl());
			PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("") + AppConfig.getInstance().getUserName());
			PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("") + "********");
			PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("") + AppConfig.getInstance().getDatabaseOption());

			Class.forName(AppConfig.getInstance().getDriverClass()).newInstance();
			
			int maxCount = Integer.parseInt(System.getProperty( StringDecoder.decode(""), ""));
			ConnectionPool.getInstance(
					AppConfig.getInstance().getDatabaseUrl(), 
					AppConfig.getInstance().getUserName(), 
					AppConfig.getInstance().getPassword(), 
					AppConfig.getInstance().getDriverClass(), 
					maxCount, 
					1, 
					StringDecoder.decode(""));
			
		} catch (Exception e) {
			PerfLog.logException(PerfLog.ERROR, this, StringDecoder.decode("") +  e.getMessage(), e );
		}
	}
	
	/**
	 * Private constructor to implement singleton pattern
	 */
	private DerbyServerManager() {
		initialize();
	}	
	
	/*
	 * Contains reference to the single dude in the family
	 */
	private static DerbyServerManager instance = null;
	

	/**
	 * public interface that initializes/instantiates the only instance of this class and returns it to caller.
	 * 
	 */
	public static DerbyServerManager getInstance() {
		if (!AppConfig.getInstance().isDerbyEnabled()) { 
			return null;
		}
		if (instance==null) {
			instance=new DerbyServerManager();
		}
		return instance;
	}
}
