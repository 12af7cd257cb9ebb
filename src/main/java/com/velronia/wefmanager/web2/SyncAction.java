/*
 * Shows the entries held by AccessGate. When a specific button parameter is sent, it first adds
 * the posted key as a user and saves the gate. Every request sets a result text and a fixed
 * two-by-two table through ActionBase before either path, and both paths forward to the same page.
 */
package com.velronia.wefmanager.web2;

import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.wefmanager.cache.AccessGate;

import java.util.List;

import unnamed.StringDecoder;

public class SyncAction extends ActionBase {
	@Override
	public boolean process() { 
		super.process();
		
		setResult(StringDecoder.decode(""));
		String[][] table = new String[][] { { "", StringDecoder.decode("") },
				{ StringDecoder.decode(""), StringDecoder.decode("") } };

		setTable(table);
		
		String buttonPressed = request.getParameter(StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		// A missing or different button value only shows the list, so the gate changes only for
		// the expected button value.
		if (buttonPressed == null || !buttonPressed.equals(StringDecoder.decode(""))) {
			showResults();
		} else {
			applyChanges();
		}

		return true;
	}
	
	private void applyChanges() {
		String hashKey = request.getParameter("");
		// Logs the key, the current user name and a description of the request before the gate is
		// changed.
		PerfLog.log3(PerfLog.INFO, this, new StringBuilder(StringDecoder.decode("")).append(hashKey).append(StringDecoder.decode("")).append(dispatcher.getUserName()).append(StringDecoder.decode("")).append(RequestUtils.describeRequest(request)).toString());
		AccessGate.getInstance().addUser(hashKey);
		AccessGate.getInstance().save();
		// The list is read again after the save.
		showResults();
	}
	
	private void showResults() {
		int userState = dispatcher.getUserState();
		List<String> entryList = AccessGate.getInstance().getEntryList();
		
		// The user name is published only for user state 1.
		if (userState == 1) {
			request.setAttribute(StringDecoder.decode(""), dispatcher.getUserName());
		}
		
		request.setAttribute(StringDecoder.decode(""), entryList);
		forward(StringDecoder.decode(""));
	}
}
