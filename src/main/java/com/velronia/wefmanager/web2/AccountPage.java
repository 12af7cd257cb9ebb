/*
 * Handles one account administration request by reading an action parameter and running one
 * handler, which changes the tracked items in ItemRegistry or the entries in RecycleBin. Each
 * handler reads its own request parameters, applies the change and sets message attributes on the
 * request. It then forwards to a view, in most cases through prepareView, which adds the registry
 * summary and flags that depend on the license. Registry changes persist only through the
 * ItemRegistry.save calls that follow each change. listEntries keeps the chosen name in the HTTP
 * session so later list and remove requests can leave it out.
 */
package com.velronia.wefmanager.web2;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.branding.FileRow;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.DirectoryRemover;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.catalog.TrackedItem;
import com.velronia.wefmanager.recyclebin.RecycleBin;
import com.velronia.wefmanager.recyclebin.RecycleItem;
import com.velronia.wefmanager.recyclebin.SortOrder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used to maintain one or more accounts
 */
public class AccountPage extends ActionBase {  

  @Override
  public boolean process() {
    // The base class runs first, and its return value is ignored.
    super.process();
    String act = request.getParameter(unnamed.A.F(""));
    setResult(unnamed.A.F(""));
    // Default result and table for the page; listEntries replaces both with its own.
    setTable(new String[][] { 
      { "", unnamed.A.F("") }, 
      { unnamed.A.F(""), unnamed.A.F("") } 
    });
    
    // Each branch compares act with a different constant, and the null check keeps equals from
    // being called on a missing parameter; a missing or unmatched action falls through to
    // prepareView.
    if (act != null && act.equals(unnamed.A.F(""))) {
      saveAccount();
    } else if (act != null && act.equals(unnamed.A.F(""))) {
      deleteAccount();
    } else if (act != null && act.equals(unnamed.A.F(""))) {
    	purgeAccountFiles();
    } else if (act != null && act.equals(unnamed.A.F(""))) {
      showAccountDetails();
    } else if (act != null && act.equals(unnamed.A.F(""))) {
    	updateAccount();
    } else if (act != null && act.equals(unnamed.A.F(""))) {
      listEntries();
    } else if (act != null && act.equals(unnamed.A.F(""))) {
      removeEntry();
    } else if (act != null && act.equals(unnamed.A.F(""))) {
    	disableAccount();
    } else  {
    	prepareView();
    }
    // Returns true whichever branch ran.
    return true;
  }
  
  /**
   * Calls scheduleScan(false) on the named item and sets one of two messages depending on whether
   * the item was found, then shows the main view either way.
   */
  private void disableAccount() {
	  String name = request.getParameter(unnamed.A.F(""));
	  	TrackedItem item = ItemRegistry.getInstance().findItem(name);
	  	if (item != null) {
	  		item.scheduleScan(false);
	  		request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
	    } else
	      request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
	  	prepareView();
  }

  /**
   * An unknown name returns to the main view with nothing changed; otherwise the path and both
   * flags are replaced before the timestamp is handled.
   */
  private void updateAccount() {
	  	String name = request.getParameter(unnamed.A.F(""));
	  	String path = request.getParameter(unnamed.A.F(""));
	    String startFrom = request.getParameter(unnamed.A.F(""));
	  	
	    // A flag is true when its parameter is present at all, which is how an unchecked HTML
	    // checkbox arrives, since it is simply not sent.
	    boolean enabledEx = request.getParameter(unnamed.A.F("")) != null;
	    boolean enabledFileEx = request.getParameter(unnamed.A.F("")) != null;
	    TrackedItem item = ItemRegistry.getInstance().findItem(name);
	    if (item == null) {
	      prepareView();
	      return;
	    }
	    item.setRootPath(path);
	  	item.setWatched(enabledEx);
	  	item.setActive(enabledFileEx);
      if (startFrom != null) {
      	// startFrom counts only when it is non-empty and parseSize gives more than zero; an empty
      	// value or one that parses to 0 clears the timestamp. When it is valid but isAvailable2
      	// fails, a message is set and the stored timestamp stays as it was.
      	boolean valid = startFrom.length() > 0 && FileUtils2.parseSize(startFrom) > 0;
        if (valid) {
          if (!isAvailable2())
            request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
          else 
            item.setTimestamp(startFrom);
        } else {
        	item.setTimestamp(null);
        }
      } else {
      	item.setTimestamp(null);
      }
	    // The rescan and save run even when the timestamp was rejected, so the other edits are
	    // still kept.
	    item.scheduleScan(true);
	    ItemRegistry.getInstance().save();
	    prepareView();
	  }
  
  /**
   * This method adds a new entry to the ItemRegistry or updates an existing one
   */
  private void saveAccount() { 
    String name = request.getParameter("");
    String path = request.getParameter(unnamed.A.F(""));
    boolean enabledEx = request.getParameter("") != null && request.getParameter("").equals("");
    boolean enabledFileEx = request.getParameter(unnamed.A.F("")) != null && request.getParameter(unnamed.A.F("")).equals("");
    // Name is checked before path, and each failure returns before any folder or registry change.
    if (name == null || name.trim().length() == 0) {
      request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
      prepareView();
      return;
    }
    if (path == null || path.trim().length() == 0) {
      request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
      prepareView();
      return;
    }
    // The trimmed values are used both for the lookup and for what is stored.
    name = name.trim();
    path = path.trim();
    TrackedItem item = ItemRegistry.getInstance().findItem(name);

    // Create new folder if needed
    File pp = new File(path);
    String createFolderMsg = "";
    // A missing folder is created with its parents; if mkdirs fails the request stops before the
    // registry is touched. createFolderMsg stays empty unless a folder was made, so the success
    // message mentions creation only then.
    if (!pp.exists()) {    	
    	PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("") + name + unnamed.A.F("") + path);
    	boolean success = pp.mkdirs();
    	if (!success) {
    		PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + path);
    		request.setAttribute(unnamed.A.F(""), unnamed.A.F("") + path + unnamed.A.F(""));
    		prepareView();
    		return;
    	}
    	createFolderMsg = unnamed.A.F("") + path + unnamed.A.F("");
    }
    if (item == null) { // new
    	ItemRegistry.getInstance().addItem(name, path, request.getParameter("") != null, request.getParameter("") != null, enabledEx, enabledFileEx);
    } else { // Update
    	item.setRootPath(path);
    	item.setEnabled(request.getParameter("") != null);
    	item.setChecked(request.getParameter("") != null);
    	item.setWatched(enabledEx);
    	item.setActive(enabledFileEx);
    }    
    boolean status = ItemRegistry.getInstance().save();
    // The success message is set only when save returns true; on failure the view is shown with no
    // message.
    if (status)
    	request.setAttribute(unnamed.A.F(""), unnamed.A.F("") + createFolderMsg);
    prepareView();
    return;
  }
  
  /**
   * A blank name is rejected; otherwise the item is removed and the registry saved.
   */
  private void deleteAccount() {
    String name = request.getParameter(unnamed.A.F(""));
    
    if (name == null || name.trim().length() == 0) {
      request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
      prepareView();
      return;
    }
    ItemRegistry.getInstance().remove(name);
    ItemRegistry.getInstance().save();
    prepareView();
    return;
  }
  
  /**
   * Only an item that is found and watched has its root directory deleted; a missing or unwatched
   * item sets no message, and the view is shown as usual.
   */
  private void purgeAccountFiles() {
    String name = request.getParameter(unnamed.A.F(""));
    if (name == null) {
      request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
    } else {
      TrackedItem item = ItemRegistry.getInstance().findItem(name);
      if (item != null && item.isWatched()) {
        new DirectoryRemover(true).remove(new File(item.getRootPath()), true);
        request.setAttribute(unnamed.A.F(""), unnamed.A.F("") + SettingsStore.getInstance().getString("") + unnamed.A.F(""));
      }
    }
    prepareView();
  }
  
	/**
	 * Builds the main view: the registry summary, fixed attributes and flags added only when the
	 * license level is at least 3 or a setting is present.
	 */
	private void prepareView() {
	  	request.setAttribute(unnamed.A.F(""), ItemRegistry.getInstance().getSummary());	  	
	  	request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
	  	request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
	  	if (LicenseLimits.getInstance().isLevelAtLeast3())
	  		request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
	  	if (SettingsStore.getInstance().hasValue(""))
	  		request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
	  	if (LicenseLimits.getInstance().getLicenseLevel() >= 3)
	  		request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
	  	
	    // System.getProperty with a default never returns null here, so equals is safe.
	    String propertyValue = System.getProperty("", unnamed.A.F(""));
	    if (propertyValue.equals(unnamed.A.F("")))
	      request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
	    else
	      request.setAttribute(unnamed.A.F(""), "");
	    
    	forward(unnamed.A.F(""));
	}

  /**
   * This method finds an existing entry in the ItemRegistry and presents its details
   * for further action
   *
   */
  private void showAccountDetails() {
    String name = request.getParameter(unnamed.A.F(""));
    TrackedItem item = ItemRegistry.getInstance().findItem(name);
    if (item == null) {
      prepareView();
      return;
    }

    request.setAttribute(unnamed.A.F(""), name);
    request.setAttribute(unnamed.A.F(""), item.getRootPath());
    // A null timestamp is shown as an empty string.
    request.setAttribute(unnamed.A.F(""), item.getTimestamp()==null ? "" : item.getTimestamp());
  	// Each boolean becomes either a constant marker or an empty string for the detail page.
  	request.setAttribute(unnamed.A.F(""), item.isWatched() ? unnamed.A.F("") : "");
  	request.setAttribute(unnamed.A.F(""), item.isActive() ? unnamed.A.F("") : "");
  	forward(unnamed.A.F(""));
 }
  
  /**
   * Removes the bin entry with the given id, then relists through listEntries, which falls back to
   * the name in the session when the request has none.
   */
  private void removeEntry() {
    String id = request.getParameter(unnamed.A.F(""));
    RecycleItem dsItem = RecycleBin.getInstance().getItem(id);
    RecycleBin.getInstance().removeItem(dsItem);
    listEntries();
  }
  
  /**
   * This method lists the entries for a name. The name is kept in the session
   * so that it does not need to be passed again for every page
   *
   */
  private void listEntries() {
    String rn = unnamed.A.F("");
    String name = request.getParameter(unnamed.A.F(""));
    if (name == null) // fall back to the name kept in the session
      name = (String)request.getSession().getAttribute(rn);
    if (name == null) {
      request.setAttribute(unnamed.A.F(""), unnamed.A.F(""));
      prepareView();
      return;
    }
    // Below license level 3 the user is sent to another page without listing, and the name is not
    // stored in the session.
    if (LicenseLimits.getInstance().getLicenseLevel() < 3) {
    	forward(unnamed.A.F(""));
    	return;
    }
    
    setResult(unnamed.A.F("") + name + unnamed.A.F(""));
    setTable(new String[][] { 
      { "", unnamed.A.F("") }, 
      { unnamed.A.F(""), response.encodeURL(unnamed.A.F("")) }, 
  		{ unnamed.A.F(""), unnamed.A.F("") }, 
    });
    // The sort parameter is turned into a SortOrder by RecycleBin before the entries for the name
    // are fetched.
    SortOrder sortOrder = RecycleBin.getInstance().toSortOrder(request.getParameter(unnamed.A.F("")));
    List list = RecycleBin.getInstance().listItemsOfType(sortOrder, name);
    List fileRows = new ArrayList();
    Iterator iterator = list.iterator();
    while (iterator.hasNext()) {
      RecycleItem dsItem = (RecycleItem)iterator.next();
      // Each RecycleItem is wrapped in a FileRow for the view.
      fileRows.add(new FileRow(dsItem));
    }
    request.setAttribute(unnamed.A.F(""), fileRows);
    // The name is stored only after a listing succeeds, so later requests can leave it out.
    request.getSession().setAttribute(rn, name);
    
    forward(unnamed.A.F(""));
  }
}
