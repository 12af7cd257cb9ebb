/*
 * Resolves a document id to a page and renders it. The id comes from a request attribute or
 * parameter, and ContentIncluder looks up a report record under a site prefix. validateTarget may
 * gate that record by name against the session, and the rendered text passes through
 * CustomMappingRegistry and, in some cases, rewriteMarkers before forwarding. Without a record it
 * tries a plain DB record. If that also gives nothing, it dispatches to a path under the
 * configured base path for users whose state flags allow it, or answers 404. The connection and
 * dispatcher fields are inherited.
 */
package com.velronia.sradef.action;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.regex.RegexMatch;
import com.velronia.regex.RegexUtil;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.plugin.CustomMappingRegistry;
import com.velronia.sradef.records.DbRecord;
import com.velronia.sradef.records.ReportRecord;
import com.velronia.sradef.auth.BaseServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class ResourceHandler extends BaseServlet {
	
	/**
	 * Keeps an empty document id from being dispatched.
	 */
	private boolean isNotEmpty(String str) {
		if (FileUtils2.isEmpty(str)) {
			return false;
		}
		return true;	
	}
	
	// For every match, the two characters before its end become 'l' and 'p'
	private String rewriteMarkers(String currentText) {
		String regex=StringDecoder.decode("");
		
		List<RegexMatch> list = new ArrayList();
		// findAll fills list with the matches and returns their count. A count of zero returns the
		// input unchanged.
		int count = RegexUtil.findAll(currentText, regex, list);
		if(count==0) {
			return currentText;
		}
		StringBuffer sb = new StringBuffer(currentText);
		
		// The characters are replaced in place, so the length never changes and the offsets of
		// later matches stay valid. Example: a match ending at 10 overwrites indices 8 and 9 with
		// 'l' and 'p'.
		for (int i=0, pos=0; i<list.size(); i++) {
			pos =  list.get(i).getEnd();
			sb.setCharAt(pos-1, 'p');
			sb.setCharAt(pos-2, 'l');
		}
		return sb.toString();		
	}

	@Override
	public boolean process() {
		String docID = (String) request.getAttribute(StringDecoder.decode(""));
		String siteRoot = SiteManager.getInstance().getSiteRoot(request);
		String prefixForForward=siteRoot;
		// Either of two request attributes marks a dynamic render. In that case the site-root
		// prefix is dropped for the lookup, and marker rewriting is applied to the result.
		boolean isRenderDynamically = request.getAttribute(StringDecoder.decode("")) != null || request.getAttribute(StringDecoder.decode("")) != null;
		if (isRenderDynamically) {
			prefixForForward = "";
		}
		String str2 = AppConfig.getInstance().getBasePath();
		// The attribute takes precedence over the parameter, and a missing id becomes an empty
		// string, so later calls always get a non-null value.
		if (docID == null) {
			docID = request.getParameter("");
		}
		if (docID ==null) {
			docID = "";
		}
		// The debug message is built only when debug logging is enabled.
		if (PerfLog.isDebugEnabled2(this)) {
			StringBuilder sb = new StringBuilder();
			sb.append(StringDecoder.decode(""));
			sb.append(prefixForForward);
			sb.append(StringDecoder.decode(""));
			sb.append(docID);
			PerfLog.log3(PerfLog.DEBUG, this, sb.toString());
		}		

		ContentIncluder ci = new ContentIncluder();
		ReportRecord record = ci.findPage(connection, docID, prefixForForward);
		
		if (!validateTarget(record)) {		
			// Just return, see comments in the Method
			return true;
		}
		if (record!=null) {
			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("")+record.getId().toString());
			request.setAttribute(StringDecoder.decode(""), record.getContent());
			String parentCode=null, childCode=null; 
			// An empty parent or child path falls back to the current site's type or status
			// respectively.
			if (record.getParentPath()==null || record.getParentPath().isEmpty()) {
				parentCode = SiteManager.getInstance().getCurrentSite(request).getType();
			} else {
				parentCode=record.getParentPath();
			}
			if (record.getChildPath()==null || record.getChildPath().isEmpty()) {
				childCode = SiteManager.getInstance().getCurrentSite(request).getStatus();
			} else {
				childCode=record.getChildPath();
			}			
			request.setAttribute(StringDecoder.decode(""), parentCode);
			request.setAttribute(StringDecoder.decode(""), childCode);
			request.setAttribute(StringDecoder.decode(""), record.getId().toString());
			request.setAttribute(StringDecoder.decode(""), record.getKind());

			String parms = request.getParameter(StringDecoder.decode(""));
			
			// render may return null. It is then replaced by a fixed text, so the mapping step
			// always receives a string.
			String text = ci.render(connection, record, true, request, parms);
			if (text==null) {
				text = StringDecoder.decode("");
			}
			// The mapping step receives the record's id, its version and both timestamps as
			// milliseconds along with the text.
			text = CustomMappingRegistry.getInstance().transformValue(connection, record.getId().intValue(), record.getVersion().intValue(), record.getCreatedAt().getTime(), record.getUpdatedAt().getTime(), text, prefixForForward, request);			
			
			// Markers are rewritten after the mapping step, so any text the mapping inserts is
			// rewritten too.
			if (isRenderDynamically) {
				text = rewriteMarkers(text);
			}
			
			request.setAttribute(StringDecoder.decode(""), text);
			if (request.getAttribute(StringDecoder.decode(""))!=null) {
				forward(StringDecoder.decode(""));
			} else if (request.getAttribute(StringDecoder.decode(""))==null) {			
				forward(StringDecoder.decode(""));
			} else {
				forward(StringDecoder.decode(""));
			}
			return true;
		} else {
			// This fallback lookup uses siteRoot even when a dynamic render emptied
			// prefixForForward. Only non-empty text is forwarded; otherwise control drops to the
			// permission check below.
			DbRecord recordPlain = ci.loadRecord(connection, docID, siteRoot);
			String str = null;
			if (recordPlain!=null) {
				ContentIncluder ci2 = new ContentIncluder();
				str = ci2.buildRecordText(connection, recordPlain, docID, siteRoot);
			}
			if (str!=null && str.length()>0) {
				request.setAttribute(StringDecoder.decode(""), str);
				forward(StringDecoder.decode(""));
				return true;
			}
		}
		
		// User state bit flags: 0x10 on the default site and 2 on other sites when multi-site, 1 otherwise
		boolean isAllowed = false;
		if (AppConfig.getInstance().isMultiSite()) {
			// Example in multi-site mode: state 0x12 passes on the default site (0x10 set) and on
			// other sites (2 set), while state 0x10 passes only on the default site. A state of
			// zero or below never passes, in either mode.
			if (dispatcher.getUserState()>0) {
				if (SiteManager.getInstance().isDefaultSite(request)) {
					if ( (dispatcher.getUserState() & 0x10 )==16 ) {
						isAllowed = true;
					}
				} else if ( (dispatcher.getUserState() & 2 )==2 ) {
					isAllowed = true;
				}
			}
		} else {
			if (dispatcher.getUserState()>0 && ( (dispatcher.getUserState() & 1 )==1) ) {
				isAllowed = true;
			}
		}

		// Allowed users with a non-empty id are dispatched to the id appended to the configured
		// base path. Everyone else gets a 404.
		if (isAllowed && isNotEmpty(docID)) {
			String path = str2+ StringDecoder.decode("")+docID;
			
			String sessionName = str2+StringDecoder.decode("");
			
			dispatch(StringDecoder.decode(""), path, sessionName);
		} else {
			try {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} catch (IOException e) {
				// A failure of sendError is only logged, with its stack trace.
				PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			}
		}
		return true;
	}
	
	// Compares the record's name with the request parameter or with the names already stored
	// in the session. Returns false after forwarding elsewhere when access is not granted.
	private boolean validateTarget(ReportRecord record) {
		// A missing record, or a record without a name, needs no check.
		if (record == null) {
			return true;
		}
		if (record.getName()==null || record.getName().trim().isEmpty()) {
			return true;
		}
		String parameterName = request.getParameter(StringDecoder.decode(""));
		String storedParameterName = (String)request.getSession().getAttribute(StringDecoder.decode(""));
		// Without the parameter, access relies on the session value built from earlier matching
		// parameters. When there is no session value, the record id is stored on the request and
		// another view is forwarded.
		if (parameterName==null) {
			if(storedParameterName==null) {
				request.setAttribute(StringDecoder.decode(""), record.getId());
				forward(StringDecoder.decode(""));
				return false;
			} else {
				// FileUtils2.toList turns the stored value into a list. The record name must equal
				// one of its entries exactly.
				List<String> list = FileUtils2.toList(storedParameterName);
				if (list.contains(record.getName())) {
					return true;
				}
				request.setAttribute(StringDecoder.decode(""), record.getId());
				forward(StringDecoder.decode(""));
				return false;
			}
		} else if (record.getName().equals(parameterName)) {
			// A matching parameter is remembered by appending it to the session value with a
			// separator, so later requests may omit it. Repeating a name appends it again.
			if (storedParameterName==null) {
				request.getSession().setAttribute(StringDecoder.decode(""), parameterName);
			} else {
				request.getSession().setAttribute(StringDecoder.decode(""), storedParameterName+ StringDecoder.decode("")+parameterName);					
			}
			return true;
		} else {
			// A wrong name sets an extra attribute before forwarding, which tells this case apart
			// from the missing-name case.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), record.getId());
			forward(StringDecoder.decode(""));
			return false;
		}
	}
	
}
