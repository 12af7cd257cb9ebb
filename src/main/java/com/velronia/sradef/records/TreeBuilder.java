package com.velronia.sradef.records;

import java.sql.Connection;
import java.sql.SQLException;

import com.velronia.license.log.PerfLog;
import com.velronia.util.FileUtils2;

/**
 * The category tree of a site's entries (DbRecord rows) as the options of a drop-down box.
 */
public class TreeBuilder extends OptionList {

	public TreeBuilder(Connection connection) {
		super(connection);
	}

	/** Loads the entries the condition selects; the count */
	public int count(String condition) throws SQLException {
		// Same as query; the result is the number of loaded entries.
		return query(condition);
	}

	/** The tree of all entries of the site */
	public String buildTreeAll(String root) {
		return buildTree(-1, root);
	}

	/** The tree of the site's entries, the entry with the given id selected */
	public String buildTree(int selectedId, String root) {
		StringBuilder sb = new StringBuilder();
		try {
			if (loadAll() > 0) {
				do {
					DbRecord r = current();
					// Only entries of the root site, ignoring case, are listed. Entries without a
					// site name are always listed, and a null or empty root lists all.
					if (root != null && root.length() > 0 && r.getSiteName() != null && !root.equalsIgnoreCase(r.getSiteName())) {
						continue;
					}
					int id = r.getId() == null ? -1 : r.getId().intValue();
					sb.append("<option value=\"").append(id).append('"');
					if (id == selectedId) {
						sb.append(" selected");
					}
					// The text is the path, or the name when there is no path, escaped for HTML.
					sb.append('>').append(FileUtils2.escape(r.getPath() == null ? r.getName() : r.getPath())).append("</option>");
				} while (next());
			}
		} catch (SQLException e) {
			// A database error is logged and the options built so far are returned.
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		}
		return sb.toString();
	}
}
