/*
 * Dispatches form requests, keyed on one opcode parameter, to handlers. The handlers log users in,
 * add items, create or update folders, change entry flags and import contacts, and most reply
 * through sendResult, which sets three request attributes and forwards to a result view. Login
 * stores a marker in the session, and every other opcode is refused with status -2 unless that
 * marker is present. Handlers reject missing or unparsable fields with -6 and some bad values with
 * -7. They then change ItemRegistry and persist it with save().
 */
package com.velronia.wefmanager.auth;

import com.velronia.util.FileUtils2;
import static unnamed.StringCodec.decode;

import com.velronia.mail.attach.AddressUtils;
import com.velronia.errors.CodedException;
import com.velronia.util.NetworkUtils;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.config.UserManager;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.catalog.TrackedItem;
import com.velronia.wefmanager.gui.StatusCodes;
import com.velronia.wefmanager.web2.AddressImportPage;

import java.io.File;
import java.io.IOException;

public class ActionServlet extends BaseServlet implements StatusCodes {
	static final String EMPTY_DEFAULT="";
	protected static final String DEFAULT_VALUE = "";
	static final String EMPTY_TEXT = "";
	static final String BLANK = "";

	/**
	 * Opens the named item through ItemRegistry and answers with the registry summary. An absent
	 * or empty name gives status -7 and opens nothing.
	 */
	private boolean handleOpen() {
		String name = request.getParameter(decode(""));

		if (name == null || name.isEmpty()){
			return sendResult(-7, decode(""), EMPTY_DEFAULT);
		}
		ItemRegistry.getInstance().openItem(name, true);
		return respondSuccess();
	}

	private boolean checkAuthorized(){
		// Local requests are always allowed; all others must be on the access list
		String requestIP = RequestUtils.getClientAddress(request);
		if (NetworkUtils.isLocalAddress(requestIP)) return true;

		// Non-local addresses are checked against AccessList. A refusal is logged at INFO with the
		// address appended.
		boolean accessOk = AccessList.getInstance().isListed(requestIP);
		if (!accessOk){
			PerfLog.log3(PerfLog.INFO, this, decode("")+requestIP);
		}
		return accessOk;
	}

	/**
	 * The caller's address is checked before the credentials, so an unlisted remote caller gets -2
	 * even with valid credentials. Missing user id or password also gives -2.
	 */
	private boolean handleLogin(){
		String userId = request.getParameter("uid");
		String pwd = request.getParameter("");

		if (!checkAuthorized()){
			return sendResult(-2, decode(""), EMPTY_DEFAULT);
		}

		if (userId == null || pwd == null) {
			return sendResult(-2, decode(""), EMPTY_DEFAULT);
		}

		// A positive result is treated as a bit set. For example, 3 (bits 1 and 2) passes, 1 fails
		// the bit-2 test, and zero or any negative value fails outright.
		int status = UserManager.getInstance().checkLogin(userId, pwd, request);
		// Role bit 2 is required to log in here
		if (status > 0 && (status & 2)==2){
			// process() later reads this session attribute and compares it with its expected
			// marker to decide whether the session is logged in.
			String attrib = decode("");
			request.getSession().setAttribute("", attrib);
			return sendResult(1, "", "");
		}

		return sendResult(-2, decode(""), EMPTY_DEFAULT);
	}

	/**
	 * Replies with status 1 and the registry's current name as the payload instead of the summary.
	 */
	private boolean respondSuccessWithName(){
		return sendResult(1, EMPTY_DEFAULT, ItemRegistry.getInstance().getCurrentName());
	}

	@Override
	public boolean process() {
		// This parameter selects the handler. When it is absent the reply is -3 and nothing else
		// runs.
		String term = request.getParameter(decode(""));

		if (term == null) {
			return sendResult(-3, decode(""), EMPTY_DEFAULT);
		}

		// Login is the only opcode handled before the session check, since it is what creates the
		// session marker.
		if (term.equals(decode(""))) {
			// User is logging in
			return handleLogin();
		}

		// Every other opcode requires a logged-in session
		boolean loggedIn = false;
		// The attribute must exist and its string form must equal the expected marker. Otherwise
		// loggedIn stays false and the request gets -2.
		if (request.getSession().getAttribute("") != null){
			String attrib = request.getSession().getAttribute("").toString();
			if (attrib.equals(decode("")))
				loggedIn = true;
		}
		if (!loggedIn){
			return sendResult(-2, decode(""), EMPTY_DEFAULT);
		}

		// This opcode changes nothing and only answers with success and the summary.
		if (term.equals(decode(""))){
			return respondSuccess();
		}

		// Two distinct opcodes share the store handler.
		if (term.equals(decode("")) || term.equals(decode(""))){
			return handleStore();
		}

		if (term.equals(decode(""))){
			return handleOpen();
		}

		if (term.equals(decode(""))){
			return respondSuccessWithName(); // Return the current name in the response
		}

		if (term.equals(decode(""))) {
			return handleSaveSettings();
		}

		if (term.equals(decode(""))) {
			return handleSave();
		}

		if (term.equals(decode(""))) {
			return handleUpdateFlags();
		}

		if (term.equals(decode(""))) {
			return handleImport();
		}

		// Unknown opcode
		return true;
	}

	/**
	 * An IOException or a CodedException from the import is logged at ERROR and returned as status
	 * -1, with the exception message as the description. The include-subfolders flag is false
	 * whenever its parameter is absent.
	 */
	private boolean handleImport() {
		String xSource = request.getParameter(decode(""));
		String xSubFolder = request.getParameter(decode(""));
		boolean xIncludeSubs = request.getParameter(decode("")) == null ? false : request.getParameter(decode("")).equalsIgnoreCase("");
		int nDays = FileUtils2.parseInt(request.getParameter(decode("")));

		AddressImportPage page = new AddressImportPage();
		try {
			page.importContacts(xSource, xSubFolder, xIncludeSubs, nDays);
			return sendResult(1, "", "");
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, decode("")+e.getMessage());
			return sendResult(-1, e.getMessage(), "");
		} catch (CodedException ce) {
			PerfLog.log3(PerfLog.ERROR, this, decode("")+ce.getMessage());
			return sendResult(-1, ce.getMessage(), "");
		}
	}

	/**
	 * Saves the whole registry; the named item only has to exist in it. A blank name gives -6, and
	 * an unknown name gives -1 with the name embedded in the message.
	 */
	private boolean handleSave() {
		String name = request.getParameter(decode(""));

		if (name == null || name.trim().length() == 0){
			return sendResult(-6, decode(""), EMPTY_DEFAULT);
		}

		if (!ItemRegistry.getInstance().containsItem(name)){
			return sendResult(-1, decode("")+name+decode(""), EMPTY_DEFAULT);
		}

		ItemRegistry.getInstance().save();

		return respondSuccessWithName();
	}

	private boolean handleSaveSettings(){
		String name = request.getParameter(decode(""));
		String rootPath = request.getParameter(decode(""));

		// Each flag is true only when its parameter is present and matches its expected text,
		// ignoring case. An absent parameter means false.
		boolean enabled = request.getParameter(decode("")) == null ? false : request.getParameter(decode("")).equalsIgnoreCase(decode(""));
		boolean inclusive = request.getParameter(decode("")) == null ? false : request.getParameter(decode("")).equalsIgnoreCase(decode(""));
		boolean watched   = request.getParameter(decode("")) == null ? false : request.getParameter(decode("")).equalsIgnoreCase(decode(""));
		boolean postPian  = request.getParameter(decode("")) == null ? false : request.getParameter(decode("")).equalsIgnoreCase(decode(""));

		if (name == null || name.trim().length() == 0){
			return sendResult(-6, decode(""), EMPTY_DEFAULT);
		}
		if (rootPath == null || rootPath.trim().length() == 0){
			return sendResult(-6, decode(""), EMPTY_DEFAULT);
		}

		// The watched flag is forced off when this feature is disabled in the settings store,
		// whatever the request asked.
		if (SettingsStore.getInstance().isFeatureEnabled("") == false) {
			watched = false;
		}

		// Name and path are validated untrimmed but stored trimmed, so " a " and "a" refer to the
		// same item.
		name = name.trim();
		rootPath = rootPath.trim();

		TrackedItem ci = ItemRegistry.getInstance().findItem(name);

		// A missing root directory is created along with its parents, and this is logged. If
		// creation fails the reply is -1 before the registry is touched.
		File root = new File(rootPath);
		if (root.exists() == false) {
			PerfLog.log3(PerfLog.INFO, this, decode("") + name + decode("")+rootPath);
			if (root.mkdirs() == false){
				return sendResult(-1, decode(""), EMPTY_DEFAULT);
			}
		}

		// The result of findItem decides between adding a new folder and updating the existing
		// item in place.
		if (ci == null) {
			// new
			ItemRegistry.getInstance().addFolder(name, rootPath, enabled, inclusive, watched, postPian);
		} else {
			// existing
			ci.setRootPath(rootPath);
			ci.setEnabled(enabled);
			ci.setIncluded(inclusive);
			ci.setWatched(watched);
		}

		// The reply depends on save(): true answers with the current name, false with -1.
		if (ItemRegistry.getInstance().save()){
			return respondSuccessWithName();
		} else {
			return sendResult(-1, decode(""), EMPTY_DEFAULT);
		}
	}

	private boolean handleStore() {

		String xEntryId      = request.getParameter(decode(""));
		String xParent       = request.getParameter(decode(""));
		String xEntryName    = request.getParameter(decode(""));
		String xDefaultTo    = request.getParameter(decode(""));
		String xDescription  = request.getParameter(decode(""));
		String xContact      = request.getParameter("");
		boolean watched      = request.getParameter(decode("")) == null ? false : request.getParameter(decode("")).equalsIgnoreCase(decode(""));
		boolean omitDuplicates = request.getParameter(decode("")) == null ? false : request.getParameter(decode("")).equalsIgnoreCase(decode(""));

		// The entry id, parent and entry name are each required, and a missing one gives -6 before
		// anything is registered.
		if (xEntryId == null || xEntryId.isEmpty()){
			return sendResult(-6, decode(""), EMPTY_DEFAULT);
		}
		if (xParent == null || xParent.isEmpty()){
			return sendResult(-6, decode(""), EMPTY_DEFAULT);
		}
		// The lowercased id is passed as both the second and third addItem arguments and serves as
		// the fallback default address.
		String xEmpty = xEntryId.toLowerCase();
		if (xEntryName == null || xEntryName.isEmpty()){
			return sendResult(-6, decode(""), EMPTY_DEFAULT);
		}
		// An absent default-to value always becomes the lowercased id. An empty one is replaced
		// only when the id passes AddressUtils.isValidEmail.
		if (xDefaultTo == null || (xDefaultTo.isEmpty() && AddressUtils.isValidEmail(xEmpty))) {
			xDefaultTo = xEmpty;
		}
		// An empty contact is filled from the settings store only when that setting exists.
		if ((xContact == null || xContact.isEmpty()) && SettingsStore.getInstance().hasSetting("")) {
			xContact = SettingsStore.getInstance().getSetting("");
		}

		// addItem returning -1 means failure and ends with -1 before save() runs.
		if (ItemRegistry.getInstance().addItem(xEntryName, xEmpty, xEmpty, xParent, null, xDefaultTo, 0, xDescription, xContact, watched, omitDuplicates, 0) == -1){
			return sendResult(-1, decode(""), EMPTY_DEFAULT);
		}

		ItemRegistry.getInstance().save();

		return respondSuccess();
	}

	private boolean handleUpdateFlags() {
		String pathId = request.getParameter(decode(""));
		String entryId = request.getParameter(decode(""));
		// An absent or unparsable mask becomes -1 and is rejected with -6, while a mask of 0 is
		// rejected with -7.
		int bitMask = FileUtils2.parseIntOrDefault(request.getParameter(decode("")), -1);

		if (pathId == null || pathId.isEmpty()){
			return sendResult(-6, decode(""), EMPTY_DEFAULT);
		}
		if (entryId == null || entryId.isEmpty()) {
			return sendResult(-6, decode(""), EMPTY_DEFAULT);
		}
		if (bitMask==-1){
			return sendResult(-6, decode(""), EMPTY_DEFAULT);
		}
		if (bitMask==0){
			return sendResult(-7, decode(""), EMPTY_DEFAULT);
		}

		// The entry is looked up without a folder, and the folder is looked up separately by path
		// id. Either one missing gives -7.
		TrackedItem currEntry = ItemRegistry.getInstance().findEntry(entryId, (CacheFolder) null);
		CacheFolder parent = ItemRegistry.getInstance().findFolder(pathId);
		if (currEntry == null){
			return sendResult(-7, decode(""), EMPTY_DEFAULT);
		}
		if (parent == null){
			return sendResult(-7, decode(""), EMPTY_DEFAULT);
		}

		// sendup defaults to true. It is false only when its parameter is present and matches its
		// expected text, ignoring case.
		boolean sendup = (request.getParameter(decode("")) == null ) || !request.getParameter(decode("")).equalsIgnoreCase("");
		// Each flag is one bit of the mask: 1 active, 2 enumerate, 4 watchFiles, 8 autoShare, 16
		// weekend, 32 autoEmail, 64 inherit. For example, mask 69 (64+4+1) sets inherit,
		// watchFiles and active and clears the rest.
		boolean active = (bitMask & 1) == 1;
		boolean inherit = (bitMask & 64) == 64;
		boolean enumerate = (bitMask & 2) == 2;
		boolean weekend = (bitMask & 16) == 16;
		boolean watchFiles = (bitMask & 4) == 4;
		boolean autoEmail = (bitMask & 32) == 32;
		boolean autoShare = (bitMask & 8) == 8;

		parent.updateEntry(currEntry, active, enumerate, sendup, weekend, watchFiles, autoEmail, autoShare, inherit);

		ItemRegistry.getInstance().save();

		return respondSuccess();
	}

	/**
	 * Status 1 with an empty description and the registry summary as the payload.
	 */
	private boolean respondSuccess(){
		return sendResult(1, "", ItemRegistry.getInstance().getSummary());
	}


	/**
	 * Stores the result in request attributes and forwards to the result view.
	 *
	 * @param statusCode Status code
	 * @param temporaryData Error description to be sent
	 * @param permanentData Additional content to return
	 * @return true
	 */
	protected boolean sendResult(int statusCode, String temporaryData, String permanentData) {
		// The status is stored as a decimal string, so -6 becomes "-6". All three attributes are
		// set before forward so the view can read them.
		request.setAttribute("", Integer.valueOf(statusCode).toString());
		request.setAttribute("", permanentData);
		request.setAttribute("", temporaryData);
		forward(decode(""));
		return true;
	}
}
