/*
 * Drives ConnectionPool over an in-memory Derby database. Two checkouts give distinct connections,
 * and countInUse follows each checkout and release. A released connection is the next one handed
 * out, and once reused it still runs queries.
 */
package com.velronia.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class ConnectionPoolTest {

	/** The database pool on embedded Derby: a busy connection is not handed out twice, a released one is reused. */
	@Test
	public void aReleasedConnectionIsHandedOutAgain() throws Exception {
		ConnectionPool pool = ConnectionPool.initialize("jdbc:derby:memory:pooltest;create=true", "", "",
				"org.apache.derby.jdbc.EmbeddedDriver", 1, 1, "VALUES 1");
		Connection a = pool.getConnection(), b = pool.getConnection();
		assertNotSame(a, b);
		assertEquals(2, pool.countInUse());
		pool.releaseConnection(a);
		assertEquals(1, pool.countInUse());
		Connection c = pool.getConnection();
		// assertSame: the pool hands back the very object released above, not a newly opened
		// connection.
		assertSame(a, c);
		// Runs a query on the reused connection to show that release left it open and usable.
		try (ResultSet rs = c.createStatement().executeQuery("VALUES 42")) {
			rs.next();
			assertEquals(42, rs.getInt(1));
		}
		pool.releaseConnection(b);
		pool.releaseConnection(c);
		// Releasing both brings the count to 0, so each checkout needs exactly one matching
		// release.
		assertEquals(0, pool.countInUse());
	}
}
