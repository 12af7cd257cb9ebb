/*
 * Singleton that keeps two data files on disk and serves their text, plus an optional content
 * string. loadFiles records both files and, unless both already exist, passes each content
 * argument to FileUtils2.fetchString with 5000 and writes the result, primary first and then
 * secondary. Any failure is logged and swallowed. The getters reread the files on every call and
 * fall back to a default when a file is unset, missing or unreadable.
 */
package com.velronia.sradef.resource;

import com.velronia.errors.CodedException;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.UpdateTask;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * A singleton Data File Store holding a primary and a secondary data file.
 */

public class DataFileStore {
	private static final Object SEPARATOR = "";
	private static DataFileStore instance = null;
	private File primaryFile;
	private File secondaryFile;
	private String content;
	public static DataFileStore getInstance(){
		if(instance == null){
			instance = new DataFileStore();
		}
		return instance;
	}
	public void loadFiles(File primaryFile, String primaryContent, File secondaryFile, String secondaryContent){
		/**
		 * If both files exist, do nothing. Otherwise fetch the data and recreate both.
		 */
		this.primaryFile = primaryFile;
		this.secondaryFile = secondaryFile;
		// Both files must exist for the early return; if only one is present, both are fetched and
		// rewritten.
		if( primaryFile.exists() && secondaryFile.exists()){
			return;
		}
		try{
			// If this fetch or the following write fails, the exception skips the remaining steps,
			// so the secondary file is not written at all.
			primaryContent = FileUtils2.fetchString(primaryContent, 5000);
			FileUtils2.writeFile( primaryFile, primaryContent );
			secondaryContent = FileUtils2.fetchString(secondaryContent, 5000);
			FileUtils2.writeFile( secondaryFile, secondaryContent );
		}catch(CodedException exc){
			PerfLog.log3( PerfLog.ERROR, this, StringDecoder.decode("") + exc.getMessage());
		}catch(Throwable exc){
			PerfLog.log3( PerfLog.ERROR, this, StringDecoder.decode("") + exc.getMessage());
		}
	}
	public String getPrimaryContent(){
		// When the primary file is unset, missing or unreadable, control falls through and a
		// default string is built from fixed pieces.
		if(primaryFile != null && primaryFile.exists() ){
			try{
				return FileUtils2.readString(primaryFile);
			}catch(IOException exc){
				PerfLog.log3( PerfLog.ERROR, this, StringDecoder.decode("") + exc.getMessage());
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(SEPARATOR);
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}
	public String getContent(){
		if(content == null){
			// Without explicitly set content, a fixed prefix plus the current UpdateTask
			// description is built fresh on every call.
			return StringDecoder.decode("")  + UpdateTask.getInstance().describe();
		}
		return content;
	}
	/** singleton */
	private DataFileStore(){
	}
	public void setContent(String content){
		this.content = content;
	}
	public String getSecondaryContent(){
		if( secondaryFile != null && secondaryFile.exists() ){
			try{
				return FileUtils2.readString(secondaryFile);
			}catch(IOException exc){
				PerfLog.log3( PerfLog.ERROR, this, StringDecoder.decode("") + exc.getMessage());
				// A read failure and a missing file both yield an empty string, never null.
				return "";
			}
		}
		return "";
	}
}
