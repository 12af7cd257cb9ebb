/*
 * Lists, adds and deletes timestamped file-name records for the current site. process dispatches
 * on an action parameter, and adding and deleting both end by calling listRecords, which queries
 * records, builds a sorted lowercase name list and forwards to the view. The site root decides the
 * scope. With one, listing queries by tenant and skips names ending with the application version,
 * and deletion removes the single record loaded by tenant and file name. Without one, every record
 * is listed and deletion removes every record matching the file name.
 */
package com.velronia.sradef.action;

import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.build.RequestAttributes;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.build.AppConfig;
import com.velronia.sradef.records.CachedRecord;
import com.velronia.sradef.records.TimestampedRecord;
import com.velronia.license.log.PerfLog;

import unnamed.StringDecoder;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TemplateHistoryAction extends BaseServlet {

	/**
	 * Lists with a site root and fewer entries than this are flagged
	 */
	private static int minCount = 3;

	/**
	 * Saves a new record only when a label is given; either way the list is shown afterwards.
	 */
	private void addRecord() {

		String tenantId = SiteManager.getInstance().getSiteRoot(request);

		String label = request.getParameter(StringDecoder.decode(""));
		if (label == null || label.isEmpty()) {
			// What to do when the data isn't entered
			listRecords();
			return;
		}

		// Without a site root the tenant comes from the request
		String tenant = (tenantId != null && !tenantId.isEmpty()) ? tenantId : request.getParameter(StringDecoder.decode(""));

		TimestampedRecord tr = new TimestampedRecord(connection);
		// The record is stamped with the server's current time, not a request value.
		tr.setTimestamp(new Timestamp(System.currentTimeMillis()));
		tr.setFileName(label);
		tr.setTenant(tenant);

		// Store the record
		tr.save();

		// Return the user to the list page
		listRecords();
		return;
	}

	/**
	 * Default action for this screen
	 */
	@Override
	public boolean process() {

		// Get the action from the request
		String action = request.getParameter(StringDecoder.decode(""));

		// The flash message is set before dispatch so whichever view is reached can read it.
		RequestAttributes.setFlashMessage(request, StringDecoder.decode(""));

		if (action == null || action.isEmpty()) {
			listRecords();

		} else if (action.equals(StringDecoder.decode(""))) {
			addRecord();

		} else if (action.equals(StringDecoder.decode(""))) {
			deleteRecords();

		} else {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		return true;
	}

	/**
	 * Lists the records. Without a site root every record is listed; with one, records
	 * ending with the current version are left out.
	 */
	private void listRecords() {

		String tenantId = SiteManager.getInstance().getSiteRoot( request );

		CachedRecord records = new CachedRecord(connection);
		// A null site root becomes empty so the later checks and the label built at the end never
		// contain null.
		if (tenantId == null) {
			tenantId = "";
		}
		List results = new ArrayList();
		int count;

		try {
			count = (tenantId == null || tenantId.isEmpty()) ? 
					records.queryAll() : 
						records.query(StringDecoder.decode("") + tenantId + "");
		} catch (SQLException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			sendDefaultError();
			return;
		}

		if (count > 0) {
			// The do-while reads the current record before calling next, so a positive count is
			// taken to leave the cursor on the first row.
			do {
				TimestampedRecord tr = records.getRecord();

				if (tenantId != null && !tenantId.isEmpty()) {
					// for regular clients this limits the output
					if (tr.getFileName() != null) {
						// Skip entries for the current version
						if (tr.getFileName().toLowerCase().endsWith(AppConfig.getInstance().getVersion().toLowerCase())) {
							// continue in a do-while jumps to the while test, so records.next()
							// still advances past the skipped row; names are compared in lower
							// case, so version "V2" skips "report_v2".
							continue;
						}
						results.add(tr.getFileName().toLowerCase());
					}

				} else {
					results.add(tr.getFileName().toLowerCase());
				}

			} while (records.next());
		}

		Collections.sort(results);

		// True with no site root or too few names: with minCount 3, a tenant with 2 names is
		// flagged and one with 3 is not.
		boolean isSpecialCase = (tenantId == null || tenantId.isEmpty() || results.size() < minCount);

		request.setAttribute(StringDecoder.decode(""), results);
		request.setAttribute(StringDecoder.decode(""), tenantId == null || tenantId.isEmpty());
		request.setAttribute(StringDecoder.decode(""), isSpecialCase);
		request.setAttribute(StringDecoder.decode(""), minCount);
		request.setAttribute(StringDecoder.decode(""), tenantId + StringDecoder.decode("") + AppConfig.getInstance().getVersion());

		if (tenantId != null && !tenantId.isEmpty()) {
			request.setAttribute(StringDecoder.decode(""), tenantId);
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		forward(StringDecoder.decode(""));
	}

	private void deleteRecords() {

		String tenantId = SiteManager.getInstance().getSiteRoot(request);

		String fileName = request.getParameter(StringDecoder.decode(""));
		if (fileName == null || fileName.isEmpty()) {
			listRecords();
			return;
		}

		try {
			// Without a site root every record whose name matches is deleted; with one, at most
			// one record is loaded and deleted.
			if (tenantId == null || tenantId.isEmpty()) {

				CachedRecord records = new CachedRecord(connection);
				if (records.query(StringDecoder.decode("") + "?", fileName) > 0) {
					do {
						TimestampedRecord s = records.getRecord();
						s.delete();
					} while (records.next());
				}

			} else {

				TimestampedRecord tr = new TimestampedRecord(connection);
				if (tr.load(tenantId, fileName)) {
					tr.delete();
				}
			}
		} catch (SQLException e) {
			// A failed delete is only logged; the list is still shown below.
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		}

		listRecords();
		return;
	}
}
