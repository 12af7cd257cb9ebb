/*
 * Keeps the same cursor-over-vector design as the DbRecord list, but loads each row into a
 * TableRecord. query fills items, sets position to 0 and returns the row count; before any query,
 * size returns -1 and navigation returns false. add builds a record and appends it to the loaded
 * list only when setValuesAndUpdate reports success.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

import unnamed.StringCodec;

/**
 * List/container of TableRecord entries
 *
 */ 

public class RecordList3 {

    /**
     * Current cursor index: first, last, next and previous move it, and query resets it to 0.
     */
    protected int           position;
    protected Vector        items;
    protected Connection     connection;
    protected final boolean active = true;
    
	public int size() {
		// -1 means no query has run yet.
		if (items == null)
			return -1;
		else
			return items.size();
	}
	
	public TableRecord current() {
		// Throws ArrayIndexOutOfBoundsException when the loaded list is empty or position is -1.
		if (items == null)
			return null;
		else
			return (TableRecord)items.elementAt(position);
	}
	
    public boolean first() {
        if (items == null)
            return false;
        else {
            position = 0;
            return true;
        }
    }
    
    public boolean last() {
        if (items == null)
            return false;
        else {
            // Becomes -1 when the list is empty.
            position = items.size() - 1;
            return true;
        }
    }
    
    public boolean add(String fk, String name, String group, String label, 
			Integer width, String style, 
			String cssAttribs, Timestamp cTime, Timestamp uTime, 
			Integer creator, String description) throws SQLException {
    	TableRecord item = new TableRecord(connection);
    	// items must already have been created by query or loadAll; the record joins the list only
    	// after setValuesAndUpdate returns true.
    	if (item.setValuesAndUpdate(fk, name, group, label, 
				width, style, 
				cssAttribs, cTime, uTime, 
				creator, description)) {
    		items.addElement(item);
    		return true;
    	}
    	else
    		return false;
    }
    public int loadAll() throws SQLException {
    	// An empty condition runs the base statement on its own.
    	return query("");
    }
    
    public boolean next() {
        if (items == null)
            return false;
        else {
            // Stops at the last index and returns false there without moving.
            if (position < (items.size() - 1)) {
                position++;
                return true;
            } else
                return false;
        }
    }
    
    
    
    /**
     * Load from database the records matching the given condition; an empty condition loads all
     * @return number of loaded records
     * @throws SQLException
     */
    public int query(String condition) throws SQLException
    {
        Statement statement = null;
        ResultSet rs = null;
    
        // A null condition throws NullPointerException at trim; a blank one adds no clause.
        String sql = StringCodec.decode("");
        if (condition.trim() .length() > 0)
            sql += StringCodec.decode("") + condition;
    
        try
        {
            statement = connection.createStatement();
            rs = statement.executeQuery(sql);
            // The new vector is created only after the query returns, so a failed query keeps the
            // previous contents.
            items = new Vector(100, 100);
    
            while (rs.next())
            {
                TableRecord item = new TableRecord(connection);             
                item.load(rs);
                items.addElement(item);
    
            }
        }
        catch (SQLException e)
        {
            throw e;
        }
        finally
        {
            try
            {
                if (statement != null)
                    statement.close();
                if (rs != null)
                    rs.close();
            }
            catch (SQLException _ex)
            {
            }
        }
        position = 0;
        return items.size();
    }
    
    
    public boolean previous() {
        if (items == null)
            return false;
        else {
            if (position > 0) {
                position--;
                return true;
            } else
                return false;
        }
    }
	
    public RecordList3(Connection connection)
    {
        this.connection = connection;
    }
    
}
