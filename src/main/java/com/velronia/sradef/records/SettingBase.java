/*
 * Maps one row of the SETTING table to fields and back. load copies a result row in, and insert
 * and update write the four value columns out through prepared statements. The setters mark the
 * object dirty until a write succeeds. Writes need the connection given to the constructor,
 * because the no-argument constructor disables them.
 */
package com.velronia.sradef.records;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Bean and database part of Setting: a value stored per group (the plug-in's table name), name and
 * scope (label). The value is kept in the sort-order column.
 */
public class SettingBase implements Serializable, Cloneable {

	protected Integer id;
	protected String name;
	protected String group;
	protected String label;
	protected String sortOrder;

	protected Connection connection;
	protected boolean disabled;
	protected boolean fetched;
	protected boolean dirty;

	public SettingBase() {
		// Without a connection the object cannot be written: insert and update return false before
		// they touch the database.
		disabled = true;
	}

	public SettingBase(Connection connection) {
		this.connection = connection;
	}

	public void load(ResultSet rs) throws SQLException {
		// Copies the columns from the cursor's current row, so the caller must have positioned rs
		// first; fetched and dirty are left as they were.
		id = Integer.valueOf(rs.getInt("ID"));
		name = rs.getString("NAME");
		group = rs.getString("SETTING_GROUP");
		label = rs.getString("LABEL");
		sortOrder = rs.getString("SORT_ORDER");
	}

	public boolean insert() throws SQLException {
		if (disabled || connection == null) {
			return false;
		}
		PreparedStatement ps = connection.prepareStatement(
				"INSERT INTO SETTING (NAME, SETTING_GROUP, LABEL, SORT_ORDER) VALUES (?, ?, ?, ?)",
				Statement.RETURN_GENERATED_KEYS);
		try {
			ps.setString(1, name);
			ps.setString(2, group);
			ps.setString(3, label);
			ps.setString(4, sortOrder);
			ps.executeUpdate();
			// Only the first generated key is read; if the driver returns none, id keeps its
			// previous value, which may be null.
			ResultSet keys = ps.getGeneratedKeys();
			if (keys.next()) {
				id = Integer.valueOf(keys.getInt(1));
			}
			keys.close();
		} finally {
			ps.close();
		}
		// These flags are set only after executeUpdate has returned, so an SQLException leaves
		// them unchanged.
		fetched = true;
		dirty = false;
		return true;
	}

	public boolean update() throws SQLException {
		if (disabled || connection == null) {
			return false;
		}
		PreparedStatement ps = connection.prepareStatement(
				"UPDATE SETTING SET NAME = ?, SETTING_GROUP = ?, LABEL = ?, SORT_ORDER = ? WHERE ID = ?");
		try {
			ps.setString(1, name);
			ps.setString(2, group);
			ps.setString(3, label);
			ps.setString(4, sortOrder);
			// A null id is bound as 0.
			ps.setInt(5, id == null ? 0 : id.intValue());
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		dirty = false;
		return true;
	}

	public Integer getId() { return id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; dirty = true; }
	/**
	 * The key is stored in SETTING_GROUP and the scope (setScope) in LABEL; only the key has a
	 * getter.
	 */
	public void setKey(String key) { this.group = key; dirty = true; }
	public String getKey() { return group; }
	public void setScope(String scope) { this.label = scope; dirty = true; }
	public void setValue(String value) { this.sortOrder = value; dirty = true; }
	public String getValue() { return sortOrder; }

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so the copy shares its connection and strings with
		// the original.
		return super.clone();
	}
}
