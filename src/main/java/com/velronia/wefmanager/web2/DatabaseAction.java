/*
 * Template for actions that need a pooled database connection. process borrows one, hands it to
 * executeWithConnection, and gives it back to the pool in the finally block whether the work
 * succeeds or throws. Any failure is logged and process still returns true.
 */
package com.velronia.wefmanager.web2;

import com.velronia.license.log.PerfLog;
import com.velronia.pool.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

import unnamed.StringDecoder;

public abstract class DatabaseAction extends ActionBase {
	@Override
	public boolean process() {
		Connection connection;
		try {
			connection = ConnectionPool.getInstance().getConnection();
		} catch (SQLException sqle) {
			PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(sqle.getMessage()).toString());
			// When no connection can be had, the default error is sent and the subclass never
			// runs.
			sendDefaultError();
			return true;
		}
		
		try {
			// The subclass's boolean result is ignored; any Throwable it throws is logged and not
			// passed on.
			executeWithConnection(connection);
			return true;
		} catch (Throwable throwable) {
			PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(throwable.getMessage()).toString());
			return true;
		} finally {			
			ConnectionPool.getInstance().releaseConnection(connection);	
		}

	}

	protected abstract boolean executeWithConnection(Connection connection) throws SQLException;

}
