/*
 * Loads EditorEntry rows from a query into a Vector and keeps an index into it. loadQuery, or
 * loadAll, must run before navigation: until then rows is null and the navigation methods return
 * false. Each move keeps index within the list bounds and returns false at an edge. add saves a
 * new entry through EditorEntry and appends it to the loaded rows.
 */
package com.velronia.sradef.records;

import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/** Cursor over EditorEntry rows loaded from the database */
public class RecordCursor {
    
    protected final boolean enabled = true;
    protected Vector rows;		// Vector of EditorEntry objects	
    protected Connection connection;
    /**
     * Position in rows; loadQuery resets it to 0.
     */
    protected int index;	// Current row
    
    public RecordCursor(Connection connection) {
        this.connection = connection;
    }

    public boolean first() {
        if (rows == null) {
            return false;
        }
        index = 0;
        return true;
    }
    
    public boolean next() {
        if (rows == null) {
            return false;
        }
        // Stops on the last element: with 3 rows and index 2, this returns false and index stays
        // 2.
        if (index < rows.size()-1) {
            index++;
            return true;
        } else {
            return false;
        }
    }

    public boolean last() {
        if (rows == null) {
            return false;
        }
        // Jumps to the final position, size minus one.
        index = rows.size() - 1;
        return true;
    }
    
    public boolean previous() {
        if (rows == null) {
            return false;
        }
        if (index > 0) {
            index--;
            return true;
        } else {
            return false;
        }
    }

    public int size() {
        // Returns -1 before any load, so callers can tell "not loaded" apart from a query that
        // found no rows.
        return ((rows != null) ? rows.size() : -1);
    }
    
    public EditorEntry current() {
        // Returns null only before a load; otherwise returns the element at index.
        return ((rows == null) ? null : ((EditorEntry)rows.elementAt(index)));
    }
    
    public int loadAll() throws SQLException {
        // Passes an empty clause, so loadQuery runs the base query with nothing appended.
        return loadQuery(StringDecoder.decode(""));
    }
    
    public int loadQuery(String query) throws SQLException {
        // Lookin' for more than one match
        Statement statement = null;
        ResultSet rs = null;
        String sqlString = StringDecoder.decode("");
        // The clause is appended only when it is non-blank, so an all-whitespace string is treated
        // like an empty one.
        if (query.trim().length() > 0) {
            sqlString = sqlString + StringDecoder.decode("") + query;
        }
        try {
            statement = connection.createStatement();
            rs = statement.executeQuery(sqlString);
            EditorEntry row;

            // Each load replaces the previous rows; the Vector starts with capacity 100 and grows
            // by 100.
            rows = new Vector(100, 100);
            
            while (rs.next()) {
                row = new EditorEntry(connection);
                // Each row becomes its own EditorEntry, sharing this cursor's connection.
                row.populate(rs);
                rows.addElement(row);
            }
        } catch (SQLException ex) {
            throw ex;
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex1) {}
        }
        // Every load starts at the first row.
        index = 0;
        return rows.size();
    }

    /** 
     * Add an EditorEntry record to the collection of records managed by 
     * this cursor. Returns true if the parameters were valid and a record 
     * could be added -- false otherwise.
     */
    public boolean add(Integer id, String label, String value) throws SQLException {
        // The entry is appended to rows only when its save reports success.
        EditorEntry row = new EditorEntry(connection);
        if (row.save(id, label, value)) {
            rows.addElement(row);
            return true;
        } else {
            return false;
        }
    }
    
}
