/*
 * Maps one REPORT_RECORD row onto twelve fields and runs its SQL: find by id, insert with a
 * generated key, update and delete. A record made by the no-arg constructor, or one with a null
 * connection, returns false from each database method without touching the database. The saved
 * flag picks insert or update in save(). dirty is set by every setter and cleared after a
 * successful find, insert or update. Many accessors are further names for the same field.
 */
package com.velronia.sradef.records;

import java.io.Serializable;
import com.velronia.license.log.PerfLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Bean and database part of a page record: the twelve columns ReportRecord reads and writes in
 * parseFields/toDelimitedString. The page's parent (instructionId) is another page record, its
 * child (jobId) a DbRecord node.
 */
public class ReportRecordBase implements Serializable, Cloneable {

	/**
	 * The eleven columns here must stay in the order bind() sets them, and in the UPDATE SET list.
	 * ID is left out because the database assigns it on insert.
	 */
	protected static final String COLUMNS = "TITLE, NAME, KIND, ENABLED_STATE, JOB_ID, CONTENT, COMMENTS, CREATED_AT, UPDATED_AT, INSTRUCTION_ID, ATTRIBUTES";

	protected Integer id;
	protected String title;
	protected String name;
	protected String kind;
	protected String enabledState;
	protected Integer jobId;
	protected String content;
	protected String comments;
	protected Timestamp createdAt;
	protected Timestamp updatedAt;
	protected Integer instructionId;
	protected String attributes;

	protected Connection connection;
	protected boolean isInMemory;
	protected boolean saved;
	protected boolean dirty;

	public ReportRecordBase() {
		// Marks the record as memory-only, so every database method returns false.
		isInMemory = true;
	}

	public ReportRecordBase(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Reads by column name from the row the caller has already moved to. getInt gives 0 for SQL
	 * NULL, so a null JOB_ID or INSTRUCTION_ID loads as 0, not null.
	 */
	public void load(ResultSet rs) throws SQLException {
		id = Integer.valueOf(rs.getInt("ID"));
		title = rs.getString("TITLE");
		name = rs.getString("NAME");
		kind = rs.getString("KIND");
		enabledState = rs.getString("ENABLED_STATE");
		jobId = Integer.valueOf(rs.getInt("JOB_ID"));
		content = rs.getString("CONTENT");
		comments = rs.getString("COMMENTS");
		createdAt = rs.getTimestamp("CREATED_AT");
		updatedAt = rs.getTimestamp("UPDATED_AT");
		instructionId = Integer.valueOf(rs.getInt("INSTRUCTION_ID"));
		attributes = rs.getString("ATTRIBUTES");
	}

	/**
	 * A null key queries id 0. When no row matches, the fields and the saved and dirty flags are
	 * left as they were.
	 */
	public boolean findById(Integer key) throws SQLException {
		if (isInMemory || connection == null) {
			return false;
		}
		PreparedStatement ps = connection.prepareStatement("SELECT * FROM REPORT_RECORD WHERE ID = ?");
		try {
			ps.setInt(1, key == null ? 0 : key.intValue());
			ResultSet rs = ps.executeQuery();
			boolean found = rs.next();
			if (found) {
				load(rs);
				saved = true;
				dirty = false;
			}
			rs.close();
			return found;
		} finally {
			ps.close();
		}
	}

	public boolean findById(int key) throws SQLException {
		return findById(Integer.valueOf(key));
	}

	public boolean loadById(Integer key) throws SQLException {
		return findById(key);
	}

	/**
	 * Sets parameters 1 to 11 in COLUMNS order and returns 11, so the update can put the id at 12.
	 * A null jobId is written as -1 and reloads as -1; a null instructionId is written as 0.
	 */
	private int bind(PreparedStatement ps) throws SQLException {
		int i = 0;
		ps.setString(++i, title);
		ps.setString(++i, name);
		ps.setString(++i, kind);
		ps.setString(++i, enabledState);
		ps.setInt(++i, jobId == null ? -1 : jobId.intValue());
		ps.setString(++i, content);
		ps.setString(++i, comments);
		ps.setTimestamp(++i, createdAt);
		ps.setTimestamp(++i, updatedAt);
		ps.setInt(++i, instructionId == null ? 0 : instructionId.intValue());
		ps.setString(++i, attributes);
		return i;
	}

	/** Inserts the record and reads back the id the database gave it */
	public boolean insert() throws SQLException {
		if (isInMemory || connection == null) {
			return false;
		}
		// The eleven placeholders match the eleven names in COLUMNS.
		PreparedStatement ps = connection.prepareStatement("INSERT INTO REPORT_RECORD (" + COLUMNS
				+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
		try {
			bind(ps);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			// If the driver returns no generated key, id keeps its earlier value.
			if (keys.next()) {
				id = Integer.valueOf(keys.getInt(1));
			}
			keys.close();
		} finally {
			ps.close();
		}
		// From now on save() updates this row instead of inserting a new one.
		saved = true;
		dirty = false;
		return true;
	}

	public boolean insertInTransaction() {
		try {
			return insert();
		} catch (SQLException e) {
			// Logs the exception and returns false instead of throwing it.
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return false;
		}
	}

	public boolean updateInTransaction() throws SQLException {
		if (isInMemory || connection == null) {
			return false;
		}
		PreparedStatement ps = connection.prepareStatement("UPDATE REPORT_RECORD SET TITLE = ?, NAME = ?, KIND = ?, ENABLED_STATE = ?, JOB_ID = ?, CONTENT = ?, COMMENTS = ?, CREATED_AT = ?, UPDATED_AT = ?, INSTRUCTION_ID = ?, ATTRIBUTES = ? WHERE ID = ?");
		try {
			int i = bind(ps);
			// The twelfth parameter fills WHERE ID; a null id targets id 0.
			ps.setInt(++i, id == null ? 0 : id.intValue());
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		// Returns true even when no row had this id, since the updated-row count is not checked.
		dirty = false;
		return true;
	}

	public boolean update() throws SQLException {
		return updateInTransaction();
	}

	/** Inserts a new record, updates a saved one */
	public boolean save() throws SQLException {
		// A new record with a connection is inserted on the first save and, if a key comes back,
		// updated by that id on the next save.
		return saved ? updateInTransaction() : insert();
	}

	public boolean delete() throws SQLException {
		if (isInMemory || connection == null) {
			return false;
		}
		PreparedStatement ps = connection.prepareStatement("DELETE FROM REPORT_RECORD WHERE ID = ?");
		try {
			ps.setInt(1, id == null ? 0 : id.intValue());
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		// Clearing saved makes a later save() insert the record again, and the database gives it a
		// new id when one is returned.
		saved = false;
		return true;
	}

	/** The name the page is shown and linked under: its name, else its title */
	public String getDisplayName() {
		// A record with name null and title "Home" shows as "Home".
		return name != null ? name : title;
	}

	public boolean isSaved() { return saved; }
	public boolean isDirty() { return dirty; }

	public Integer getId() { return id; }
	public Integer getRecordId() { return id; }
	public void setId(Integer id) { this.id = id; dirty = true; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; dirty = true; }
	public String getLabel() { return title; }
	public void setLabel(String label) { setTitle(label); }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; dirty = true; }
	public String getSlug() { return name; }
	public void setSlug(String slug) { setName(slug); }
	public String getCertName() { return name; }
	public String getKind() { return kind; }
	public void setKind(String kind) { this.kind = kind; dirty = true; }
	public String getType() { return kind; }
	public void setType(String type) { setKind(type); }
	public String getCode() { return kind; }
	public String getStatus() { return enabledState; }
	public void setStatus(String status) { this.enabledState = status; dirty = true; }
	public Integer getChildId() { return jobId; }
	public void setChildId(Integer childId) { this.jobId = childId; dirty = true; }
	public Integer getParentId() { return instructionId; }
	public void setParentId(Integer parentId) { this.instructionId = parentId; dirty = true; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; dirty = true; }
	public String getBody() { return content; }
	public void setBody(String body) { setContent(body); }
	public String getDetails() { return content; }
	public void setDetails(String details) { setContent(details); }
	/**
	 * The length of content in chars, or 0 when content is null.
	 */
	public int getSize() { return content == null ? 0 : content.length(); }
	public String getComment() { return comments; }
	public void setComment(String comment) { this.comments = comment; dirty = true; }
	public String getSummary() { return comments; }
	public void setSummary(String summary) { setComment(summary); }
	public String getDescription() { return comments; }
	public void setDescription(String description) { setComment(description); }
	public Timestamp getCreatedAt() { return createdAt; }
	public void setCreatedAt(Timestamp createdAt) { this.createdAt = createdAt; dirty = true; }
	/**
	 * getPublishedAt reads createdAt and getDate reads updatedAt; setVersion sets jobId and marks
	 * the record dirty through setChildId.
	 */
	public Timestamp getPublishedAt() { return getCreatedAt(); }
	public Timestamp getUpdatedAt() { return updatedAt; }
	public void setUpdatedAt(Timestamp updatedAt) { this.updatedAt = updatedAt; dirty = true; }
	public Timestamp getDate() { return getUpdatedAt(); }
	public Integer getVersion() { return jobId; }
	public void setVersion(Integer version) { setChildId(version); }
	public String getPath() { return name; }
	/**
	 * getFolder, getGroup and getParentPath return kind; getChildPath returns enabledState.
	 */
	public String getFolder() { return kind; }
	public String getGroup() { return kind; }
	public String getParentPath() { return kind; }
	public String getChildPath() { return enabledState; }
	/** The owner is the key of the site the page belongs to */
	public String getOwner() { return attributes; }
	/**
	 * Setting the owner marks the record dirty like the other setters.
	 */
	public void setOwner(String owner) { this.attributes = owner; dirty = true; }

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy is shallow: it shares the connection and copies the saved flag, so saving a
		// copy of a saved record updates the same row.
		return super.clone();
	}
}
