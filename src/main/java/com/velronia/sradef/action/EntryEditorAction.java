/*
 * Lets a user edit lists of ranked entries that sit between marker tags in a site's header or
 * footer. When the session holds no entry list, loadEntries reads the template meta through
 * parseEntryFile, pulls each entry's marked block out with findTagContent, turns it into
 * RankedItems with parseTags and stores the list in the session. Later requests dispatch on an
 * action parameter; edits change that session list in place, and saveEntries re-renders each block
 * with renderEntry and writes the header and footer back. Most paths end by forwarding to the
 * result page, the entry page or an error page.
 */
package com.velronia.sradef.action;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.velronia.license.log.PerfLog;
import com.velronia.regex.RegexMatch;
import com.velronia.regex.RegexUtil;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.model.RankedItem;
import com.velronia.sradef.model.ServerConfig;
import com.velronia.util.ArgumentTokenizer;
import unnamed.StringDecoder;

public class EntryEditorAction extends BaseServlet {

	/**
	 * Set at the start of process and read by every helper that loads or writes the header, footer
	 * or meta, so no helper works before process has run.
	 */
	String templatePath = EMPTY_STRING; // Site root resolved from the request
	public static final String EMPTY_STRING 				=	"";
	public static final String EMPTY_TEXT 					=	"";
	public static final String EMPTY_LABEL 					=	"";

	@Override
	public boolean process() {

		templatePath = SiteManager.getInstance().getSiteRoot(request);
		// The default site is turned away with an error page before any parameter is read.
		if (SiteManager.getInstance().isDefaultSite( request ) ){
			forwardError(StringDecoder.decode(""), StringDecoder.decode("") );
			return true;
		}

		String action = request.getParameter(StringDecoder.decode(""));

		// Dispatch the requested action
		if ( hasPendingAction() && action != null ){

			// Dispatch needs both the session attribute checked by hasPendingAction and an action
			// parameter; otherwise the else branch reloads from the template. An action that
			// matches no branch falls through with no forward.
			if (action.equals(StringDecoder.decode(""))) {
				renderEntryPage();
			}

			// Show a given entry
			else if (action.equals(StringDecoder.decode(""))) {

				showEntry();
				renderEntryPage();
			}
			// Remove an entry
			else if (action.equals(StringDecoder.decode(""))) 	removeEntry();

			// Add a new entry
			else if (action.equals(StringDecoder.decode("")))		addEntry();

			// Update an entry
			else if (action.equals(StringDecoder.decode(""))) 	updateEntry();

			// Apply
			else if (action.equals(StringDecoder.decode(""))) 	applyReplacement();

			// Move up or down
			else if (action.equals(StringDecoder.decode(""))) 	moveEntry();

			// Return to the result page
			else if (action.equals(StringDecoder.decode("")))	forwardToResult();
		}

		else {

			// No pending action: load the entries from the template

			 if ( ! loadEntries() ){

				forwardError(StringDecoder.decode(""),
						 StringDecoder.decode(""));
				return true;
			}

			// A successful load always goes to the result page.
			forwardToResult();
		}
		return true;
	}

	/**
	 * Looks up one item by its numeric rank and parent key and exposes its rank, name and value as
	 * request attributes for renderEntryPage. A missing or non-numeric rank makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	private void showEntry() {
		String sRank 	= request.getParameter("");
		String key 		= request.getParameter("");

		RankedItem item;
		if ((item = findEntry( Integer.parseInt(sRank), key) )== null){
			PerfLog.log3(PerfLog.WARN,
					this, StringDecoder.decode("") );
			return;
		}


		request.setAttribute(StringDecoder.decode(""), 	item.getRank() + EMPTY_STRING);
		request.setAttribute(StringDecoder.decode(""),	item.getName() + EMPTY_STRING);
		request.setAttribute(StringDecoder.decode(""), 	item.getValue() + EMPTY_STRING);
	}

	/**
	 * Returns the first item whose rank equals the given one, or null when the parent key is
	 * unknown, it has no item list, or no rank matches.
	 */
	private RankedItem findEntry(int rank, String key ){

		ServerConfig owner;
		if ( (owner = findEntryByName(key)) == null){
			PerfLog.log3(PerfLog.WARN,
					this, StringDecoder.decode("") + key + StringDecoder.decode("") + templatePath);
			return null;
		}
		List<RankedItem> entries = owner.getItems();

		if (entries == null){
			PerfLog.log3(PerfLog.WARN,
					this, StringDecoder.decode("") + key + StringDecoder.decode("") + templatePath);
			return null;
		}

		for (int i = 0; i< entries.size(); i++){
			if (entries.get(i).getRank() == rank) return entries.get(i);
		}
		return null;
	}

	private void removeEntry(){


		int 	rank 		= Integer.parseInt(request.getParameter("") );
		String 	parentKey 	= request.getParameter("");
		List<RankedItem> 	values = findEntryByName( parentKey).getItems();

		if (values != null){
			for (int i = 0; i< values.size(); i++){
				if (values.get(i).getRank() == rank) {
					// Only the first match is removed, and the break keeps the loop from reading
					// indexes that shifted after the removal.
					values.remove(i);
					break;
				}
			}

			// Write the entries back to the template
			saveEntries();
		}
		// Forwards even when the parent had no item list and nothing was saved.
		forwardToResult();
	}

	/**
	 * Puts the owner's raw block, captured by loadEntries, back in place of the marked region. The
	 * header is tried first, so only one of the two files changes. Matcher.quoteReplacement keeps
	 * '$' and '\' in the block literal.
	 */
	private void applyReplacement(){

		String 	header 		= SiteManager.getInstance().readHeader(templatePath);
		String 	footer 		= SiteManager.getInstance().readFooter(templatePath);
		boolean 	inHeader = false;
		boolean 	inFooter = false;

		String 	key  		= request.getParameter("");
		ServerConfig owner 		= findEntryByName(key);
		String 	openTag 	= escapeOpenTag (key);
		String 	closeTag 	= escapeCloseTag(key);
		String 	newTag  	= owner.getUser();

		if (header.indexOf(openTag) != -1)
		{
			header = header.replaceAll(StringDecoder.decode("") + openTag + StringDecoder.decode("") + closeTag + StringDecoder.decode("") + closeTag, Matcher.quoteReplacement(newTag));
			inHeader = true;
		}
		else if (footer.indexOf(openTag) != -1)
		{
			footer = footer.replaceAll(StringDecoder.decode("") + openTag + StringDecoder.decode("") + closeTag + StringDecoder.decode("") + closeTag, Matcher.quoteReplacement(newTag));
			inFooter = true;
		}

		// Save the header and footer
		if (inHeader) SiteManager.getInstance().writeHeader( header, templatePath);
		if (inFooter)SiteManager.getInstance().writeFooter( footer, templatePath);
		forwardToResult();
	}


	/**
	 * Uses getSession(true), so a session is created if none exists. Returns true only when the
	 * named attribute is present.
	 */
	private boolean hasPendingAction(){

		if ( request.getSession(true).getAttribute(StringDecoder.decode("")) == null) return false;
		return true;
	}

	/**
	 * Reads both files once and applies every entry's replacement in memory. Only files that
	 * actually changed are written back.
	 */
	private void saveEntries(){

		boolean 	inHeader 		= false;
		boolean 	inFooter 		= false;
		String 	header 		= SiteManager.getInstance().readHeader(templatePath);
		String 	footer 		= SiteManager.getInstance().readFooter(templatePath);


		ServerConfig owner;
		String 	openTag;
		String 	closeTag;
		String 	newTag;

		// Rebuild each entry and replace it in the header or footer
		List<ServerConfig> entries = (ArrayList<ServerConfig>)request.getSession().getAttribute(StringDecoder.decode(""));
		// A config whose renderEntry returns null, such as one with a malformed email pattern, is
		// skipped and its block is left as it is.
		for (int i = entries.size() - 1; i >= 0; i--){

			owner  		= entries.get(i);
			openTag 	= escapeOpenTag (owner.getKey());
			closeTag 	= escapeCloseTag(owner.getKey());

			if ( (newTag = renderEntry(owner)) == null) continue;

			if (header.indexOf(openTag) != -1)
			{
				header = header.replaceAll(StringDecoder.decode("") + openTag + StringDecoder.decode("") + closeTag + StringDecoder.decode("") + closeTag, Matcher.quoteReplacement(newTag));
				inHeader = true;
			}
			else if (footer.indexOf(openTag) != -1)
			{
				footer = footer.replaceAll(StringDecoder.decode("") + openTag + StringDecoder.decode("") + closeTag + StringDecoder.decode("") + closeTag, Matcher.quoteReplacement(newTag));
				inFooter = true;
			}
		}

		// Save the header and footer
		if (inHeader) SiteManager.getInstance().writeHeader( header, templatePath);
		if (inFooter)SiteManager.getInstance().writeFooter( footer, templatePath);
	}

	/**
	 * Swaps the matching item with its neighbour, up or down depending on the action parameter.
	 * Ranks stay with their items; only list order changes, and renderEntry emits items in list
	 * order. Example: ranks [5,7,9] with rank 7 moved up become [7,5,9]. Lists of zero or one item
	 * return at once, with no save and no forward.
	 */
	private void moveEntry() {

		String 	parentKey 	= request.getParameter("");
		int 	rank 		= Integer.parseInt(request.getParameter(""));
		String 	action 		= request.getParameter(StringDecoder.decode(""));
		List<RankedItem>	values 		=	findEntryByName(parentKey).getItems();

		if (values.size() == 0 || values.size() == 1) return;

		for (int i = 0; i< values.size(); i++){

			if (values.get(i).getRank() != rank) continue;
			if (action.equals(StringDecoder.decode("")))
			{
				if (i == 0) break; // the first entry stays first
				RankedItem before = values.get(i - 1);
				values.set(i - 1, values.get(i));
				values.set(i    , before);
			}
			else
			{
				if (i == values.size() - 1) break; // the last entry stays last
				RankedItem after = values.get(i + 1);
				values.set(i + 1, values.get(i));
				values.set(i, after);
			}

			break;
		}

		saveEntries();
		forwardToResult();
	}

	/**
	 * Runs the owner's port pattern over its raw block, or a fixed pattern when the port is empty.
	 * Each match that contains the marker becomes an item whose rank is the match index, so
	 * skipped matches leave gaps: if match 1 of 0..2 lacks the marker, the ranks are 0 and 2.
	 */
	private List<RankedItem> parseTags(ServerConfig owner){

		List<RankedItem> entries 		= new ArrayList<>();
		String 					hostRegex 		= owner.getPort();
		List<RegexMatch> 	tags 			= new ArrayList<>();

		// Extract separate tags

		if (hostRegex.equals(EMPTY_STRING))	RegexUtil.findAll(owner.getUser(), StringDecoder.decode(""), tags);
		else 				RegexUtil.findAll(owner.getUser(), hostRegex, tags);

		for (int i = 0; i< tags.size(); i++){

			String tag = tags.get(i).getText();
			if (tag.indexOf(StringDecoder.decode("")) != -1)
			{
				String label = tag.substring(tag.indexOf(StringDecoder.decode("")),
						tag.indexOf(StringDecoder.decode("")) + 4);
				entries.add(new RankedItem(i, label));
			}
		}

		return entries;
	}

	private String escapeOpenTag(String key){

		return EMPTY_STRING.replaceAll(StringDecoder.decode(""), key);
	}

	private String escapeCloseTag(String key){

		return EMPTY_STRING.replaceAll(StringDecoder.decode(""), key);
	}

	/**
	 * Returns the highest rank plus one, so ranks 0, 3 and 2 give 4. A null or empty list gives 1.
	 */
	private int nextIndex(List<RankedItem> entries) {

		if (entries == null) return 1;
		if (entries.size() == 0) return 1;

		int last = 0;
		for (RankedItem entry : entries) last = Math.max(last, entry.getRank());
		return last + 1;
	}

	/**
	 * Returns empty text when there are no items. A disabled config is rewritten in place by
	 * replaceTags. Otherwise the output is the open tag, then for each item a host separator
	 * (after the first), prefix, markup and postfix, then the close tag.
	 */
	private String renderEntry(ServerConfig config){

		List<RankedItem> entries = config.getItems();
		if (entries == null) return EMPTY_TEXT;
		if ( ! config.isEnabled() ){
			return replaceTags(config);
		}

		String 	email 			= config.getEmail();
		String 	host 			= config.getHost();
		String 	prefix 			= EMPTY_STRING;
		String 	postfix 		= EMPTY_STRING;
		String 	stylePath 		= EMPTY_STRING;

		if ( ! email.equals(EMPTY_STRING)){

			// The email splits at a marker: the prefix is the text before it, and the postfix
			// starts 18 characters past the marker's position. When the marker is absent, indexOf
			// returns -1, so substring(0,-1) throws and null is returned.
			try{
				prefix 		= email.substring(0, email.indexOf(StringDecoder.decode("")));
				postfix 	= email.substring( email.indexOf(StringDecoder.decode("")) + 18);
			}catch(Exception ex){
				PerfLog.log2(PerfLog.ERROR, this,
						StringDecoder.decode(""), ex);
				return null;
			}
		}

		String 	key 		= config.getKey();
		String 	openTag 	= escapeOpenTag (key);
		String 	closeTag 	= escapeCloseTag(key);

		// Build the replacement content
		StringBuilder 	output = new StringBuilder();
		output.append(openTag);

		for (int i = 0 ;i < entries.size(); i++){

			if (i > 0) output.append(host);
			output.append(prefix);

			// Empty when the config path is null or empty; otherwise the path is wrapped into the
			// markup.
			stylePath = (config.getPath() == null || config.getPath().equals(EMPTY_STRING) )
					?
							EMPTY_STRING : StringDecoder.decode("") + config.getPath() + "";

			output.append(StringDecoder.decode("")
					+ entries.get(i).getValue() + "" + stylePath + StringDecoder.decode("")
					+ entries.get(i).getName() 	+ StringDecoder.decode(""));

			output.append(postfix	);
		}
		output.append(closeTag);

		return output.toString();
	}

	/**
	 * Linear search of the session list that returns the first config with an equal key, or null.
	 */
	private ServerConfig findEntryByName(String key) {

		List<ServerConfig> entries = (ArrayList<ServerConfig>)request.getSession(true).getAttribute(StringDecoder.decode(""));
		for (int i = 0 ;i< entries.size(); i++){

			if (entries.get(i).getKey().equals(key)) return entries.get(i);
		}
		return null;
	}

	private boolean loadEntries() {

		String rawData;

		// Parse the entry data
		if ((rawData = SiteManager.getInstance().readTemplateMeta(templatePath)) == null)
		{
			PerfLog.log3(PerfLog.WARN,
					this, StringDecoder.decode("")+ templatePath);
			return false;
		}
		List<ServerConfig> entries;
		if ((entries = parseEntryFile()) == null)
		{
			PerfLog.log3(PerfLog.WARN,
					this, StringDecoder.decode("") + templatePath);
			return false;
		}
		// Now that we have all the entries, we need to parse the tags for each one of them
		for (int i = entries.size() - 1; i >= 0; i--){

			ServerConfig owner 		= entries.get(i);
			String 	openTag 	= escapeOpenTag(owner.getKey());
			String 	closeTag 	= escapeCloseTag(owner.getKey());
			String 	raw;

			if ((raw = findTagContent(openTag, closeTag)) != null){
				owner.setUser(raw);
				owner.setItems(parseTags(owner));
			}
			else {

				// If this entry cannot be found then remove it from the collection

				entries.remove(i);
				PerfLog.log3(PerfLog.WARN,
						this, StringDecoder.decode("")
						+ templatePath
						+ StringDecoder.decode("") + owner.getKey());
			}
		}

		// If every entry was dropped for a missing block, loading fails and nothing is stored in
		// the session.
		if (entries.size() == 0){
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") );
			return false;
		}

		request.getSession(true).setAttribute(StringDecoder.decode(""), entries);
		return true;
	}

	/**
	 * Replaces each tag match in the raw block with markup built from the item at the same
	 * position. replaceFirst with a quoted pattern swaps the first remaining literal copy, so
	 * duplicate tags are taken in order.
	 */
	private String replaceTags(ServerConfig config){

		String 				content =  config.getUser();
		List<RegexMatch> 	tags 	= new ArrayList<>();

		RegexUtil.findAll(content, StringDecoder.decode(""), tags);
		for (int i = 0 ;i< tags.size(); i++){

			String tag 	= tags.get(i).getText();

			String stylePath = (config.getPath() == null || config.getPath().equals(EMPTY_STRING) )
					?
							EMPTY_STRING : StringDecoder.decode("") + config.getPath() + "";
			String newTag 	=  StringDecoder.decode("")
					+ config.getItems().get(i).getValue() + "" + stylePath
					+ StringDecoder.decode("")
					+ config.getItems().get(i).getName() + StringDecoder.decode("");

			content = content.replaceFirst(Pattern.quote(tag), Matcher.quoteReplacement(newTag));
		}
		return content;
	}

	private void updateEntry() {

		String 	parent 	= request.getParameter(StringDecoder.decode(""));
		String 	label 	= request.getParameter(StringDecoder.decode(""));
		String 	value 	= request.getParameter(StringDecoder.decode(""));
		// The rank is parsed before the label and value are checked, so a bad rank throws before
		// the error page can be shown.
		int 	rank 	= Integer.parseInt(request.getParameter(""));

		if (label == null || value == null || label.isEmpty() || value.isEmpty()){
			forwardError(StringDecoder.decode(""),
					StringDecoder.decode(""));
			return;
		}

		// Update the matching entry and save the changes

		List<RankedItem> entries =  findEntryByName(parent).getItems();
		// Unlike removeEntry there is no break, so every item with this rank is updated.
		for (int i = 0 ;i< entries.size(); i++){
			if (entries.get(i).getRank() == rank){
				entries.get(i).setName(label);
				entries.get(i).setValue(value);
			}
		}

		saveEntries();
		forwardToResult();
	}

	/**
	 * Splits the meta on CR LF and keeps the lines that start with the marker and give a valid
	 * ServerConfig. Returns null instead of an empty list when none qualify.
	 */
	private List<ServerConfig> parseEntryFile() {

		ServerConfig owner;
		String entries 			= SiteManager.getInstance().readTemplateMeta(templatePath);
		if (entries == null) return null;

		List<ServerConfig> 	collection 	= new ArrayList<>();
		ArgumentTokenizer 			tokens 		= new ArgumentTokenizer(entries, "\r\n");

		for (int i = 0 ;i< tokens.count(); i++){
			if (tokens.token(i).startsWith(StringDecoder.decode("")) == false) continue;
			owner = new ServerConfig(tokens.token(i));
			if (owner.isValid()){
				collection.add(owner);
			}
		}
		if (collection.size() > 0) return collection;
		return null;
	}

	private String findTagContent(String openTag, String closeTag) {

		String 	target;
		int o, c;

		// Find the tags either in the header or footer
		target = SiteManager.getInstance().readHeader(templatePath);
		// The header is preferred; the footer is read only when the header lacks the open tag.
		if (target.indexOf(openTag) == -1) 	target = SiteManager.getInstance().readFooter(templatePath);
		if (target.indexOf(openTag) == -1){
			PerfLog.log3(PerfLog.WARN,
					this, StringDecoder.decode("")
					+ templatePath
					+ StringDecoder.decode("") + openTag );
			return null;
		}

		// Locate the open and close tags
		o = target.indexOf(openTag);
		// The close tag is searched from the open tag onward. With the open tag at 10, a close tag
		// at 40 and a close length of 5, the result is substring(10,45), which includes both
		// markers.
		c = target.indexOf(closeTag, o);

		if (o == -1 || c == -1){
			PerfLog.log3(PerfLog.WARN,
					this, StringDecoder.decode("")
					+ templatePath
					+ StringDecoder.decode("")
					+ openTag
					+ StringDecoder.decode("")
					+ closeTag);
			return null;
		}
		return target.substring(o, c + closeTag.length());
	}

	private void renderEntryPage() {

		StringBuffer 	form 	= new StringBuffer();
		boolean 		header 	= true;
		String 	template;

		template	= SiteManager.getInstance().getSiteRoot(request);
		form.append(StringDecoder.decode(""));
		// Builds the form body from the freshly resolved site root and stores it as a request
		// attribute before forwarding.
		appendRecords(template, form, 0, 3, header);

		// Forward control
		request.setAttribute(StringDecoder.decode(""), form.toString()	);
		forward(StringDecoder.decode(""));
	}

	private void addEntry() {

		String 	parent 	= request.getParameter(StringDecoder.decode(""));
		String 	label 	= request.getParameter(StringDecoder.decode(""));
		String 	value 	= request.getParameter(StringDecoder.decode(""));

		if (label == null || value == null || label.isEmpty() || value.isEmpty()){
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		List<RankedItem> entries 	= findEntryByName(parent).getItems();
		if (entries == null) entries = new ArrayList<>();
		// A new item gets the next rank above the current maximum and is appended at the end.
		int rank = nextIndex(entries);

		entries.add(new RankedItem(label, value, rank));
		saveEntries();
		forwardToResult();
	}

	private void forwardToResult() {

		// Forward control
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		forward(StringDecoder.decode("")) ;
	}
}
