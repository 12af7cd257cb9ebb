package com.velronia.sradef.build;

import com.velronia.usage.UsageCache;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileNameFilter;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.regex.RegexMatch;
import com.velronia.regex.RegexUtil;
import com.velronia.sradef.api.StaticResourceNames;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.model.ListEntry;
import com.velronia.sradef.records.DbRecord;
import com.velronia.sradef.records.EntryQuery;
import com.velronia.sradef.records.OptionList;
import com.velronia.sradef.records.ReportRecord;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ContentIncluder implements StaticResourceNames{

	public static final int maxCacheFiles = Integer.parseInt (System.getProperty (unnamed.A.F(""), unnamed.A.F("")));

	public static final String emptyName = "";
	public static final String emptyValue = "";
	public static final String defaultText = "";
	
	public static final String emptyKey = "";
	
	public static final String emptyIndex = "";
	public static final String emptyText = "";
	public static final String emptyBody = "";
	

	public static void main (String args []) {
		String input = unnamed.A.F("");
		ContentIncluder includer = new ContentIncluder ();
		String numbered = includer.appendNumberSuffix (input, 0);
		String output = includer.replaceDateTokens (numbered, true);
		System.out.println (output);
	}

	/**
	 * Moves the given file into the archive sub-folder, appending the current time to its name
	 * @param folder     folder containing the file
	 * @param fileName   name of the file to be archived
	 */
	public void archiveFile (String folder, String fileName) {
		File archiveDir = new File (folder, "");
		if (! archiveDir.exists ()) archiveDir.mkdirs ();
		pruneArchives (folder, fileName, archiveDir);
		new File (folder, fileName).renameTo (new File (archiveDir, fileName + unnamed.A.F("") + System.currentTimeMillis ()));
	}

	/**
	 * Keeps at most maxCacheFiles - 1 archived copies of a file, deleting the oldest ones
	 */
	private void pruneArchives (String folder, String fileName, File archiveDir) {
		FileNameFilter fnf = new FileNameFilter (true);
		fnf.addIncludeSuffix (unnamed.A.F("") + fileName + unnamed.A.F(""));
		File files [] = archiveDir.listFiles (fnf);
		if (files.length > maxCacheFiles - 1) {
			ArrayList<Long> stamps = new ArrayList<> ();
			for (int i=0; i<files.length; i++) {
				String name = files [i].getName ();
				try {
					stamps.add (new Long (name.substring (fileName.length () + 1)));
				} catch (NumberFormatException e) {
					PerfLog.log2 (PerfLog.ERROR, this, unnamed.A.F("") + name + unnamed.A.F("") + fileName + unnamed.A.F("") + e.getMessage (), e);
				}
			}
			Collections.sort (stamps);
			int toDelete = stamps.size () - (maxCacheFiles - 1);
			for (int i=0; i<toDelete; i++) {
				new File (archiveDir, fileName + unnamed.A.F("") + stamps.get (i)).delete ();
			}
		}
	}

	/**
	 * Replaces the date tokens with the current time
	 * @param withTime  selects which token and which format is used
	 */
	private String replaceDateTokens (String content, boolean withTime) {
		return replaceTokens (content, withTime ? unnamed.A.F("") : unnamed.A.F(""),
				withTime ? FileUtils2.formatTimestamp (System.currentTimeMillis ()) : FileUtils2.formatDate (System.currentTimeMillis ()));
	}

	/** 
	 * Reads the contents of a cached page
	 * @param accessFolder sub-folder of the cache root folder
	 * @param id the record id
	 * @param pageFile name of the page file
	 * @return content of the page OR a default value if it cannot be read
	 */
	public String readCachedPage (String accessFolder, int id,  String pageFile) {
		String fileName = getCacheDirectory (accessFolder);
		fileName = fileName + emptyText + FileUtils2.SEPARATOR + id + unnamed.A.F("") + pageFile; 
		try {
			return FileUtils2.readFile (fileName);
		} catch (IOException e) {
			PerfLog.log2 (PerfLog.ERROR, this, e.getMessage (), e);
		}
		return unnamed.A.F("");
	
	}	
	
	/**
	 * Writes the content of a page to the cache folder, archiving the previous version
	 */
	public void writeCachedPage (int id, String content, String accessFolder) {
		if (content == null) content = unnamed.A.F("");
		accessFolder = getCacheDirectory (accessFolder);
		String pageFile = accessFolder + id + unnamed.A.F("");
		archiveFile (accessFolder, id + unnamed.A.F(""));
		FileUtils2.writeFile (new File (pageFile), content);
	}

	/**
	 * Delete the cache directory
	 */
	public void deleteCacheFolder (String accessFolder) {
		accessFolder = getCacheDirectory (accessFolder);
		FileUtils2.deleteRecursively (new File (accessFolder));
		
	}
	
	/**
	 * Restores a cached page from one of its archived copies
	 * @param refID ID of the page
	 * @param fileName name of the archived file to be copied
	 * @param accessFolder cache folder sub-folder
	 * @return true on successful copy
	 */
	public boolean copyCachedFile (int refID, String fileName, String accessFolder) {	
		accessFolder = getCacheDirectory (accessFolder);
		String refFolder = refID + unnamed.A.F("");
		
		File destFolder = new File (accessFolder + refFolder);
		File sourceFile = new File (accessFolder + emptyBody + FileUtils2.SEPARATOR + refFolder + unnamed.A.F("") + fileName);
		if (sourceFile.exists ()) {
			try {
				FileUtils2.writeFile (destFolder, FileUtils2.readAllBytes (sourceFile));
				return true;
			} catch (IOException e) {
				PerfLog.log2 (PerfLog.ERROR, this, e.getMessage (), e);
				return false;
			}
		}
		PerfLog.log3 (PerfLog.ERROR, this, unnamed.A.F(""));
		
		return false;
	}
	
	
	/**
	 * Delete a file from the cache directory
	 * @param fileName name of the file to be deleted
	 * @param accessFolder cache folder sub-folder
	 * @return true on successful deletion
	 */	
	public boolean deleteCachedFile (String fileName, String accessFolder) {	
		accessFolder = getCacheDirectory (accessFolder) + fileName + unnamed.A.F("");
		return new File (accessFolder).delete ();
	}
	
	/**
	 * Returns a list of ReleaseEntry objects
	 */
	public List<ReleaseEntry> listCachedFiles (String accessFolder, int fileName) {
		List<ReleaseEntry> list = new ArrayList<> ();
		accessFolder = getCacheDirectory (accessFolder);
		File dir = new File (accessFolder + emptyIndex);
		if (! dir.exists ()) return list;
		String archiveFolder = fileName + unnamed.A.F("");
		FileNameFilter fnf = new FileNameFilter (true);
		fnf.addIncludeSuffix (archiveFolder + unnamed.A.F(""));
		File files [] = dir.listFiles (fnf);
		for (int i=0; i<files.length; i++) {
			String name = files [i].getName ();
			list.add (new ReleaseEntry (name));
		}
		return list;
	}
	
	/**
	 * Returns the name of the given file parsed as a number
	 * @param file   the file object
	 * @return  the number OR 0 if the name is not a number
	 */
	public int getFileNumber (File file) {
		String name = file.getName ();
		return FileUtils2.parseIntOr (name, 0);
	}
	
	/**
	 * Runs the content through all tag processors
	 * @param connection JDBC DB connection
	 * @param content    content to be processed
	 * @param depth      recursion depth; content is returned unprocessed beyond 50
	 * @param pageName   name of the page being processed
	 * @param refID      number used for the number suffix tokens
	 * @param request
	 */
	public String processContent (Connection connection, String content, int depth, String pageName, int refID, HttpServletRequest request) {
		
		if (depth > 50) return content;
		content = setAttributesFromTags (content, request);
		content = setSessionAttributes (content, request);
		content = replaceAttributeTokens (content, request);
		content = processIncludeTags (connection, content, depth, pageName, request);
		content = processConditionalTags (connection, content, depth, pageName, request);
		content = processNestedIncludes (connection, content, pageName, request);
		content = replaceDateTokens (content, false);
		content = replaceDateTokens (content, true);
		content = appendNumberSuffix (content, refID);
		content = substituteValues (content, request, true);
		content = substituteValues (content, request, false);
		content = resolveTextTags (content);
		content =  truncateTextTags (content, request);
		content = replaceConfigValues (content, request);
		return content ;
		

	}	
	
	/**
	 * Replaces include tags with the rendered content of the referenced page
	 */
	private String processIncludeTags (Connection connection, String content, int depth, String pageName, HttpServletRequest request) {
		
		List<RegexMatch> list = new ArrayList<> (10);
		int count = RegexUtil.findAll (content, unnamed.A.F(""), list);				
		if (count == 0) return content;

		StringBuffer sb = new StringBuffer (content.length () + (1024 * 4));
		int lastEnd = 0;
		for (int i=0; i<list.size (); i++) {
			RegexMatch rem = list.get (i);
			String expression = rem.getText ();

			String nameID = RegexUtil.firstMatch (expression, unnamed.A.F(""));
			if (nameID == null || nameID.length () <= 2) continue;
			nameID = nameID.substring (1, nameID.length () - 1);
			
			ReportRecord record = findPage (connection, nameID, pageName);
			if (record == null) {
				PerfLog.log3 (PerfLog.WARN, this, unnamed.A.F("") + expression);
				continue;
			}
						
			String include = renderPage (connection, record, depth+1, request, null);
			
			sb.append (content.substring (lastEnd, rem.getStart ()));
			sb.append (include);
			lastEnd = rem.getEnd ();						
		}
		sb.append (content.substring (lastEnd));
		return sb.toString ();

	}
		
	/**
	 * Replaces conditional include tags holding a page name, a request attribute name and a value.
	 * The page is included when the attribute matches the value, otherwise the tag is removed.
	 * @param connection  JDBC DB connection
	 * @param content     content to be processed
	 * @param depth       recursive depth beyond which processing is halted
	 * @param pageName    name of the page being processed
	 * @param request
	 * @return
	 */
	private String processConditionalTags (Connection connection, String content, int depth, String pageName, HttpServletRequest request) {
		
		List<RegexMatch> list = new ArrayList<> (10);
		int count = RegexUtil.findAll (content, unnamed.A.F(""), list);				
		if (count == 0) return content;

		StringBuffer sb = new StringBuffer (content.length () + (1024 * 4));
		int lastEnd = 0;
		for (int i=0; i<list.size (); i++) {
			RegexMatch rem = list.get (i);
			String matchedString = rem.getText ();
			// skips the fixed-length tag prefix and the closing character
			String innerExpression = matchedString.substring (17, matchedString.length () - 1);
			ArgumentTokenizer at = new ArgumentTokenizer (innerExpression, unnamed.A.F(""));
			if (at.count () != 3) continue;
			
			String nameID = at.token (0);
			String conditionKey = at.token (1).trim ();		
			String conditionValue =  at.token (2).trim ();			
			ReportRecord record;
			
			if (nameID == null || nameID.length () <= 2) continue;
			record = findPage (connection, nameID, pageName);
						
			boolean conditionMet = false;			
			if ((request.getAttribute (conditionKey) != null && request.getAttribute (conditionKey).equals (conditionValue)) ||
				(conditionValue.equalsIgnoreCase (unnamed.A.F("")) && request.getAttribute (conditionKey) == null)) {
					conditionMet = true;
			}  
			if (record == null || ! conditionMet) {
				sb.append (content.substring (lastEnd, rem.getStart ()));
				lastEnd = rem.getEnd ();
				continue;
			} 
			
			String include = renderPage (connection, record, depth+1, request, null);
			
			sb.append (content.substring (lastEnd, rem.getStart ()));
			sb.append (include);
			lastEnd = rem.getEnd ();						
		}
		sb.append (content.substring (lastEnd));
		return sb.toString ();

	}
	
	/**
	 * Replaces record tags with the entry listing of the referenced record
	 * @param connection  JDBC DB connection
	 * @param content     content to be processed
	 * @param pageName    name of the page being processed
	 * @param request
	 * @return
	 */
	private String processNestedIncludes (Connection connection, String content, String pageName, HttpServletRequest request) {
		
		List<RegexMatch> list = new ArrayList<> (10);
		int count = RegexUtil.findAll (content, unnamed.A.F(""), list);				
		if (count == 0) return content;

		StringBuffer sb = new StringBuffer (content.length () + (1024 * 4));
		int lastEnd = 0;
		for (int i=0; i<list.size (); i++) {
			RegexMatch rem = list.get (i);
			String expression = rem.getText ();

			String name = RegexUtil.firstMatch (expression, unnamed.A.F(""));
			if (name == null || name.length () <= 2) continue;
			String recordText = resolvePageContent (connection, name.substring (1, name.length () - 1), request);
			
			sb.append (content.substring (lastEnd, rem.getStart ()));
			sb.append (recordText);
			lastEnd = rem.getEnd ();						
		}
		sb.append (content.substring (lastEnd));
		return sb.toString ();

	}	

	/**
	 * Returns the cache folder for the given access folder, creating it when missing
	 * @param accessFolder   access folder name
	 * @param absolutePath   true returns the absolute path of the folder
	 */
	public String getCacheFolder (String accessFolder, boolean absolutePath, HttpServletRequest req) {
		
		String cacheRoot = AppConfig.getInstance ().getCacheRoot (absolutePath);
		cacheRoot += unnamed.A.F("");
		
		boolean multiSites = AppConfig.getInstance ().isMultiSite () && ! SiteManager.getInstance ().isDefaultSite (req);

		if (multiSites) {
			SiteManager.getInstance ().getResourcesUrl (req);
			
			String siteFolder = emptyValue;
			if (accessFolder.equals (emptyIndex)) {						
				siteFolder = SiteManager.getInstance ().getResourcesUrl (req);
			} else {						
				siteFolder = SiteManager.getInstance ().getDownloadUrl (req);
			}				
			if (siteFolder != null && siteFolder.length () > 0) cacheRoot += siteFolder;
			
		} else {
			if (accessFolder.equals (emptyIndex)) {						
				cacheRoot += SettingsStore.getInstance ().getSetting (unnamed.A.F("")) + unnamed.A.F("");
			} else {						
				cacheRoot += emptyBody;
			}
		}
		
		File file = new File (cacheRoot);
		if (! file.exists ()) file.mkdirs ();
		
		if (absolutePath) return file.getAbsolutePath () + FileUtils2.SEPARATOR;
		if (multiSites) {
			if (accessFolder.equals (emptyIndex)) {
				return emptyValue;
			} else {
				return emptyValue;
			}				
		} else {
			if (accessFolder.equals (emptyIndex)) {
				return SettingsStore.getInstance ().getSetting (unnamed.A.F("")) + unnamed.A.F("");
			} else {
				return unnamed.A.F("");
			}
		}

	}

	
	public String getCacheDirectory (String absolutePath)  {
	     String path = AppConfig.getInstance ().getBasePath ();
	     if (absolutePath != null && absolutePath.length () > 0) 
	          path += FileUtils2.SEPARATOR + emptyValue + FileUtils2.SEPARATOR + absolutePath;
	     File file = new File (path);
	     if (! file.exists ()) file.mkdirs ();
	     if (! file.exists ()) PerfLog.log3 (PerfLog.ERROR, this, unnamed.A.F("") + path);
	     return file.getAbsolutePath () + FileUtils2.SEPARATOR;
	}

	/**
	 * Renders a page.  When not drafting the depth is set beyond the processing limit, 
	 * so the cached content is returned without processing
	 */
	public String render (Connection connection, ReportRecord record, boolean isDrafting, HttpServletRequest req, String pageName) {
				
		int depth = 10000;
		if (isDrafting) depth = 0;
			
		return renderPage (connection, record, depth, req, pageName) ;
		
	}	

	private String renderPage (Connection connection, ReportRecord record, int depth, HttpServletRequest req, String pageName) {
		String accessFolder = getCacheDirectory (record.getName ());
		
		String content = null;
		try {
			if (pageName != null && pageName.trim ().length () > 0) {
				content = readCachedPage (record.getName (), record.getId ().intValue (), pageName);
			} else {
				content = FileUtils2.readFile (accessFolder + record.getId () + unnamed.A.F(""));
			}
			
			return processContent (connection, content, depth, record.getName (), record.getId ().intValue (), req);
			
		} catch (IOException e) {
			PerfLog.log2 (PerfLog.ERROR, this, unnamed.A.F("")  + record.getId (), e);
		}
		 
		return defaultText;		
	}
	
	/**
	 * Finds a record by id or by name and returns its entry listing
	 *
	 * @param connection
	 * @param recordName  id or name of the record
	 * @param req
	 * @return
	 */
	public String resolvePageContent (Connection connection, String recordName, HttpServletRequest req) {
		
		if (recordName == null) return unnamed.A.F("");

		String namespace = null ;
		if (AppConfig.getInstance ().isMultiSite ()) {
			namespace = SiteManager.getInstance ().getSiteRoot (req);
			if (namespace.length () == 0) namespace = null;
		}
		
		DbRecord record = null;
		try {
			
			try {
				int id = Integer.parseInt (recordName);
				record = new DbRecord (connection);				
				if (! record.findById (id)) record = null;
			} catch (NumberFormatException e) {
				record = loadRecord (connection, recordName, namespace);			
			}			
			
		} catch (SQLException e) {
			PerfLog.log2 (PerfLog.ERROR, this, e.getMessage (), e);
			return unnamed.A.F("");

		} 		

		return buildRecordText (connection, record, recordName, namespace);
	}

	/**
	 * Loads a record by name
	 * @return the record OR null if not found
	 */
	public DbRecord loadRecord (Connection connection, String name, String namespace) {
		DbRecord record = new DbRecord (connection);
		try {
			if (! record.findByName (name, namespace)) return null;
			return record;
		} catch (SQLException e) {
			PerfLog.log2 (PerfLog.ERROR, this, e.getMessage (), e);
			return null;
		}
	}

	/**
	 * Finds a page by id or by name
	 * @param nameID    id or name of the page
	 * @param pageName  name the page must have when found by id
	 * @return the page OR null if not found
	 */
	public ReportRecord findPage (Connection connection, String nameID, String pageName) {
		ReportRecord record = new ReportRecord (connection);
		try {
			boolean found = false;
			if (FileUtils2.isNumber (nameID) && record.findById (Integer.parseInt (nameID))) {
				if (record.getName () == null) {
					found = pageName == null || pageName.isEmpty ();
				} else {
					found = record.getName ().equalsIgnoreCase (pageName);
				}
			}
			if (! found && nameID.length () <= 50 && nameID.length () > 0 && record.findByName (nameID, pageName)) found = true;
			if (! found) return null;
			return record;
		} catch (SQLException e) {
			PerfLog.log2 (PerfLog.ERROR, this, unnamed.A.F("") + nameID, e);
			return null;
		}
	}

	/**
	 * Builds the entry listing of a record, followed by its links
	 */
	public String buildRecordText (Connection connection, DbRecord record, String recordName, String namespace) {
		List<ListEntry> list = new ArrayList<> ();
		if (! loadEntries (connection, list, record, 3, namespace, recordName)) return "";
		
		StringBuffer sb = new StringBuffer ();
		String lastGroup = "";
		boolean hasLinks = false;
		for (int i=0; i<list.size (); i++) {
			ListEntry entry = list.get (i);
			if (entry.isLink ()) {
				hasLinks = true;
			} else {
				String group = String.valueOf (entry.getCategory ()) + entry.getSection ();
				if (! lastGroup.equals (group)) {
					if (lastGroup.length () > 0) sb.append (unnamed.A.F(""));
					if (lastGroup.length () == 0) {
						sb.append (unnamed.A.F("") + entry.getSection () + unnamed.A.F(""));
					} else {
						sb.append (unnamed.A.F("") + entry.getSection () + unnamed.A.F(""));
					}
					lastGroup = group;
				}
				sb.append (unnamed.A.F("") + entry.getValue () + unnamed.A.F("") + entry.getLabel () + unnamed.A.F(""));
			}
		}
		sb.append (unnamed.A.F(""));
		if (hasLinks) sb.append (unnamed.A.F(""));
		for (int i=0; i<list.size (); i++) {
			ListEntry entry = list.get (i);
			if (entry.isLink ()) {
				sb.append (unnamed.A.F("") + entry.getValue () + unnamed.A.F("") + entry.getLabel () + unnamed.A.F(""));
			}
		}
		return sb.toString ();
	}

	/**
	 * Loads the entries of a record and, for modes 2 and 3, its links
	 * @param mode  1, 2 or 3; any other value fails
	 * @return false on failure
	 */
	public boolean loadEntries (Connection connection, List<ListEntry> entries, DbRecord record, int mode, String filter, String key) {
		String recordId;
		if (record == null) {
			key = "";
			recordId = unnamed.A.F("");
		} else {
			key = String.valueOf (record.getType ()) + unnamed.A.F("") + record.getId ();
			recordId = record.getId ().toString ();
		}
		String condition = unnamed.A.F("") + normalizeValue (filter) + unnamed.A.F("");
		try {
			EntryQuery query = new EntryQuery (connection);
			long start = System.currentTimeMillis ();
			int count;
			if (mode != 1 && mode != 2) {
				if (mode != 3) {
					PerfLog.log3 (PerfLog.ERROR, this, unnamed.A.F(""));
					return false;
				}
				count = query.select (unnamed.A.F("") + key + unnamed.A.F("") + condition + unnamed.A.F(""));
			} else {
				count = query.select (unnamed.A.F("") + recordId + condition + unnamed.A.F(""));
			}
			// slow query
			if (System.currentTimeMillis () - start > 10000L) {
				PerfLog.log3 (PerfLog.ERROR, this, unnamed.A.F("") + key + unnamed.A.F("") + condition);
			}
			if (count > 0) addEntries (entries, query);
			
			OptionList links;
			if ((mode == 2 || mode == 3) && (links = new OptionList (connection)).query (unnamed.A.F("") + key + unnamed.A.F("")) > 0) {
				do {
					ListEntry link = new ListEntry ();
					link.setLink (true);
					link.setLabel (key);
					link.setValue (links.current ().getName ());
					link.setCategory (links.current ().getName ());
					link.setSection (String.valueOf (AppConfig.getInstance ().getBaseUrl ()) + unnamed.A.F("") + links.current ().getId () + unnamed.A.F("") + mode);
					entries.add (link);
				} while (links.next ());
			}
			return true;
		} catch (SQLException e) {
			PerfLog.log2 (PerfLog.ERROR, this, e.getMessage (), e);
			return false;
		}
	}

	private void addEntries (List<ListEntry> entries, EntryQuery query) {
		do {
			ListEntry entry = new ListEntry ();
			entry.setLink (false);
			entry.setLabel (query.current ().getLabel ());
			entry.setCategory (query.current ().getCategory ());
			entry.setValue (query.current ().getValue ());
			entry.setSection (query.current ().getSection ());
			entries.add (entry);
		} while (query.next ());
	}

	/**
	 * Wraps a non-blank value; a null or blank value gives a fixed default
	 * @param value
	 * @return
	 */
	public static String normalizeValue (String value) {
		if (value == null || value.trim ().length () == 0) return unnamed.A.F("");
		return unnamed.A.F("") + value + emptyKey;
	}
	
	/**
	 * Clears the temporary session attributes
	 */
	public static void clearTempAttributes (HttpServletRequest req) {
		req.getSession ().removeAttribute ("");
		req.getSession ().removeAttribute ("");
	}
	
	/**
	 * Replaces the number token with the given number
	 */
	private String appendNumberSuffix (String strinput, int numberSuffixCounter) {
		String findPattern = unnamed.A.F("");		
		return replaceTokens (strinput, findPattern, String.valueOf (numberSuffixCounter));
	}

	/**
	 * Replaces value tags with request values
	 * @param fromSession  true reads request attributes, false reads sanitized request parameters
	 */
	private String substituteValues (String content, HttpServletRequest req, boolean fromSession) {
		
		List<RegexMatch> list = new ArrayList<> (10);
		int count = 0;
		if (fromSession) {
			count = RegexUtil.findAll (content, unnamed.A.F(""), list);
		} else {
			count = RegexUtil.findAll (content, unnamed.A.F(""), list);
		}
		if (count == 0) return content;
		
		StringBuffer sb = new StringBuffer (content.length () + (1024 * 4));
		String key = null;
		String value = null;
		int lastEnd = 0;
		for (int i=0; i<list.size (); i++) {
			RegexMatch rem = list.get (i);
			String expression = rem.getText ();
			key = RegexUtil.firstMatch (expression, unnamed.A.F(""));
			if (key == null || key.length () <= 2) continue;
			key = key.substring (1, key.length () - 1);
			if (fromSession) {
				value = (String) req.getAttribute (key);
			} else {
				value = req.getParameter (key);
				value = FileUtils2.sanitize (value);
			}
			
			if (value == null) value = defaultText;
			 
			sb.append (content.substring (lastEnd, rem.getStart ()));
			sb.append (value);
			lastEnd = rem.getEnd ();						
		}
		sb.append (content.substring (lastEnd));
		return sb.toString ();

	}

	/**
	 * Replaces text tags with the text they refer to
	 */
	private String resolveTextTags (String content) {
		List<RegexMatch> list = new ArrayList<> (10);
		if (RegexUtil.findAll (content, unnamed.A.F(""), list) == 0) return content;

		StringBuffer sb = new StringBuffer (content.length () + (1024 * 4));
		int lastEnd = 0;
		for (int i=0; i<list.size (); i++) {
			RegexMatch rem = list.get (i);
			String key = RegexUtil.firstMatch (rem.getText (), unnamed.A.F(""));
			if (key == null || key.length () <= 2) continue;
			key = key.substring (1, key.length () - 1);
			String text = StringCache.getInstance ().resolve (key);
			sb.append (content.substring (lastEnd, rem.getStart ()));
			sb.append (text);
			lastEnd = rem.getEnd ();
		}
		sb.append (content.substring (lastEnd));
		return sb.toString ();
	}

	/**
	 * Removes name/value tags from the content and stores them as request attributes
	 */
	private String setAttributesFromTags (String content, HttpServletRequest request) {
		List<RegexMatch> list = new ArrayList<> (10);
		if (RegexUtil.findAll (content, unnamed.A.F(""), list) == 0) return content;

		StringBuffer sb = new StringBuffer (content.length () + (1024 * 4));
		int lastEnd = 0;
		for (int i=0; i<list.size (); i++) {
			RegexMatch rem = list.get (i);
			String expression = RegexUtil.firstMatch (rem.getText (), unnamed.A.F(""));
			if (expression == null || expression.length () <= 2) continue;
			expression = expression.substring (1, expression.length () - 1);
			ArgumentTokenizer at = new ArgumentTokenizer (expression, unnamed.A.F(""));
			if (at.count () == 2) {
				request.setAttribute (at.token (0).trim (), at.token (1).trim ());
				sb.append (content.substring (lastEnd, rem.getStart ()));
				lastEnd = rem.getEnd ();
			}
		}
		sb.append (content.substring (lastEnd));
		return sb.toString ();
	}

	/**
	 * Removes name/value tags from the content and stores them as session attributes
	 */
	private String setSessionAttributes (String content, HttpServletRequest request) {
		List<RegexMatch> list = new ArrayList<> (10);
		if (RegexUtil.findAll (content, unnamed.A.F(""), list) == 0) return content;

		StringBuffer sb = new StringBuffer (content.length () + (1024 * 4));
		int lastEnd = 0;
		for (int i=0; i<list.size (); i++) {
			RegexMatch rem = list.get (i);
			String expression = RegexUtil.firstMatch (rem.getText (), unnamed.A.F(""));
			if (expression == null || expression.length () <= 2) continue;
			expression = expression.substring (1, expression.length () - 1);
			ArgumentTokenizer at = new ArgumentTokenizer (expression, unnamed.A.F(""));
			if (at.count () == 2) {
				request.getSession ().setAttribute (at.token (0).trim (), at.token (1).trim ());
				sb.append (content.substring (lastEnd, rem.getStart ()));
				lastEnd = rem.getEnd ();
			}
		}
		sb.append (content.substring (lastEnd));
		return sb.toString ();
	}

	/**
	 * Replaces the attribute list tokens with the names and values of the request and session attributes
	 */
	private String replaceAttributeTokens (String content, HttpServletRequest request) {
		String requestPattern = unnamed.A.F("");
		StringBuffer sb = new StringBuffer ();
		Enumeration<?> names = request.getAttributeNames ();
		while (names.hasMoreElements ()) {
			String name = (String) names.nextElement ();
			sb.append (unnamed.A.F("")).append (name).append (unnamed.A.F(""))
					.append (request.getAttribute (name)).append (unnamed.A.F(""));
		}
		String result = replaceTokens (content, requestPattern, sb.toString ());

		String sessionPattern = unnamed.A.F("");
		StringBuffer sessionSb = new StringBuffer ();
		Enumeration<?> sessionNames = request.getSession ().getAttributeNames ();
		while (sessionNames.hasMoreElements ()) {
			String name = (String) sessionNames.nextElement ();
			sessionSb.append (unnamed.A.F("")).append (name).append (unnamed.A.F(""))
					.append (request.getSession ().getAttribute (name)).append (unnamed.A.F(""));
		}
		return replaceTokens (result, sessionPattern, sessionSb.toString ());
	}

	/**
	 * Replaces every match of the pattern with the replacement
	 */
	public String replaceTokens (String content, String pattern, String replacement) {
		List<RegexMatch> list = new ArrayList<> (10);
		if (RegexUtil.findAll (content, pattern, list) == 0) return content;

		StringBuffer sb = new StringBuffer (content.length () + (1024 * 4));
		int lastEnd = 0;
		for (int i=0; i<list.size (); i++) {
			RegexMatch rem = list.get (i);
			sb.append (content.substring (lastEnd, rem.getStart ()));
			sb.append (replacement);
			lastEnd = rem.getEnd ();
		}
		sb.append (content.substring (lastEnd));
		return sb.toString ();
	}

	/**
	 * Replaces text tags with the formatted text, using the width given in the tag
	 */
	private String truncateTextTags (String content, HttpServletRequest request) {
		List<RegexMatch> list = new ArrayList<> (10);
		if (RegexUtil.findAll (content, unnamed.A.F(""), list) == 0) return content;

		StringBuffer sb = new StringBuffer (content.length () + (1024 * 4));
		int lastEnd = 0;
		for (int i=0; i<list.size (); i++) {
			RegexMatch rem = list.get (i);
			String expression = RegexUtil.firstMatch (rem.getText (), unnamed.A.F(""));
			if (expression == null || expression.length () <= 2) continue;
			expression = expression.substring (1, expression.length () - 1);
			ArgumentTokenizer at = new ArgumentTokenizer (expression, unnamed.A.F(""));
			if (at.count () >= 1) {
				// default width when the tag gives none or an invalid one
				int width = 72;
				try {
					if (at.count () >= 2) width = Integer.parseInt (at.token (1));
				} catch (NumberFormatException e) {
				}
				String text = TextFormatter.getInstance ().format (at.token (0), width);
				sb.append (content.substring (lastEnd, rem.getStart ()));
				sb.append (text);
				lastEnd = rem.getEnd ();
			}
		}
		sb.append (content.substring (lastEnd));
		return sb.toString ();
	}

	/**
	 * Replaces the list token with the entries of the usage cache
	 */
	private String replaceConfigValues (String content, HttpServletRequest request) {
		String pattern = unnamed.A.F("");
		StringBuffer sb = new StringBuffer ();
		List<?> entries = new ArrayList<Object> (UsageCache.getInstance ().getEntries ().keySet ());
		for (int i=0; i<entries.size (); i++) {
			sb.append ((String) entries.get (i)).append (unnamed.A.F(""));
		}
		return replaceTokens (content, pattern, sb.toString ());
	}
	
}
