/*
 * Holds a process-wide list of RequestListener objects and forwards access, update and lookup
 * notifications to each one in registration order. A listener's exception is not caught here. It
 * ends the loop, so later listeners are skipped, and fireAccess and fireLookup pass SQLException
 * to the caller.
 */
package com.velronia.sradef.plugin;

import com.velronia.sradef.records.ShareTicket;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ListenerRegistry {
	/**
	 * Duplicates are kept, so registering the same listener twice makes it fire twice per event.
	 */
	public void register(RequestListener listener  ) {
		listeners.add(listener);
	}
	private ListenerRegistry() {}
	public static ListenerRegistry getInstance() {
		if(instance==null) {
			instance = new ListenerRegistry();
		}
		return instance;
	}
	private static ListenerRegistry instance = null;
	List<RequestListener> listeners = new ArrayList<RequestListener>(5);
	public void fireAccess(final String folderName, final boolean doFiles, final Connection con, final HttpServletRequest req) throws SQLException {
		for(int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onAccess(folderName, doFiles, con, req);
		}
	}
	public void fireUpdate(final Connection con, final HttpServletRequest req, final ShareTicket ticket, ShareTicket tkFolder, String tableKey, String update, String tagName, String oldValue, String newValue) {
		for(int i=0; i < listeners.size(); i++) {
			listeners.get(i).onUpdate(con,req,ticket,tkFolder,tableKey,update,tagName,oldValue,newValue);
		}
	}
	public void fireLookup(final String folderName, final boolean doFiles, final Connection con, final HttpServletRequest req) throws SQLException {
		for(int i=0;i < listeners.size(); i++) {
			listeners.get(i).onLookup(folderName, doFiles, con, req);
		}
	}
	
}
