/*
 * Converts a setting between its fields and a five-field delimited string, and loads one setting
 * from a prepared query bound to a group and a name. parse and toDelimited use the same field
 * order (id, name, group, label, sortOrder), so the output of one can be fed to the other.
 * findByKey logs SQL failures instead of throwing, and its return value tells whether a row was
 * loaded.
 */
package com.velronia.sradef.records;

import com.velronia.util.ArgumentTokenizer;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.ContentIncluder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import unnamed.StringCodec;

public class Setting extends SettingBase 
{

    /**
     * Resurrect object
     */

    public String parse(String str, String delim)
    {
        String msg = null;
    
        // Returns null on success; when fewer than five tokens appear it returns a message holding
        // the input and leaves the fields unchanged. Example: tokens 3, color, ui, Color, 10 give
        // id=3, name="color", group="ui", label="Color" and sortOrder="10", kept as text. A
        // non-numeric id token throws NumberFormatException.
        ArgumentTokenizer at = new ArgumentTokenizer(str, delim, true);
        if (at.countTokens() < 5)
        {
            msg = StringCodec.decode("") + str;
        }
        else
        {
            String EMPTY_VAL =  StringCodec.decode("");
            id = at.token(0) .equals(EMPTY_VAL) ?   null : new Integer(at.token(0));
            name =  at.token(1) .equals(EMPTY_VAL) ? null : at.token(1);
            group = at.token(2) .equals(EMPTY_VAL) ? null : at.token(2);
            label = at.token(3) .equals(EMPTY_VAL) ? null : at.token(3);
            sortOrder = at.token(4) .equals(EMPTY_VAL) ? null : at.token(4);
        }
        return msg;
    }

	public String toDelimited(String delim) 	            
	{
	    StringBuffer sb = new StringBuffer();
	
	    String EMPTY_VAL =  StringCodec.decode("");
	
	    // Every field, the last included, is followed by delim; a null field becomes the decoded
	    // marker value, which parse maps back to null.
	    sb.append(id == null ?  EMPTY_VAL : id.toString()) .append(delim);
	    sb.append(name ==  null ? EMPTY_VAL : name) .append(delim);
	    sb.append(group ==  null ? EMPTY_VAL : group) .append(delim);
	    sb.append(label ==  null ? EMPTY_VAL : label) .append(delim);
	    sb.append(sortOrder ==  null ? EMPTY_VAL : sortOrder.toString()) .append(delim);
	
	    return sb.toString();
	}

	
	/**
     * Constructor
     */
	public Setting(Connection connection)
    {
        super(connection);
    }
	public Setting() {};
	/**
	 * Loads the Setting returned by the given query.
	 * 
	 * @param group -- value bound to the first query parameter
	 * @param cond -- query to run
	 * @param nm -- value bound to the second query parameter
	 */
	public boolean findByKey(String group, String cond, String nm) 
	{
	    // A disabled setting, or one without a connection, returns false before any statement is
	    // prepared.
	    if (disabled)
	        return false;
	
	    PreparedStatement preStatement = null;
	    ResultSet rs = null;
	
	    // Use a prepared statement
	    cond = StringCodec.decode("") + ContentIncluder.normalizeValue(cond);
	
	    boolean isLoaded = false;
	
	    if (connection == null)
	        return false;
	
	    try
	    {
	        // The statement needs two parameters: group binds to the first and nm to the second,
	        // each as SQL NULL when null. Unlike DbRecord.findByName, the values are bound without
	        // lowercasing.
	        preStatement = connection.prepareStatement(cond);
	
	        if (group == null)
	            preStatement.setNull(1, java.sql.Types.VARCHAR);
	        else
	            preStatement.setString(1, group);
	
	        if (nm == null)
	            preStatement.setNull(2, java.sql.Types.VARCHAR);
	        else
	            preStatement.setString(2, nm);
	
	        // Execute the statement
	        rs = preStatement.executeQuery();
	
	        // Only the first row is loaded.
	        if (rs.next())
	        {
	            load(rs);
	            isLoaded = true;
	        }
	    }
	    catch (SQLException e)
	    {
	        // The exception is logged, not rethrown, so the method goes on and returns false.
	        this.fetched = false;
	        this.dirty = false;
	        PerfLog.logException(PerfLog.ERROR, this, e.getMessage(), e);
	    }
	    finally
	    {
	        try
	        {
	            if (rs != null)
	                rs.close();
	
	            if (preStatement != null)
	                preStatement.close();
	
	        }
	        catch (SQLException ignore)
	        {
	        }
	    }
	    // Runs on every path, including after a logged failure, so fetched is true on return; the
	    // return value tells whether any fields were loaded.
	    this.fetched = true;
	    this.dirty = false;
	
	    return isLoaded;
	
	}

	

}
