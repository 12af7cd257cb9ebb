/*
 * Loads LOGIN_SESSION rows that match an optional SQL condition into LoginSession objects, then
 * walks them with a cursor. query() or load() must run first; until then size() is 0 and
 * getCurrent() is null. first(), getCurrent() and next() share one position, which each query
 * resets to 0.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * List part of RecordList2: the login sessions that a where-portion selects.
 */
public class EntryList {

	protected Vector items;
	protected Connection connection;
	protected int position;

	public EntryList(Connection connection) {
		this.connection = connection;
	}

	public int query(String wherePortion) throws SQLException {
		String sql = "SELECT * FROM LOGIN_SESSION";
		// A null or blank condition selects every row; otherwise the text is appended as is after
		// WHERE.
		if (wherePortion != null && wherePortion.trim().length() > 0) {
			sql += " WHERE " + wherePortion;
		}
		Statement statement = connection.createStatement();
		try {
			ResultSet results = statement.executeQuery(sql);
			// The old list is replaced only after executeQuery succeeds, so a failing query leaves
			// the previous items and position.
			items = new Vector();
			while (results.next()) {
				LoginSession s = new LoginSession(connection);
				s.load(results);
				items.addElement(s);
			}
			results.close();
		} finally {
			statement.close();
		}
		position = 0;
		return items.size();
	}

	public int load(String wherePortion) throws SQLException {
		return query(wherePortion);
	}

	public int size() {
		return items == null ? 0 : items.size();
	}

	public LoginSession first() {
		position = 0;
		return getCurrent();
	}

	public LoginSession getCurrent() {
		if (items == null || position >= items.size()) {
			return null;
		}
		return (LoginSession) items.elementAt(position);
	}

	public boolean next() {
		// next() stops on the last element: with 3 items the position goes 0, 1, 2 and the next
		// call returns false, leaving the cursor on the last item.
		if (items == null || position >= items.size() - 1) {
			return false;
		}
		position++;
		return true;
	}
}
