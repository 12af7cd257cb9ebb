/*
 * Creates a table in an in-memory Derby database and runs a parameterised SELECT. Rows must come
 * back as lists of strings, and nextRow must return null after the last row.
 */
package com.velronia.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ResultQueryTest {

	@Test
	public void selectWithParametersReturnsStringRows() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:derby:memory:rq;create=true")) {
			try (Statement s = c.createStatement()) {
				s.executeUpdate("CREATE TABLE files (name VARCHAR(40), size INT)");
				s.executeUpdate("INSERT INTO files VALUES ('a.txt', 10), ('b.txt', 20), ('c.txt', 30)");
			}
			ResultQuery q = new ResultQuery(c);
			q.executeWithParams("SELECT name, size FROM files WHERE size > ? AND name <> ? ORDER BY name",
					Arrays.<Object>asList(15, "c.txt"));
			List<String> row = q.nextRow();
			assertEquals(Arrays.asList("b.txt", "20"), row);
			assertNull(q.nextRow());
			q.close();
		}
	}
}
