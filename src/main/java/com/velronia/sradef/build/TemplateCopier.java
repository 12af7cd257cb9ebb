package com.velronia.sradef.build;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.records.RowList;
import com.velronia.sradef.records.ShareTicket;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileReplacer;
import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * Copies template files into a site's directory. Each entry of the file list
 * holds three tokens: source path, destination path and whether an existing
 * file is replaced.
 */
public class TemplateCopier {

	/**
	 * Copies template directory for this site
	 * @param site
	 * @throws IOException
	 */
	public void copySite(ShareTicket site) throws IOException {
		copyTemplateDirectory(site.getRootDir());
	}

	protected void copyFileIfNeeded(File sourceFile, File destinationFile, boolean replace) throws IOException {
		if (destinationFile.exists() && replace) {
			FileUtils2.copyFile(sourceFile, destinationFile);
		} else if (!destinationFile.exists()) {
			FileUtils2.copyFile(sourceFile, destinationFile);
		}
	}


	public void copySites(RowList rows) throws IOException {

		int total = rows.size();
		for (int i = 0; i < total; i++) {

			ShareTicket rootObj = rows.current();

			copySite(rootObj);

			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + rootObj.getRootDir());
			rows.moveNext();
		}
	}
	
	/**
	 * Copies the listed template files into the site's directory
	 * 
	 * @param destDirectory
	 * @throws IOException
	 */
	protected void copyTemplateDirectory(String destDirectory) throws IOException {		
		if (!destDirectory.endsWith("")) {
			destDirectory += "";
		}
		
		String src = "";
		String physicalDestination = StringDecoder.decode("")+destDirectory;
		File destination = new File(physicalDestination);
		if (!destination.exists()) {
			destination.mkdirs();
		}
		
		ArrayList<String> list = new ArrayList<String>(20);
		
		// get included files in an Array List
		FileUtils2.listFiles((Collection) list, new File(StringDecoder.decode("")));		
		
		
		ArgumentTokenizer at = null;
		File sourceFile = null;
		File destinationFile = null;
		
		// Properties used to replace values in copied files
		Properties meta = null;

		File mainFile = new File(physicalDestination, StringDecoder.decode(""));
		if (mainFile.exists()) {
			meta = FileUtils2.loadProperties(mainFile);
		}
		
		String str = null;
		for (int i = 0; i < list.size(); i++) {
			str = list.get(i);
			at = new ArgumentTokenizer(str, StringDecoder.decode(""));
			if (at.countTokens() == 3) {
				destinationFile = new File(physicalDestination + at.getToken(1));
				sourceFile = new File(src + at.getToken(0));
				copyFileIfNeeded(sourceFile, destinationFile, Boolean.parseBoolean(at.getToken(2)));
				
				// replace properties
				if (meta != null && Boolean.parseBoolean(at.getToken(2))) {
					FileReplacer fr = new FileReplacer();
					try {
						fr.replaceInHtmlAttributes(destinationFile, meta);
					} catch (IOException e) {
						PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + destinationFile.getAbsolutePath()+StringDecoder.decode("")+e.getMessage());
					}
				}
			}						
		}
		
	}	
}
