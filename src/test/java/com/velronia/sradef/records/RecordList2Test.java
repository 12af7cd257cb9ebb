/*
 * Creates a LOGIN_SESSION table in an in-memory Derby database and saves one LoginSession for each
 * of two users on the same token. It then checks LoginSession.login by user, password and token.
 * It also checks RecordList2's query, first, deleteAll and load with a where-portion on that
 * token.
 */
package com.velronia.sradef.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.Test;

/** A site's login sessions: saved, found by user and password, listed by a where-portion, and deleted as a list */
public class RecordList2Test {

	@Test
	public void sessionsAreListedAndDeleted() throws Exception {
		// Sends Derby's log file under target instead of the working directory.
		System.setProperty("derby.stream.error.file", "target/derby.log");
		Connection con = DriverManager.getConnection("jdbc:derby:memory:sessions;create=true");
		Statement st = con.createStatement();
		// The columns are the ones LoginSession saves and reads, and Derby fills in ID as an
		// identity column.
		st.executeUpdate("CREATE TABLE LOGIN_SESSION (ID INT GENERATED ALWAYS AS IDENTITY, ROLE INT, LOGGED_IN_AT TIMESTAMP, USER_NAME VARCHAR(128), ADDRESS VARCHAR(128), TOKEN VARCHAR(128), PASSWORD VARCHAR(128))");
		for (String user : new String[] {"ann", "bob"}) {
			LoginSession s = new LoginSession(con);
			s.setRole(Integer.valueOf(6));
			s.setLoggedInAt(new Timestamp(System.currentTimeMillis()));
			s.setUser(user);
			s.setAddress("127.0.0.1");
			s.setToken("site1");
			s.setPassword(user + "-pw");
			assertTrue(s.save());
		}
		// LoginAction's fallback: the user's session on the site, by password
		LoginSession login = new LoginSession(con);
		assertTrue(login.login("bob", "bob-pw", "site1"));
		// A matching user, password and token logs in, and getKey then returns 6, the role saved
		// for that session.
		assertEquals(6, login.getKey());
		// Bob's name with ann's password does not log in, so the password is checked against the
		// same row as the user.
		assertTrue(!new LoginSession(con).login("bob", "ann-pw", "site1"));
		RecordList2 list = new RecordList2(con);
		// query returns the number of rows the where-portion matches: 2 here, and the first entry
		// is ann's.
		assertEquals(2, list.query("TOKEN = 'site1'"));
		assertEquals("ann", list.first().getValue());
		list.deleteAll();
		// A new list finds nothing, so deleteAll removed the rows from the table, not only from
		// the list.
		assertEquals(0, new RecordList2(con).load("TOKEN = 'site1'"));
		con.close();
	}
}
