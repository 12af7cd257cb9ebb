/*
 * Maps one row of the LOGIN_SESSION table onto fields and writes those fields back. `login` and
 * `findById` go through `find`, which binds the parameters with `bind`, then fills the fields from
 * the first row with `load`. `insert`, `save`, `update` and `delete` go through `execute`. Both
 * paths return false when there is no connection or the statement fails, and log the failure. The
 * connection comes from the constructor and is only used here, never closed. Many accessors are
 * aliases that read or write the same role, user, address, token and login-time fields.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import com.velronia.license.log.PerfLog;

/**
 * A user's access to a site: the role, when it was granted, the user, the address it came from
 * and the token (the site's key) it belongs to.
 */
public class LoginSession {

	protected Connection connection;
	/**
	 * Set only by `load`, since `save` inserts without filling it in; `update` returns false while
	 * it is null.
	 */
	protected Integer id;
	protected String password;
	protected Authenticator authenticator;
	protected Integer role;
	protected Timestamp loggedInAt;
	protected String user;
	protected String address;
	protected String token;

	public LoginSession(Connection connection) {
		this.connection = connection;
	}

	/** Decides a signed-in user's security level and records the user's choice */
	public interface Authenticator {
		boolean isEnabled();
		void authenticate(boolean enable, Connection connection, Integer userId);
	}

	public void load(ResultSet rs) throws SQLException {
		// `getInt` yields 0 for an SQL NULL, so after a load `id` and `role` are never null.
		id = Integer.valueOf(rs.getInt("ID"));
		password = rs.getString("PASSWORD");
		role = Integer.valueOf(rs.getInt("ROLE"));
		loggedInAt = rs.getTimestamp("LOGGED_IN_AT");
		user = rs.getString("USER_NAME");
		address = rs.getString("ADDRESS");
		token = rs.getString("TOKEN");
	}

	/** Loads the session of the user with this password on the site; false if there is none */
	public boolean login(String user, String password, String site) {
		// The values fill the placeholders in order; the site is compared with the TOKEN column.
		return find("SELECT * FROM LOGIN_SESSION WHERE USER_NAME = ? AND PASSWORD = ? AND TOKEN = ?", user, password, site);
	}

	public boolean findById(Integer id) throws SQLException {
		return find("SELECT * FROM LOGIN_SESSION WHERE ID = ?", id);
	}

	/**
	 * Only the first matching row is loaded; any further rows are ignored, and a miss leaves the
	 * fields unchanged.
	 */
	private boolean find(String sql, Object... values) {
		if (connection == null) {
			return false;
		}
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			try {
				bind(ps, values);
				ResultSet rs = ps.executeQuery();
				boolean found = rs.next();
				if (found) {
					load(rs);
				}
				rs.close();
				return found;
			} finally {
				// Runs whether or not binding or the query threw, so the statement is closed
				// before the exception reaches the catch.
				ps.close();
			}
		} catch (SQLException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return false;
		}
	}

	/** Marks the session as logged in now */
	public void initialize() {
		// The field changes even when `update` then stores nothing because `id` is null.
		loggedInAt = new Timestamp(System.currentTimeMillis());
		update();
	}

	public boolean insert() {
		return save();
	}

	public boolean update() {
		if (id == null) {
			return false;
		}
		// `id` comes last because it fills the WHERE placeholder after the six SET columns.
		return execute("UPDATE LOGIN_SESSION SET ROLE = ?, LOGGED_IN_AT = ?, USER_NAME = ?, ADDRESS = ?, TOKEN = ?, PASSWORD = ? WHERE ID = ?",
				roleValue(), loggedInAt, user, address, token, password, id);
	}

	public boolean save() {
		return execute("INSERT INTO LOGIN_SESSION (ROLE, LOGGED_IN_AT, USER_NAME, ADDRESS, TOKEN, PASSWORD) VALUES (?, ?, ?, ?, ?, ?)",
				roleValue(), loggedInAt, user, address, token, password);
	}

	public boolean delete() {
		return execute("DELETE FROM LOGIN_SESSION WHERE ID = ?", id);
	}

	private Integer roleValue() {
		// A null role is stored as 0. For example, an unset role is saved as 0 and reloads as 0,
		// so `getKey` then gives 0 rather than -1.
		return Integer.valueOf(role == null ? 0 : role.intValue());
	}

	/** Runs the statement with the values; false (logged) when it fails or there is no connection */
	private boolean execute(String sql, Object... values) {
		if (connection == null) {
			return false;
		}
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			try {
				bind(ps, values);
				// The affected row count is ignored, so an UPDATE or DELETE matching no row still
				// returns true.
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			return true;
		} catch (SQLException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return false;
		}
	}

	private static void bind(PreparedStatement ps, Object... values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) {
				// JDBC parameters start at 1; a null value is bound with the SQL type the driver
				// reports for that placeholder.
				ps.setNull(i + 1, ps.getParameterMetaData().getParameterType(i + 1));
			} else {
				ps.setObject(i + 1, values[i]);
			}
		}
	}

	public void setRole(Integer role) { this.role = role; }
	public void setLoggedInAt(Timestamp loggedInAt) { this.loggedInAt = loggedInAt; }
	public void setUser(String user) { this.user = user; }
	public String getUser() { return user; }
	public void setAddress(String address) { this.address = address; }
	public String getAddress() { return address; }
	public void setToken(String token) { this.token = token; }
	public String getToken() { return token; }
	public Integer getUserId() { return id; }
	public Authenticator getAuthenticator() { return authenticator; }
	/**
	 * -1 marks a role that was never set or loaded.
	 */
	public int getKey() { return role == null ? -1 : role.intValue(); }
	/**
	 * `setLevel` and `setFlags` write the role, `setCreated` and `setCreatedAt` the login time,
	 * `setUid` and `setEmail` the user and address, and `setSiteId` and `setStatus` the token.
	 */
	public void setLevel(Integer level) { setRole(level); }
	public void setFlags(int flags) { setRole(Integer.valueOf(flags)); }
	public int getFlags() { return getKey(); }
	public void setCreated(Timestamp created) { setLoggedInAt(created); }
	public void setCreatedAt(Timestamp created) { setLoggedInAt(created); }
	public void setUid(String uid) { setUser(uid); }
	public String getUid() { return user; }
	public String getName() { return user; }
	public void setEmail(String email) { setAddress(email); }
	public String getEmail() { return address; }
	public void setPassword(String password) { this.password = password; }
	public void setSiteId(String site) { setToken(site); }
	public void setStatus(String site) { setToken(site); }
	public String getSite() { return token; }
	/** The entry's value is the user it gives access */
	public String getValue() { return user; }
}
