/*
 * Adds to a base record: parent and child lookups, timestamp defaults, a name-and-kind search, a
 * delimited text form, and builders for location, key and link strings. Missing created and
 * updated times are filled with the current time before an insert or update. The getters, in
 * contrast, only substitute a value without storing it. parseFields and toDelimitedString handle
 * the same twelve fields in the same order. The string builders read a SettingsStore setting to
 * decide whether the host from AppConfig is included.
 */
package com.velronia.sradef.records;

import com.velronia.license.log.PerfLog;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ReportRecord extends
ReportRecordBase 
implements Comparable<ReportRecord> {

	/**
	 * Loads parent definition.
	 */
	public ReportRecord loadParent() {

		// An instructionId of null or 0 means there is no parent; parseFields maps a blank
		// instruction field to 0, which lands here.
		if (instructionId == null
				|| instructionId.intValue() == 0) {
			return null;
		}

		ReportRecord rep = new ReportRecord(connection);
		try {
			if (!rep.findById(instructionId)) {
				return null;
			}
		} catch (SQLException e) {
			PerfLog.log2(
					PerfLog.ERROR, this, e.getMessage(), e);
			return null;
		}
		return rep;
	}

	/**
	 * Loads child definition.
	 */
	public DbRecord loadChild() {

		// The child is looked up by jobId, which parseFields sets to -1 when its field is blank;
		// lookup failures are logged and returned as null.
		DbRecord obj = new DbRecord(connection);
		try {
			if (!obj.findById(jobId)) {
				return null;
			}
		} catch (SQLException e) {
			PerfLog.log2(
					PerfLog.ERROR, this, e.getMessage(), e);
			return null;
		}
		return obj;
	}

	@Override
	public Timestamp getCreatedAt() {
		if (createdAt == null) {
			return new Timestamp(System.currentTimeMillis());
		}
		return createdAt;
	}

	@Override
	public Timestamp getUpdatedAt() {
		if (updatedAt == null) {
			// 1000 * 60 * 60 * 2400 ms is 2400 hours, so a missing update time reads as 100 days
			// before now; the value is returned, not stored.
			return new Timestamp(System.currentTimeMillis()
					- (1000L * 60 * 60 * 2400));
		}
		return updatedAt;
	}

	@Override
	public boolean updateInTransaction() {
		// Only missing times are filled and existing ones are kept; SQL errors from the base
		// update are logged and turned into false.
		if (createdAt == null) {
			createdAt = new Timestamp(System.currentTimeMillis());
		}

		if (updatedAt == null) {
			updatedAt = new Timestamp(System.currentTimeMillis());
		}
		try {
			return super.updateInTransaction();
		} catch (SQLException e) {
			PerfLog.log2(
					PerfLog.ERROR, this, e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean insert() throws SQLException {
		if (createdAt == null) {
			createdAt = new Timestamp(System.currentTimeMillis());
		}
		if (updatedAt == null) {
			updatedAt = new Timestamp(System.currentTimeMillis());
		}
		return super.insert();
	}

	@Override
	public void setKind(String kind) {
		// Kinds are stored lower-case, and findByNames lower-cases the name it searches for but
		// binds kind as given.
		if (kind != null) {
			kind = kind.toLowerCase();
		}
		super.setKind(kind);
	}

	// ---------------------------------------------------
	// Utility functions ...
	public ReportRecord() {
		super();
	}

	public ReportRecord(Connection conTransaction) {
		super(conTransaction);
	}

	/**
	 * Finds a record given its name and kind.
	 * 
	 * @return true if the object is found
	 */
	public boolean findByNames(String name, String kind) throws SQLException {

		if (isInMemory) {
			return false;
		}

		ResultSet rs = null;
		PreparedStatement ps = null;
		boolean ret = false;
		if (connection == null) {
			return false;
		}

		StringBuffer sql = new StringBuffer(512);
		sql.append(StringDecoder.decode(""));
		sql.append(StringDecoder.decode(""));
		sql.append(StringDecoder.decode(""));

		// The statement tail depends on kind: a non-empty kind adds a second parameter, bound
		// below, while a null or empty kind takes the other tail and binds only the name.
		if (kind != null && kind.length() > 0) {
			sql.append(StringDecoder.decode(""));
		} else {
			sql.append(StringDecoder.decode(""));
		}

		String fetchsql = sql.toString();

		try {
			ps = connection.prepareStatement(fetchsql);

			if (name == null) {
				ps.setNull(1, java.sql.Types.VARCHAR);
			} else {
				ps.setString(1, name.toLowerCase());
			}

			if (kind != null && kind.length() > 0) {
				ps.setString(2, kind);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				this.load(rs);
				ret = true;
				break;
			}
		} catch (SQLException e) {
			this.saved = false;
			this.dirty = false;
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException ignore) {
			}
		}
		this.saved = true;
		this.dirty = false;
		return ret;
	}

	public boolean findByName(String name, String kind) throws SQLException {
		return findByNames(name, kind);
	}

	public String parseFields(String text, String del) {
		ArgumentTokenizer token = new ArgumentTokenizer(text, del, true);
		// With fewer than twelve tokens, every field is left untouched and the decoded prefix
		// followed by the input text is returned; a null return means all twelve fields were set.
		if (token.countTokens() < 12) {
			return StringDecoder.decode("") + text;
		}

		String blank = StringDecoder.decode("");

		int itemcount = 0;
		String value = token.getToken(itemcount++); // nullable
		// Numeric fields go through new Integer, so a non-numeric token throws
		// NumberFormatException after the earlier fields have already been overwritten.
		id = value.equals(blank) ? null : new Integer(value);

		value = token.getToken(itemcount++); // nullable
		title = value.equals(blank) ? null : value;

		value = token.getToken(itemcount++); // nullable
		name = value.equals(blank) ? null : value;

		value = token.getToken(itemcount++); // nullable
		kind = value.equals(blank) ? null : value;

		value = token.getToken(itemcount++); // nullable
		enabledState = value.equals(blank) ? null : value;

		value = token.getToken(itemcount++);
		// Unlike the nullable fields, a blank jobId becomes -1 and a blank instructionId becomes
		// 0, never null.
		jobId = value.equals(blank) ? new Integer(-1) : new Integer(
				value);

		value = token.getToken(itemcount++); // nullable
		content = value.equals(blank) ? null : value;

		value = token.getToken(itemcount++); // nullable
		comments = value.equals(blank) ? null : value;

		value = token.getToken(itemcount++);
		// Timestamps are read with FileUtils2.parseMillis, while toDelimitedString writes them
		// with Timestamp.toString, so the two formats must agree for a round trip.
		createdAt = value.equals(blank) ? null : new Timestamp(
				FileUtils2.parseMillis(value));

		value = token.getToken(itemcount++); // nullable
		updatedAt = value.equals(blank) ? null : new Timestamp(
				FileUtils2.parseMillis(value));

		value = token.getToken(itemcount++);
		instructionId = value.equals(blank) ? new Integer(0)
				: new Integer(value);

		value = token.getToken(itemcount++); // nullable
		attributes = value.equals(blank) ? null : value;

		return null;
	}

	public String toDelimitedString(String del) {
		StringBuffer buf = new StringBuffer();
		String blank = StringDecoder.decode("");

		// Writes the twelve fields in parseFields order, each followed by the delimiter, so the
		// result ends with a trailing delimiter; null fields are written as the decoded blank
		// marker.
		buf.append(id == null ? blank : id.toString()).append(del);
		buf.append(title == null ? blank : title).append(del);
		buf.append(name == null ? blank : name).append(del);
		buf.append(kind == null ? blank : kind).append(del);
		buf.append(enabledState == null ? blank : enabledState.toString()).append(del);
		buf.append(jobId == null ? blank : jobId.toString()).append(del);
		buf.append(content == null ? blank : content).append(del);
		buf.append(comments == null ? blank : comments).append(del);
		buf.append(createdAt == null ? blank : createdAt.toString()).append(del);
		buf.append(updatedAt == null ? blank : updatedAt.toString()).append(del);
		buf.append(instructionId == null ? blank : instructionId.toString()).append(del);
		buf.append(attributes == null ? blank : attributes).append(del);

		return buf.toString();
	}

	/**
	 * Returns a truncated name. If the trimmed name is longer than 64
	 * characters, it is cut to 64 characters and a suffix is appended.
	 */
	public String getTruncatedName() {
		int limit = 64;
		if (this.name == null) {
			return "";
		}
		// The length test uses the trimmed name but the cut uses the raw one. A 66-character name
		// with three trailing spaces trims to 63 and is returned whole. A 70-character name
		// becomes its first 64 characters plus the suffix.
		if (this.name.trim().length() <= limit) {
			return this.name;
		}

		StringBuffer buf = new StringBuffer(512);
		return buf.append(this.name.substring(0, limit))
				.append(StringDecoder.decode(""))
				.toString();

	}

	@Override
	public int compareTo(ReportRecord rec) {
		// Orders by content descending, placing records without content after all others, and two
		// null contents compare equal; for example "b" sorts before "a", and "a" before null.
		if (content == null || rec.content == null) {
			return content == rec.content ? 0 : (content == null ? 1 : -1);	// no content comes last
		}
		return rec.content.compareTo(this.content);
	}

	/**
	 * Builds a location specification. The host name is left out when the
	 * checked setting is enabled.
	 */
	public String buildLocation() {

		SettingsStore ls = SettingsStore.getInstance();

		// When the setting is on, the location is the display name plus a suffix; otherwise the
		// configured host and a separator come first.
		if (ls.isEnabled(StringDecoder.decode(""))) {
			return new StringBuilder()
					.append(this.getDisplayName())
					.append(StringDecoder.decode(""))
					.toString();

		} else {
			return new StringBuilder()
			.append(AppConfig.getInstance().getHost())
			.append(StringDecoder.decode(""))
			.append(this.getDisplayName())
			.toString();
		}
	}

	/**
	 * Builds a key string from this record. The host name is included unless
	 * the checked setting is enabled.
	 */
	public String buildKey() {

		SettingsStore ls = SettingsStore.getInstance();

		// Both forms contain the display name twice; the host is inserted after the first fragment
		// only when the setting is off.
		if (ls.isEnabled(StringDecoder.decode(""))) {
			return new StringBuilder()
			.append(StringDecoder.decode(""))
			.append(this.getDisplayName())
			.append(StringDecoder.decode(""))
			.append(this.getDisplayName())
			.append(StringDecoder.decode(""))
			.toString();
		} else {
			return new StringBuilder()
					.append(StringDecoder.decode(""))
					.append(AppConfig.getInstance().getHost())
					.append(StringDecoder.decode(""))
					.append(this.getDisplayName())
					.append(StringDecoder.decode(""))
					.append(this.getDisplayName())
					.append(StringDecoder.decode(""))
					.toString();
		}
	}

	/**
	 * Builds a link from the given key and name.
	 */
	public String buildUrl(String key, String name) {
		SettingsStore ls = SettingsStore.getInstance();

		StringBuffer buf = new StringBuffer(512);
		// key and name are placed between fixed fragments after the display name, with the host in
		// front only when the setting is off.
		if (ls.isEnabled(StringDecoder.decode(""))) {

			buf.append(StringDecoder.decode(""))
			.append(this.getDisplayName())
			.append(StringDecoder.decode(""))
			.append(name)
			.append(StringDecoder.decode(""))
			.append(key)
			.append(StringDecoder.decode(""));

		} else {

			buf.append(StringDecoder.decode(""))
			.append(AppConfig.getInstance().getHost())
			.append(StringDecoder.decode(""))
			.append(this.getDisplayName())
			.append("")
			.append(name)
			.append(StringDecoder.decode(""))
			.append(key)
			.append(StringDecoder.decode(""));
		}

		return buf.toString();
	}

	/**
	 * Returns the formatted last update time.
	 */
	public String getFormattedDate() {
		// Goes through getUpdatedAt, so a record with no update time shows a date 100 days before
		// now.
		return FileUtils2.formatDate(this.getUpdatedAt().getTime());
	}
}
