package com.velronia.sradef.records;

import java.sql.Connection;

/**
 * Editor entry record
 *
 */
public class EditorEntry extends DbRecord2 {
    public static final String EDITOR_TYPE = "FormattedEditor";
				
	protected boolean dirty;
	
	public EditorEntry()
	{
		super();
	}

	/**
	 * Attaches this record to the given connection
	 */
	public void attach(Connection connection)
	{
		this.connection = connection;
		this.disabled = false;
	}

	/**
	 * Removes the connection from this record
	 */
	public void detach()
	{
		this.connection = null;
		this.disabled = true;
	}

	public void setDirty(boolean dirty)		{ this.dirty = dirty; }
	public boolean isDirty()			{ return this.dirty; }


	/**
     * Constructor
     */
	public EditorEntry(Connection connection)
    {
        super(connection);
    }
}
