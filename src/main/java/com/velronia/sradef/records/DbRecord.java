/*
 * Maps one database row onto fields and moves it between several forms: a five-field delimited
 * string (parse and toDelimited), a row loaded by a prepared name lookup (findByName), and SQL
 * statements for deleting and counting. The label field holds parent ids as tokens, and joinNames
 * turns them into names by loading one record per id over the same connection. Setters mark the
 * record modified, and release detaches it so later lookups return false without touching the
 * database.
 */
package com.velronia.sradef.records;

import com.velronia.util.ArgumentTokenizer;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.ContentIncluder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import unnamed.StringCodec;

/**
 * Record whose label holds the ids of its parents in tokenized form
 *
 */
public class DbRecord extends PersistentRecord2 {
    public static final String EMPTY = "";

    protected Integer id;
    protected Integer kind;
    protected String category;
    protected boolean loaded;
    protected String name;
    protected Integer parentId;
    protected String childIds;
    protected String path;
    protected String owner;
    protected Integer ownerId;
    protected String siteName;
    protected String details;
    protected String data;
    protected String hash;
    protected String type;


    /**
     * Uses EMPTY as the delimiter, so the split depends on how ArgumentTokenizer treats that
     * delimiter.
     */
    public String parse(String str) {
        return parse(str, EMPTY);
    }

    /**
     * Returns null on success; when fewer than five tokens are found it returns a message that
     * includes the input and leaves every field unchanged. Example: if the tokenizer yields 7, 2,
     * x, y, 3, then id=7, kind=2, category="x", label="y" and rank=3. A token equal to the decoded
     * marker value maps to null, except for kind, which becomes -1. A non-numeric id, kind or rank
     * token throws NumberFormatException.
     */
    public String parse(String str, String delim) {
        String msg = null;

        ArgumentTokenizer at = new ArgumentTokenizer(str, delim, true);
        if (at.countTokens() < 5) {
            msg = StringCodec.decode("") + str;
        } else {
            String EMPTY_VAL = StringCodec.decode("");
            id = at.token(0) .equals(EMPTY_VAL) ?   null : new Integer(at.token(0));
            kind =  at.token(1) .equals(EMPTY_VAL) ? new Integer(-1) : new Integer(at.token(1));
            category = at.token(2) .equals(EMPTY_VAL) ? null : at.token(2);
            label = at.token(3) .equals(EMPTY_VAL) ? null : at.token(3);
            rank = at.token(4) .equals(EMPTY_VAL) ? null : new Integer(at.token(4));
        }
        return msg;
    }
    
	/**
	 * Loads only the first matching row. Returns false without querying when the record is
	 * detached or has no connection.
	 */
	public boolean findByName(String id, String cond) throws SQLException {
		if (detached) {
            return false;
        }
	
        PreparedStatement preStatement = null;
        ResultSet rs = null;

        boolean isLoaded = false;

        if (connection == null) {
            return false;
        }

        // Use a prepared statement
        cond = StringCodec.decode("") + ContentIncluder.normalizeValue(cond);

        // After prefixing and normalizing, the cond text must have a first parameter placeholder
        // for the id.
        try {
            preStatement =  connection.prepareStatement(cond);

		    // A null id is bound as SQL NULL; any other id is lowercased before binding.
		    if (id == null)
                preStatement.setNull(1, java.sql.Types.VARCHAR);
		    else
                preStatement.setString(1, id.toLowerCase());

            // Execute the statement
            rs =  preStatement.executeQuery();

            if (rs.next()) {
                load(rs);
                isLoaded = true;
            }
        }
        catch (SQLException e) {
            // On failure the load flags are cleared before the exception is rethrown, so the
            // record does not look loaded.
            this.loaded = false;
            this.saved = false;
            throw e;
        } finally {

            try {
                if (rs != null)                {
                    rs.close();
                }

                if (preStatement != null) {
                    preStatement.close();
                }

            }
            catch (SQLException ignore) {
            }
        }
        // Reached only when no exception was thrown. loaded becomes true even when no row matched,
        // so callers must check the return value to know whether any fields were filled.
        this.loaded = true;
        this.saved = false;

        return isLoaded;
	}

    /**
     * @return  Strings of names seperated by a delimiter
     * @param delimiter  -- delimiter
     *
     * Label holds the ids in tokenized form, so fetch each name and append
     */
    public String joinNames(String delimiter) {
        // Token 0 of the label is never looked up. Tokens 1 onward are each loaded as a separate
        // record, the names found are joined, and this record's own name comes last. Example:
        // delimiter "/" and tokens 0, 4, 9, where 4 and 9 name A and B, give "A/B/" followed by
        // the own name.
        StringBuffer sb = new StringBuffer();
        
        ArgumentTokenizer at = new ArgumentTokenizer(this.label, StringCodec.decode(""));
        for (int index = 1; index < at.countTokens(); index++) {
            DbRecord r = new DbRecord(this.connection);
            try {
                // A failed lookup is logged and that id is skipped, so the result holds only the
                // names that loaded. A non-numeric token throws NumberFormatException, which this
                // catch does not handle.
                if ( r.findById(new Integer( at.token(index) ) )) {
                	if (sb.length() > 0)
                		sb.append(delimiter);
                			sb.append(r.getName());
                }
            } catch (SQLException e) {
            	PerfLog.logException(PerfLog.ERROR, this, e.getMessage(), e);
            }
        }        
        // The delimiter goes in only when earlier names exist, so a record with no resolved
        // parents returns just its own name.
        if (sb.length() > 0)
    		sb.append(delimiter);
        sb.append(this.getName());
        return sb.toString();
    }

	public DbRecord() {
	}

	@Override
	public boolean delete() throws SQLException {
		// The statement is built from the decoded prefix and this id. id must be non-null, or
		// intValue throws NullPointerException before any SQL runs. This statement runs first,
		// then the superclass delete.
		String cond = StringCodec.decode("") + id.intValue();

		Statement statement = null;
		statement = connection.createStatement();
		statement.executeUpdate(cond);
		statement.close();
		return super.delete();
	}

    /**
     * Releases this Record from current connection  
     */
    public void release() {
        // With the connection cleared and detached set, findByName returns false at once from then
        // on.
        this.connection = null;
        this.detached = true;
    }
    
    /**
     * Counts number of records by pk value 
     */

    public int count() {
    	// When the query fails, the exception is logged and 0 is returned, so a failure reads the
    	// same as no matching rows.
    	NameQuery c = new NameQuery(this.connection);
        try {
            return c.countRows(StringCodec.decode("") + id.intValue());
        } catch (SQLException e) {
        	PerfLog.logException(PerfLog.ERROR, this, e.getMessage(), e);
        }
        return 0;
    }

    
	public DbRecord(Connection c) {
		super(c);
	}

	public String toDelimited(String delim) {
		StringBuffer sb = new StringBuffer();
		String EMPTY_VAL = StringCodec.decode("");

		// Writes the same five fields that parse reads, in the same order, with the delimiter
		// after each one, the last included. A null field becomes the decoded marker value, which
		// parse turns back into null (or into -1 for kind).
		sb.append(id == null ? EMPTY_VAL : id.toString()) .append(delim);
		sb.append(kind == null ? EMPTY_VAL : kind.toString()) .append(delim);
		sb.append(category == null ? EMPTY_VAL : category.toString()) .append(delim);
		sb.append(label == null ? EMPTY_VAL : label) .append(delim);
		sb.append(rank == null ? EMPTY_VAL : rank.toString()) .append(delim);
		return sb.toString();
	}

	/**
	 * Delegates to save and behaves exactly as save does.
	 */
	public boolean insert() throws SQLException {
		return save();
	}

	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; modified = true; }
	public Integer getKind() { return kind; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; modified = true; }
	public Integer getParentId() { return parentId; }
	public void setParentId(Integer parentId) { this.parentId = parentId; modified = true; }
	public String getChildIds() { return childIds; }
	public void setChildIds(String childIds) { this.childIds = childIds; modified = true; }
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; modified = true; }
	public String getOwner() { return owner; }
	public void setOwner(String owner) { this.owner = owner; modified = true; }
	public void setOwnerId(Integer ownerId) { this.ownerId = ownerId; modified = true; }
	public String getSiteName() { return siteName; }
	public void setSiteName(String siteName) { this.siteName = siteName; modified = true; }
	public String getDetails() { return details; }
	public void setDetails(String details) { this.details = details; modified = true; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; modified = true; }
	public String getHash() { return hash; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; modified = true; }

}
