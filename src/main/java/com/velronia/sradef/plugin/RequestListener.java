/*
 * Callback contract that ListenerRegistry forwards to. onAccess and onLookup may throw
 * SQLException, which the registry passes straight to its caller, while onUpdate declares no
 * checked exception.
 */
package com.velronia.sradef.plugin;

import com.velronia.sradef.records.ShareTicket;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

public interface RequestListener {
	void onAccess(String folderName, boolean doFiles, Connection con, HttpServletRequest req) throws SQLException;
	void onUpdate(Connection con, HttpServletRequest req, ShareTicket ticket, ShareTicket tkFolder, String tableKey, String update, String tagName, String oldValue, String newValue);
	void onLookup(final String folderName, final boolean doFiles, final Connection con, final HttpServletRequest req) throws SQLException ;
}
