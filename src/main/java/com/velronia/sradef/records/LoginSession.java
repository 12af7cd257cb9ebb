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
	protected Integer role;
	protected Timestamp loggedInAt;
	protected String user;
	protected String address;
	protected String token;

	public LoginSession(Connection connection) {
		this.connection = connection;
	}

	public void load(ResultSet rs) throws SQLException {
		role = Integer.valueOf(rs.getInt("ROLE"));
		loggedInAt = rs.getTimestamp("LOGGED_IN_AT");
		user = rs.getString("USER_NAME");
		address = rs.getString("ADDRESS");
		token = rs.getString("TOKEN");
	}

	public boolean save() {
		if (connection == null) {
			return false;
		}
		try {
			PreparedStatement ps = connection.prepareStatement(
					"INSERT INTO LOGIN_SESSION (ROLE, LOGGED_IN_AT, USER_NAME, ADDRESS, TOKEN) VALUES (?, ?, ?, ?, ?)");
			try {
				ps.setInt(1, role == null ? 0 : role.intValue());
				ps.setTimestamp(2, loggedInAt);
				ps.setString(3, user);
				ps.setString(4, address);
				ps.setString(5, token);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			return true;
		} catch (SQLException e) {
			PerfLog.log2(40000, this, e.getMessage(), e);
			return false;
		}
	}

	public boolean delete() {
		if (connection == null) {
			return false;
		}
		try {
			PreparedStatement ps = connection.prepareStatement(
					"DELETE FROM LOGIN_SESSION WHERE USER_NAME = ? AND TOKEN = ?");
			try {
				ps.setString(1, user);
				ps.setString(2, token);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			return true;
		} catch (SQLException e) {
			PerfLog.log2(40000, this, e.getMessage(), e);
			return false;
		}
	}

	public void setRole(Integer role) { this.role = role; }
	public Integer getRole() { return role; }
	public void setLoggedInAt(Timestamp loggedInAt) { this.loggedInAt = loggedInAt; }
	public Timestamp getLoggedInAt() { return loggedInAt; }
	public void setUser(String user) { this.user = user; }
	public String getUser() { return user; }
	public void setAddress(String address) { this.address = address; }
	public String getAddress() { return address; }
	public void setToken(String token) { this.token = token; }
	public String getToken() { return token; }
	/** The entry's value is the user it gives access */
	public String getValue() { return user; }
}
