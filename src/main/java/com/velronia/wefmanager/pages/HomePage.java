/*
 * Manages a list of mount holders for network shares, available only at license level 3 or above.
 * A command parameter selects one of three actions: add a holder and test its mount command,
 * remove a holder by id, or mount a holder picked by its list index. Every path ends in the
 * listing, which wraps each holder in a ForwardingHandler and forwards to a view chosen by the
 * operating system. An OS other than Windows, Linux or Mac gets an error view instead, and lower
 * license levels go straight to a separate view.
 */
package com.velronia.wefmanager.pages;

import com.velronia.wefmanager.web2.ActionBase;
import com.velronia.cifs.CifsHolder;
import com.velronia.cifs.CifsMountManager;
import com.velronia.cifs.MountResult;
import com.velronia.util.FileUtils2;
import com.velronia.util.OperatingSystem;
import com.velronia.license.log.PerfLog;
import com.velronia.wefmanager.branding.ForwardingHandler;
import com.velronia.wefmanager.branding.LicenseLimits;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HomePage extends ActionBase {
	private void checkMountResult() {
		// A missing or non-numeric parameter becomes -1 and skips mounting; any other value is
		// used as an index into the holder list, so it has to fall within that list's size.
		int mountedId = FileUtils2.parseIntOrDefault(request.getParameter(unnamed.A.F("")), -1);
		if (mountedId >= 0) {
			List holders = CifsMountManager.requireInstance().getHolders();
			CifsHolder holder = (CifsHolder)holders.get(mountedId);
			MountResult mountResult = CifsMountManager.requireInstance().mountHolder(holder);
			// The error text and the output are each stored only when non-empty, so a silent
			// successful mount leaves neither attribute set.
			if (mountResult.getErrorMessage() != null && mountResult.getErrorMessage().length() > 0) {
				request.setAttribute("errorMsg", mountResult.getErrorMessage());
			}
			if (mountResult.getOutput() != null && mountResult.getOutput().length() > 0) {
				request.setAttribute(unnamed.A.F(""), mountResult.getOutput());
			}
		}
		showHolders();
	}
	
	private void addHolder() {
		String friendlyName = request.getParameter("friendlyName");
		String hostUri = request.getParameter("hostName");
		String userID = request.getParameter("userID");
		String password = request.getParameter("password");
		String fileSystemType = request.getParameter("fileSystemType");
		String mountOptions = request.getParameter("mountOptions");
		String mountToPath = request.getParameter("mountToPath");
		
		// The holder is created or updated before the mount command runs, and the command looks it
		// up by friendly name; file system type and mount options change only when the form sent
		// them.
		CifsHolder holder = CifsMountManager.requireInstance().addOrUpdateHolder(friendlyName, hostUri, userID, password, mountToPath);
		if (fileSystemType != null) {
			holder.setFileSystemType(fileSystemType);
		}
		if (mountOptions != null) {
			holder.setMountOptions(mountOptions);
		}
		StringBuffer testCommand = new StringBuffer();
		StringBuffer stdOut = new StringBuffer();
		StringBuffer stdErr = new StringBuffer();
		int result = CifsMountManager.requireInstance().runMountCommand(friendlyName, testCommand, stdOut, stdErr);
		
		// Exit code 0 marks the holder with status 1; any other code marks status 2 and reports
		// the command, its standard output and its error output in one message.
		if (result == 0) {
			holder.setStatus(1); 
		} else {
			StringBuilder msg = new StringBuilder(unnamed.A.F(""));
			msg.append(testCommand.toString()).append(unnamed.A.F("")).append(stdOut.toString()) .append(unnamed.A.F("")).append(stdErr.toString());
			request.setAttribute("errorMsg", msg.toString());
			holder.setStatus(2);
		}
		showHolders();
	}

	private void showHolders() {
		List cifsMounts = CifsMountManager.requireInstance().getHolders();
		
		List cifsMounts2 = new ArrayList();
		Iterator it = cifsMounts.iterator();
		while(it.hasNext()) {
			CifsHolder mc = (CifsHolder)it.next();
			cifsMounts2.add(new ForwardingHandler(mc));
		}
		
		request.setAttribute(unnamed.A.F(""), cifsMounts2);
		
		// Only the Windows view also receives the list of available drive letters.
		if (OperatingSystem.isWindows()) {
			
					request.setAttribute(unnamed.A.F(""), "windows");
					request.setAttribute(unnamed.A.F(""), CifsMountManager.requireInstance().listAvailableDriveLetters());
					forward(unnamed.A.F(""));
					
		} else if (OperatingSystem.isLinux()) {
			
					request.setAttribute(unnamed.A.F(""), unnamed.A.F("")); 
					forward(unnamed.A.F(""));
		} else if (OperatingSystem.isMac()) {
					request.setAttribute(unnamed.A.F(""), "mac");
					forward(unnamed.A.F(""));
		} else {
					forwardError(unnamed.A.F(""), unnamed.A.F("")); 
		}
	}
	
	private void removeHolder() {
		String id = request.getParameter(unnamed.A.F(""));
		if (id == null) {
			showHolders();
			return;
		}
		// A failed removal is only logged; the holder list is shown either way.
		boolean result = CifsMountManager.requireInstance().removeHolder(id, true);
		if (result == false) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + id);
		}
		showHolders();
	}
	
	@Override
	public boolean process() {
		setResult(unnamed.A.F(""));
		setTable(new String[][] { 
			{ "Home", unnamed.A.F("") }, 
			{ unnamed.A.F(""), response.encodeURL(unnamed.A.F("")) }, 
			{ unnamed.A.F(""), "" } 
			});
		
		int licenseLevel = LicenseLimits.getInstance().getLicenseLevel();
		// Levels below 3 forward here before any command parameter is read.
		if (licenseLevel < 3) {
			forward(unnamed.A.F(""));
			return true;
		}		

		String cmd = request.getParameter(unnamed.A.F(""));
		if (cmd != null && cmd.equals(unnamed.A.F(""))) {
			addHolder();
			return true;
		} else if (cmd != null && cmd.equals(unnamed.A.F(""))) {
			removeHolder();
			return true;
		} else if (cmd != null && cmd.equals(unnamed.A.F(""))) {
			checkMountResult();
			return true;
		}
		
		showHolders();
			
		return true;
	}

}
