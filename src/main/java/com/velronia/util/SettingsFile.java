package com.velronia.util;

import com.velronia.license.log.PerfLog;
import com.velronia.tasks.Task;
import com.velronia.tasks.TaskScheduler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Class used to read and write to the properties file that keeps track of all the configurable options used by the program.
 *
 */
public class SettingsFile {

	private static File settingsFile = new File("", unnamed.A.F(""));
	// Key used to put the info in System properties
	private static String lastModifiedKey = "";

	/**
	 * Returns true if the file was modified and it was actually reloaded
	 */
	public boolean reloadIfStale() {
		if(!this.isStale())
			return false;
		
		loadIntoSystemProperties();
		return true;
	}

	public SettingsFile() {
	}

	public String getSetting(String key) {
		Properties props = new Properties();

		if (!fileExists()) {
			return null;
		}

		try {
			InputStream is = new BufferedInputStream(new FileInputStream(settingsFile));
			props.load(is);
			is.close();

		} catch (Throwable t) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + t.getClass().getName() + unnamed.A.F("") + t.getMessage());
			return null;
		}

		return props.getProperty(key);
	}

	public void initialize() {
		if (!fileExists()) {
			if(new File("", unnamed.A.F("")).exists()){
				PerfLog.log3(PerfLog.WARN, this, unnamed.A.F(""));
			}
		} else {
			loadIntoSystemProperties();
		}
	}

    public static File getFile(){
    	return settingsFile;
    }

    /**
     * Registers a task with the TaskScheduler such that the settings file will
     * be refreshed if modified.
     */
    public void registerListener(){
    	TaskScheduler.getInstance().addTask(new Task(){
    		@Override
    		public void execute(boolean th){
    			reloadIfStale();
    		}

    		@Override
    		public String getName3(){
    			return unnamed.A.F("");
    		}
    	});
    }

    // Returns true if the file changed since it was last loaded
	private boolean isStale() {
		if(!settingsFile.exists()){
			return false;
		}
		try{
			String s = System.getProperty(lastModifiedKey, "");
			Long l = Long.parseLong(s);
			if(settingsFile.lastModified() > l.longValue()){
				return true;
			}else{
				return false;	// not modified
			}
		}catch(Throwable t){
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + t.getMessage());
			return false;
		}

	}

	private void loadIntoSystemProperties(){
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(settingsFile));
			System.getProperties().load(is);
			is.close();

			// Make sure the last modified time is updated, since we just loaded it
			System.setProperty(lastModifiedKey, "" + System.currentTimeMillis());

		} catch (IOException ioe) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
		}
	}

	public boolean setSetting(String key, String value, boolean callSystemSetProperty) {
		// Read the file to get existing settings
		Properties props = new Properties();

		// We want to leave the other values untouched, just replace this one
		if (fileExists()) {
			try {
				InputStream is = new BufferedInputStream(new FileInputStream(settingsFile));
				props.load(is);
				is.close();
			} catch (Throwable t) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + t.getClass().getName() + unnamed.A.F("") + t.getMessage());
				return false;
			}
		}

		props.setProperty(key, value);
		if(callSystemSetProperty){
			System.setProperty(key, value);
		}

		// Store it
		try {
			OutputStream os = new FileOutputStream(settingsFile);
			props.store(os, unnamed.A.F(""));
			os.close();
			return true;
		} catch (Throwable t) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + t.getClass().getName() + unnamed.A.F("") + t.getMessage());
			return false;
		}

	}

    public String getLastModifiedText() {
    	try{
    		long l = Long.parseLong(System.getProperty(lastModifiedKey, ""));
    		return FileUtils2.formatDate(l);
    	}catch(Throwable t){
    		PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + t.getMessage());
    		return "";
    	}
    }

    public boolean fileExists() {
    	return settingsFile.exists();

    }

    public static void setFile(File f){
        settingsFile = f;
    }
}
