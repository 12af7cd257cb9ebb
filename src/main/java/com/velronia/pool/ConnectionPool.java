package com.velronia.pool;

import com.velronia.license.log.PerfLog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Stores a connection pool. The pool is implemented as a singleton class. 
 * To use a connection pool, do something like this
 * 
 * 
 * ConnectionPool pool = ConnectionPool.getInstance( "jdbc:microsoft:sqlserver://dbhost.example:1433", "sa", "empty", 
 *		"com.microsoft.jdbc.sqlserver.SQLServerDriver", 1, 3 );
 *
 * Connection con = null;
 * try {
 *     con = pool.getConnection();
 *    	...
 * } catch( Exception e ) {
 * 	    e.printStackTrace( System.err );
 * } finally {
 *     pool.releaseConnection( con );
 * }
 * 
 */
public class ConnectionPool {
	protected int activeCount = 0 ;

	protected String url;
	protected String password;
	protected int initialSize;
	// Status is false if the connection is not use, else it's true (in use)
	protected Hashtable<Connection, Boolean> connections;
	protected Hashtable<Connection, ConnectionInfo> tracking;

	protected static ConnectionPool instance = null;
	protected static boolean loadDriver = true;
	protected int maxSize;
	protected static long timeout = 30 * 60000L; // 30 minutes
	protected String user;
	protected String lock = "";
	protected int checkoutCount = 0;
	
	private static boolean initialized = false ;
	
	/**
	 * This is a query we send to the database in order to make sure the connection is still good 
	 */
	protected String testQuery = "" ;

	/**
	 * Makes a new connection with the database
	 * 
	 * @throws SQLException
	 */
	public java.sql.Connection newConnection() throws SQLException {
		checkoutCount++;
		return DriverManager.getConnection(url, user, password);
	}

	public int getCheckoutCount() {
		return checkoutCount;
	}

	public int getSize() {
		return connections.size();
	}

	/**
	 * Cleans up the connection pool by removing all the connections marked as Boolean.FALSE. If the
	 * pool is cleaned up to zero (0) make-up by filing it up.
	 */
	public void refresh() {
		synchronized (connections) {
			Enumeration enumeration = connections.keys();
			while (enumeration.hasMoreElements()) {
				Connection con = (Connection) enumeration.nextElement();
				Boolean val = connections.get(con);
				if (val == Boolean.FALSE) {
					try {
						Object obj = connections.remove(con);
						if (obj == null)
							PerfLog.log3( PerfLog.WARN, this, unnamed.StringDecoder.decode("") );
						tracking.remove(con);
						con.close();
					} catch (SQLException e) {
						PerfLog.log3( PerfLog.ERROR, this, e.getMessage() );
					}
				}
			}
			PerfLog.log3( PerfLog.INFO, this, unnamed.StringDecoder.decode("") + connections.size() );

			if ( connections.size() == 0 ) {
				// If the pool is now empty, refill it.
				try {
					PerfLog.log3( PerfLog.INFO, this, unnamed.StringDecoder.decode("") );
					fillPool();
				} catch (SQLException e) {
					PerfLog.log3( PerfLog.ERROR, this, e.getMessage() );
				}
			}
		}
	}

	/**
	 * Initializes a connection pool with the requested parameters. This class can only
	 * be instantiated through the static getInstance method
	 * 
	 * @param url
	 * @param user
	 * @param password
	 * @param driverClassName
	 * @param initialSize start up pool size
	 * @param maxSize max pool size
	 */
	protected ConnectionPool(String url, String user, String password, String driverClassName, int initialSize, int maxSize ) throws SQLException,
			ClassNotFoundException {
		// Except for initially, the following should be true: maxSize >= initialSize;
		if (loadDriver)
			Class.forName( driverClassName );

		this.url = url;
		this.user = user;
		this.password = password;
		this.maxSize = maxSize;
		this.initialSize = initialSize;
		connections = new Hashtable<>(51);
		tracking = new Hashtable<>(51);
		fillPool();
		startCleanupThread();
		initialized = true ;
	}
	protected void startCleanupThread() {
		Runnable r = new LeakChecker(this);
		new Thread( r ).start();
	}
	
	/**
	 * Returns true if at least one connection pool has been initialized successfully
	 */
	public static boolean isInitialized() {
		return initialized ;
	}

	/**
	 * Checks the idle connections to make sure they're still good. For each one that is not,
	 * a new connection is made.
	 * 
	 * @throws SQLException
	 */
	public void testIdleConnections() throws SQLException {
		Connection con = null;
		Statement stmt;
		Enumeration enumeration = connections.keys();
		synchronized (connections) {
			Boolean val;
			while (enumeration.hasMoreElements()) {
				con = (Connection) enumeration.nextElement();
				val = connections.get(con);
				// If the connection is idle (not in use), check if it's valid
				if (val == Boolean.FALSE) {
					stmt = null;
					try {
						stmt = con.createStatement();
						stmt.executeQuery( testQuery );
						stmt.close();
					} catch (SQLException se) {
						if (stmt != null)
							stmt.close();
						con = DriverManager.getConnection(url, user, password);
						PerfLog.log3( PerfLog.WARN, this, unnamed.StringDecoder.decode("") + se.getMessage() );
					}
				}
			}
		}
	}
	/**
	 * If the pool has been instantiated, than it returns a reference to it. 
	 * If the pool has not been instantiated yet, null is returned. 
	 */
	public static ConnectionPool getInstance() {
		return instance ;
	}
	/**
	 * Instantiates the pool unless it has been instantiated before, and returns a reference 
	 * to it.
	 * 
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	public static ConnectionPool getInstance(String url, String user, String password, String driverClassName, int initialSize, int maxSize, String testQuery)
			throws SQLException, ClassNotFoundException {
		if (instance == null) {
			instance = new ConnectionPool(url, user, password, driverClassName, initialSize, maxSize );
			if ( testQuery != null ) {
				instance.setTestQuery(testQuery);
			}
		}
		return instance;
	}
	/**
	 * Instantiates the pool unless it has been instantiated before, and returns a reference 
	 * to it.
	 * 
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	public static ConnectionPool getInstance(String url, String user, String password, String driverClassName, int initialSize, int maxSize)
			throws SQLException, ClassNotFoundException {
	  return getInstance( url, user, password, driverClassName, initialSize, maxSize, null );
	}

	/**
	 * Same as getInstance with a test query.
	 */
	public static ConnectionPool initialize(String url, String user, String password, String driverClassName, int initialSize, int maxSize, String testQuery)
			throws SQLException, ClassNotFoundException {
		return getInstance( url, user, password, driverClassName, initialSize, maxSize, testQuery );
	}

	/**
	 * Acquires a connection
	 *   
	 * @return Connection reference pointing the the Connection object 
	 * 
	 * @throws SQLException
	 */
	public Connection getConnection() throws SQLException {
		return acquireConnection(null);
	}

	/**
	 * Re-applies the transaction isolation levels to all the connections in the pool.
	 */
	public void applyIsolation() {
		
		Enumeration enumeration = connections.keys();
		Connection con = null ;
		try {
			while (enumeration.hasMoreElements()) {
				con = (Connection) enumeration.nextElement();
				setIsolation(con);
			}
		} catch (SQLException e) {
			PerfLog.log3( PerfLog.ERROR, this, unnamed.StringDecoder.decode("") + e.getMessage() );
		}
	}

	/**
	 * Returns the number of connections that are in use (make not be consuming the 
	 * resources).
	 */
	public int countInUse() {
		int count = 0 ;
		Iterator iter = connections.values().iterator() ;
		while( iter.hasNext() ) {
			if ( ((Boolean)iter.next()).booleanValue() ) {
				count++ ;
			}
		}
		return count ;
	}

	/**
	 * Acquires a connection
	 * 
	 * @param description Optional text describing this connection 
	 *   
	 * @return Connection reference pointing the the Connection object 
	 * 
	 * @throws SQLException
	 */
	public Connection acquireConnection(String description) throws SQLException {
		Connection con = null;
		Enumeration enumeration = connections.keys();
		Boolean val;
		Statement stmt;
		int count = connections.size() ;
		
		PerfLog.log3( PerfLog.DEBUG, this, unnamed.StringDecoder.decode("") + count );
		synchronized (lock) {
			// Go through all connections, find one that's free
			while (enumeration.hasMoreElements()) {
				con = (Connection) enumeration.nextElement();
				val = connections.get(con);
				// If the connection is idle (not in use), check if it's valid
				if (val == Boolean.FALSE) {
					stmt = null;
					try {
						stmt = con.createStatement();
						PerfLog.log3( PerfLog.DEBUG, this, unnamed.StringDecoder.decode("") + testQuery );
						stmt.executeQuery( testQuery );
						PerfLog.log3( PerfLog.DEBUG, this, unnamed.StringDecoder.decode("") );
						stmt.close();
					} catch (Exception e) {
						// The bad connection is dropped from the pool and replaced below
						if (stmt != null) stmt.close();

						tracking.remove( con );
						connections.remove( con );
						
						con = DriverManager.getConnection(url, user, password);
						PerfLog.log3( PerfLog.WARN, this, unnamed.StringDecoder.decode("") + e.getMessage() );
					}

					connections.put(con, Boolean.TRUE);
					tracking.put( con, new ConnectionInfo( this, ConnectionInfo.ACQUIRED, description ) );
					activeCount++;
					return con;
				}
			}

		} // For synchronized
		int i = 0;
		while (i < maxSize) {
			// No free connections in the pool, create maxSize new ones and add them to the pool
			con = DriverManager.getConnection(url, user, password);
			setIsolation(con);
			connections.put(con, Boolean.FALSE);
			i++;
		}
		// Try again
		return getConnection();
	}

	/**
	 * Fills a connection pool with initialSize's number of connection
	 * @throws SQLException
	 */
	private void fillPool() throws SQLException {
		int i = 0;
		Connection con = null;
		while (i < initialSize) {
			con = DriverManager.getConnection(url, user, password);
			setIsolation(con);
			connections.put(con, Boolean.FALSE);
			i++;
		}
	}

	/**
	 * Goes thru the connections, removes the closed ones and runs the test query on the idle ones,
	 * logging the ones that fail.
	 */
	public void validateConnections() {
		Enumeration enumeration = connections.keys();
		int count = connections.size() ;
		PerfLog.log3( PerfLog.DEBUG, this, unnamed.StringDecoder.decode("") + count );
		if ( count == 0 ) return ;
		Boolean val;
		synchronized (lock) {
			// Go through all connections, check the free ones
			while (enumeration.hasMoreElements()) {
				Statement stmt;
				Connection con = (Connection) enumeration.nextElement();
				try {
					if ( con.isClosed() ) {
						tracking.remove( con );
						connections.remove( con );
						continue ;
					}
				} catch( SQLException se ) {
					PerfLog.log3( PerfLog.ERROR, this, se.getMessage() );
				}
				val = connections.get(con);
				// If the connection is idle (not in use), check if it's valid
				if (val == Boolean.FALSE) {
					stmt = null;
					try {
						stmt = con.createStatement();
						PerfLog.log3( PerfLog.DEBUG, this, unnamed.StringDecoder.decode("") + testQuery );
						stmt.executeQuery( testQuery );
						PerfLog.log3( PerfLog.DEBUG, this, unnamed.StringDecoder.decode("") );
						stmt.close();
					} catch (SQLException e) {
						if (stmt != null)
							try {
								stmt.close();
							} catch (SQLException se) {
							}
						PerfLog.log3( PerfLog.WARN, this, unnamed.StringDecoder.decode("") + e.getMessage() );
					}
				}
			} 
		}
	}

	/**
	 * Close the specified connection
	 * 
	 * @param con
	 */
	public void closeConnection( Connection con) {
		checkoutCount--;
		try {
			con.close();
		} catch( SQLException sql) {
		}
	}

	/**
	 * Returns the connection indicated by <b>con</b> to the pool
	 * 
	 * @param con
	 */
	public void releaseConnection(Connection con) {
		Enumeration enumeration = connections.keys();
		while (enumeration.hasMoreElements()) {
			Connection c = (Connection) enumeration.nextElement();
			if (c == con) {
				tracking.put( c, new ConnectionInfo( this, ConnectionInfo.RELEASED ) );
				connections.put(c, Boolean.FALSE);
				break;
			}
		}
		synchronized( connections ) {
			activeCount--;
		}
	}
	/**
	 * Sets the query used to check that a connection is still good
	 */
	public void setTestQuery( String testQuery ) {
		this.testQuery = testQuery ;
	}
	
	/**
	 * Sets the value for a connection's time out. The default value is 30 minutes.
	 */
	public static void setTimeout( int minutes ) {
		timeout = minutes * 60000L;  
	}

	/**
	 * Sets the transaction isolation level for the connection object
	 * @throws SQLException
	 */
	private void setIsolation(Connection con) throws SQLException {
		String iso = System.getProperty( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") ); 
		if ( iso.equals( "" ) ) {
			con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		} else if ( iso.equals( "" ) ) {
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		} else if ( iso.equals( unnamed.StringDecoder.decode("") ) ) {
			con.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		} else if ( iso.equals( unnamed.StringDecoder.decode("") ) ) {
			con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		}
	}
}
