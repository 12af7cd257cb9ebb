/*
 * Loads DbRecord rows from a plain SQL statement into a vector and walks them with a cursor index.
 * query or loadAll must run first: until then items is null, size returns -1 and navigation
 * returns false. Each successful query replaces the whole list and moves the cursor back to the
 * first element.
 */
package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.StringCodec;

/**
 * List/container of DbRecord entries
 *
 */
public class OptionList
{

    /**
     * Index into items of the record that current() returns; it is not range-checked.
     */
    protected int           position;
    protected Vector        items;
    protected final boolean active = true;
    protected Connection     connection;

    public OptionList(Connection connection)
    {
        this.connection = connection;
    }

    /**
     * Load all records from database
     * @return number of loaded records
     * @throws SQLException
     */
    public int loadAll() throws SQLException
    {
    	// An empty condition makes query skip the appended clause and run only the base statement.
    	return query("");
    }       

    /**
     * Load from database the records matching the given condition
     * @param condition  -- condition to append, empty for all records
     * @return number of loaded records
     * @throws SQLException
     */
    public int query(String condition) throws SQLException
    {
        // condition must be non-null, and the clause is appended only when it has non-whitespace
        // text. items is replaced only after executeQuery succeeds, so a failing query leaves the
        // earlier list and position in place.
        Statement statement = null;
        ResultSet rs = null;
    
        String sql = StringCodec.decode("");
        if (condition.trim() .length() > 0)
            sql += StringCodec.decode("") + condition;
    
        try
        {
            // executeQuery
            statement = connection.createStatement();
            rs = statement.executeQuery(sql);
            items = new Vector(100, 100);
    
            while (rs.next())
            {
                DbRecord item = new DbRecord(connection);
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

    public int size()
    {
        // Returning -1 tells a list that was never loaded apart from one loaded with zero rows.
        if (items == null)
            return -1;
        else
            return items.size();
    }

    public DbRecord current()
    {
        // On a loaded but empty list, elementAt(0) throws ArrayIndexOutOfBoundsException, so check
        // size first.
        if (items == null)
            return null;
        else
            return (DbRecord)items.elementAt(position);
    }

    public boolean first()
    {
        if (items == null)
            return false;
        else
        {
            position = 0;
            return true;
        }
    }

    public boolean last()
    {
        if (items == null)
            return false;
        else
        {
            // On an empty list this sets position to -1.
            position = items.size() - 1;
            return true;
        }
    }

    public boolean next()
    {
        if (items == null)
            return false;
        else
        {
            // At the end it returns false without moving, so a do/while over next visits each
            // record once, starting from the current one.
            if (position < (items.size() - 1))
            {
                position++;
                return true;
            }
            else
                return false;
        }
    }

    public boolean previous()
    {
        if (items == null)
            return false;
        else
        {
            if (position > 0)
            {
                position--;
                return true;
            }
            else
                return false;
        }
    }

	/**
	 * Appends only when setValues succeeds. items must already exist from a query, or addElement
	 * throws NullPointerException.
	 */
	public boolean add(Integer id, String name, String cat, String label) throws SQLException {
		DbRecord item = new DbRecord(connection);
		if (item.setValues(id, name, cat, label)) {
			items.addElement(item);
			return true;
		}
		else
			return false;
	}

}
