package com.velronia.pool;

import com.velronia.license.log.PerfLog;

import java.sql.SQLException;

/*
 *	Simple monitor that uses the steady heart beat of the clock to perform maintenance tasks
 */

public class HeartbeatMonitor {

	public static int intervalMillis= 1000 * 60 * 30; // By default, a heartbeat every 30 minutes
	
	private static HeartbeatMonitor instance= null;
	
	private HeartbeatMonitor () {
	}
	
	public static HeartbeatMonitor getInstance ()
	{
		if (instance == null) {
			instance= new HeartbeatMonitor ();
		}
		return instance;
	}
	
	/*
	 * This method, starts the heartbeat thread. Basically, it pauses periodically (defined by intervalMillis)
	 * to perform maintenance tasks. Currently we test the idle connections of the connection pool.  
	 */
	public void startHeartbeat () 
	{
		PerfLog.log (PerfLog.INFO, this, unnamed.A.F ("") + (intervalMillis/1000) + unnamed.A.F (""));
		
		Runnable monitor= new Runnable () {

			@Override
			public void run () {
				while (true) 
				{
					try {
						Thread.sleep (intervalMillis);
						try {
							ConnectionPool.getInstance ().testIdleConnections ();
							PerfLog.log (PerfLog.INFO, this, unnamed.A.F (""));
						}
						catch (SQLException e) {
							PerfLog.log (PerfLog.ERROR, this, unnamed.A.F (""));
						}
					} 	
					catch (InterruptedException e) 
					{
					}
				}
			}
		};  
		new Thread (monitor).start ();
	}
}
