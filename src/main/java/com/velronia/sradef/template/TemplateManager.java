/*
 * Keeps the in-memory catalogue of templates in one shared instance: a flat list, and an index
 * from category keyword to the templates that carry it. The first getInstance call builds it. If
 * AppConfig is disabled, nothing is loaded. Otherwise initialize either loads template directories
 * from disk or hands the list to ConfigSyncer, depending on whether SiteManager reports that setup
 * is required. addTemplate and removeTemplate update both the list and the index. The find methods
 * and getPrefixCounts read from them, and buildKeyList renders the sorted index keys into one
 * string.
 */
package com.velronia.sradef.template;

import com.velronia.util.ArgumentTokenizer;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.export.ConfigSyncer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class TemplateManager {

	/**
	 * All known templates; loadTemplates sorts it after loading from disk.
	 */
	private List<Template> templateList = new ArrayList<Template>(100);
	/**
	 * Maps each trimmed keyword of a template's main category to the templates in that category. A
	 * template appears under every one of its keywords.
	 */
	private Hashtable<String, List<Template>> templatesByKey = new Hashtable<String, List<Template>>(53);
	private static TemplateManager instance = null;

	private TemplateManager() {
		initialize();
	}

	public static TemplateManager getInstance() {
		if (instance == null) {
			instance = new TemplateManager();
		}
		return instance;
	}

	public List<Template> findByPrefix(String prefix) {

		// A null or blank prefix returns the field itself, not a copy, so changing the returned
		// list changes the catalogue.
		if (prefix == null || prefix.trim().length() == 0)
			return templateList;

		List<Template> list = new ArrayList<Template>();

		for (int i = 0 ; i < templateList.size() ; i++) {
			// Matches directory names that start with the prefix plus '_'. For example, prefix
			// "blog" matches "blog_dark" but not "blogger".
			if (templateList.get(i).getDirectory().getName().startsWith(prefix + "_")) {
				list.add(templateList.get(i));
			}
		}

		Collections.sort(list);
		return list;
	}

	public List<Template> findByKey(String prefix, String key) {

		// An unknown key gives a new empty list, so the result is never null. With a blank prefix
		// and a known key, the indexed list itself is returned.
		List<Template> localListFromKey = templatesByKey.get(key);
		if (localListFromKey == null) {
			localListFromKey = new ArrayList<Template>();
		}

		if (prefix == null || prefix.trim().length() == 0) {
			return localListFromKey;
		}

		List<Template> list = new ArrayList<Template>();

		for (int i = 0 ; i < localListFromKey.size() ; i++) {
			if (localListFromKey.get(i).getDirectory().getName().startsWith(prefix + "_")) {
				list.add(localListFromKey.get(i));
			}
		}

		Collections.sort(list);
		return list;
	}

	/**
	 * Creates a keyword's list on first use. Adding the same template twice stores it twice.
	 */
	public void addToKey(String key, Template t) {
		List<Template> list = templatesByKey.get(key);
		if (list == null) {
			list = new ArrayList<Template>(10);
			templatesByKey.put(key, list);
		}
		list.add(t);
	}

	public void addTemplate(Template t) {
		templateList.add(t);
		// Indexing right after adding lets findByKey find the new template as soon as findByPrefix
		// does.
		indexKeywords(t);
	}

	private void loadTemplates() {
		// A relative name, so it resolves against the process working directory.
		File templateDir = new File(TEMPLATES_DIR);
		if (!templateDir.exists() )
			return;

		// listFiles returns null on an I/O error or when the path is not a directory, and that
		// ends loading like a missing directory. This local array hides the templateList field,
		// but addTemplate still writes to the field.
		File[] templateList = templateDir.listFiles(); 
		if (templateList == null)
			return;

		for (int i = 0 ; i < templateList.length ; i++) {
			if (templateList[i].isDirectory()) {
				Template t = new Template();
				// Only directories whose Template.load returns true are added; the rest are
				// skipped without a log entry.
				boolean b = t.load(templateList[i], true);
				if (b) {
					addTemplate(t);
				}
			}
		}

		// Needs the "this." qualifier because the local array has the same name as the field.
		Collections.sort(this.templateList);
	}

	private void loadDefaults() {
		PerfLog.log3(PerfLog.INFO, this, unnamed.A.F(""));
		ConfigSyncer s = new ConfigSyncer();
		// Hands the template list to ConfigSyncer. This method itself does not call indexKeywords.
		s.readTemplates(templateList);
	}

	/**
	 * Splits the main category with ArgumentTokenizer and files the template under each trimmed
	 * token.
	 */
	public void indexKeywords(Template t) {
		String catg = t.getMainCategory();
		ArgumentTokenizer tk = new ArgumentTokenizer(catg, unnamed.A.F(""));
		for (int i = 0; i < tk.countTokens(); i++) {
			String kw = tk.getToken(i);
			addToKey(kw.trim(), t);
		}
	}

	public Template findByName(String name) {
		for (int i = 0 ; i < templateList.size() ; i++) {
			if (templateList.get(i).getDirectory().getName().equals(name)) {
				return templateList.get(i);
			}
		}
		return null;
	}

	/**
	 * Tokenizes the category the same way as indexKeywords to find the lists to remove the
	 * template from. A keyword that has no list is logged as a warning and skipped.
	 */
	public void removeTemplate(Template tobeDeleted) {
		templateList.remove(tobeDeleted);
		
		String catg = tobeDeleted.getMainCategory();
		ArgumentTokenizer tk = new ArgumentTokenizer(catg, unnamed.A.F(""));
		for (int i = 0; i < tk.countTokens(); i++) {
			String kw = tk.getToken(i).trim();
			List<Template> list = this.templatesByKey.get(kw);
			if (list != null) {
				list.remove(tobeDeleted);
			} else {
				PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + tobeDeleted.getDirectory().getPath());
			}
			
		}
	}

	public String buildKeyList(String selectCat) {
		StringBuffer sb = new StringBuffer(2048);
		List<String> list = new ArrayList<String>(20);

		// Copies the keys out of the Hashtable and sorts them, since its enumeration order is
		// unspecified.
		for (Enumeration<String> cats = templatesByKey.keys(); cats.hasMoreElements();) {
			list.add(cats.nextElement());
		}

		Collections.sort(list);
		sb.append(unnamed.A.F(""));
		for (int i = 0 ; i < list.size() ; i++) {

			// The key equal to selectCat gets different surrounding text from the others. A null
			// selectCat matches no key.
			if  (list.get(i).equals(selectCat) ) {
				sb.append(unnamed.A.F("")).append(list.get(i)).append(unnamed.A.F("")).append(list.get(i)).append(unnamed.A.F(""));
			} else {
				sb.append(unnamed.A.F("")).append(list.get(i)).append(unnamed.A.F("")).append(list.get(i)).append(unnamed.A.F(""));
			}
		}
		return sb.toString();
	}

	public List<TemplateCount> getPrefixCounts() {
		List<TemplateCount> retList = new ArrayList<TemplateCount>();
		Hashtable<String,TemplateCount> prefixes = new Hashtable<String,TemplateCount>();

		for (int i = 0 ; i < templateList.size() ; i++) {
			// AT this pont we are working with template
			Template x = templateList.get(i);
			String y = x.getDirectory().getName();
			// The prefix is the text before the first '_'. Names with no '_', or starting with '_'
			// (p <= 0), are not counted. For example, "blog_dark" and "blog_light" give one entry,
			// blog, with count 2.
			int p = y.indexOf('_');
			if (p > 0) {
				String prefix = y.substring(0, p);
				TemplateCount ct = prefixes.get(prefix);
				if (ct == null) {
					ct = new TemplateCount();
					ct.setName(prefix);
					ct.setCount(1);
					prefixes.put(prefix, ct);
				} else {
					ct.setCount(ct.getCount() + 1);
				}
			}
		}

		// finally take all the items from the hash and put it into a list
		retList.addAll(prefixes.values());

		// The order comes from the Hashtable's values, so it is unspecified.
		return retList;
	}

	private void initialize() {

		if (!AppConfig.getInstance().isEnabled())
			return;
		
		boolean b = SiteManager.getInstance().isSetupRequired();
		if (b) {
			loadTemplates();
		} else {
			loadDefaults();
		}
	}

	/**
	 * File and directory names inside a template's directory. STYLES_FILE lies under
	 * RESOURCES_DIR.
	 */
	public static final String TEMPLATE_META_FILE	= "Template.meta";
	public static final String EXTENDED_STYLES_FILE	= "extendedStyles.css";
	public static final String HEADER_FILE		= "Header.jsp";
	public static final String RESOURCES_DIR	= "resources/";
	public static final String USAGE_FILE		= "Usage.htm";
	public static final String CENTER_BODY_FILE	= "CenterBody.jsp";
	public static final String CENTER_BODY_BACKUP	= "CenterBody.bak";
	public static final String DEFAULT_BODY_FILE	= "DefaultBody.jsp";
	public static final String TEMPLATE_IMAGE_FILE	= "TemplateImage.jpg";
	public static final String TEMPLATE_IMAGE_THUMB_FILE	= "TemplateImageTB.jpg";
	public static final String TEMPLATES_DIR	= "templates";
	public static final String DOWNLOAD_DIR		= "dnload/";
	public static final String TEMPLATE_RESOURCES_FILE = "TemplateResources.txt";
	public static final String FOOTER_FILE		= "Footer.jsp";
	public static final String STYLES_FILE		= RESOURCES_DIR + "styles.css";
	public static final String HEADER_BACKUP	= "Header.bak";
	public static final String FOOTER_BACKUP	= "Footer.bak";
	public static final String SAMPLE_FILE		= "Sample.htm";

}
