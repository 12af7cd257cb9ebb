/*
 * Database record with a timestamp. save stamps the current time when none is set, and turns a
 * SQLException into a logged false return. parse and toDelimited move the four fields (recordId,
 * label, description, timestamp) to and from delimited text. findBy loads the first row that
 * matches a name and, when one is given, a user name. The named setters write to only two fields,
 * label and description.
 */
package com.velronia.sradef.records;

import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/** Database record that carries a timestamp */
public class TimestampedRecord extends DatabaseRecord {
    /** Sets the timestamp if it is missing, then saves the record */
    @Override
    public boolean save() {
        // The timestamp is set only when missing, so a value from parse or from the database
        // survives.
        try {
            if (timestamp == null) {
                timestamp = new Timestamp(System.currentTimeMillis());
            }
            return super.save();
        } catch (SQLException ex) {
            // Logs the error and falls through to return false, so callers get no exception.
            PerfLog.log2(PerfLog.ERROR, this, ex.getMessage(), ex);
        }
        return false;
    }
    
    public TimestampedRecord() {}
    
    public TimestampedRecord(Connection connection) {
        super(connection);
    }
    
    /**
     * Fill the fields from delimited text. Returns a message when the text
     * holds fewer than four fields, otherwise null.
     */
    public Object parse(String data, String delimiter) {
        
        // Tokens 0 to 3 are mapped in order to recordId, label, description and timestamp.
        ArgumentTokenizer list = new ArgumentTokenizer(data, delimiter);
        
        // With fewer than four tokens the fields are left untouched, and the returned message has
        // the raw input appended.
        if (list.countTokens() < 4) {
            return StringDecoder.decode("") + data;
        }
        
        // A token equal to this sentinel becomes null in the matching field.
        String zeroStr = StringDecoder.decode("");
        
        // A non-numeric first token makes the Integer constructor throw NumberFormatException.
        recordId = list.getToken(0).equals(zeroStr) ? null : new Integer(list.getToken(0));
        label = list.getToken(1).equals(zeroStr) ? null : list.getToken(1);
        description = list.getToken(2).equals(zeroStr) ? null : list.getToken(2);
        // The timestamp token is turned into epoch milliseconds by FileUtils2.parseMillis.
        timestamp = list.getToken(3).equals(zeroStr) ? null : new Timestamp(FileUtils2.parseMillis(list.getToken(3)));
        return null;
    }
    
    /**
     * Each field is followed by the delimiter, the last one too: recordId 7, label a, description
     * b and timestamp t with delimiter | give 7|a|b|t| followed by nothing else.
     */
    public String toDelimited(String delimiter) {
        StringBuffer buf = new StringBuffer();
        
        String emptyStr = StringDecoder.decode("");
        
        buf.append(recordId == null ? emptyStr : recordId.toString()).append(delimiter);
        buf.append(label == null ? emptyStr : label).append(delimiter);
        buf.append(description == null ? emptyStr : description).append(delimiter);
        buf.append(timestamp == null ? emptyStr : timestamp.toString()).append(delimiter);
        
        return buf.toString();
    }
    
    public boolean findBy(String userName, String name) throws SQLException {
        
        // Returns false at once for read-only records, without a query.
        if (readOnly) {
            return false;
        }
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        String sqlString = StringDecoder.decode("");
        // The user filter applies only to a non-null, non-empty user name.
        boolean byUser = userName != null && !userName.isEmpty();
        if (byUser) {
            // The added placeholder becomes parameter 2, after the name at parameter 1.
            sqlString = sqlString + StringDecoder.decode("") + "?";
        } else {
            sqlString = sqlString + StringDecoder.decode("");
        }
        
        boolean isFound = false;
        
        // Checked after the SQL is built, but before any statement is prepared.
        if (connection == null) {
            return false;
        }

        try {
            pstmt = connection.prepareStatement(sqlString);
            if (name == null) {
                pstmt.setNull(1, java.sql.Types.VARCHAR);
            } else {
                pstmt.setString(1, name);
            }
            if (byUser) {
                pstmt.setString(2, userName);
            }
            rs = pstmt.executeQuery();
            // Only the first matching row is loaded.
            if (rs.next()) {
                populate(rs);
                isFound = true;
            }
        } catch (SQLException ex) {
            // On failure both flags are cleared before the rethrow.
            persisted = false;
            changed = false;
            throw ex;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException ex1) {
            }
        }
        // Set whether or not a row matched; isFound tells the two apart.
        persisted = true;
        changed = false;
        return isFound;
    }
    
    /** Loads the record of the tenant with the given file name */
    public boolean load(String tenant, String fileName) throws SQLException {
        // The tenant acts as the user filter, so an empty or null tenant searches by file name
        // alone.
        return findBy(tenant, fileName);
    }

    public String getName() {
        return label;
    }

    /**
     * getName and getFileName both read label.
     */
    public String getFileName() {
        return label;
    }

    /**
     * setFileName and setSiteId both write label, and setTenant and setValue both write
     * description, so each pair overwrites the other.
     */
    public void setFileName(String fileName) {
        setLabel(fileName);
    }

    public void setTenant(String tenant) {
        setDescription(tenant);
    }

    public void setValue(String value) {
        setDescription(value);
    }

    public void setSiteId(String siteId) {
        setLabel(siteId);
    }

}
