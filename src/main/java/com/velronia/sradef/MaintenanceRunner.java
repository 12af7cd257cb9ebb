/*
 * Runs an interactive maintenance console for the database connection pool. processCommand reads
 * one line through FileUtils2 and maps it to an action, and runLoop repeats that until
 * processCommand returns false, printing text after each command. The actions run a single query
 * once, 10, 100 or 1000 times, print pool usage against pool size, request garbage collection, run
 * an external command, or refresh the pool. Unrecognized input prints a message. Every query
 * borrows a connection from the ConnectionPool singleton and returns it inside pingDatabase.
 */
package com.velronia.sradef;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.pool.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringDecoder;

public class MaintenanceRunner {

	/**
	 * When no connection can be obtained, the error is logged and the method returns before the
	 * try/finally, so nothing is released. Once a connection is borrowed, the finally block hands
	 * it back to the pool even if creating the statement, the query or next() throws.
	 */
	private void pingDatabase() {
		Connection connection = null;
		try {
			connection = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e1) {
			PerfLog.log2(PerfLog.ERROR, this, e1.getMessage(), e1);
			return;
		}
		try {
			Statement statement = connection.createStatement();
			statement.executeQuery(StringDecoder.decode("")).next();
		} catch (Exception e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		} finally {
			ConnectionPool.getInstance().releaseConnection(connection);
		}
	}
	private void runLoop() {
		while (processCommand()) {
			System.out.println(StringDecoder.decode(""));
		}
	}
	// Reads one command and runs it; returns false when the loop should end
	private boolean processCommand() {
		String command = FileUtils2.readLine(StringDecoder.decode(""), StringDecoder.decode(""));
		if (command.equals(StringDecoder.decode(""))) {
			return false;
		}
		if (command.equals("")) {
			pingDatabase();
		} 		
		else if (command.equals(StringDecoder.decode(""))) {
			// Each iteration is a separate borrow, query and release cycle, so a failed ping is
			// logged and the remaining iterations still run.
			for (int i=0; i < 10; i++) {
				pingDatabase();
			}
		}
		else if (command.equals(StringDecoder.decode(""))) {
			for (int i=0; i<100; i++) {
				pingDatabase();
			}
		}
		else if (command.equals(StringDecoder.decode(""))) {
			for (int i=0; i<1000; i++) {
				pingDatabase();
			}
		}
		else if (command.equals(StringDecoder.decode(""))) {
			// Joins the in-use count and the pool size with decoded text.
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(ConnectionPool.getInstance().countInUse()).append(StringDecoder.decode(""))
					.append(ConnectionPool.getInstance().getSize()).toString());
		}
		else if (command.equals(StringDecoder.decode(""))) {
			System.gc();
		}
		else if (command.equals (StringDecoder.decode(""))) {
			FileUtils2.execute(StringDecoder.decode(""));
		}
		else if (command.equals(StringDecoder.decode(""))) {
			ConnectionPool.getInstance().refresh();
		}
		else {
			System.out.println(StringDecoder.decode(""));            
		}
		// Every input except the terminating one keeps the loop running, including unrecognized
		// commands.
		return true;
	}


}
