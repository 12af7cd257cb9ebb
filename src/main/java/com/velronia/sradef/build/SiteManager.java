/*
 * Works out which site a request belongs to and manages that site's template files on disk.
 * getCurrentSite first checks the session attribute "sessionsite". Otherwise it borrows a pooled
 * connection and resolves the host name through loadSiteFromDb, which stores the ticket in the
 * session and the host-to-key pair in siteNames. Any failure falls back to newDefaultSite. The URL
 * helpers (getSiteBaseUrl, getContextUrl, getResourcesUrl, isDefaultSite) all derive from that
 * ticket, so each can trigger a database lookup when the session holds none. The file methods
 * build paths as "htdocs/webapps/ROOT" plus getSitePath(name).
 */
package com.velronia.sradef.build;

import com.velronia.pool.ConnectionPool;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.model.SiteBase;
import com.velronia.sradef.records.CachedRecord;
import com.velronia.sradef.records.ShareTicket;
import com.velronia.sradef.records.TimestampedRecord;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateManager;
import com.velronia.sradef.template.TemplateTag;
import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class SiteManager {
	public static final String PROFILES_FOLDER = "profiles";

	/**
	 * Lazily created shared instance; getInstance builds it on the first call.
	 */
	private static SiteManager instance = null;
	public static final String RESOURCES_PATH = "/resources/";
	public static final String EMPTY = "";
	/**
	 * Maps lower-cased host names to lower-cased site keys, filled by loadSiteFromDb after a
	 * successful lookup and read by getCachedSiteName.
	 */
	private Hashtable<String, String> siteNames;
	
	public static final String FILES_PATH = "/files/";
	
	private SiteManager() {
		siteNames = new Hashtable<String, String>(101);		
	}
	
	public static SiteManager getInstance() {
		if (instance == null)
			instance = new SiteManager();
		return instance;
	}
		
	
	/**
	 * Extract the host name portion. Remove port number if necessary
	 */
	public static String getHostName(HttpServletRequest request) {
		String hostName = request.getHeader(StringDecoder.decode(""));
		// A missing header yields null, which getSiteBaseUrl and loadSiteFromDb treat as "no site"
		// and answer with the default site.
		if (hostName == null) {
			return null;
		}
		
		int pos = hostName.indexOf(':');
		// Strips a port suffix, e.g. "Shop.Example:8080" becomes "shop.example"; a colon at index
		// 0 is not treated as a port separator.
		if (pos > 0) {
			hostName = hostName.substring(0, pos);
		}
		
		return hostName.toLowerCase(); // using just the host name as site name
	}
	
	
	public String readTemplateMeta(String name) {
		String fileName = "htdocs/webapps/ROOT" + getSitePath(name) + FileUtils2.SEPARATOR + StringDecoder.decode("") + FileUtils2.SEPARATOR + "Template.meta"; 
				
		File file = new File(fileName);
		// Returns null when the file is missing or unreadable, whereas readHeader and the other
		// readers return EMPTY.
		if (!file.exists())
			return null;
		
		try {
			return FileUtils2.readFile(file);
		} catch (IOException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return null;
		}
	}

	public boolean isDefaultSite(HttpServletRequest request) {
		ShareTicket site = getCurrentSite(request);
		// A site counts as default when its ticket is stale; newDefaultSite sets stale, so every
		// lookup failure in getCurrentSite makes this true.
		return site.isStale();
	}
	
	
	public String getResourceDir(HttpServletRequest request) {
		if (isDefaultSite(request))
			return StringDecoder.decode("");
		return "resources/";
	}
	
	public String getSiteRoot(HttpServletRequest request) {
		// With the app config disabled the root is empty for every request; otherwise it is the
		// current site's key.
		if (!AppConfig.getConfig().isEnabled()) {
			return EMPTY;
		}
		
		return getCurrentSite(request).getSiteKey();
	}

	public String getCachedSiteName(String hostName) {
		if (hostName == null)
			return EMPTY;
		
		// Both null and unknown hosts give EMPTY; keys were stored from getHostName, which
		// lower-cases, so the lookup lower-cases too.
		hostName = siteNames.get(hostName.toLowerCase());
		if (hostName != null) {
			return hostName;
		}
		return EMPTY;
	}

	
	public boolean writeTemplateFiles(String siteName, String title, Template template, List<TemplateTag> tags, boolean writeBackupFiles) {
		// siteName now holds the full site directory, so every file below is written inside it; no
		// directories are created here, and createSite makes them first.
		siteName = "htdocs/webapps/ROOT" + getSitePath(siteName);
		
		// Render Header
		String content = template.render(template.getHeaderFile(), tags , title);
		FileUtils2.writeFile(new File(siteName + FileUtils2.SEPARATOR + "Header.jsp"), content);
		
		// Render Center Body
		content = template.render(template.getCenterBodyFile(), tags , title);
		FileUtils2.writeFile(new File(siteName + FileUtils2.SEPARATOR + "CenterBody.jsp"), content);

		// Render footer
		content = template.render(template.getFooterFile(), tags, title);
		// Only the footer goes through normalizeTemplate; header and center body are written
		// exactly as rendered.
		content = normalizeTemplate(content);
		FileUtils2.writeFile(new File(siteName + FileUtils2.SEPARATOR + "Footer.jsp"), content);
				
		// Copy meta data
		try {
			// A missing or unreadable meta file is skipped silently, after the three JSP files
			// have already been written.
			content = FileUtils2.readFile(template.getMetaFile());
			FileUtils2.writeFile(new File(siteName + FileUtils2.SEPARATOR + "resources/" + "Template.meta"), content);
		} catch (IOException e) {
			// Meta data could not be read; continue without it
		}

		// Keep backup copies of the original template files
		if (writeBackupFiles) {
			try {
				// Backups copy the unrendered template sources; an IOException on one copy skips
				// the copies after it.
				FileUtils2.copyFile(template.getHeaderFile(), new File(siteName + FileUtils2.SEPARATOR + "Header.bak"));
				FileUtils2.copyFile(template.getFooterFile(), new File(siteName + FileUtils2.SEPARATOR + "Footer.bak"));
				FileUtils2.copyFile(template.getCenterBodyFile(), new File(siteName + FileUtils2.SEPARATOR + "CenterBody.bak"));				
			} catch (IOException e) {
				PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			}
		}
	
		// Returns true whenever it completes; the meta and backup steps report problems only
		// through the log or not at all.
		return true;
	}

	public String getContextUrl(HttpServletRequest request) {
		// The default site's base "/" gives an empty context URL; each call to getSiteBaseUrl can
		// reach the session or database.
		if(getSiteBaseUrl(request).equals("/")) {
			return EMPTY;
		}
		return StringDecoder.decode("") + getSiteBaseUrl(request);
	}


	public String getResourcesUrl(HttpServletRequest request) {
		if (isDefaultSite(request)) {
			// Default sites use a different resource suffix than the "resources/" used by named
			// sites.
			return getContextUrl(request) + StringDecoder.decode("");
		}
		return getContextUrl(request) + "resources/"; 
	}
	
	/**
	 * Builds the absolute base URL of the request
	 */
	public static String getBaseUrl(HttpServletRequest request) {		
		String url = EMPTY;
		// The scheme part is picked by request.isSecure(), then a header value is appended
		// unchanged, then "/".
		url = (request.isSecure()?StringDecoder.decode(""):StringDecoder.decode("")) + StringDecoder.decode("")+ request.getHeader(StringDecoder.decode("")) + "/"; 
		return url;
	} 

	public boolean isSetupRequired() {
		String siteName = SettingsStore.getInstance().getValue(StringDecoder.decode(""));
		// Setup is required when the stored value is null, empty or only whitespace.
		if (siteName == null || siteName.trim().length() == 0) {
			return true;
		}
		
		return false;
	}

	/**
	 * Inserts a snippet in front of a marker in the content, unless the
	 * content already contains it
	 */
	private String normalizeTemplate(String content) {
		if (content == null || content.isEmpty())
			return content;
		
		int pos = -1;
		// The case-sensitive check on the original content leaves it unchanged when the snippet is
		// already found there.
		if ((pos = content.indexOf(StringDecoder.decode(""))) > 0) {
			return content;
		}
		// pos comes from a lower-cased copy but splits the original text, so the marker is matched
		// case-insensitively.
		if ((pos = content.toLowerCase().indexOf(StringDecoder.decode(""))) >= 0) {
			
			StringBuilder sb = new StringBuilder(512);
			// For a marker at pos 3 in a 10-character text, the first 3 characters, then the
			// snippet, then the remaining 7 are joined.
			sb.append(content.substring(0, pos));
			sb.append(StringDecoder.decode(""));
			sb.append(content.substring(pos));
			
			return sb.toString();
		}
		return content;
	}
	public void writeHeader(String headerHtml, String siteName) {
		siteName = "htdocs/webapps/ROOT" + getSitePath(siteName);
		// Overwrites Header.jsp with the given HTML directly, without template rendering.
		FileUtils2.writeFile(new File(siteName + FileUtils2.SEPARATOR + "Header.jsp"), headerHtml);
	}
	
	
	public void writeFooter(String footerHtml, String siteName) {
		siteName = "htdocs/webapps/ROOT" + getSitePath(siteName);
		// Unlike writeTemplateFiles, the footer HTML written here does not go through
		// normalizeTemplate.
		FileUtils2.writeFile(new File(siteName + FileUtils2.SEPARATOR + "Footer.jsp"), footerHtml);
	}
	
	/**
	 * Writes the names of the template's resource files into TemplateResources.txt
	 */
	private void writeResourceList(Template template, String siteRoot) {
		StringBuffer list = new StringBuffer(512);
		File[] files = template.getResourcesDir().listFiles();
		// listFiles gives null when the resources path is not a readable directory; then no list
		// file is written at all.
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			// One top-level entry name per line with CRLF endings; subdirectory contents are not
			// listed.
			list.append(files[i].getName()).append("\r\n");
		}
		FileUtils2.writeFile(new File(siteRoot +FileUtils2.SEPARATOR + "TemplateResources.txt"), list.toString());		
	}
	
	public String getSitePath(String siteName) {
		// Every site path is this decoded prefix followed by the raw site name.
		return StringDecoder.decode("")+ siteName;
	}

	public String getSiteDirectory(String siteName){
		return "htdocs/webapps/ROOT" + getSitePath(siteName);
	}
	
	public String getSiteBaseUrl(HttpServletRequest request) {
		String baseUrl; 
		String site = getHostName(request);
		if (site == null || site.trim().length() == 0) {
			// With no host header the default root "/" is returned without touching the session or
			// database.
			return newDefaultSite().getRootDir();
		}
		
		ShareTicket ticket = getCurrentSite(request);
		baseUrl = ticket.getRootDir();
		
		// Ensures a trailing slash, e.g. "shop" becomes "shop/"; a null root directory is logged
		// and yields EMPTY.
		baseUrl = withTrailingSlash(site, baseUrl);
		
		return baseUrl;
	}

	
	/**
	 * Add a trailing slash if not already present
	 */
	private String withTrailingSlash(String site, String baseUrl) {
		if (baseUrl != null) {
			if (baseUrl.endsWith("/")) {
				return baseUrl; 
			}
			return baseUrl + "/";
		} else {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") 
					+ site) ;
						
		}
		return EMPTY;
	}
	
	public String getDownloadUrl(HttpServletRequest request) {		
		return getContextUrl(request) + "dnload/";
	}
	
	public String readHeader(String siteName) {
		String fileName ="htdocs/webapps/ROOT" + getSitePath(siteName) + FileUtils2.SEPARATOR +"Header.jsp";
		File file = new File(fileName); 
		if (!file.exists()) {
			// A missing file and a read error both give EMPTY, so callers cannot tell the two
			// apart.
			return EMPTY;
		}
		try {
			return FileUtils2.readFile(file);
		} catch (IOException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return EMPTY;
		}
	}
	

	public String readCenterBody(String siteName) {
		String fileName = "htdocs/webapps/ROOT" + getSitePath(siteName) + FileUtils2.SEPARATOR + "CenterBody.jsp";
		
		File file = new File(fileName); 
		if (!file.exists()) {
			return EMPTY;
		}
		try {
			return FileUtils2.readFile(file);
		} catch (IOException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return EMPTY;
		}
	}
	
	
	public String readDefaultBody(String siteName) {
		String fileName = "htdocs/webapps/ROOT" + getSitePath(siteName) + FileUtils2.SEPARATOR + "DefaultBody.jsp";
        
		File file = new File(fileName); 
		if (!file.exists()) {
			// Falls back to CenterBody.jsp when no DefaultBody.jsp exists, which in turn gives
			// EMPTY if it is missing too.
			return readCenterBody(siteName);
		}
		try {
			return FileUtils2.readFile(file);
		} catch (IOException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return EMPTY;
		}
	}

	public String readFooter(String siteName) {
		String fileName = "htdocs/webapps/ROOT" + getSitePath(siteName) + FileUtils2.SEPARATOR + "Footer.jsp";
		
		File file = new File(fileName); 
		if (!file.exists()) {
			return EMPTY;
		}
		try {
			return FileUtils2.readFile(file);
		} catch (IOException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return EMPTY;
		}
	}
	
	public ShareTicket getSessionSite(HttpServletRequest request) {
		// Reads the separate slot where setSessionSite saves the previous site, not the current
		// "sessionsite" attribute.
		return (ShareTicket) request.getSession().getAttribute(StringDecoder.decode(""));						
	}


	public boolean createSite(String site, String title, String template, List<TemplateTag> tags) {		
		// A blank site name or an unknown template returns false before anything is written.
		if (site == null || site.trim().length() == 0) {
			return false;
		}
		
		Template tmplt = null; 
		if ((tmplt = TemplateManager.getInstance().findByName(template)) == null) {
			return false;
		}
		
	    String siteRoot = "htdocs/webapps/ROOT" + getSitePath(site);		
				
		// Create a resources directory under the site root
		File resourcesDir = new File(siteRoot + "/resources/");
		if (!resourcesDir.exists()) {
			// mkdirs creates the whole site directory chain, so writeTemplateFiles can write into
			// siteRoot afterwards.
			resourcesDir.mkdirs();
		}
		
		// Backups are enabled here, and the returned flag is ignored.
		writeTemplateFiles(site, title, tmplt, tags, true);
		
		// Copy the template's resources into the site
		try {
			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("")+tmplt.getResourcesDir().toString()+ StringDecoder.decode("") + (resourcesDir.toString()));
			// The copied file count is used only for the debug log.
			int count = FileUtils2.copyTree(tmplt.getResourcesDir(), resourcesDir, null, false);
			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + count + StringDecoder.decode(""));
			
			// List files
			writeResourceList(tmplt, siteRoot);
			
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("")+template+StringDecoder.decode("")+e.getMessage());
		}
		
		// Returns true once the template was found, even if copying resources failed.
		return true;
	}
	
	/**
	 * This will construct a dummy site with default settings.
	 */
	public ShareTicket newDefaultSite() {
		ShareTicket ticket = new ShareTicket(null);
		// Stale marks the ticket as default for isDefaultSite, and root "/" makes getContextUrl
		// return EMPTY.
		ticket.setStale(true);
		ticket.setRootDir("/");
		ticket.detachConnection();
		ticket.setSiteName(EMPTY);
		ticket.setDescription(EMPTY);
		return ticket;
	}
	
	
	public ShareTicket getCurrentSite(HttpServletRequest request) {
		Connection connection = null;
		ShareTicket ticket = null;
		
		// first try session
		if ((ticket = (ShareTicket) request.getSession().getAttribute("sessionsite")) != null) {
			// A session hit skips the pool and database; the ticket stays until setSessionSite
			// replaces it or the session ends.
			return ticket;
		}
		
		try {
			connection = ConnectionPool.getInstance().getConnection();	
		} catch (SQLException e) {
			PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode("")+e.getMessage(), e);				
			// Pool failure gives a default site that is not stored in the session, so the next
			// request tries again.
			return newDefaultSite();
		}
		try {
			ticket = loadSiteFromDb(request, connection);
			// Detaching before the finally block returns the connection to the pool keeps the
			// ticket from holding it.
			ticket.detachConnection();
			return ticket;
		} catch(Exception e) {
			// Any exception from the lookup, runtime ones included, gives the default site.
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return newDefaultSite();			
		} finally { 							
			ConnectionPool.getInstance().releaseConnection(connection);
		}
		
	}

	private ShareTicket loadSiteFromDb(HttpServletRequest request, Connection connection) {
		String site = getHostName(request);
		if (site == null || site.trim().length() == 0) {
			return newDefaultSite();
		}
		
		// find the site  	
		CachedRecord cr = new CachedRecord(connection);
		try {
			// Single quotes in the host are doubled, e.g. "o'x" becomes "o''x"; with one or more
			// matches the current record's name is used.
			int count = cr.countMatches(StringDecoder.decode("") + site.replace("'", "''") + "'"); 
			if (count >= 1) {
				TimestampedRecord tr = cr.getRecord();
				String siteName = tr.getName();
				
				// Now load that name				
				ShareTicket ticket = new ShareTicket(connection);
				// When loading by name fails, control falls through to the default site below.
				if (ticket.loadByName(siteName)) {
					ticket.detachConnection();

					request.getSession().setAttribute("sessionsite", ticket);
					// Stores the host exactly as returned by getHostName, so getCachedSiteName can
					// later find the key.
					siteNames.put(site, ticket.getSiteKey().toLowerCase());
					return ticket;
				}				
			} 
						
			// If control reaches here, then there was no such record, use default settings, meaning domain is named "/"
			ShareTicket ticket = newDefaultSite();
			// The default ticket is stored too, so later requests in this session skip the lookup
			// for an unknown host; the SQLException path below does not store it.
			request.getSession().setAttribute("sessionsite", ticket);
			return ticket;			
			
		} catch (SQLException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			
			return newDefaultSite();
		}								

	}

	public boolean restoreSessionSite(HttpServletRequest request) {
		ShareTicket ticket = null;
		if ((ticket = getSessionSite(request)) == null) {
			return false;
		}
		
		// Moves the saved site back into "sessionsite" and clears the saved slot, so a second call
		// returns false.
		request.getSession().setAttribute("sessionsite", ticket);
		request.getSession().removeAttribute(StringDecoder.decode(""));
		return true;
	}

	public String getSetupNotice(HttpServletRequest request) {
		if (!AppConfig.getConfig().isEnabled()) {
			return EMPTY;
		}
		
		// Default sites never get a notice.
		if (isDefaultSite(request)) {
			return EMPTY;
		}
		
		ShareTicket ticket = getCurrentSite(request);
		
		// A notice is built only when the site's notes equal EMPTY, combining decoded text with
		// the configured prefix.
		if (ticket.getNotes().equals(EMPTY)) {
			return StringDecoder.decode("") + AppConfig.getConfig().getPrefix() + StringDecoder.decode("");
		}
		
		return EMPTY;
	}

	public void setSessionSite(HttpServletRequest request, ShareTicket ticket) {

		// See if there is already a site
		ShareTicket oldSite = null;
		
			
		// save old site on session
		if ((oldSite = (ShareTicket) request.getSession().getAttribute("sessionsite")) != null) {
			// Keeps only one previous site; a second call overwrites the saved slot with the site
			// that was current.
			request.getSession().setAttribute(StringDecoder.decode(""), oldSite);
		}
		request.getSession().setAttribute("sessionsite", ticket);					
	}
	
	public boolean isSameSite(HttpServletRequest request, Connection connection) {
		ShareTicket sessionSite = getCurrentSite(request);
		// loadSiteFromDb also replaces the "sessionsite" attribute with the freshly loaded ticket,
		// and the result depends on ShareTicket.equals.
		ShareTicket htmSite = loadSiteFromDb(request, connection);
		
		return htmSite.equals(sessionSite);
	}

	public void logVisit(HttpServletRequest request) {
		// Already logged for this request
		if (request.getAttribute(StringDecoder.decode("")) != null) {
			return;
		}

		String query = request.getRequestURI();
		if (request.getQueryString() != null) {
			query+= StringDecoder.decode("")+request.getQueryString();
		}
		// Records the client address, the URI with any query string, a header value and the site
		// root.
		VisitLog.getInstance().record(RequestUtils.getClientAddress(request), query, request.getHeader(StringDecoder.decode("")), getSiteRoot(request));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	public boolean isValidSite(String siteName) {
		ShareTicket st = null;
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection();	
		} catch (SQLException e) {
			PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode("")+e.getMessage(), e);				
			return false;
		}
		try {
			st = new ShareTicket(conn); 
			// The name is lower-cased before lookup; a null name throws inside the try and so
			// returns false after logging.
			boolean valid = st.loadByName(siteName.toLowerCase());
			st.detachConnection();
			return valid;
		} catch (Exception e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);				
			return false;
		} finally {
			 ConnectionPool.getInstance().releaseConnection(conn);
		}
		
	}

	public boolean exportSite(SiteBase site, boolean writeBackupFile) {
		// The template is found by the site's default page name, and the domain name serves as the
		// directory name.
		Template template = TemplateManager.getInstance().findByName(site.getDefaultPage());
		return writeTemplateFiles(site.getDomainName(), site.getSiteName(), template, site.getSiteItems(), writeBackupFile);
	}
	
	public boolean exportSiteTo(SiteBase site, Template template) {
		// Renders the site with an explicitly given template and writes no backup files.
		return writeTemplateFiles(site.getDomainName(), site.getSiteName(), template, site.getSiteItems(), false);
	}
	
	
}
