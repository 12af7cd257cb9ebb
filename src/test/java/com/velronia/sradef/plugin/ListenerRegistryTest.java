/*
 * Registers one listener on the shared ListenerRegistry and fires an access event and a lookup
 * event to see that each lands in its own callback.
 */
package com.velronia.sradef.plugin;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.velronia.sradef.records.ShareTicket;

/** A registered listener hears each event through the callback of the same name */
public class ListenerRegistryTest {

	@Test
	public void eachEventReachesItsOwnCallback() throws Exception {
		final StringBuilder heard = new StringBuilder();
		ListenerRegistry.getInstance().register(new RequestListener() {
			// Each callback appends its event name and folder, so the final string records which
			// callbacks ran and in what order.
			public void onAccess(String folderName, boolean doFiles, Connection con, HttpServletRequest req) {
				heard.append("access ").append(folderName).append(' ');
			}

			public void onLookup(String folderName, boolean doFiles, Connection con, HttpServletRequest req) {
				heard.append("lookup ").append(folderName).append(' ');
			}

			public void onUpdate(Connection con, HttpServletRequest req, ShareTicket ticket, ShareTicket tkFolder, String tableKey, String update, String tagName, String oldValue, String newValue) {
			}
		});
		// Connection and request are null, and the callbacks here never touch them.
		ListenerRegistry.getInstance().fireAccess("site1", true, null, null);
		ListenerRegistry.getInstance().fireLookup("site2", false, null, null);
		assertEquals("access site1 lookup site2 ", heard.toString());
	}
}
