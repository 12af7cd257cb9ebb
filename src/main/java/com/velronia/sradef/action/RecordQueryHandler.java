/*
 * Looks up a record by an id parameter within the current site and emails a message to the address
 * of that record. process forwards to a default view when the id is missing. Otherwise
 * queryRecords resolves the site root, builds a query string from the normalized site root and id,
 * and loads it through RecordList2 on the handler's connection. sendResult builds a subject from
 * the record's name and sends the mail. A missing site root, zero rows, an SQL error or a mail
 * failure each end in forwardError or sendDefaultError.
 */
package com.velronia.sradef.action;

import com.velronia.errors.CodedException;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.records.LoginSession;
import com.velronia.sradef.records.RecordList2;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.web.base.BaseHandler;

import java.sql.SQLException;

import unnamed.StringDecoder;

/**
 * RecordQueryHandler looks up the record for the provided id within the current site and sends
 * the result via email.
 */
public class RecordQueryHandler extends BaseHandler {

	
/*-------------------------------------------------------*/
/* Public Methods										 */
/*-------------------------------------------------------*/
	@Override
	public boolean process() {
		String reportId;
		
		reportId = request.getParameter(StringDecoder.decode(""));
		
		// An empty string is treated like a missing id.
		if (reportId == null || reportId.length() == 0) {
			forwardDefault();
		} else {
			queryRecords(reportId);
		}
		
		return true;
	}
	
/*-------------------------------------------------------*/
/* Private Methods			   								 */
/*-------------------------------------------------------*/
	private void forwardDefault() {
		forward(StringDecoder.decode(""));
	}

	
	/**
	 * queryRecords - query 
	 */
	private void queryRecords(String reportId) {
		String siteRoot;
		RecordList2 rl2;
		int count;
		
		// Resolve the site root
		siteRoot = SiteManager.getInstance().getSiteRoot(request);
		// A null or whitespace-only site root stops the request before any database access.
		if (siteRoot == null || siteRoot.trim().length() == 0) {
			forwardError(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return;
		}
		
		rl2 = new RecordList2(connection);
		try {
			// Both the site root and the id pass through ContentIncluder.normalizeValue before
			// they are joined into the query string.
			String qry = new StringBuilder(String.valueOf(ContentIncluder.normalizeValue(siteRoot)))
			.append(StringDecoder.decode(""))
			.append(ContentIncluder.normalizeValue(reportId))
			.append("")
			.toString();
			count = rl2.load(qry);
			// Zero loaded rows means no matching record; otherwise the record RecordList2 reports
			// as current is used.
			if (count == 0) {
				forwardError(StringDecoder.decode(""), 
						StringDecoder.decode(""));
				
				return;
			}
			
			LoginSession u = rl2.getCurrent();
			sendResult(siteRoot, u);
			
		} catch (SQLException sqle) {
			PerfLog.log2( PerfLog.ERROR, this, sqle.getMessage(), sqle);
			sendDefaultError();
		}
		
		return;
	}
	
	/**
	 * sendResult - emails the result to the address of the record
	 * 
	 * @param u
	 */
	private void sendResult(String siteRoot, LoginSession u) {
		
		String content = StringDecoder.decode("");
		String subject = new StringBuilder(StringDecoder.decode(""))
				.append(u.getName())
				.toString();

		
		// The sender address and name are set on the mail settings before sending.
		AddressUtils eu = buildMailSettings();
		eu.setFromAddress(StringDecoder.decode(""));
		eu.setFromName(StringDecoder.decode(""));
		try {
			eu.send(u.getEmail(),"", "", content, subject);
			// Success is reported through forwardError, with a message that names the recipient
			// address.
			forwardError(StringDecoder.decode(""), 
					new StringBuilder(StringDecoder.decode(""))
					.append(u.getEmail())
					.append(StringDecoder.decode(""))
					.toString()
					);
		} catch (CodedException ce) {
			// A mail failure is logged with its exception and answered with the generic error.
			PerfLog.log2( PerfLog.ERROR, this, ce.getMessage(), ce);
			sendDefaultError();
		}
		return;
	}
	
}
