/*
 * Accepts uploaded zip archives of templates in a multipart request, extracts each one into a
 * shared work folder, records a pass or fail ReportLine for each step, and forwards the collected
 * report text to a result page. process routes on a request parameter: with none it shows the
 * upload page, and with one matching value it runs processUploadedFiles. That method writes each
 * non-empty file part into the destination folder and calls uploadFiles. uploadFiles uses
 * entriesStayInside to reject archives with entries that resolve outside the folder, then
 * extracts, runs addChecks, loads the one Template shared by the whole request and mails a report
 * through sendReport. After each file, the folder is copied to a per-user numbered folder while no
 * failure has been counted, then deleted and recreated.
 */
package com.velronia.sradef.action;

import com.velronia.util.FileUtils2;
import com.velronia.errors.CodedException;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.util.CountStore;
import com.velronia.util.ZipUtil;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.model.MediaFileInfo;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateManager;
import com.velronia.sradef.template.TemplateTag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;

public class ReportAction2 extends FileUploadAction {
	
	/**
	 * Does nothing when the template failed to load. Otherwise it builds a subject from the user
	 * name and a CRLF-separated body from the template name and categories. It attaches the
	 * uploaded archive path plus a path under the template directory. A CodedException from
	 * sending is only logged, so the caller's upload result does not depend on the mail going out.
	 */
	protected void sendReport( String path, Template template) {
		if (!template.isLoaded()) {
			return;
		}
		String subject = unnamed.A.F("") + getUserState().getUserName();
		StringBuilder sb = new StringBuilder();
		sb.append(unnamed.A.F("") + getUserState().getUserName() + unnamed.A.F(""));
		sb.append(unnamed.A.F("") + template.getTemplateName() + "\r\n");
		sb.append(unnamed.A.F("") + template.getMainCategory() + "\r\n");
		sb.append(unnamed.A.F("") + template.getSubCategory() + "\r\n");
		String msg = sb.toString();
		AddressUtils m = buildMailSettings();
		List<String> a = new ArrayList<String>( 10);
		a.add( path);
		
		// Only the last name component of the template directory is used here, not its full path.
		String qk =  template.getDirectory().getName();
		a.add( qk + FileUtils2.SEPARATOR + "");
		try {
			m.setFrom(unnamed.A.F(""));
			m.setTo( unnamed.A.F(""));
			m.send( "", "", "", subject, msg, false, a);
		} catch (CodedException ce) {
			PerfLog.log2( PerfLog.ERROR, this, ce.getMessage(), ce);
		}
		
	}

	
	/**
	 * Returns false when an entry would escape path, or on CodedException or IOException. It
	 * returns true even when the template fails to load, because that outcome is recorded as a
	 * failed ReportLine in loginfo instead. For example, an archive that extracts but holds no
	 * valid template gives true plus one failed line, which the caller's loop then counts.
	 */
	protected boolean uploadFiles( String filepath, String path, List<ReportLine> loginfo, Template template) {
		MediaFileInfo mi = null;
		try {
			List<String> files = new ArrayList<String>(10);
			// Runs before extraction, so nothing is written when any entry would land outside
			// path. No ReportLine is added here; the caller adds the failure line when it sees
			// false.
			if (!entriesStayInside( filepath, path)) {
				return false;
			}
			// ZipUtil fills files with the extracted paths, which both the loop below and
			// addChecks inspect.
			ZipUtil.extractEntries( filepath, path, (String) null,  files);
			// Only names whose lower-cased form ends with a fixed suffix become MediaFileInfo
			// objects. The one with a matching file name becomes mi, the thumbnail that addChecks
			// measures. If none matches, mi stays null; if several match, the last one wins.
			for (int i=0; i<files.size(); i++) {
				if ( files.get(i).toLowerCase().endsWith( unnamed.A.F("")) ) {
					File f = new File( files.get(i));
					MediaFileInfo tmb = new MediaFileInfo(f.getAbsolutePath());
					tmb.setNote( path + f.getName());
					if (f.getName().equals( "")) {
						mi = tmb;
					}
				}
			}
			
			// check if all the required files are present
			addChecks( path, loginfo, mi, files);
			
			// The same Template object is reused for every file in one request, so each load
			// replaces the state left by the previous one.
			template.load( new File( path), false);
			if (template.isLoaded()) {
				// got a valid template
				List<TemplateTag> v = template.getVariables();
				// Summarises the loaded variables as a count followed by each tag's kind, value,
				// href and title.
				StringBuffer sb = new StringBuffer();
				sb.append( unnamed.A.F("") + v.size() + unnamed.A.F(""));
				for (int i=0; i< v.size(); i++) {
					sb.append( unnamed.A.F(""));
					sb.append( v.get(i).getKind() + unnamed.A.F("") + v.get(i).getValue() + unnamed.A.F("") + v.get(i).getHref() + unnamed.A.F("") + v.get(i).getTitle() + unnamed.A.F(""));
				}
				sb.append( unnamed.A.F(""));
				loginfo.add(new ReportLine( this, sb.toString(), template.getErrorMessage(), true));
				
				// email the report
				sendReport( filepath, template);
			} else {
				loginfo.add(new ReportLine( this, unnamed.A.F(""), template.getErrorMessage(), false));
			}
			(new File(filepath)).delete();  // delete the original uploaded file
			// Reached for loaded and unloaded templates alike. Archives left behind on the
			// exception paths sit inside the destination folder, so the caller's recursive delete
			// removes them.
			return true;
		} catch (CodedException ce) {
			PerfLog.log2( PerfLog.ERROR, this, ce.getMessage(), ce);
			return false;
		} catch (IOException ioe) {
			PerfLog.log2( PerfLog.ERROR, this, ioe.getMessage(), ioe);
			return false;
		}
		
	}

	/**
	 * Canonicalises the base folder and every entry target, so ".." segments and links are
	 * resolved before comparing. A target passes only if it equals the base or starts with the
	 * base plus a separator. Example: with base /w/x, entry "sub/a" gives /w/x/sub/a and passes,
	 * while "../y/a" gives /w/y/a and fails. An empty archive returns true, and the zip is closed
	 * in finally even on an early return.
	 */
	private static boolean entriesStayInside( String zipPath, String base) throws IOException {
		File baseDir = new File( base).getCanonicalFile();
		String basePath = baseDir.getPath();
		// The trailing separator stops a sibling such as /w/xy from matching the prefix /w/x.
		String prefix = basePath.endsWith( File.separator) ? basePath : basePath + File.separator;
		ZipFile zf = new ZipFile( zipPath);
		try {
			Enumeration<? extends ZipEntry> en = zf.entries();
			while (en.hasMoreElements()) {
				String target = new File( baseDir, en.nextElement().getName()).getCanonicalPath();
				if (!target.equals( basePath) && !target.startsWith( prefix)) {
					return false;
				}
			}
		} finally {
			zf.close();
		}
		return true;
	}
	
	/**
	 * Shows the upload page or processes the uploaded files
	 */
	@Override
	public boolean process() {
		// Returns true only on first access, after forwarding to the upload page. After
		// processing, or for an unrecognised value, it returns false without forwarding here.
		String token = request.getParameter(unnamed.A.F(""));
		if (token == null) {
			// first access
			request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
			request.setAttribute(unnamed.A.F(""),  unnamed.A.F(""));
			forward( unnamed.A.F(""));
			return true;
		} else if (token.equals( unnamed.A.F(""))) {
			processUploadedFiles();
		}
		return false;	
	}
	
	/**
	 * Extraction happens in one fixed folder under the work directory. mkdir creates only the last
	 * level of that folder.
	 */
	protected void processUploadedFiles() {
		List<ReportLine> loginfo = new ArrayList<ReportLine>( 20);
		StringBuilder message = new StringBuilder();
		StringBuffer line = null;
		int failCount = 0;
		
		final String destination = AppConfig.getInstance().getWorkDirectory() + unnamed.A.F("");
		File dir = new File( destination);
		if (!dir.exists()) {
			dir.mkdir();  // just try creating it
		}
		
		DiskFileUpload un = new DiskFileUpload();
		// The request limit is 2147483646 bytes. Parts larger than 500000 bytes are buffered as
		// temporary files instead of in memory.
		un.setSizeMax( 2147483646L);
		un.setSizeThreshold( 500000);
		un.setRepositoryPath( AppConfig.getInstance().getWorkDirectory());  // the parts wait outside the extraction folder
		Template template = new Template();
		
		// The user name plus a counter from CountStore names the folder that successful
		// extractions are copied into.
		String dirname = getUserState().getUserName() + "" + CountStore.getInstance().increment( unnamed.A.F(""));
		try {
			List<FileItem> uls = un.parseRequest( request);
			for (int i=0; i< uls.size(); i++) {
				FileItem fi = uls.get( i);
				if (fi != null) {
					try {
						if (!fi.isFormField()) {
							if (fi.getSize() > 0) {
								// getName keeps only the last component of the client-supplied
								// name, so the part is written directly inside destination.
								final File current = new File( fi.getName());
								final String filename = destination + current.getName();
								fi.write( new File( filename));
								loginfo.add(new ReportLine( this, filename + unnamed.A.F(""), "", true));
								if (!uploadFiles( filename, destination, loginfo, template)) {
									PerfLog.log3( PerfLog.ERROR, this, unnamed.A.F(""));
									loginfo.add( new ReportLine( this, unnamed.A.F("") + filename, unnamed.A.F(""), false));
									failCount++;
								}
								
								line = new StringBuffer();
								line.append( unnamed.A.F("") + fi.getName() + unnamed.A.F(""));
								// loginfo is never cleared between files, so this loop reprints
								// every line gathered so far, and failCount is a running total for
								// the whole request.
								for (int j=0; j<loginfo.size();j++) {
									if ( loginfo.get(j).success == true) {
										// do nothing...
									} else {
										failCount++;
									}
									line.append( loginfo.get(j).format());
										line.append( "\r\n");
								}
								// The copy runs only while no failure has been counted anywhere in
								// the request.
								if (failCount == 0) {
									// copy the extracted files
									final String tempdir = "" + FileUtils2.SEPARATOR + dirname;
									FileUtils2.copyDirectory( new File( destination), new File( tempdir), (String) null, true);
								}
								// clean up
								if (!FileUtils2.deleteDirectory( new File(destination))) {  // recursive delete
									// Cleanup runs whether or not the copy happened; a failed
									// delete is only logged.
									PerfLog.log3( PerfLog.ERROR, this, unnamed.A.F(""));
								}
								dir.mkdir();  // the next file is written and extracted there again
								
								// Appends the line count and the running failure total to this
								// file's block.
								line.append( unnamed.A.F("") + loginfo.size() + unnamed.A.F("") + failCount + unnamed.A.F(""));
								message.append( line.toString());
								
							}
						}
					}
					catch (Exception e) {
						// An exception from one part is logged, recorded and counted, and the loop
						// continues with the next part.
						PerfLog.log3( PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
						loginfo.add( new ReportLine( this, unnamed.A.F(""), e.getMessage(), false));
						failCount++;
					}
				}
			}
			// The template is registered only if the whole request had no failures and the last
			// load succeeded. Its directory is repointed to the copied folder, because destination
			// has already been deleted.
			if (failCount == 0 && template.isLoaded()) {
				template.setDirectory( new File("" + FileUtils2.SEPARATOR + dirname));
				TemplateManager.getInstance().addTemplate( template);
				message.append( unnamed.A.F("") + AppConfig.getInstance().getContextPath() + unnamed.A.F("") + dirname + unnamed.A.F(""));
			}
		} catch (FileUploadException ULE) {
			// A parse failure shows only the error, with no per-file report.
			forwardError( unnamed.A.F(""), unnamed.A.F("") + ULE.getMessage());
			return;
		}
		
		// The report is shown through forwardError on success as well as on failure.
		forwardError( unnamed.A.F(""), message.toString());		
	}
	
	
	/**
	 * Adds one pass or fail line for each of seven presence checks against the extracted file
	 * list, then one line for the thumbnail.
	 */
	private void addChecks(String path, List<ReportLine> loginfo, MediaFileInfo mi, List<String> files) {
		if (files.contains( path + "")) {
			loginfo.add(new ReportLine( this, unnamed.A.F(""), "", true));
		} else {
			loginfo.add(new ReportLine( this, unnamed.A.F(""), "", false));
		}
		if (files.contains( path + "")) {
			loginfo.add(new ReportLine( this, unnamed.A.F(""), "", true));
		} else {
			loginfo.add(new ReportLine( this, unnamed.A.F(""), "", false));
		}
		if (files.contains( path + "")) {
			loginfo.add(new ReportLine( this, unnamed.A.F(""), "", true));
		} else {
			loginfo.add(new ReportLine( this, unnamed.A.F(""), "", false));
		}
		if (files.contains( path + "")) {
			loginfo.add(new ReportLine( this, unnamed.A.F(""), "", true));
		} else {
			loginfo.add(new ReportLine( this, unnamed.A.F(""), "", false));
		}
		if (files.contains( path + "")) {
			loginfo.add(new ReportLine( this, unnamed.A.F(""), "", true));
		} else {
			loginfo.add(new ReportLine( this, unnamed.A.F(""), "", false));
		}
		if (files.contains( path + "" + unnamed.A.F(""))) {
			loginfo.add(new ReportLine( this, unnamed.A.F(""), "", true));
		} else {
			loginfo.add(new ReportLine( this, unnamed.A.F(""), "", false));
		}
		if (files.contains( path + "")) {
			loginfo.add(new ReportLine( this, unnamed.A.F(""), "", true));
		} else {
			loginfo.add(new ReportLine( this, unnamed.A.F(""), "", false));
		}
		// Check the thumbnail size is 160 x 120
		if (mi != null) {
			// check the dimension
			if (mi.getWidth() == 160 && mi.getHeight() == 120) {
				loginfo.add(new ReportLine( this, unnamed.A.F(""), "", true));
			} else {
				// When the dimensions differ from 160 by 120, the line reports the actual width
				// and height.
				loginfo.add(new ReportLine( this, unnamed.A.F("") + mi.getWidth() + unnamed.A.F("") + mi.getHeight() + unnamed.A.F(""), "", true));
			}
		} else {
			// A missing thumbnail (mi is null) adds a failed line.
			loginfo.add(new ReportLine( this, unnamed.A.F(""), "", false));
		}
		
	}
}
