/*
 * Selects four LIST_ENTRY columns under a caller-given condition and holds each row as a
 * ListEntry, then walks them with a cursor. select() must run before current() returns anything.
 * Each call replaces the rows and resets the position to 0.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import com.velronia.sradef.model.ListEntry;

/** Cursor over the list entries (label, category, value, section) that a where-portion selects */
public class EntryQuery {

	protected Connection connection;
	protected Vector<ListEntry> rows;
	protected int position;

	public EntryQuery(Connection connection) {
		this.connection = connection;
	}

	public int select(String wherePortion) throws SQLException {
		Statement statement = connection.createStatement();
		try {
			// The condition always follows WHERE, so the caller must pass a non-empty SQL
			// condition.
			ResultSet rs = statement.executeQuery("SELECT LABEL, CATEGORY, ENTRY_VALUE, SECTION FROM LIST_ENTRY WHERE " + wherePortion);
			rows = new Vector<ListEntry>();
			while (rs.next()) {
				ListEntry e = new ListEntry();
				// Columns are read by position in the SELECT order: 1 label, 2 category, 3 value,
				// 4 section.
				e.setLabel(rs.getString(1));
				e.setCategory(rs.getString(2));
				e.setValue(rs.getString(3));
				e.setSection(rs.getString(4));
				rows.addElement(e);
			}
			rs.close();
		} finally {
			statement.close();
		}
		position = 0;
		return rows.size();
	}

	public ListEntry current() {
		// Null before any select() and when the result was empty.
		return rows == null || position >= rows.size() ? null : rows.elementAt(position);
	}

	public boolean next() {
		// Stays on the last row: with 2 rows, one call moves to 1 and the next returns false.
		if (rows == null || position >= rows.size() - 1) {
			return false;
		}
		position++;
		return true;
	}
}
