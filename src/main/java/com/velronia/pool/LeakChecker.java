package com.velronia.pool;

import com.velronia.license.log.PerfLog;

import java.sql.Connection;
import java.util.Enumeration;

/**
 * Class to cleanup the connection pool of leaked connections. 
 * The code here looks at the tracking hashtable in the ConnectionPool
 * and looks at the entries that have been around for x number of
 * minutes. A connection could be legitimately used for a very long time.
 */
class LeakChecker implements Runnable {

	final ConnectionPool pool;
	
	LeakChecker( ConnectionPool self ) {
		this.pool = self;
	}

	public void run() {
		while ( true ) {
			try {
				// This routine looks for orphaned connections every 2 mins.
				// If a connection is in use for 2 times the time-out period,
				// it's a lost cause. Release it.
				Thread.sleep( 2 * 60 * 1000L );
			} catch (InterruptedException e) {
			}
			Enumeration enumeration = pool.tracking.keys();
			while ( enumeration.hasMoreElements() ) {
				Connection con = (Connection) enumeration.nextElement();
				ConnectionInfo info = pool.tracking.get(con);
				if ( info.type == ConnectionInfo.RELEASED ) {
					// Only acquired connections need to be processed
					continue ;
				}
				// Check if the connection has been in use WAY too long enough
				if ( info.timestamp < System.currentTimeMillis() - 2 * ConnectionPool.timeout ) {
					PerfLog.log3( PerfLog.ERROR, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") + 
						((info.description == null) ? unnamed.StringDecoder.decode("") : info.description ) + unnamed.StringDecoder.decode("") + info.stackTrace );
				}

				if ( info.timestamp < System.currentTimeMillis() - 2 * ConnectionPool.timeout ) {
					PerfLog.log3( PerfLog.WARN, unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") );
					pool.releaseConnection( con);
				}
			}
		}
	}
}
