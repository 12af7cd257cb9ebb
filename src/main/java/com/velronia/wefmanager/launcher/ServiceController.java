/*
 * Command-line tool that reads settings from a properties file and drives the ToolBase operations
 * with them. main loads the settings, then compares the first argument case-insensitively with
 * four command words to choose execute, run, writeContent or appendSourcePath, printing the buffer
 * for the last two. The overridden getters supply the executable name, options, source path,
 * output name and a suffix list from those settings, each with a decoded default.
 */
package com.velronia.wefmanager.launcher;

import com.velronia.errors.CodedException;
import com.velronia.util.ToolBase;
import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

public class ServiceController extends ToolBase {
	private Properties settings;
	
	public static void main(String[] args) {
		// With no argument, the tool prints a message and returns before any settings are read.
		if (args.length == 0) {
			System.out.println(StringDecoder.decode(""));
			return;
		}
		
		ServiceController controller = new ServiceController();
		// Settings must be loaded before the dispatch below, because every overridden getter that
		// reads settings needs the Properties object to exist.
		controller.loadSettings();
		
		try {
			if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
				controller.execute(true);
				return;
			}
			
			if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
				controller.run();
				return;
			}
			
			if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
				StringBuffer buff = new StringBuffer();
				controller.writeContent(buff, StringDecoder.decode(""));
				System.out.println(buff.toString());
				return;
			}

			if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
				StringBuffer buff = new StringBuffer();
				controller.appendSourcePath(buff, StringDecoder.decode(""));
				System.out.println(buff.toString());
			}
		} catch (Throwable e) {
			PerfLog.log2(PerfLog.ERROR, StringDecoder.decode(""), e.getMessage(), e);
		}
	}

	@Override
	protected String formatEntry(String originalEntry) {
		return formatProperties(originalEntry, settings);
	}

	@Override
	protected String getExecutableName() {
		return settings.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	@Override
	protected String getOptions() {
		return settings.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));

	}

	@Override
	protected String getSourcePath() {
		return settings.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	/**
	 * Joins the absolute paths of files in the configured folder whose lower-cased names end with
	 * a decoded suffix, putting a separator only between entries. A missing folder or a failed
	 * listing logs an error and returns an empty string.
	 */
	@Override
	protected String getSuffix() throws CodedException {
		File folder = new File(settings.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		if (folder.exists() == false) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + folder.getAbsolutePath() + StringDecoder.decode(""));
			return "";
		}
		File[] files = folder.listFiles();
		if (files == null) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
			return "";
		}
		
		StringBuffer buff = new StringBuffer();
		for(int i=0; i < files.length; i++) {
			if (files[i].getName().toLowerCase().endsWith(StringDecoder.decode(""))) {
				String path = files[i].getAbsolutePath();
				if (buff.length() == 0) {
					buff.append(path);
				} else {
					buff.append(StringDecoder.decode("")).append(path);
				}
			}
		}
		return buff.toString();
	}

	@Override
	protected void prepare() {
	}

	private void loadSettings() {
		// A new empty Properties is assigned first, so the getters still return their defaults
		// when the file is missing or fails to load.
		settings = new Properties();
		File f = new File("", StringDecoder.decode(""));
		if (f.exists() == false) {
			return;
		}
		try {
			FileReader fr = new FileReader(f);
			settings.load(fr);
			fr.close();
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
		}
	}

	@Override
	protected String getVersion() {
		return "";
	}

	@Override
	protected String getOutputName() {		
		return new File(settings.getProperty(StringDecoder.decode(""), StringDecoder.decode("")) ).getAbsolutePath();
	}

	@Override
	protected String getHeader() {
		return "";
	}
}
