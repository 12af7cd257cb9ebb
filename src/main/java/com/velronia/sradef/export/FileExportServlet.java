/*
 * Answers a request by writing one of several text listings to the response, chosen in process()
 * by an action parameter. Each send or export method sets the content type, wraps the servlet
 * output stream in a PrintWriter, calls the matching write method and flushes, only logging an
 * IOException. Each write method prints three header lines, then rows taken from database queries,
 * a template lookup or a directory scan, then usually a closing line. Query rows come from
 * NameQuery or RecordList3, which share the inherited connection and are walked with current() and
 * next() after query() reports a positive row count.
 */
package com.velronia.sradef.export;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.action.FileUploadAction;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.records.NameQuery;
import com.velronia.sradef.records.ReportRecord;
import com.velronia.sradef.records.RecordList3;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletOutputStream;

public class FileExportServlet extends BaseServlet {
	/**
	 * Stands in for a null owner, summary or code, and is the path argument given to
	 * FileUploadAction.
	 */
	private final static String EMPTY = "";

	/**
	 * Prints revision, kind, update time in milliseconds and size for each row NameQuery finds for
	 * the normalized site root. query() returns a row count, and the do-while reads current()
	 * before its first next(), so a count of 3 prints three lines and a count of 0 prints none.
	 */
	protected void writeQueryResults(PrintWriter out, String siteRoot) {
		out.println(unnamed.A.F(""));
		out.println("");
		out.println(unnamed.A.F(""));
		NameQuery query = new NameQuery(connection);
		try {
			int row = query.query(ContentIncluder.normalizeValue(siteRoot));
			if (row > 0) {
				do {
					out.println(new StringBuilder(unnamed.A.F("")).append(query.current().getRevision().toString()).append(unnamed.A.F("")).append(query.current().getKind()).append(unnamed.A.F("")).append(query.current().getUpdatedAt().getTime()).append(unnamed.A.F("")).append(query.current().getSize()).append(unnamed.A.F("")).toString());
				} while (query.next());
			}
		}			
		catch (SQLException ex) {
			// The failure is only logged and the closing line below is still written, so the reply
			// keeps its frame with whatever rows were printed before the failure.
			PerfLog.log2(PerfLog.ERROR, this, ex.getMessage(), ex);
		}	
		out.println(unnamed.A.F(""));			
	}
	
	/**
	 * Default output, chosen by process() when no action parameter is sent.
	 */
	protected void exportQueryResults(String siteRoot) {
		response.setContentType(unnamed.A.F(""));				
		try {
			ServletOutputStream outStream = response.getOutputStream();
			PrintWriter out = new PrintWriter(outStream);
			writeQueryResults(out, siteRoot);
			// Flushed but not closed; without the flush the buffered lines would never reach the
			// client.
			out.flush();			
		}
		catch (IOException e) {
			// The I/O failure is only logged, and process() still returns true.
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
		}		
	}
	
	/**
	 * Sends the template list built by writeStoredFiles; being private, it is reached only through
	 * process().
	 */
	private void exportStoredFiles() {
		response.setContentType(unnamed.A.F(""));		
		try {
			ServletOutputStream outStream = response.getOutputStream();
			PrintWriter out = new PrintWriter(outStream);		
			writeStoredFiles(out);		
			out.flush();
		}
		catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
		}		
	}
			
	/**
	 * Dispatches on the action parameter: null sends the query listing, and each recognised value
	 * picks one of five other outputs, while an unrecognised value writes nothing. It returns true
	 * on every path.
	 */
	@Override
	public boolean process() {
		
		// Falls back to the current site root when no site is given
		String siteRoot = request.getParameter("");
		// trim() makes a value of only spaces count as missing too.
		if (siteRoot == null || siteRoot.trim().length() == 0) {
			siteRoot = SiteManager.getInstance().getSiteRoot(request); 
		}

		// Read for every request, but only the details branch uses it.
		String id = request.getParameter("");
		String action = request.getParameter(unnamed.A.F(""));
		if (action == null) {
			exportQueryResults(siteRoot);			
		}
		else if (action.equals(unnamed.A.F(""))) {
			try {
				// Parsing only checks that id is an integer; the result is discarded and the
				// original string is passed on, so "12" proceeds while "abc" or a null id throws
				// NumberFormatException and goes to forwardError.
				Integer.parseInt(id);
				sendFileDetails(siteRoot, id);
			} catch (NumberFormatException ex) {
				forwardError(unnamed.A.F(""), unnamed.A.F(""));
			}
		}
		else if (action.equals(unnamed.A.F(""))) {
			sendSearchResults(siteRoot);
		}
		else if (action.equals(unnamed.A.F(""))) {
			sendDirectoryListing(siteRoot);
		}
		else if (action.equals(unnamed.A.F(""))) {
			exportStoredFiles();
		}
		else if (action.equals(unnamed.A.F(""))) {
			sendStoredFileDetails();
		}
		return true;
	}

	/**
	 * Finds one record by id within the site through ContentIncluder.findPage, prints one line per
	 * field with times in milliseconds and null owner, summary or code replaced by EMPTY, then
	 * prints the record's content as render() produces it for this request.
	 */
	protected void writeFileDetails(PrintWriter out, String siteRoot, String id) {
		out.println(unnamed.A.F(""));
		out.println("");
		out.println(unnamed.A.F(""));	
		ContentIncluder incl = new ContentIncluder();
		ReportRecord rec = incl.findPage(connection, id, siteRoot);
				
		out.println(new StringBuilder(unnamed.A.F("")).append(rec.getSize()).append(unnamed.A.F("")).toString());
		out.println(new StringBuilder(unnamed.A.F("")).append(rec.getPublishedAt().getTime()).append(unnamed.A.F("")).toString());
		out.println(new StringBuilder(unnamed.A.F("")).append(rec.getOwner() == null ? EMPTY : rec.getOwner()).append(unnamed.A.F("")).toString());
		out.println(new StringBuilder(unnamed.A.F("")).append(rec.getSummary() == null ? EMPTY : rec.getSummary()).append(unnamed.A.F("")).toString());
		out.println(new StringBuilder(unnamed.A.F("")).append(rec.getUpdatedAt().getTime()).append(unnamed.A.F("")).toString());	
		out.println(new StringBuilder(unnamed.A.F("")).append(rec.getKind()).append(unnamed.A.F("")).toString());
		out.println(new StringBuilder(unnamed.A.F("")).append(rec.getCode() == null ? EMPTY : rec.getCode()).append(unnamed.A.F("")).toString());
		out.println(new StringBuilder(unnamed.A.F("")).append(rec.getComment()).append(unnamed.A.F("")).toString());				
		out.println(new StringBuilder(unnamed.A.F("")).append(incl.render(connection, rec, false, request, null)).append(unnamed.A.F("")).toString());		
		out.println(unnamed.A.F(""));	
	}
	
	/**
	 * Reached only after process() has checked that id parses as an integer.
	 */
	protected void sendFileDetails(String siteRoot, String id) {
		response.setContentType(unnamed.A.F(""));				
		try {
			ServletOutputStream outStream = response.getOutputStream();
			PrintWriter out = new PrintWriter(outStream);		
			writeFileDetails(out, siteRoot, id);		
			out.flush();
		}
		catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
		}		
	}
	
	protected void sendSearchResults(String siteRoot) {
		response.setContentType(unnamed.A.F(""));				
		try {
			ServletOutputStream outStream = response.getOutputStream();
			PrintWriter out = new PrintWriter(outStream);		
			writeSearchResults(out, siteRoot);		
			out.flush();
		}
		catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
		}		
	}
	
	protected void sendStoredFileDetails() {
		// The template is looked up before the output stream is opened; writeStoredFileDetails
		// handles a null result.
		String templateName = request.getParameter(unnamed.A.F(""));		
		Template template = TemplateManager.getInstance().findByName(templateName);
		
		response.setContentType(unnamed.A.F(""));				
		try {
			ServletOutputStream outStream = response.getOutputStream();
			PrintWriter out = new PrintWriter(outStream);		
			writeStoredFileDetails(out, template);		
			out.flush();
		}
		catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
		}		
	}

	protected void sendDirectoryListing(String siteRoot) {
		response.setContentType(unnamed.A.F(""));				
		try {
			ServletOutputStream outStream = response.getOutputStream();
			PrintWriter out = new PrintWriter(outStream);		
			writeDirectoryListing(out, siteRoot);		
			out.flush();
		}
		catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
		}		
	}
	
	/**
	 * Prints the paths of the template's header, footer, centre body and meta files, then a nested
	 * block with one public URL per file in its resources directory. A null template prints a
	 * single line and returns before the closing line at the end, so that reply ends without it.
	 */
	protected void writeStoredFileDetails(PrintWriter out, Template template) {
		out.println(unnamed.A.F(""));
		out.println("");
		out.println(unnamed.A.F(""));	
		
		if (template == null) {
			out.println(unnamed.A.F(""));				
			return;
		}
		
		// An IOException from a path lookup skips the rest of this block, but the closing line
		// below is still printed.
		try {
			out.println(new StringBuilder(unnamed.A.F("")).append(FileUtils2.pathOf(template.getHeaderFile())).append(unnamed.A.F("")).toString());	
			out.println(new StringBuilder(unnamed.A.F("")).append(FileUtils2.pathOf(template.getFooterFile())).append(unnamed.A.F("")).toString());
			out.println(new StringBuilder(unnamed.A.F("")).append(FileUtils2.pathOf(template.getCenterBodyFile())).append(unnamed.A.F("")).toString());				
			out.println(new StringBuilder(unnamed.A.F("")).append(FileUtils2.pathOf(template.getMetaFile())).append(unnamed.A.F("")).toString());

			File[] files = template.getResourcesDir().listFiles();
			// Built once and reused for every resource: for base B and directory D, each line
			// carries B, fixed text, D, fixed text, then the file name.
			String pubName = new StringBuilder(String.valueOf(AppConfig.getConfig().getBaseUrl())).append(unnamed.A.F("")).append(template.getDirectory().getName()).append(unnamed.A.F("")).toString();
			out.println(unnamed.A.F(""));
			for (int i=0; i<files.length; i++) {
				out.println(new StringBuilder(unnamed.A.F("")).append(pubName).append(files[i].getName()).append(unnamed.A.F("")).toString());				
			}
			out.println(unnamed.A.F(""));
		}
		catch (IOException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		}
		out.println(unnamed.A.F(""));	
	}
	
	/**
	 * Lists the files in the profile folder FileUploadAction computes for the site root, each with
	 * a folder prefix from resolveFolder and its last-modified time in milliseconds.
	 */
	protected void writeDirectoryListing(PrintWriter out, String siteRoot) { 
		out.println(unnamed.A.F(""));
		out.println("");
		out.println(unnamed.A.F(""));

		FileUploadAction upload = new FileUploadAction();
		
		String path = upload.getProfilePath(EMPTY, siteRoot);
		File dir = new File(path);
		// A missing folder prints one line and returns early, so that reply has no closing line.
		if (dir.exists() == false) {
			// Return empty list 
			out.println(unnamed.A.F(""));
			return;
		}
		File[] files = dir.listFiles();
		for (int i=0; i<files.length; i++) {
			File file = files[i];
			out.println(new StringBuilder(unnamed.A.F("")).append(new FileUploadAction().resolveFolder(EMPTY, false, request)).append(file.getName()).append(unnamed.A.F("")).append(file.lastModified()).append(unnamed.A.F("")).toString());
		}
		out.println(unnamed.A.F(""));
	}

	/**
	 * Lists the templates findByPrefix returns for a null prefix, one line each with name, main
	 * category, subcategory and directory path separated by fixed text.
	 */
	private void writeStoredFiles(PrintWriter out) {
		out.println(unnamed.A.F(""));
		out.println("");
		out.println(unnamed.A.F(""));
		List<Template> list = TemplateManager.getInstance().findByPrefix((String) null);
		for (int i=0; i<list.size(); i++) {
			out.println(new StringBuilder(unnamed.A.F("")).append(list.get(i).getTemplateName()).append(unnamed.A.F("")).append(unnamed.A.F("")).append(list.get(i).getMainCategory()).append(unnamed.A.F("")).append(unnamed.A.F("")).append(list.get(i).getSubCategory()).append(unnamed.A.F("")).append(unnamed.A.F("")).append(list.get(i).getDirectory().getPath()).append(unnamed.A.F("")).toString());
		}
		out.println(unnamed.A.F(""));	
	}
	
	/**
	 * Framed like writeQueryResults, but RecordList3 is queried with the normalized site root plus
	 * fixed suffix text, and timestamps are printed with toString() instead of as milliseconds.
	 */
	protected void writeSearchResults(PrintWriter out, String siteRoot) {
		out.println(unnamed.A.F(""));
		out.println("");
		out.println(unnamed.A.F(""));
		RecordList3 tree = new RecordList3(connection);
		try {
			int row = tree.query(new StringBuilder(String.valueOf(ContentIncluder.normalizeValue(siteRoot))).append(unnamed.A.F("")).toString());

			if (row > 0) {
				do {
					out.println(new StringBuilder(unnamed.A.F("")).append(tree.current().getPublishedAt().toString()).append(unnamed.A.F("")).append(tree.current().getUpdatedAt().toString()).append(unnamed.A.F("")).append(tree.current().getCode()).append(unnamed.A.F("")).append(tree.current().getVersion()).append(unnamed.A.F("")).toString());				
				} while (tree.next());
			}
		}			
		catch (SQLException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		}	
		out.println(unnamed.A.F(""));			
	}
}
