/*
 * Serves an entry editor: process reads an action parameter and either shows a blank or filled
 * edit form, creates or updates a record, forwards to a preview, or deletes a range of IDs. Create
 * and update first run validateUniqueness (via checkSimilarity) and validateParameters, derive a
 * unique slug with generateUniqueName, save a ReportRecord and write the submitted body to the
 * page cache through ContentIncluder. All handlers share the request, response, connection and
 * dispatcher inherited from BaseServlet, and report problems by forwarding or calling
 * sendDefaultError rather than throwing. In multi-site mode, requests from a non-default site may
 * only touch records whose owner equals that site's root.
 */
package com.velronia.sradef.action;

import com.velronia.errors.ServiceException;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.util.HtmlBodyExtractor;
import com.velronia.license.log.PerfLog;
import com.velronia.regex.RegexMatch;
import com.velronia.regex.RegexUtil;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.records.LoginSession;
import com.velronia.sradef.records.ReportRecord;
import com.velronia.sradef.records.ShareTicket;
import com.velronia.sradef.records.TreeBuilder;
import com.velronia.sradef.export.ReadmeServlet;
import unnamed.StringDecoder;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Apart from the static insertRecord, every handler reads its input from the inherited request and
 * leaves its output as request or session attributes for the view it forwards to.
 */
public class ContentEditServlet extends BaseServlet {
    
    /** Number of submissions allowed before authentication is required */
    public static final int MAX_ATTEMPTS = 10;

    /**
     * Builds the location text of a record: the parent entry (if any)
     * followed by the path of the record.
     */
    private String describeLocation(String root_dir, ReportRecord r_record) {
        // A null record is treated as ID 0, so no parent prefix is built and appendRecords starts
        // from 0.
        StringBuffer buffer = new StringBuffer();
        int f_id;
        if (r_record == null) {
            f_id = 0;
        } else {
            f_id = r_record.getId();
        }
        String f_prefix = StringDecoder.decode("");
        // The assignment replaces r_record with its parent, so the prefix carries the parent's ID
        // and title, while f_id keeps the original record's ID for appendRecords.
        if (f_id > 0 && (r_record = r_record.loadParent()) != null) {
            f_prefix = StringDecoder.decode("") + r_record.getId().toString() + StringDecoder.decode("")
                    + r_record.getTitle() + StringDecoder.decode("");
        }
        buffer.append(f_prefix);
        appendRecords(root_dir, buffer, f_id, 1, true);
        return buffer.toString();
    }
    
    /**
     * Shows the Edit form and populates it with the record identified by
     * the request parameter.
     */
    private void showEditForm(String root_dir, boolean copy_form_fields){
        // Despite its name, this holds the record ID text. Integer.parseInt throws
        // NumberFormatException for null as well as for non-numeric text, so a missing parameter
        // also takes the error path.
        String session_id = request.getParameter(StringDecoder.decode(""));
        int current_id = 0;
        
        try {
            current_id = Integer.parseInt(session_id);
        } catch (NumberFormatException e1) {
            forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        
        ReportRecord r_record = new ReportRecord(connection);
        try {
            // A SQL failure is logged with the ID and ends handling without forwarding anywhere.
            r_record.loadById(new Integer(current_id));
        } catch (NumberFormatException e1) {
            PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode(""), e1);
            return;
        } catch (SQLException e) {
            PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode("") + current_id, e);
            return;
        }
        
        // Check for site ownership
        if (AppConfig.getConfig().isMultiSite() && !SiteManager.getInstance().isDefaultSite(request)
                && (root_dir == null || !root_dir.equals(r_record.getOwner()))) {
            forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        
        ContentIncluder f_include = new ContentIncluder();
        // The security level is resolved in three steps where the later one wins: the stored
        // setting, then the signed-in user's authenticator, then the submitted form field on the
        // copy path.
        String f_security_level = SettingsStore.getInstance().getValue(StringDecoder.decode(""));

        // A signed-in user's authenticator decides the security level
    	LoginSession s = (LoginSession)request.getSession().getAttribute("");
    	
		if (s != null && s.getAuthenticator() != null) {
			f_security_level = s.getAuthenticator().isEnabled()? "" : "";
		}
        
        // copy_form_fields is true only for the second edit action in process, which redisplays
        // the form with the level the user submitted.
        if (copy_form_fields) {
            f_security_level = request.getParameter(StringDecoder.decode(""));
        }
        
        request.setAttribute("", current_id + "");
        request.setAttribute(StringDecoder.decode(""), r_record.getName());
        request.setAttribute(StringDecoder.decode(""), r_record.getDescription());
        request.setAttribute(StringDecoder.decode(""), r_record.getOwner());
        request.setAttribute(StringDecoder.decode(""), r_record.getSlug());
        request.setAttribute(StringDecoder.decode(""), f_security_level);

        // The cached content is rendered before the keyword check because the check inspects this
        // HTML.
        String html = f_include.render(connection, r_record, false, request, null);
        
        // Raise the security level if the retrieved document contains a keyword
        if (f_security_level.equals("")
                && containsKeyword(html)) {
            
            // The attribute is set again so the view shows the raised level rather than the value
            // stored a few lines earlier.
            f_security_level = "";
            request.setAttribute(StringDecoder.decode(""), f_security_level);
        }

        // Only levels with a particular suffix reduce the rendered HTML to plain text before it is
        // exposed to the view.
        if (f_security_level.endsWith("")) {
            html = FileUtils2.toPlainText(html);
        }

		request.setAttribute(StringDecoder.decode(""), html);
        request.setAttribute(StringDecoder.decode(""), root_dir);
        
        // Display the category tree
        TreeBuilder sb = new TreeBuilder(connection);
        // The tree is built around the record's current parent, so the form opens with that
        // category in context.
        request.setAttribute(StringDecoder.decode(""), 
                sb.buildTree(r_record.getParentId().intValue(), root_dir));

        request.setAttribute(StringDecoder.decode(""), 
                describeLocation(root_dir, r_record));

        forward(StringDecoder.decode(""));
    }

    /**
     * Stores a new entry in the database and caches its content.
     */
    private void createEntry(String root_dir) {
        
        // Get the form fields
        String r_name = request.getParameter(StringDecoder.decode(""));
        String r_type = request.getParameter(StringDecoder.decode(""));
        String r_status = request.getParameter(StringDecoder.decode(""));
        String r_description = request.getParameter(StringDecoder.decode(""));
        String r_version = request.getParameter(StringDecoder.decode(""));
        String r_slug = request.getParameter(StringDecoder.decode(""));
        
        int r_parent_id = 0;
        
        // A parent ID that is missing or not numeric leaves r_parent_id at 0.
        if (FileUtils2.isNumeric(request.getParameter(StringDecoder.decode("")))) {
            String c_id = request.getParameter(StringDecoder.decode(""));
            r_parent_id = Integer.parseInt(c_id);
        }
        
        // validateParameters and validateUniqueness forward to the form themselves on failure, so
        // a false result only needs to stop this method.
        if (!validateParameters(r_name, r_slug, root_dir, null)) {
            return;
        }
       
		if (!validateUniqueness())
		{
			return;
		}
        
        // Strip the markers from the page body
        if (request.getParameter(StringDecoder.decode("")).equals("")){
            // For one value of a flag parameter, the description is cut down to its body and
            // stripped of markers before it is stored.
            r_description =
                ReadmeServlet.stripMarkers(
                        new HtmlBodyExtractor().extractBody(r_description));
        }
        
    	// The slug is made unique within root_dir before the insert.
    	r_slug = generateUniqueName(r_slug, r_name, root_dir);
        
        // The description travels only to the page cache inside insertRecord; it is never set on
        // the record itself.
        int new_id = insertRecord(connection, root_dir, r_name, r_type, r_status, 
                r_description, r_version, r_slug, r_parent_id);
        
        // insertRecord returns -1 on failure, so any positive value is the ID of the inserted
        // record and is handed to the next action.
        if (new_id > 0){
            request.setAttribute(StringDecoder.decode(""), new_id + "");
            dispatcher.dispatch(StringDecoder.decode(""), request, response);
        }
        else {
            request.setAttribute("", StringDecoder.decode(""));
            // The submitted body goes into the session rather than the request, the same place
            // populateForm keeps it.
            request.getSession().setAttribute("", r_description);
            request.setAttribute(StringDecoder.decode(""), root_dir);
        }
    }

    /**
     * Updates the record identified by the request parameter and rewrites
     * its cached content.
     * 
     * @param root_dir
     */
    private void updateEntry(String root_dir) {       
        // The same ID parsing as in showEditForm: any unparseable value forwards to an error page.
        String session_id = request.getParameter(StringDecoder.decode(""));
        int current_id = 0;
        
        try {
            current_id = Integer.parseInt(session_id);
        } catch (NumberFormatException e1) {
            forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }

		// The similarity check runs before the record is loaded, so a rejected submission costs no
		// database read.
		if (!validateUniqueness())
		{
			return;
		}

        String r_name = request.getParameter(StringDecoder.decode(""));
        String r_slug = request.getParameter(StringDecoder.decode(""));
        
        ReportRecord parent_record = new ReportRecord(connection);
        try {
            // loadById returning false means no such record, which is reported differently from a
            // SQL failure, which gets the default error.
            if (!parent_record.loadById(new Integer(current_id))) {
                forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
        } catch (SQLException e) {
            sendDefaultError();
            return;
        }

        // Check for site ownership
        if (AppConfig.getConfig().isMultiSite() && !SiteManager.getInstance().isDefaultSite(request)
                && (root_dir == null || !root_dir.equals(parent_record.getOwner()))) {
            forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        
        // The loaded record is passed along so a redisplayed form can still show its location
        // text.
        if (!validateParameters(r_name, r_slug, root_dir, parent_record)) return;
        
        try {
    		int f_parent_id = 0;
			if (FileUtils2.isNumeric (request.getParameter(StringDecoder.decode("")))) {
    			f_parent_id = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
			}
            
            parent_record.setName(r_name);
            // A slug is regenerated only when the user changed it, so an untouched slug stays as
            // stored.
            if (!parent_record.getSlug().equals(r_slug)) {
            	r_slug = generateUniqueName(r_slug, r_name, root_dir); 
                parent_record.setSlug(r_slug);
			}
            
            parent_record.setVersion(Integer.valueOf(Integer.parseInt(request.getParameter(StringDecoder.decode("")))));
            // The update time is taken from the server clock at save time, not from the form.
            parent_record.setUpdatedAt(new Timestamp(System.currentTimeMillis()));
            parent_record.setParentId(new Integer(f_parent_id));
            
            // Owner rule, the same one insertRecord applies: only multi-site mode with a non-empty
            // root sets an owner; every other case clears it to null.
            if (AppConfig.getConfig().isMultiSite()) {
                if (root_dir != null && root_dir.length() != 0) {
                    parent_record.setOwner(root_dir);
                }
                else {
                    parent_record.setOwner((String) null);
                }
            }
            else {
                parent_record.setOwner((String) null);
            }

            // The record is saved before the cache is written, so a SQLException from save leaves
            // the cached page unchanged.
            parent_record.save();

            String html = request.getParameter(StringDecoder.decode(""));

            // Strip the markers from the page body
            if (request.getParameter(StringDecoder.decode("")).equals("")){
                html =
                    new HtmlBodyExtractor().extractBody(html);
                html = ReadmeServlet.stripMarkers(html);
            }
            
            // Add it to the page cache
            ContentIncluder f_include = new ContentIncluder();
            // The cache is keyed by the record ID, so this overwrites the page that showEditForm
            // rendered.
            f_include.writeCachedPage(current_id, html, root_dir);
            
            request.setAttribute(StringDecoder.decode(""), session_id);
            dispatcher.dispatch(StringDecoder.decode(""), request, response);
        } catch (SQLException e) {
            PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode("") + current_id , e);
            forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
        }
    }

    /**
     * Passes the submitted sign-in choice to the session's authenticator, or
     * stores it as a setting when no authenticator is present.
     */
    private void sendNotification() {
    	// process calls this after every create or update, whatever their outcome.
    	String f_value =  request.getParameter (StringDecoder.decode(""));
    	
        LoginSession s = (LoginSession)request.getSession().getAttribute("");
    	
    	if (f_value != null && s != null && s.getAuthenticator() != null) {
    		// With an authenticator present, the choice becomes a boolean (whether the value
    		// equals one literal) and is passed with the session's user ID.
    		s.getAuthenticator().authenticate (f_value.equals(""), connection, s.getUserId());
    	}
    	else
    	{

	    	// Without an authenticator, a missing value or one particular value leaves the setting
	    	// as it is.
	    	if (f_value == null || f_value.equals(StringDecoder.decode(""))) {
	    		return;
	    	}
			try {
				SettingsStore.getInstance().setValue(StringDecoder.decode(""), f_value);
			} catch (ServiceException e) {
				// A failed write is only logged; the request carries on.
				PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			}
		}
    }
    
    /**
     * Ensures a name and a description were entered; otherwise redisplays
     * the form with an error message.
     */
    private boolean validateParameters(String r_name, String r_slug, String root_dir, ReportRecord current_record) {
        // The raw fields are read here only so that a failed check can redisplay what the user
        // typed.
        String f_name = request.getParameter(StringDecoder.decode(""));
        String f_owner = request.getParameter(StringDecoder.decode(""));
        String f_description = request.getParameter(StringDecoder.decode(""));
        String f_parent_id = request.getParameter(StringDecoder.decode(""));
        String f_site_id = request.getParameter(StringDecoder.decode(""));

        // The name is checked first, so a submission missing both name and description gets only
        // the name message.
        if (r_name == null || r_name.trim().length() == 0) {
            populateForm (r_name, r_slug, f_name, f_owner, f_description, f_parent_id, f_site_id, root_dir,
                    current_record);
            request.setAttribute("", 
            		StringDecoder.decode(""));
            forward(StringDecoder.decode(""));
            return false;
        }
        
        // The description comes from the raw request parameter, not from the possibly stripped
        // r_description of createEntry.
        if (f_description == null || (f_description.trim().length() == 0)) {
            populateForm (r_name, r_slug, f_name, f_owner, f_description, f_parent_id, f_site_id, root_dir,
                    current_record);
            request.setAttribute("", 
            		StringDecoder.decode(""));
            forward(StringDecoder.decode(""));
            return false;
        }
        // Callers must stop when this returns false, because the form has already been forwarded.
        return true;
    }
    
   /**
    * Set parameters in the request
    */ 
   private void populateForm (String r_name, String r_slug,
            String f_name, String f_owner, String f_description, String f_parent_id, String f_site_id, 
            String root_dir, ReportRecord r_record) {
	   
       // All values go into request attributes except the description, which is kept in the
       // session.
       request.setAttribute("", f_site_id);
       request.setAttribute(StringDecoder.decode(""), r_name);
       request.setAttribute(StringDecoder.decode(""), f_owner);
       request.setAttribute(StringDecoder.decode(""), f_name);
       request.setAttribute(StringDecoder.decode(""), r_slug);
       request.getSession().setAttribute("", f_description);
       request.setAttribute(StringDecoder.decode(""), root_dir);

       // Show the category tree in a drop-down box
       TreeBuilder sb = new TreeBuilder(connection);
       // The tree opens at the submitted parent ID.
       request.setAttribute(StringDecoder.decode(""), 
               sb.buildTree(Integer.parseInt(f_parent_id), root_dir));

       request.setAttribute(StringDecoder.decode(""), 
               describeLocation(root_dir, r_record));
   }

   /**
    * Returns <code>false</code> when the current site is not stale, requires
    * the security level and has reached the submission limit.
    */
   private boolean checkSubmitLimit() {
       ShareTicket site;
       // A stale site is never limited.
       if ((site = SiteManager.getInstance().getCurrentSite(request)).isStale()) {
           return true;
       }
       // The limit applies only when the site's notes equal a particular value. For example, a
       // countRows of 10 meets MAX_ATTEMPTS, so the limit page is forwarded and process returns
       // without showing the form.
       if (site.getNotes().equals("") && site.countRows(connection) >= MAX_ATTEMPTS) {
           forward(StringDecoder.decode(""));
           return false;
       }
       return true;
   }

   /**
    * Builds a unique slug for a record, derived from the given slug or, if
    * that is empty, from the words of the name.
    */
   private String generateUniqueName(String r_slug, String r_name, String root_dir) {
       // A null slug is handled like one that sanitizes to nothing, so the slug is then derived
       // from the name.
       if (r_slug == null) {
           r_slug = "";
       }
       if ((r_slug = FileUtils2.sanitize(r_slug, true)).length() == 0) {
           r_name = FileUtils2.normalize(r_name);
           ArgumentTokenizer tokenizer = new ArgumentTokenizer(r_name, StringDecoder.decode(""));
           StringBuffer buffer = new StringBuffer();
           int word_count = 0;
           // A single-token name skips the loop, so word_count stays 0 and the whole sanitized
           // name is used.
           if (tokenizer.getCount() > 1) {
               // Join up to three words longer than three characters
               for (int iter = 0; iter < tokenizer.getCount(); iter++) {
                   // Only tokens longer than three characters count, and they are joined with no
                   // separator. For tokens The, quick, brown, foxes, jumped, the counted words are
                   // quick, brown and foxes, and the loop stops after foxes.
                   if (tokenizer.getToken(iter).length() > 3) {
                       word_count++;
                       buffer.append(tokenizer.getToken(iter));
                   }
                   if (word_count > 2) {
                       break;
                   }
               }
           }
           // Fewer than two qualifying words fall back to the sanitized name. For example, big old
           // cat has none longer than three characters, so the whole name is used.
           if (word_count < 2) {
               r_slug = FileUtils2.sanitize(r_name, true);
           } else {
               r_slug = buffer.toString();
           }
       }
       // A last fallback value is used when neither the given slug nor the name produced anything.
       if (r_slug == null || r_slug.isEmpty()) {
           r_slug = StringDecoder.decode("");
       }
       // A slug that is all digits gets a fixed suffix appended.
       if (FileUtils2.isNumeric(r_slug)) {
           r_slug = r_slug + "";
       }
       // Candidates are the base slug, then base1, base2 and so on. For example, if report and
       // report1 exist, the first pass moves to report1, the second to report2, and the third
       // returns report2.
       int suffix = 1;
       String f_candidate = r_slug;
       do {
           ReportRecord record = new ReportRecord(connection);
           try {
               if (!record.findByNames(f_candidate, root_dir)) {
                   return f_candidate;
               }
               // On a SQLException this line is skipped, so the same candidate is tried again
               // while suffix still advances.
               f_candidate = r_slug + suffix;
           } catch (SQLException e) {
               PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
           }
       } while (++suffix <= 10000);
       // After 10000 tries the failure is logged with a fresh Throwable for its stack trace, and
       // the base slug is returned without a uniqueness guarantee.
       PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode(""),
               new Throwable());
       return r_slug;
   }

   /**
    * Inserts a new record and caches its content.
    *
    * @return the new record ID, or -1 if the insert failed
    */
   public static int insertRecord(Connection connection, String root_dir, String r_name,
           String r_type, String r_status, String r_description, 
           String r_version, String r_slug, int r_parent_id) {
       // This method is static and uses the connection it is given, so it does not depend on a
       // servlet instance.
       ReportRecord record = new ReportRecord(connection);
       record.setName(r_name);
       record.setStatus(r_status);
       record.setType(r_type);
       record.setVersion(new Integer(r_version));
       record.setSlug(r_slug);
       record.setParentId(new Integer(r_parent_id));

       if (AppConfig.getConfig().isMultiSite()) {
           if (root_dir != null && root_dir.length() != 0) {
               record.setOwner(root_dir);
           }
           else {
               record.setOwner((String) null);
           }
       }
       else {
           record.setOwner((String) null);
       }
       
       // A failed insert returns -1 before the cache is touched.
       if (!record.insertInTransaction()) {
           return -1;
       }
       
       // The ID is read only after the insert, which is where it is assigned.
       int f_current_id = record.getId();

       ContentIncluder f_include = new ContentIncluder();
       f_include.writeCachedPage(f_current_id, r_description, root_dir);
       return f_current_id;
   }

   /**
    * Checks the submitted text for matches that are not allowed and appends
    * them to <code>main_buffer</code>.
    *
    * @return <code>true</code> if nothing was found or no check is required
    */
   private boolean checkSimilarity(StringBuffer main_buffer) {
       ShareTicket site;
       // As in checkSubmitLimit, a stale site or any notes other than one particular value means
       // no check is done.
       if ((site = SiteManager.getInstance().getCurrentSite(request)).isStale()) {
           return true;
       }

       if (site.getNotes().equals("")) {
           // Only the name field is scanned, with two patterns whose matches are checked in two
           // separate passes.
           String f_name = request.getParameter(StringDecoder.decode(""));
           
           List word_list_cb = collectMatches(f_name, StringDecoder.decode(""));
           List word_list_c = collectMatches(f_name, StringDecoder.decode(""));

           boolean f_approved = true;
           String word;
           // Each match that survives filterWord is appended to the message and marks the check as
           // failed, but the loop goes on so every offending word is listed. A null main_buffer
           // only skips the listing.
           for (int iter = 0; iter < word_list_cb.size(); iter++) {
               word = filterWord((String)word_list_cb.get(iter));

               if (word != null) {
                   if (main_buffer != null) {
                       main_buffer.append(StringDecoder.decode("")).append(word).append(StringDecoder.decode(""));
                   }
                   f_approved = false;
               }
           }
           
           // Second pass
           for (int iter = 0; iter < word_list_c.size(); iter++) {
               word = filterWord((String)word_list_c.get(iter));

               if (word != null) {
                   if (main_buffer != null) {
                       main_buffer.append(StringDecoder.decode("")).append(word).append(StringDecoder.decode(""));
                   }
                   f_approved = false;
               }
           }
           
           return f_approved;
       }
       return true; 
   }

   /**
    * Collects the matches of <code>pattern</code> in <code>name</code>
    * and returns a list of all matched texts.
    */
   private List<String> collectMatches(String name, String pattern) {
       // word_list is the result; matches is filled by RegexUtil.findAll, which returns how many
       // entries to read.
       List word_list = new ArrayList (10);
       
       List matches = new ArrayList(20);
       int match_count = RegexUtil.findAll(name, pattern, matches);
       
       for (int iter = 0; iter < match_count; iter++) {
           RegexMatch match = (RegexMatch)matches.get(iter);
           try {
               // A match whose text lookup throws NullPointerException is skipped, so the result
               // can be shorter than match_count.
               word_list.add(match.getText());
           } catch (NullPointerException e) {
               // ignore this
           }
       }
       return word_list;
   }

   /**
    * Filters a word; returns <code>null</code> if it is not to be reported.
    */
   private String filterWord(String word) {
       if (word != null && !word.isEmpty()) {
           // Matching is done on the lowercased word.
           word = word.toLowerCase();

           // A word containing neither of two substrings is never reported.
           if (word.indexOf(StringDecoder.decode("")) == -1
                   && word.indexOf(StringDecoder.decode("")) == -1) {
               return null;
           }
           
           // The word is cut down to the first match of a pattern before its ending is examined.
           word = RegexUtil.firstMatch(word, StringDecoder.decode(""));
           
           // The word is reported only if it has none of three endings.
           if (!word.endsWith(StringDecoder.decode("")) 
                   && !word.endsWith(StringDecoder.decode(""))
                   && !word.endsWith("")) {
               return word;
           }
           return null;
       }
       return null;
   }

   /**
    * Runs the similarity check and displays the form with a warning message
    * if it fails.
    */
   private boolean validateUniqueness () {
       StringBuffer main_buffer = new StringBuffer();
       // The buffer starts with a fixed heading, so checkSimilarity adds the offending words after
       // it and a closing text follows before the message is shown.
       main_buffer.append(StringDecoder.decode(""));
       if (!checkSimilarity(main_buffer)) {
           request.setAttribute(StringDecoder.decode(""),
                   main_buffer.toString() + StringDecoder.decode(""));
           forward(StringDecoder.decode(""));
           return false;
       }
       
       return true;
   }
   
   /**
    * Displays a blank "Edit" form with the category tree, the location and
    * the default body.
    */
   private void showNewForm(String root_dir) {
       
       TreeBuilder sb = new TreeBuilder(connection);
       // Unlike showEditForm, the tree is built for all categories, since a new entry has no
       // parent yet.
       String tree = sb.buildTreeAll(root_dir);
       
       request.setAttribute(StringDecoder.decode(""),tree);
       
       // A null record gives location text without a parent prefix.
       request.setAttribute(StringDecoder.decode(""), 
               describeLocation(root_dir, (ReportRecord)null));

       // An optional request parameter is passed to the view only when it is present.
       if (request.getParameter(StringDecoder.decode("")) != null) {
           request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
       }

       // The body field starts with the site's default body for root_dir.
       String f_page = SiteManager.getInstance().readDefaultBody(root_dir);
       request.setAttribute(StringDecoder.decode(""), f_page);
       request.setAttribute(StringDecoder.decode(""), root_dir);
       
       request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
       forward(StringDecoder.decode(""));
   }
   
   /**
    * Forwards to the preview of the entry identified by the request parameter.
    */
   private void showPreview() {
       String slug = request.getParameter(StringDecoder.decode(""));
       
       // A missing or empty slug forwards to an error page instead of building a preview URL.
       if (slug == null || slug.length() == 0) {
           forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
           return;
       }

       // Both URLs start from the configured base URL, one with the slug appended and one without.
       String source_url = AppConfig.getConfig().getBaseUrl() + StringDecoder.decode("") + slug;
       String onward_url = AppConfig.getConfig().getBaseUrl() + StringDecoder.decode("");
       forwardWithDetails(StringDecoder.decode(""), source_url, onward_url);
   }
   
   /**
    * Deletes every entry in the requested ID range.
    */
    private void processIdRange(String root_dir) {
        ContentIncluder f_include = new ContentIncluder();
        // Start and End IDs
        String f_start = request.getParameter(StringDecoder.decode(""));
        String f_end = request.getParameter(StringDecoder.decode(""));
        
        // Only the start ID is required; with no end, end equals start and a single ID is
        // processed.
        if (f_start == null) {
            forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        
        if (f_end == null) {
            f_end = f_start;
        }
        
        int start = Integer.parseInt(f_start);
        int end = Integer.parseInt(f_end);
        
        // Process each entry, 1 by 1
        boolean is_operation_successful = true;
        // The range is inclusive: start 5 and end 7 process 5, 6 and 7. If start is greater than
        // end the loop never runs and the success page is still dispatched.
        for (int iter = start; iter <= end; iter++) {
            int retval = saveItem(f_include, root_dir, iter + "");
            // Only results -3 and -4 stop the loop; -1 (another site's record) and -2 (not found)
            // are skipped and the loop moves on.
            if (retval == -3) {
                is_operation_successful = false;
                forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
                break;
            }
            else if (retval == -4) {
                is_operation_successful = false;
                sendDefaultError();
                break;
            }
        }
        
        // The success page is dispatched only if no error already produced a response.
        if (is_operation_successful) {
            dispatcher.dispatch(StringDecoder.decode(""), request, response);        
        }        
    }
    
    /**
     * Used by showEditForm to raise the security level. A null body counts as having no keyword,
     * and the body is lowercased before the search.
     */
    private boolean containsKeyword(String body) {
        if (body == null) {
            return false;
        }
        
        if (body.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) {
            return true;
        }
        
        return false;
    }
   
   /**
    * Deletes the record identified by <code>session_id</code> and its cached file.
    *
    * @return 1 on success, -1 if the site does not own the record, -2 if the
    * record was not found, -3 for an invalid ID, -4 on a database error
    */
   private int saveItem(ContentIncluder f_include, String root_dir, String session_id) {
       // In the return code, only 1 means the record and its cached file were both deleted.
       ReportRecord record = new ReportRecord(connection);
       try {
           if (!record.loadById(new Integer(session_id))) {
               return -2;
           }

           // Check for site ownership
           boolean f_is_valid_request = true;
           // Ownership matters only for a non-default site in multi-site mode; every other request
           // may delete any record.
           if (AppConfig.getConfig().isMultiSite() && !SiteManager.getInstance().isDefaultSite(request)) {
               f_is_valid_request = root_dir.equals(record.getOwner());
           }
               
           if (!f_is_valid_request) {
               return -1;
           }
           // The cached file is deleted before the record, so a SQLException from delete returns
           // -4 after the file is already gone.
           f_include.deleteCachedFile(session_id, root_dir);
           record.delete();
           return 1;
       }
       catch (NumberFormatException e) {
           // new Integer throws NumberFormatException for a non-numeric ID, which maps to -3 and
           // stops processIdRange.
           return -3;
       }
       catch (SQLException e) {
           PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
           return -4;
       }
   }

    /**
     * Dispatches on the action parameter. With no action, the submit limit is checked before the
     * blank form is shown. Create and update are each followed by sendNotification, whether or not
     * they succeeded. The two edit actions differ only in copy_form_fields. An unknown action gets
     * the default error, and the method always returns true.
     */
    @Override
    public boolean process () {
		String r_type = request.getParameter(StringDecoder.decode(""));
		
	    // The site root is resolved once and passed to every handler that scopes records by site.
	    String root_dir = SiteManager.getInstance().getSiteRoot(request);

        if (r_type == null) {
			if (!checkSubmitLimit ()) {
				return true;
			}
            showNewForm(root_dir);
        }
        else if (r_type.equals(StringDecoder.decode(""))) {
			createEntry(root_dir);
			this.sendNotification();
		}
		else if (r_type.equals(StringDecoder.decode(""))) {
			updateEntry(root_dir);
			this.sendNotification();
		}  else if (r_type.equals(StringDecoder.decode(""))) {
			showEditForm(root_dir, false);
        }
        else if (r_type.equals(StringDecoder.decode(""))) {
            showPreview();
        }
		else if (r_type.equals(StringDecoder.decode(""))) 
		{
			showEditForm(root_dir, true);
        }   
        else if (r_type.equals(StringDecoder.decode(""))) {
            processIdRange(root_dir);
        }
        else {
			sendDefaultError ();
        }
        
        return true;
    }
}
