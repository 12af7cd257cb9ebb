/*
 * Synchronises entries from XML catalogues with database records and with local files. loadEntries
 * turns a catalogue into PayloadHolder entries and attaches any stored record it finds as the
 * output. persistPendingFiles then saves the entries that have no output, mapping input parent ids
 * to stored ids. collectChangedEntries compares catalogue timestamps with stored pages to build
 * ExportOptions, and saveChangedEntries inserts or updates one record per option, using the
 * payload outputs for parent ids. Every reader method first passes its parsed document to
 * validate, which replaces the inherited document, so the element lookups that follow read from
 * the catalogue parsed last.
 */
package com.velronia.sradef.export;

import com.velronia.errors.CodedException;
import com.velronia.http.client.HttpClient;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlReader;
import com.velronia.sradef.action.FileUploadAction;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.records.DbRecord;
import com.velronia.sradef.records.ReportRecord;
import com.velronia.sradef.template.Template;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * One instance holds a single current document, so calls on it that parse different catalogues
 * overwrite each other's state.
 */
public class ConfigSyncer extends XmlReader {

	/** Takes a parsed catalogue as this reader's document; false when it could not be parsed */
	protected boolean validate(org.w3c.dom.Document parsed) {
		// The document is assigned even when it is null, so a failed parse also discards the
		// previous document.
		document = parsed;
		return parsed != null;
	}


	/**
	 * Appends four single-element texts to the four buffers in order, then adds the text of each
	 * element child of the mapping node to clusters.
	 */
	public void loadSectionNames(String section_name, StringBuffer sm, StringBuffer sc, StringBuffer sd, StringBuffer su, List<String> clusters) {
		// An invalid file is only logged; reading continues
		if (!validate(FileUtils2.parseDocument(section_name))) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
		}

		sm.append(getElementText(StringDecoder.decode("")));
		sc.append(getElementText(StringDecoder.decode("")));
		sd.append(getElementText(StringDecoder.decode("")));
		su.append(getElementText(StringDecoder.decode("")));

		Node secMapping = getElement(StringDecoder.decode(""), 3);
		NodeList list = secMapping.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			// Whitespace text and comment nodes between mapping entries are skipped, so only
			// element children become cluster names.
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			String clust_name = getNodeText(node);
			clusters.add(clust_name);
		}
	}


	/**
	 * Returns the stored id of the entry whose input id is orig_id, or -1.
	 */
	private int findMappedId(List<PayloadHolder> list, int orig_id) {

		// An id of -1 marks a top-level entry and maps to -1 without scanning the list.
		if (orig_id == -1) {
			return -1;
		}

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getInput().getId().intValue() == orig_id) {
				// The first entry with a matching input id wins, so with duplicate input ids the
				// later entries are never used.
				return list.get(i).getOutput().getId();
			} 
		}

		return -1;
	}


	/**
	 * An enabled option means the page is unknown and should be inserted, and a disabled option
	 * means the stored copy is older and should be updated. A stored page that is the same age or
	 * newer produces no option. For example, stored 1000 ms against a catalogue value of 2000
	 * gives a disabled option, and 2000 against 2000 gives none.
	 */
	public boolean collectChangedEntries(Connection conn, String rec_prefix, String cluster_file, List<ExportOptions> options) {
		if (!validate(FileUtils2.parseDocument(cluster_file))) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
			return false;
		}

		NodeList list = document.getDocumentElement().getChildNodes();
		ContentIncluder ci = new ContentIncluder();

		for (int i = 0; i < list.getLength(); i++) {
			Node pageNode = list.item(i);

			if (pageNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			Element page = (Element) pageNode;
			if (!pageNode.getNodeName().equals(StringDecoder.decode(""))) {
				continue;
			}

			String name = page.getAttribute(StringDecoder.decode(""));
			String rec_id = page.getAttribute("");

			ReportRecord pageRecord = ci.findPage(conn, name, rec_prefix);

			// Page not found: add it enabled
			if (pageRecord == null) {
				ExportOptions eo = new ExportOptions();
				// parseInt throws NumberFormatException on a non-numeric id, and it is not caught
				// here.
				eo.setCount(Integer.parseInt(rec_id));
				eo.setEnabled(true);
				options.add(eo);
				continue;				
			}

			String date = page.getAttribute(StringDecoder.decode(""));
			// The attribute is read as epoch milliseconds.
			Timestamp tsDevUpdated = new Timestamp(Long.parseLong(date));

			// Stored page is older: add it disabled
			if (pageRecord.getUpdatedAt().before(tsDevUpdated)) {
				ExportOptions eo = new ExportOptions();
				eo.setCount(Integer.parseInt(rec_id));
				eo.setEnabled(false);
				options.add(eo);
			}
		}

		return true;
	}


	/**
	 * For each option, reads the file named by a decoded prefix plus the option count. tmp_dir is
	 * joined without a separator, so it must already end in one. An unparseable file returns false
	 * at once, and records saved for earlier options stay saved. A SQLException is only logged,
	 * and the loop moves on to the next option.
	 */
	public boolean saveChangedEntries(String tmp_dir, Connection conn, String rec_prefix, List<PayloadHolder> payload, List<ExportOptions> options) throws CodedException {
		for (int i = 0; i < options.size(); i++) {
			String rec_id = StringDecoder.decode("") + options.get(i).getCount(); 
			String temp = FileUtils2.readText(tmp_dir + rec_id);
			if (!validate(FileUtils2.parseDocument(temp))) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + options.get(i).getCount());
				return false;
			}

			String label = getElementText(StringDecoder.decode(""));
			String content = getElementText(StringDecoder.decode(""));
			String summary = getElementText(StringDecoder.decode(""));
			String comment = getElementText(StringDecoder.decode(""));
			String owner = getElementText(StringDecoder.decode(""));
			String parent_sr_id = getElementText(StringDecoder.decode(""));
			String name = getElementText(StringDecoder.decode(""));
			String tstamp = getElementText(StringDecoder.decode(""));

			// A whitespace-only summary, comment or owner is stored as null rather than as an
			// empty string.
			if (summary != null && summary.trim().length() == 0) {
				summary = null;
			}

			if (comment != null && comment.trim().length() == 0) {
				comment = null;
			}

			if (owner != null && owner.trim().length() == 0) {
				owner = null;
			}

			ReportRecord pr = new ReportRecord(conn);
			try {
				// A disabled entry is only saved when its name is found
				if (!options.get(i).isEnabled()) {
					// For an update, findByNames must first load the existing record so that
					// updateInTransaction has a stored row to change. An unknown name is logged
					// and skipped.
					if (!pr.findByNames(name, rec_prefix)) {
						PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + name);
						continue;
					}
				}
				// Parent ids in the file are input ids, so persistPendingFiles must already have
				// set the payload outputs. An id of -1, or one with no match, becomes -1.
				pr.setParentId(new Integer(findMappedId(payload, Integer.parseInt(parent_sr_id))));
				pr.setOwner(owner);
				pr.setComment(comment);
				pr.setUpdatedAt(new Timestamp(Long.parseLong(tstamp)));
				pr.setName(name);
				pr.setSummary(summary);
				pr.setLabel(label);

				if (options.get(i).isEnabled()) {
					PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + options.get(i).getCount() + StringDecoder.decode("") + label);
					pr.insert();
				} else {
					PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + options.get(i).getCount() + StringDecoder.decode("") + label);
					pr.updateInTransaction();
				}

				ContentIncluder ci = new ContentIncluder();
				// Uses the id the record holds after the insert or the lookup, so the cached page
				// is written under the stored id.
				ci.writeCachedPage(pr.getId().intValue(), content, summary);

			} catch (SQLException sqle) {
				PerfLog.log2(PerfLog.ERROR, this, sqle.getMessage(), sqle);
			}
		}

		return true;
	}

	/**
	 * Saves every payload entry that has no stored record yet.
	 */
	public boolean persistPendingFiles(Connection conn, List<PayloadHolder> list) {
		// Entries are handled in list order, and a child resolves its parent from the parent's
		// output. The parent therefore must already have an output when the child is reached,
		// either from loadEntries or from an earlier pass of this loop.
		for (int i = 0; i < list.size(); i++) {
			// Only entries without a stored record
			if (list.get(i).getOutput() == null) {
				DbRecord c = new DbRecord(conn);
				c.setName(list.get(i).getInput().getName());
				c.setTitle(list.get(i).getInput().getTitle());

				// If this is top level, insert the value as is
				if (list.get(i).getInput().getParentId().intValue() == -1) {
					// A parent id of -1 marks a top level entry, so its parent id and path are
					// copied from the catalogue unchanged.
					c.setParentId(list.get(i).getInput().getParentId());
					c.setPath(list.get(i).getInput().getPath());
				} else {
					boolean good = resolveParentPath(list, c, i);
					if (!good) {
						PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + c.getName());
						// An entry whose parent id matches no input id is logged and left without
						// an output.
						continue;
					}
				}

				try {
					c.save();
					PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("") + c.getName() + StringDecoder.decode("") + c.getParentId() + StringDecoder.decode("") + c.getPath());

				} catch (SQLException e) {
					PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
				}

				c.release();
				// The output is set even when save threw, so later children still resolve against
				// this record.
				list.get(i).setOutput(c);

			}
		}
		return true;
	}

	/**
	 * Each page element becomes one payload entry built from the id, name, parent id and path
	 * attributes. When a record with that name already exists under pub_dir, it becomes the
	 * output, and persistPendingFiles will skip the entry. After a SQLException the entry is still
	 * added, but without an output.
	 */
	public boolean loadEntries(Connection conn, String pub_dir, String cluster_file, List<PayloadHolder> payload) {
		if (!validate(FileUtils2.parseDocument(cluster_file))) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
			return false;
		}

		NodeList list = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node pageNode = list.item(i);

			if (pageNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			Element page = (Element) pageNode;
			if (!pageNode.getNodeName().equals(StringDecoder.decode(""))) {
				continue;
			}

			String name = page.getAttribute(StringDecoder.decode(""));

			PayloadHolder ph = new PayloadHolder();
			// new Integer throws NumberFormatException when the attribute is missing or not
			// numeric.
			ph.getInput().setId(new Integer(page.getAttribute(StringDecoder.decode(""))));
			ph.getInput().setName(name);
			ph.getInput().setParentId(new Integer(page.getAttribute(StringDecoder.decode(""))));
			ph.getInput().setPath(page.getAttribute(StringDecoder.decode("")));

			// If it already exists, keep the stored record as output
			DbRecord dr = new DbRecord(conn);
			try {
				if (dr.findByName(name, pub_dir)) {
					dr.release();
					ph.setOutput(dr);
				}
			} catch (SQLException e) {
				PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			}

			payload.add(ph);
		}

		return true;
	}


	public static String getBaseDirectory() {

		// Returns null when the base setting is empty. A non-empty sub-folder is added after a
		// decoded separator, and the result is then wrapped in decoded text.
		String base_path = SettingsStore.getInstance().getString(StringDecoder.decode(""), "");
		if (base_path.length() == 0) {
			return null;
		}

		String sub_folder = SettingsStore.getInstance().getString(StringDecoder.decode(""), "");
		if (sub_folder.length() > 0) {
			base_path = base_path + StringDecoder.decode("") + sub_folder;
		}
		base_path = StringDecoder.decode("") + base_path + "";


		return base_path;
	}

	/**
	 * Sets parent id and path of dr from the stored record of its parent entry.
	 */
	private boolean resolveParentPath(List<PayloadHolder> list, DbRecord dr, int cur) {

		// Matches on input ids, then copies the parent's stored id and builds the path from the
		// parent's stored path, a decoded separator and that id. For example, a parent stored with
		// id 7 and path P gives the child parent id 7 and path P, separator, 7.
		int org_parent = list.get(cur).getInput().getParentId();

		for (int j = 0; j < list.size(); j++) {
			if (list.get(j).getInput().getId().intValue() == org_parent) {
				dr.setParentId(list.get(j).getOutput().getId());
				dr.setPath(list.get(j).getOutput().getPath() + StringDecoder.decode("") + dr.getParentId().toString());
				return true;
			}
		}

		return false;
	}


	/**
	 * Each file element names a remote path and a timestamp in milliseconds. The local copy is
	 * downloaded again when it is missing or when its last-modified time is earlier. Download
	 * failures are only logged, and the method still returns true.
	 */
	public boolean verifyDownloadedFiles(Connection conn, String lcFolder, String download_file) {
		if (!validate(FileUtils2.parseDocument(download_file))) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
			return false;
		}

		NodeList list = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node fileNode = list.item(i);

			// If not an ELEMENT, skip it
			if (fileNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			Element fileElement = (Element) fileNode;
			if (!fileNode.getNodeName().equals("")) {
				continue;
			}

			String local_name = fileElement.getAttribute("");

			long tstamp = Long.parseLong(fileElement.getAttribute(StringDecoder.decode("")));

			// Local folder plus the last path part of the name
			String Logo_name = new FileUploadAction().getProfilePath("", lcFolder);
			// The substring keeps the last '/' and what follows, so a/b/c.png gives /c.png. The
			// name must contain a '/'.
			String fName = local_name.substring(local_name.lastIndexOf('/'));
			File logo_file = new File(Logo_name + fName);

			boolean res = true;
			// When the file does not exist, the check stops at exists() and the timestamp is never
			// compared.
			if (!logo_file.exists() || logo_file.lastModified() < tstamp) {

				// Download the file if missing or outdated
				res = HttpClient.downloadFileAt(logo_file.getAbsolutePath(), getBaseDirectory() + local_name);
				if (!res) {
					PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + getBaseDirectory() + local_name);
				}
			}

		}

		return true;
	}


	public boolean readTemplates(List<Template> templates) {
		String remote_file = StringDecoder.decode("");
		String buf;
		try {
			// The template list is loaded from the configured base directory, and a load failure
			// returns false before anything is parsed.
			buf = FileUtils2.loadText(getBaseDirectory() + remote_file);
		} catch (CodedException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return false;
		}

		if (!validate(FileUtils2.parseDocument(buf))) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
			return false;
		}

		NodeList list = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node templateNode = list.item(i);

			if (templateNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			if (!templateNode.getNodeName().equals(StringDecoder.decode(""))) {
				continue;
			}

			// Each matching element gives one Template with its categories, name and directory
			// taken from child element texts.
			Template t = new Template();
			t.setNewTemplate(false);
			t.setMainCategory(getChildText(templateNode, StringDecoder.decode("")));
			t.setSubCategory(getChildText(templateNode, StringDecoder.decode("")));
			t.setTemplateName(getChildText(templateNode, ""));
			t.setDirectory(new File(getChildText(templateNode, StringDecoder.decode(""))));

			templates.add(t);
			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + t.getTemplateName() + StringDecoder.decode(""));
		}

		return true;
	}

}
