/*
 * Runs a query, wraps each returned row in an EntryFormatter, and keeps the rows in a vector with
 * a cursor over them. query replaces the vector and puts the cursor back at 0. first, last, next
 * and previous move the cursor, and current reads the row under it. Until query has run, rows is
 * null: navigation returns false, current returns null and size returns -1. add appends to the
 * vector that query created.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * The class to maintain the mapping between a Query query(String) and returned rows.
 */

public class RecordSet3 {
    protected Vector rows;
    /**
     * Cursor into rows, reset to 0 by each query.
     */
    protected int index;
    protected Connection connection;
    protected final boolean enabled = true;

    public RecordSet3(Connection connection) {
        this.connection = connection;
    }

    public boolean previous() {
        if (rows == null) return false;
        if (index > 0) {
            index--;
            return true;
        }
        return false;
    }

    /**
     * Runs {@link #query(String)} with an empty condition.
     */
    public int queryAll()
            throws java.sql.SQLException {
        return query("");
    }

    /**
     * Adds a row to the list and returns true. On failure returns false.
     *
     * @see EntryFormatter#populate
     */
    public boolean add(String notes, Integer size, String comment, Integer version, String summary, String label)
            throws java.sql.SQLException {
        EntryFormatter row = new EntryFormatter(connection);
        if (row.populate(notes, size, comment, version, summary, label)) {
            rows.addElement(row);
            return true;
        }
        return false;
    }

    public boolean last() {
        if (rows == null) return false;
        index = rows.size() - 1;
        return true;
    }

    public boolean next() {
        if (rows == null) return false;
        // Stops at the last row: with 3 rows, next at index 2 returns false and the index stays 2.
        if (index < rows.size() - 1) {
            index++;
            return true;
        }
        return false;
    }

    public boolean first() {
        if (rows == null) return false;
        index = 0;
        return true;
    }

    public int query(String se)
            throws java.sql.SQLException {
        Statement stmt = null;
        ResultSet rs = null;
        String fixedPart = StringDecoder.decode("");
        String sql = fixedPart;
        // The caller's condition is appended verbatim after a second decoded fragment, and only
        // when it is not blank, so queryAll's empty string runs the fixed part alone.
        if (se.trim().length() > 0) {
            sql += StringDecoder.decode("");
            sql += se;
        }
        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            // Starts with 100 slots and grows by 100. It replaces earlier rows only after
            // executeQuery succeeds, so a failing query leaves the previous rows and cursor in
            // place.
            this.rows = new Vector(100, 100);
            while (rs.next()) {
                EntryFormatter row = new EntryFormatter(connection);
                // Each EntryFormatter copies the row that rs is currently on.
                row.loadFromResultSet(rs);
                this.rows.addElement(row);
            }
        } catch (java.sql.SQLException e) {
            throw e;
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (rs != null) rs.close();
            } catch (java.sql.SQLException ignore) {
            }
        }
        // Returns the number of rows loaded, which can be 0.
        this.index = 0;
        return this.rows.size();
    }

    public EntryFormatter current() {
        if (rows == null) return null;
        return (EntryFormatter) rows.elementAt(index);
    }

    /**
     * Returns the current size of the list.
     */
    public int size() {
        // Returning -1 separates "never queried" from an empty result, which returns 0.
        if (rows == null) return -1;
        return rows.size();
    }
}
