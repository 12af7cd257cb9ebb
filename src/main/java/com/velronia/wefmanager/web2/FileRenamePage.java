/*
 * Handles an upload page: when the command parameter matches, it saves the uploaded file under the
 * home path, renames the first saved file to a fixed name, and writes two settings, one read from
 * the map that the upload call receives. Messages from the rename and the settings steps are
 * gathered into one text and sent to an error view; with no messages the success view is shown.
 * Any other command shows the page unchanged.
 */
package com.velronia.wefmanager.web2;

import com.velronia.errors.CodedException;
import com.velronia.util.SettingsFile;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.action.FileUploadAction;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.model.MediaFileInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

public class FileRenamePage extends FileUploadAction {

	/* ---------------------------------------------
		The commands
	   --------------------------------------------- */
	private void showUnchanged() {
		forward(StringDecoder.decode(""));
	}

	/**
	 * Saves the uploaded file under a fixed name and stores the given settings
	 */
	private void replaceUpdateFile() {
		String newPath = AppConfig.getInstance().getHomePath(true) + StringDecoder.decode("");
		StringBuffer msg = new StringBuffer();
		Map cb = new HashMap(3);
		List mediaList;
		try {
			// If saving fails, the error is logged and the method returns without forwarding to
			// any view.
			mediaList = saveUploadedFiles(request, "", "", newPath, cb);
		} catch (CodedException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			return ;
		}
		// With no saved files a message is added, but the settings below are still written.
		if (mediaList.size() < 1) {
			msg.append(StringDecoder.decode(""));
		} else {
			// Only the first saved file is renamed; any others keep their saved names.
			File f = new File(((MediaFileInfo)mediaList.get(0)).getPath());
			if (!f.renameTo(new File(newPath, StringDecoder.decode("")))) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
				msg.append(StringDecoder.decode(""));
			}
		}

		// Null means both writes succeeded; the first failed write returns its message and skips
		// the second.
		String errorStr = checkMailConfig((String)cb.get(StringDecoder.decode("")) );
		if (errorStr != null) {
			msg.append(errorStr);
		}
		if (msg.length() == 0) {
			forward(StringDecoder.decode(""));
		} else {
			forwardError(StringDecoder.decode(""), msg.toString());
		}
	}

	private String checkMailConfig(String calbackURL ) {
		SettingsFile settings = new SettingsFile();
		boolean isOK = settings.setSetting(StringDecoder.decode(""), StringDecoder.decode(""), true);
		if (!isOK) {
			return StringDecoder.decode("");
		}
		isOK = settings.setSetting(StringDecoder.decode(""), calbackURL, true);
		if (!isOK) {
			return StringDecoder.decode("");
		}
		return null;
	}

	/* ---------------------------------------------
		The main calling method
	   --------------------------------------------- */
	@Override
	public boolean process() {
		// Access level 2 or higher adds an extra request attribute before either command runs.
		if (dispatcher.getAccessLevel() >= 2) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		String command = request.getParameter(StringDecoder.decode(""));

		if (command != null && command.equalsIgnoreCase(StringDecoder.decode(""))) {
			replaceUpdateFile();
		} else {
			showUnchanged();
		}

		return true;
	}

}
