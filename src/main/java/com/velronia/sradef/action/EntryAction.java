/*
 * Handles one request by choosing, from an action parameter, whether to show, add, rename or
 * delete records or to go home. The add, rename and delete paths work on DbRecord objects bound to
 * the servlet's shared connection. They then call showEntries with the site root from SiteManager,
 * unless an earlier error forward has returned. showEntries builds the tree text with TreeBuilder,
 * stores it as a request attribute, adds the builder itself only when its count finds records, and
 * forwards to a page.
 */
package com.velronia.sradef.action;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.records.DbRecord;
import com.velronia.sradef.records.TreeBuilder;
import com.velronia.sradef.auth.BaseServlet;
import unnamed.StringDecoder;

import java.sql.SQLException;

/** Adds, renames and deletes entries (stories) of the site and shows them as a tree.
 */
public class EntryAction  extends BaseServlet{

	/**	Saves the information submitted by the end user in the database as a new record
	 * below the given parent, then shows the entries again.
	 */
	private void saveEntry(String parent_text){
		String name = request.getParameter(StringDecoder.decode(""));
		String parent_id_value = request.getParameter(StringDecoder.decode(""));
		int parent_id = -1;
		try{
			// A missing or non-numeric parent id makes parseInt throw, so an error is forwarded
			// and no record is written.
			parent_id =  Integer.parseInt(parent_id_value);
		}catch (Exception e) {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		DbRecord dbParent = new DbRecord(connection);
		try {
			String location = "";
			// A negative id such as -1 skips the lookup and leaves the location empty, so the
			// record gets no parent path; an id of zero or more must match an existing record.
			if ( parent_id >= 0){
				boolean found = dbParent.findById(new Integer(parent_id));
				if (!found){
					forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
					return;
				}
				// The new location is the parent's path, then a separator, then the parent's id,
				// so each level extends its parent's path by one id.
				location = dbParent.getPath() + StringDecoder.decode("") + dbParent.getId().toString(); 
			}
			DbRecord dbRecord = new DbRecord(connection);
			dbRecord.setName(name);
			dbRecord.setParentId(Integer.valueOf(parent_id) );
			dbRecord.setPath( location);
			// An empty or null site root is stored as a null description rather than an empty
			// string.
			if (parent_text != null && parent_text.length() > 0)
				dbRecord.setDescription( parent_text);
			else
				dbRecord.setDescription( (String) null);
			dbRecord.save();
		} catch (SQLException e) {
			// A failed save is only logged; the tree is still shown afterwards.
			PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode(""), e);
		}
		showEntries(parent_text);
	}	

	/** Builds the tree of entries below the given root and forwards to the entry page. */
	private void showEntries(String parent_text){
		TreeBuilder treeBuilder = new TreeBuilder(connection);
		String list = treeBuilder.buildTreeAll(parent_text);
		
		request.setAttribute(StringDecoder.decode(""), list);
		try {
			// The count uses the normalized root plus a suffix; the builder is exposed to the page
			// only when that count is above zero.
			int irecs = treeBuilder.count( ContentIncluder.normalizeValue(parent_text) + StringDecoder.decode("") );
			
			if(irecs > 0){
				request.setAttribute(StringDecoder.decode(""), treeBuilder);
				
			}
		} catch (SQLException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			// On a count failure the default error is sent and the entry page is not forwarded to.
			sendDefaultError();
			return;
		}
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		forward(StringDecoder.decode(""));
		return;
	}
	
	private void deleteEntry( String parent_text){
		// A missing or non-numeric id makes parseInt throw a NumberFormatException that this
		// method does not catch.
		int parent_id = Integer.parseInt( request.getParameter(StringDecoder.decode("")));

		DbRecord dbParent = new DbRecord(connection);
		try {
			boolean found = dbParent.findById(new Integer(parent_id));
			// An id with no matching record is ignored and the tree is shown unchanged.
			if (found){
				dbParent.delete();
			}
		} catch (SQLException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			sendDefaultError();
			return;
		}
		showEntries(parent_text);
	}

	private void returnHome(  ){
		forward(StringDecoder.decode(""));
	}

	/** Renames an existing record and shows the entries again, also after an error. */
	private void updateEntry(String parent_text){
		String name = request.getParameter(StringDecoder.decode(""));
		// A missing or empty name is rejected before any lookup, so no record is read or changed.
		if (name == null || name.isEmpty()){
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		DbRecord dbRecord = new DbRecord(connection);
		try {
			// The id parameter is parsed by the Integer constructor; a bad value lands in the
			// NumberFormatException handler below.
			boolean found = dbRecord.findById(new Integer ( request.getParameter(StringDecoder.decode(""))) );
			if (found){
				dbRecord.setName(name);
				dbRecord.update();
			}
		} catch (NumberFormatException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			sendDefaultError();
		} catch (SQLException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			sendDefaultError();
		}
		showEntries(parent_text);
	}	
	
	/** Executes the requested action; returns false if the action is not known.
	 */
	@Override
	public boolean process(){
		String action = request.getParameter(StringDecoder.decode(""));
		SiteManager sm = SiteManager.getInstance();
		String home = sm.getSiteRoot(request);
		// A missing action and one equal to the first constant both just show the tree.
		if (action == null || action.equals(StringDecoder.decode("")) == true){
			showEntries(home);
		}else if (action.equals(StringDecoder.decode("")) == true){
			saveEntry(home);
		}else if (action.equals(StringDecoder.decode("")) == true){
			returnHome();
			return true;
		}else if (action.equals(StringDecoder.decode("")) == true){
			deleteEntry(home);
		} else if (action.equals(StringDecoder.decode("")) == true){
			updateEntry(home);
		}else{
			return false;
		}
		return true;
	}
}
