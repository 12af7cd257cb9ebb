package com.velronia.wefmanager.cache;

import com.velronia.sradef.build.UpdateTask;
import com.velronia.util.FileUtils2;

import java.io.File;

import unnamed.StringDecoder;

/**
 * <p>This class migrates the legacy settings into UpdateTask Settings</p>
 *
 */
public class SettingsMigrator {
	
	
	public static void migrateLegacySettings() {

		// Use default values first
		int version = 1634;

		try {
			File ls = new File(StringDecoder.decode(""));
			if (ls.exists()) {
				// Found; read the new version and delete the file
				String contents = FileUtils2.readText(ls);
				version = Integer.parseInt(contents.trim());
				ls.delete();
			}
		} catch (Throwable ignore) {
		}
		
		UpdateTask.getInstance().setCompany(StringDecoder.decode(""));
		UpdateTask.getInstance().setLicenseKey(StringDecoder.decode(""));
		UpdateTask.getInstance().setLatestVersion(version);
	}
	

}
