package com.velronia.sradef.records;

import com.velronia.license.log.PerfLog;

import java.sql.Connection;
import java.sql.SQLException;

import unnamed.StringCodec;

/**
 * List/container of Editor Records.
 * 
 */

public class EditorList extends RecordCursor {

	public EditorList(Connection connection) {
		super(connection);
	}

	
    /**
     * Returns true when no editor entry exists, otherwise whether the name of the
     * first editor entry matches the blank value.
     */
    public boolean containsEditor() {
        if (this.size() == 0)
        	return true;
		
		do {
    		if (this.current().getType().equals(EditorEntry.EDITOR_TYPE)) {
    			return this.current().getName() .equalsIgnoreCase(StringCodec.decode(""));
    		}
		} while (this.next()) ;
		return true;
    }

    /**
     * Update Editor to blank name.
     */
	public void updateEditor(boolean makeBlank, Connection connection, Integer recordId) {
        EditorEntry editor = null;
		if (this.size() == 0)    		
    	{
    		// No Editor Record exists, so save one
    		editor = new EditorEntry(connection);   // Attach it to current connection for this session
    		editor.setType(EditorEntry.EDITOR_TYPE);
    		editor.setName(makeBlank ? "" : StringCodec.decode(""));
    		editor.setRecordId(recordId);
    		
    		try {
    			editor.insert();
    			this.rows.add(editor);			
				
				editor.detach();	// Remove connection
			} catch (SQLException e) {
	        	PerfLog.log(PerfLog.ERROR, this, e.getMessage());
			}
    		return;
    	}
		do {
    		if (this.current().getType().equals(EditorEntry.EDITOR_TYPE)) {
    			String nameToSave = makeBlank ? "" : StringCodec.decode("");
    			if (!this.current().getName().equalsIgnoreCase(nameToSave)) {
    				this.current().attach(connection);	// Attach this record to the current connection
        			this.current().setName(nameToSave);
        			try {
        				this.current().update();
					} catch (SQLException e) {
						PerfLog.logException(PerfLog.ERROR, this, e.getMessage(), e);
					}
					this.current().detach();	// Remove connection
	    			return;
    			}
    			return;	// The editor record already has the name
    		}
		} while (this.next()) ;

    	// No Editor Record was updated, so save a new one
		editor = new EditorEntry(connection);		// Attach it to current connection for this session
		editor.setType(EditorEntry.EDITOR_TYPE);
		editor.setName(makeBlank ? "" : StringCodec.decode(""));
		editor.setRecordId(recordId);
		
		try {
			editor.insert();
			this.rows.add(editor);
			
			editor.detach();	// Remove connection
		} catch (SQLException e) {
        	PerfLog.log(PerfLog.ERROR, this, e.getMessage());
		}

	}

	
	
	
}
