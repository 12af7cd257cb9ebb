/*
 * Swing panel that browses a remote server's folders in a tree and a file table, and moves files
 * between the local disk and that server. Each server operation is a form POST built by
 * createRequestParams with a numeric command id; most handlers treat a reply as successful only
 * when ResponseParser reports that same id as its status. Uploads collect chosen or dropped files
 * in localFiles, expand folders, open copyDialog in prepareUploadQueue and run startUpload from
 * finishRefresh; downloads go from startTransfers through processDownloads to transferSelected and
 * transferEntry. Each file goes over HttpClient or FileUploader, or over FileTransferClient when
 * checkServerPort found a transfer service. The worker threads and the Swing thread share
 * progress, cancelRequested and copyDialog, and callers must construct the panel, call initialize
 * and then initializeSession.
 */
package com.velronia.wefmanager.gui;

import com.velronia.cache.FileTransferClient;
import com.velronia.cache.ServerException;
import com.velronia.errors.CodedException;
import com.velronia.codec.HttpClient;
import com.velronia.codec.ProgressListener;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.util.OperatingSystem;
import com.velronia.license.log.PerfLog;
import com.velronia.regex.RegexUtil;
import com.velronia.lookup.XmlDocument;
import com.velronia.widgets.FileDropListener;
import com.velronia.widgets.FileDropTree;
import com.velronia.wefmanager.cli.CancelableTask;
import com.velronia.wefmanager.cli.FileUploader;

import unnamed.StringDecoder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class LoginDialog extends JPanel implements FileDropListener,TreeWillExpandListener,TreeSelectionListener,
		TransferListener,ProgressListener,CancelableTask,FileTransferListener,RowOrderProvider {

	/**
	 * Model behind directoryTree; it starts with a null root and setRootNode swaps in a new root
	 * for each site's first listing.
	 */
	private DefaultTreeModel treeModel;
	
	private JPopupMenu popupMenu;
	
	private JTextField filterField;

	private JTextField pathField;

	/**
	 * Remote files found by the recursive walk in loadFolderContents under selected folders.
	 * startTransfers clears it, and transferSelected and totalSelectedSize read it.
	 */
	private List<FileItem> pendingItems = new ArrayList<FileItem>();

	private FileTable fileTable;
	
	private FileDropTree directoryTree;
	
	/**
	 * Root of the folder tree, labelled with the site's display name; it stays null until the
	 * first listing of a site, and findNodeByPath returns it for an empty path.
	 */
	private DefaultMutableTreeNode rootNode;
	
	private Container parentContainer;

	/**
	 * Port of the transfer service, set by checkServerPort and reset to 0 there before each
	 * lookup.
	 */
	private int serverPort;

	/**
	 * Parent folder of the first chosen or dropped file. uploadOne and uploadFolderEntry cut its
	 * absolute path length plus one off each file's path, so with root /data the file
	 * /data/x/y.txt becomes x/y.txt.
	 */
	private File localRoot;

	private JMenuItem downloadMenuItem;

	private JMenuItem editMenuItem;

	private JMenuItem toggleMenuItem;
	
	private JMenu viewMenu;
	
	/**
	 * Read from the service configuration in checkServerPort and handed to each FileTransferClient
	 * before a transfer.
	 */
	private boolean sslEnabled;

	/**
	 * Progress dialog of the current run; prepareUploadQueue and startTransfers replace it, and
	 * the worker threads stop its updates and hide it when they finish.
	 */
	private CopyProgressDialog copyDialog;
	
	/**
	 * Connection settings and account flags; initialize or getOrder set it, and nearly every
	 * request reads its URL from here.
	 */
	private ServerConfig clientSettings;
	
	/**
	 * Passed to every HttpClient this panel creates. initialize sets it to the user id when a
	 * chooser is used, and loadDirectory replaces it with the reply cookie in local mode.
	 */
	private String remotePath;
		
	private static final long serialVersionUID = 1L;
	
	private static final String EMPTY_VALUE_B = "";
	
	private static final String EMPTY_VALUE_D = "";
	
	private static final String EMPTY_VALUE_C = "";

	private static final String EMPTY_VALUE_F = "";
	
	/**
	 * Fixed by the constructor; passed to createRequestParams for commands 3 and 19, and
	 * checkServerPort runs only when it is true.
	 */
	private boolean localMode = false;
	
	/**
	 * Set to cancel the running transfer
	 */
	private boolean cancelRequested;
	
	/**
	 * Time of the last table click. showConfirmation waits one second and then drops its dialog
	 * when this no longer equals the value captured at the click, so only the latest single click
	 * shows one.
	 */
	private long lastClickTime;
	
	/**
	 * Local files queued for upload; choosing or dropping files replaces the list, and
	 * expandFolders swaps folders for their contents.
	 */
	private List<File> localFiles = new ArrayList<File>();
	
	/**
	 * The combo's items come from the permissions vector, which loadDirectory clears and refills.
	 */
	private JComboBox<FolderPermission> siteCombo;
	
	private FlowLayout toolbarLayout = new FlowLayout();
	
	/**
	 * Shows the status text that setStatus, showUploadProgress and downloadSelectedFile write.
	 */
	private StatusDialog statusWindow;
		
	/**
	 * Folder permissions of the account, one per site the combo offers.
	 */
	private Vector<FolderPermission> permissions = new Vector<FolderPermission>();
    
	/**
	 * Most recent message dialog; showConfirmation reuses it to update the text when the reply
	 * does not call for a new one.
	 */
	private MessageDialog statusDialog;
	
	/**
	 * Mode of the transfer service; 0 when the service is not used
	 */
	private int sslMode;
	
	/**
	 * Read from the service configuration and passed with transferLimit to
	 * FileTransferClient.configure; a missing or non-numeric value parses to 0.
	 */
	private int transferBufferSize;
	
	private int transferLimit;

	/**
	 * Byte and file counts of the running transfer; each upload or download run replaces it, and
	 * the listener callbacks shouldContinue and accept add bytes to it.
	 */
	private TransferStats progress = new TransferStats();

	@Override
	public void cancelTransfer() {
		// Read by the transfer loops and by shouldContinue; finishRefresh and processDownloads
		// reset it before starting a new run.
		cancelRequested = true;
	}

	private void showServerNotice() {
		
		// A null or blank notice shows nothing.
		final String notice = clientSettings.getAccount().getNotice();
		if (notice == null || notice.trim().length() == 0) {
			return;
		}
		
		// The notice appears on its own thread after a three second sleep, so the caller is not
		// held up.
		Runnable runnable = new Runnable() {
			
			public void run() {

				// Wait before showing the notice
				FileUtils2.sleep(3000);
				new MessageDialog(SwingUtilities.getWindowAncestor(LoginDialog.this), true, 5000).showMessage(notice);
			}
		};
		
		Thread thread = new Thread(runnable);
		thread.start();
		
	}

	@Override
	public void finishRefresh(final boolean refreshHidden) {
		Runnable runnable = new Runnable() {

			public void run() {
							
				startUpload(refreshHidden);
				// Hides the progress dialog only after startUpload has returned, whether it
				// finished or was cancelled.
				copyDialog.setVisible(false);
							
			}
		};  
		
		FileUtils2.setBusy(parentContainer, true);
		cancelRequested = false;
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Two-step rename run from the first popup item: command 17 asks the server for the selected
	 * item's current name, the user edits it in a modal dialog, and the same request map is posted
	 * again with the new name and one more field.
	 */
	protected void renameSelected() {
		
		String site = getSelectedSite();
		if (site == null ||	site.length() == 0) {
			return;
		}

		HttpClient post = new HttpClient(remotePath);
		// The request uses command 17, the same id showConfirmation sends.
		Map postMap = createRequestParams(17, false);		

		String name = fileTable.getNameAt(fileTable.getSelectedRow());

		String selectedItem = pathField.getText() + "" + name;

        postMap.put(StringDecoder.decode(""), site + StringDecoder.decode(""));

        postMap.put(StringDecoder.decode(""), selectedItem == null ? "" : selectedItem);

        postMap.put(StringDecoder.decode(""), "");


		try {

			String reply = post.postFormTextWithCharset(clientSettings.getUrl(true), postMap, "");
			String oldName = "";
			ResponseParser jResponse = new ResponseParser(reply);
			// Only a reply that echoes command 17 with the expected message supplies the current
			// name; otherwise the dialog opens with oldName's initial value.
			if (jResponse.getStatusCode() == 17 && jResponse.getMessage().equalsIgnoreCase("")) {
                oldName = jResponse.getPayloadField(StringDecoder.decode(""));
			}

			statusDialog = new MessageDialog(SwingUtilities.getWindowAncestor(this), false, 0);
			String newPath = statusDialog.showModal(oldName);
			
			// Stop when no new name was given
			if (newPath == null) {
				return;
			}
			
			// Keeps only the text between the two markers when both are found, as
			// extractDisplayName describes.
			newPath = extractDisplayName(newPath);

            postMap.put(StringDecoder.decode(""), newPath);

            postMap.put(StringDecoder.decode(""), StringDecoder.decode(""));

			// Now rename the file
            reply = post.postFormTextWithCharset(clientSettings.getUrl(true), postMap, "");

		} catch (IOException ioe) {
			setStatus("");
			showMessageAsync(StringDecoder.decode("") + ioe.getMessage());
			
			return;
		}

	}

	/**
	 * Reloads the children of the node matching the path field by putting back a
	 * placeholder child and selecting the node again.
	 */
	private void reloadSelectedNode() {
		
		// The path field holds the folder shown in the table, so this finds its tree node.
		DefaultMutableTreeNode selectedNode = findNodeByPath(pathField.getText());
		if (selectedNode == null) {
			return;
		}
		
		selectedNode.removeAllChildren();
		// A single placeholder child makes isPlaceholderNode true, so the next expansion or
		// selection loads the children again.
		selectedNode.add(new DefaultMutableTreeNode(""));
		
		// Clearing the selection first makes the next call a real change even when the node was
		// already selected, so the selection listener fires.
		directoryTree.setSelectionPath(null);
		directoryTree.setSelectionPath(new TreePath(selectedNode.getPath()));
		
	}

	/**
	 * Applies a folder listing to the tree: the first listing of a site rebuilds the root, and
	 * later listings fill a node that still holds only its placeholder.
	 */
	private void refreshTree(String site, List<FileItem> filesList, String selectedItem) {
		
		// Remove the current tree root node and create a new
		if (selectedItem.length() == 0 && (rootNode == null || rootNode.getChildCount() == 0)) {
			setRootNode(site, filesList);
			treeModel.reload();
			return;
		}
		
		DefaultMutableTreeNode selectedNode = findNodeByPath(selectedItem);
		
		// Nodes that already have real children are left alone, so reloading a folder does not
		// duplicate its subfolders.
		if (isPlaceholderNode(selectedNode)) {
			selectedNode.removeAllChildren();
			addChildNodes(selectedNode, filesList);
			// The nodes were changed directly rather than through treeModel, so the tree is
			// refreshed by hand.
			directoryTree.updateUI();
			
		}
	}

	/**
	 * Starts loading four icons from the server into IconCache; a malformed URL is only logged.
	 */
	protected void prefetchIcons() {

		try {
			IconCache.getInstance().preload(new URL(clientSettings.getBaseUrl().toString() + StringDecoder.decode("")));
			IconCache.getInstance().preload(new URL(clientSettings.getBaseUrl().toString() + StringDecoder.decode("")));
			IconCache.getInstance().preload(new URL(clientSettings.getBaseUrl().toString() + StringDecoder.decode("")));
			IconCache.getInstance().preload(new URL(clientSettings.getBaseUrl().toString() + StringDecoder.decode("")));
			
		} catch (MalformedURLException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Never vetoes, so a collapse always goes ahead.
	 */
	@Override
	public void treeWillCollapse(TreeExpansionEvent event)
			throws ExpandVetoException {
		
	}

	@Override
	public int getOrder(ServerConfig settings) {

		clientSettings = settings;
		
		HttpClient client = new HttpClient();

		Map postMap = createRequestParams(3, localMode);
		
		try {
			String serverReply = client.postFormTextWithCharset(clientSettings.getUrl(true), postMap, "");
			ResponseParser jResponse = new ResponseParser(serverReply);
			if (jResponse.getStatusCode() == 3) {
				return 3;
			} else if (jResponse.getStatusCode() == 2) {
				return 1;
			}
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
		} catch (IOException ioe) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + ioe.getMessage());
			return 0;
		}

		return 0;
	}

	/**
	 * <p><b>Description:</b>
	 *	Retrieve and list the users permissions 
	 */
	private void loadDirectory() {
		
		// Clear so that we don't end up having multiple entries when we call 'add' later
		permissions.clear();
		
		// The list was cleared just before, so the combo never shows the previous login's sites
		// next to the new ones.
		HttpClient post = new HttpClient(remotePath);
		Map postMap = createRequestParams(3, localMode);		
	
		try {
			String reply = post.postFormTextWithCharset(clientSettings.getUrl(true), postMap, "");
			// In local mode the reply's cookie becomes remotePath, which every later HttpClient is
			// built with.
			if (localMode) {
				this.remotePath = post.getCookie();
			}
			PerfLog.log3(PerfLog.DEBUG, this, reply);
			ResponseParser jrResponse = new ResponseParser(reply);
			// Status 3 fills the combo's sites; status 2 and any other reply only show a message
			// and status text.
			if (jrResponse.getStatusCode() == 3) {
				permissions.addAll(jrResponse.getFolderPermissions());
			} else if (jrResponse.getStatusCode() == 2) {
				showMessageAsync(StringDecoder.decode(""));
				setStatus("");
			} else {
				showMessageAsync("");
				setStatus("");
			}
		} catch (IOException ioe) {
			setStatus("");
			showMessageAsync(StringDecoder.decode("") + ioe.getMessage());
			return;
		}
	}
	
	/**
	 * Walks a remote folder tree depth first: command 4 lists selectedItem joined with
	 * folderToRetrieve, each subfolder is listed by a recursive call with an empty folder name,
	 * and each file is appended to pendingItems. An I/O error is logged and ends only that branch.
	 */
	private void loadFolderContents(String site, String selectedItem, String folderToRetrieve) {

		HttpClient post = new HttpClient(remotePath);
		Map postMap = createRequestParams(4, false);		

		// The selected path gets a leading separator when it lacks '/' at its start, matching what
		// joinPaths does.
		if (selectedItem.length() > 0 && selectedItem.charAt(0) != '/') {
			selectedItem = "" + selectedItem;
		}

		String selectedFile = joinPaths(selectedItem, folderToRetrieve);
		
        postMap.put(StringDecoder.decode(""), site + StringDecoder.decode(""));

        postMap.put(StringDecoder.decode(""), selectedFile == null ? "" : selectedFile);

        postMap.put(StringDecoder.decode(""), "");

		PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + selectedItem + StringDecoder.decode("") + folderToRetrieve + StringDecoder.decode(""));

		try {

			String reply = post.postFormTextWithCharset(clientSettings.getUrl(true), postMap, "");
			PerfLog.log3(PerfLog.DEBUG, this, reply);
			ResponseParser jResponse = new ResponseParser(reply);
			// Any other status adds nothing for this folder and is not reported.
			if (jResponse.getStatusCode() == 4) {
				
				List<FileItem> filesList = jResponse.getFileEntries();
				
				for (int i=0; i < filesList.size(); i++) {
					
					// Each entry's own path and name give the full path, which becomes the next
					// selectedItem when the entry is a folder.
					final String name = joinPaths(filesList.get(i).getFilePath(), filesList.get(i).getFileName());
					if ( filesList.get(i).isDirectory()) {
						
						// This is a folder... load it's contents
                        PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + name);
						loadFolderContents(site, name, "");
					
					} else {
						// This is a file; add it to the list
                        PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + name);
						pendingItems.add(filesList.get(i));
					}
					
				}
				
			}

		} catch (IOException ioe) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + ioe.getMessage());
			return;
		}
	}
	
	/**
	 * Creates an empty local folder on the server; startUpload calls it only for directories that
	 * list no entries, so the remote side gets the folder itself.
	 */
	private void uploadFolderEntry(String selectedItem, File selectedFolder) {
		
		String site = getSelectedSite();
		int offset = localRoot.getAbsolutePath().length();
		// Relative name below localRoot, for example x/empty when localRoot is /data and the
		// folder is /data/x/empty.
		String name = selectedFolder.getAbsolutePath().substring(offset + 1);
		
    	if (selectedItem != null && selectedItem.startsWith("")) {
    		selectedItem = selectedItem.substring(1);
    	}

        String baseUrl = clientSettings.getUrl(true);
        // The remote path is the current folder plus the relative name, encoded through the client
        // settings.
        String remoteFolder = clientSettings.toRemotePath(selectedItem + "" + name);
        

        new FileUploader().sendFileRecord(selectedFolder, baseUrl, site, remoteFolder, remotePath);
				
	}
	
	private void createDirectory() {
		// Command 7 on the selected rows without a folder reload; sendRequest returns null when
		// nothing is selected or the request failed.
		ResponseParser response = sendRequest(7, null, false);
		if (response == null) {
			return;
		}
				
		// Two reply messages are told apart; each other message is ignored.
		if (response.getMessage().equalsIgnoreCase(StringDecoder.decode(""))){
			showMessageAsync(StringDecoder.decode(""));
			return;
		}
		
		if (response.getMessage().equalsIgnoreCase(StringDecoder.decode(""))) {
			showMessageAsync(response.getPayload());
		}
	}
	
	/**
	 * Adds a folder node under the selected tree node unless a node of that name is already there.
	 */
	private void addChildNode(String newNode) {

		// One folder entry wrapped in a list so addChildNodes can build the node.
		List<FileItem> filesList = new ArrayList<FileItem>();
		FileItem fileItem = new FileItem();
		fileItem.setDirectory(true);
		fileItem.setFileName(newNode);
		filesList.add(fileItem);
		
		// Without a tree selection there is no parent for the new node.
		DefaultMutableTreeNode selectedNode = getSelectedNode(directoryTree.getSelectionPath());
		if (selectedNode == null) {
			return;
		}

		// A child with the same text already present means nothing is added, so repeated listings
		// do not duplicate folders.
		Enumeration<?> children = selectedNode.children();
		for (; children.hasMoreElements();) {
			String nodeValue = ((DefaultMutableTreeNode) children.nextElement()).toString();
			if (nodeValue.equals(newNode)) {
				return;
			}
		}
		
		
		addChildNodes(selectedNode, filesList);
	}

	/**
	 * Appends one node per folder entry, each with a placeholder child so the tree shows an expand
	 * handle and isPlaceholderNode can tell it is not loaded yet. Files and folders whose name
	 * matches the excluded value are skipped.
	 */
	private void addChildNodes(DefaultMutableTreeNode node, List<FileItem> filesList) {
		// Add a node for each folder, with a placeholder child
		for (int i=0; i < filesList.size(); i++) {
			if ( filesList.get(i).isDirectory() && !filesList.get(i).getFileName().equals("")) {
				DefaultMutableTreeNode child = new DefaultMutableTreeNode(filesList.get(i).getFileName());
				final DefaultMutableTreeNode placeHolder = new DefaultMutableTreeNode("");
				child.add(placeHolder);
				node.add(child);
			}
		}
	}
	
	/**
	 * Runs just before the popup appears. Zero or several selected rows disable the edit item and
	 * return early, leaving download and toggle items as they were; with one row the edit item is
	 * enabled only for files, and the toggle item is shown by the row's flags. For example flags 3
	 * have bit 1 set and keep the item visible, flags 2 hide it, and flags 4 match no branch and
	 * leave it unchanged.
	 */
	protected void updateMenuState(PopupMenuEvent event) {
		
		
		editMenuItem.setEnabled(true);
		
		// The view submenu follows the account's permission to toggle hidden items, whatever the
		// selection.
		viewMenu.setEnabled(clientSettings.getAccount().canToggleHidden());
		
		if (fileTable.getSelectedRowCount() != 1) {
			editMenuItem.setEnabled(false);
			return;
		}
		
		int row = fileTable.getSelectedRow();
		boolean isFolder = fileTable.isFolderAt(row);
		editMenuItem.setEnabled(! isFolder);
		
		downloadMenuItem.setEnabled(clientSettings.getAccount().canDownload());
		
		// Add the hide/show menu item depending on the selection
		if (!clientSettings.getAccount().canToggleFlags()) {
			toggleMenuItem.setVisible(false);
		} else {
			int flags = fileTable.getRowFlags(row);
			if (flags == 0) {
				toggleMenuItem.setText("");
				toggleMenuItem.setVisible(true);
			} else if ((flags & 1) == 1) {
				toggleMenuItem.setText("");
				toggleMenuItem.setVisible(true);
			} else if ((flags & 2) == 2) {
				toggleMenuItem.setText("");
				toggleMenuItem.setVisible(false);
			}
		}
		// The right click that opened the menu must not be followed by a delayed confirmation from
		// an earlier left click, so the stamp is cleared.
		lastClickTime = 0;
	}

	
	/**
	 * Walks from the root along the path's tokens, stepping into the child whose text equals each
	 * token. A token with no matching child leaves the walk where it is, so for tokens a, x, c
	 * with no x under a the walk stays at a and then looks for c there. Empty or null paths return
	 * the root, and a result still at the root is logged.
	 */
	private DefaultMutableTreeNode findNodeByPath(String value) {
		
		if (value == null || value.length() == 0) {
			return rootNode;
		}
		
		ArgumentTokenizer argumentParser = new ArgumentTokenizer(value, "");
		DefaultMutableTreeNode selectedNode = rootNode;
		for (int i=0; i < argumentParser.tokenCount(); i++) {
			String nodeToFind = argumentParser.tokenAt(i);
			// Empty tokens, such as those from a leading or doubled separator, are skipped.
			if (nodeToFind.length() == 0) {
				continue;
			}
			
			Enumeration<?> children = selectedNode.children();
			for (; children.hasMoreElements();) {
				DefaultMutableTreeNode nextNode = (DefaultMutableTreeNode) children.nextElement();
				if (nextNode.toString().equals(nodeToFind)) {
					selectedNode = nextNode;
					break;
				}
			}
			
		}
		if (selectedNode == rootNode) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + value);
		}
		return selectedNode;
	}

	/**
	 * Runs on a worker thread from sendAsyncOperation. Command 17 sends the site, the path and the
	 * hidden flag as text; on the expected reply it waits one second and shows the payload only if
	 * no click happened since clickTime.
	 */
	private void showConfirmation(final String path, final boolean hidden, final long clickTime) {
		
		final String site = getSelectedSite();
		if (site == null || site.length() == 0) {
			return;
		}

		HttpClient httpClient = new HttpClient(remotePath);
		
		Map requestParams = createRequestParams(17, false);

		requestParams.put(StringDecoder.decode(""), site + StringDecoder.decode("")); 
		requestParams.put(StringDecoder.decode(""), path == null ? "" : path); 
		requestParams.put(StringDecoder.decode(""), hidden + "");


		try {
			
			String reply = httpClient.postFormTextWithCharset(clientSettings.getUrl(true), requestParams, "");
			
			PerfLog.log3(PerfLog.DEBUG, this, reply);
			
			ResponseParser jrResponse = new ResponseParser(reply);
			// A status other than 17 is an error; a status of 17 with another message only updates
			// an existing dialog.
			if (jrResponse.getStatusCode() == 17) {
				if (jrResponse.getMessage().equalsIgnoreCase("")) {
					
					// Wait briefly and skip when another click happened meanwhile
					FileUtils2.sleep(1000);
					// Mouse clicks and the popup reset lastClickTime, so a double click or a newer
					// click cancels this dialog.
					if (clickTime != this.lastClickTime) {
						return;
					}
					statusDialog = new MessageDialog(SwingUtilities.getWindowAncestor(this), true, 0);
					statusDialog.showMessage(jrResponse.getPayloadField(StringDecoder.decode("")));
				} else {
					if (statusDialog != null) {
						statusDialog.showMessage("");
					}
				}
			} else {
				setStatus("");
				showMessageAsync("");
			}	
			
			
		} catch (IOException ioe) {
			setStatus("");
			showMessageAsync(StringDecoder.decode("") + ioe.getMessage());
			return;
		}

	}

	/**
	 * Asks for a new value starting from the selected name and sends it as command 5 with a folder
	 * reload; a cancelled prompt sends nothing.
	 */
	private void requestCopy() {

		int row = fileTable.getSelectedRow();
		String file = fileTable.getNameAt(row);
		String prompt = FileUtils2.showInputDialog(parentContainer, StringDecoder.decode(""), file + StringDecoder.decode(""));
		if (prompt == null) {
			return;
		}
		
		Map<String,String> params = new HashMap<String,String>();
		params.put(StringDecoder.decode(""), prompt);
		sendRequest(5, params, true);
		
	}
	
	/**
	 * True only for a node with exactly one child whose text matches the placeholder text used by
	 * addChildNodes and reloadSelectedNode.
	 */
	private boolean isPlaceholderNode(MutableTreeNode node) {
		
		if (node.getChildCount() == 1) {
			if (node.getChildAt(0).toString().equals("")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Single-click handler; it needs exactly one selected row and then queries the server about
	 * that item in the background with the hidden flag set to true.
	 */
	private void showRowDetails(
			int rowAtPoint, int columnAtPoint) {
		
		if (fileTable.getSelectedRowCount() != 1) {
			return;
		}

		// Ask the server about the clicked item in the background
		String fileName = fileTable.getNameAt(rowAtPoint);
		sendAsyncOperation(pathField.getText() + "" + fileName, true);
		
	}
	
	/**
	 * Builds the widgets that initialize and initializeSession need; the layout is not built here
	 * but in initialize, which must run next.
	 */
	public LoginDialog(Container parentContainer, boolean isLocaMode) {
		siteCombo = new JComboBox<FolderPermission>(permissions);
		fileTable = new FileTable(this);
		localRoot = null;
		rootNode = null;
		// The tree starts empty; setRootNode installs a root once a site is listed.
		treeModel = new DefaultTreeModel(rootNode);
		filterField = new JTextField("");
		pathField = new JTextField("");
		this.parentContainer = parentContainer;
		this.localMode = isLocaMode;
		
		// The tree reports dropped files to onFilesDropped on this panel.
		directoryTree = new FileDropTree(treeModel, this);
		statusWindow = new StatusDialog(SwingUtilities.getWindowAncestor(this));
	}
	
	/**
	 * Returns the text between the two markers, or the whole value when they are not found.
	 */
	private String extractDisplayName(String path) {
		
		// The markers are searched in a lower-case copy, so they match in any case, while the
		// substring comes from the original text and keeps its case.
		String lc = path.toLowerCase();
		
		int start = lc.indexOf(StringDecoder.decode("")); 
		int end = lc.indexOf(StringDecoder.decode(""));
		
		// Both markers must be found after index 0; a marker at the very start does not count.
		// With markers at 5 and 20 and a start marker of length L, the result is characters 5+L up
		// to 20.
		if (start > 0 && end > 0) {
			path =  path.substring(start + StringDecoder.decode("").length(), end);
		}
		return path;
	}

	/**
	 * Sends command 21 when hidden is true and command 22 otherwise, both followed by a folder
	 * reload; the toggle popup item picks the argument from its current text.
	 */
	protected void toggleHidden(boolean hidden) {
		if (fileTable.getSelectedRowCount() == 0) {
			showMessageAsync(StringDecoder.decode(""));
		}
		
		Map<String,String> params = new HashMap<String, String>();

		if (hidden) {
			sendRequest(21, params, true);
		} else {
			sendRequest(22, params, true);
		}
		
	}

	/**
	 * Reads the server settings into the account of the client settings.
	 */
	private void loadSettings() {

		// Command 16 reads the account's display name, server tag, upload, download and delete
		// rights, and remote root.
		HttpClient client = new HttpClient(remotePath);
		Map requestParams = createRequestParams(16, false);
		
		try {
			String reply = client.postFormTextWithCharset(clientSettings.getUrl(true), requestParams, "");
			
			PerfLog.log3(PerfLog.DEBUG, this, reply);
			
			ResponseParser jrResponse = new ResponseParser(reply);
			// Any other status leaves the account as it was.
			if (jrResponse.getStatusCode() != 16) {
				return;
			}
			
			clientSettings.getAccount().setDisplayName(jrResponse.getPayloadField(StringDecoder.decode("")));
			clientSettings.getAccount().setServerTag(jrResponse.getPayloadField(StringDecoder.decode("")));
			// Each right is true only when its field equals the expected value, so a differing
			// value turns the right off.
			clientSettings.getAccount().setAllowUpload(jrResponse.getPayloadField(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			clientSettings.getAccount().setAllowDownload(jrResponse.getPayloadField("").equals(StringDecoder.decode("")));
			clientSettings.getAccount().setAllowDelete(jrResponse.getPayloadField(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
			clientSettings.getAccount().setRemoteRoot(jrResponse.getPayloadField(StringDecoder.decode("")));
			

		} catch (IOException ioe) {
			// An I/O error is dropped without a message, leaving the previous account values.
			return;
		}

	}
	
	/**
	 * Builds the toolbar and the split tree/table panel, then the popup menu. The popup menu loads
	 * icons from the server's base URL, so clientSettings must already be set, as initialize does
	 * before calling this.
	 */
	private void buildLayout() {
		setLayout(new BorderLayout());
		toolbarLayout.setAlignment(FlowLayout.LEFT);

		JPanel toolBar = buildToolbar();
		JPanel tablePanel = buildTablePanel();
		
		applyFieldSizes();
		add(toolBar, StringDecoder.decode(""));
		add(tablePanel, StringDecoder.decode(""));
		buildPopupMenu();
		
		// Starts building and disposing a progress dialog on a background thread.
		preloadDialog();
	}

	/**
	 * Reloads the folder named in the path field with the current filter; expanded is true, so the
	 * listing's subfolders are also added under the selected tree node.
	 */
	void reloadCurrentFolder() {
		String selectedPath = pathField.getText();
		String siteName = getSelectedSite();
		boolean expanded = true;
		String filter = filterField.getText();
		loadAndExpand(siteName, selectedPath, filter, expanded);
	}

	/**
	 * Asks the server for the port and settings of the file transfer service.
	 */
	protected void checkServerPort() {
				
		// The transfer service is only looked up in local mode.
		if (!localMode) {
			return;
		}
		
		// Cleared first, so a failed lookup leaves the service off.
		serverPort = 0;
		sslMode = 0;
		
		String urlPath = clientSettings.getUrl(true) + StringDecoder.decode("");
		
		try {
			String xmlConfig = FileUtils2.fetchText(urlPath, 10000);
			XmlDocument xmlParser = new XmlDocument(xmlConfig);
			if (xmlParser.isLoaded()) {
				
				// A missing or non-numeric port parses to 0 and ends the lookup with the service
				// off.
				int port = FileUtils2.parseIntOrDefault(xmlParser.queryText(""), 0);
				if (port > 0) {
					serverPort = port;
					// The configuration gives mode 1 when the value matches and mode 2 otherwise.
					sslMode = xmlParser.queryText("").equalsIgnoreCase(StringDecoder.decode("")) ? 1 : 2;
					transferBufferSize = FileUtils2.parseIntOrDefault(xmlParser.queryText(""), 0);
					transferLimit = FileUtils2.parseIntOrDefault(xmlParser.queryText(""), 0);
					sslEnabled = xmlParser.queryText("").equalsIgnoreCase(StringDecoder.decode(""));
				} else {
					return;
				}
													
				FileTransferClient client = new FileTransferClient(clientSettings.getBaseUrl().getHost(), port);
				// The probe result overrides the configured mode: code 0 turns the service off,
				// code 1 selects mode 2, code 3 selects mode 1, and any other code keeps the
				// configured mode.
				int code = client.probe(clientSettings.getBaseUrl().getHost(),  port, sslMode == 1);
				if (code == 0) {
					sslMode = 0;
				} else if (code == 1) {
					sslMode = 2;
				} else if (code == 3) {
					sslMode = 1;
				}
				
			} else {
				PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(""));
			}
		} catch (CodedException ce) {
			PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(""));
		}
	}

	/**
	 * Reports a transfer to the server with command 19: the site, folder, comma-free joined entry
	 * names, three yes/no flags and the elapsed milliseconds. Transfers call it once at the start
	 * with time 0 and once at the end with the error flag and duration.
	 */
	private void logActivity(boolean isUpload, boolean hadFolders, boolean hadErrors, String siteName, String folder, String entries, long timeSpent) {
        Map<String,String> params = createRequestParams(19, localMode);
        params.put(StringDecoder.decode(""), siteName + StringDecoder.decode(""));
        params.put(StringDecoder.decode(""), folder == null ? "" : folder);
        params.put(StringDecoder.decode(""), entries == null ? "" : entries);
        params.put(StringDecoder.decode(""), hadFolders ? StringDecoder.decode("") : StringDecoder.decode(""));
        params.put(StringDecoder.decode(""), isUpload ? StringDecoder.decode("") : StringDecoder.decode(""));
        params.put(StringDecoder.decode(""), hadErrors ? StringDecoder.decode("") : StringDecoder.decode(""));
        params.put(StringDecoder.decode(""), timeSpent + "");
        
        try {
        	HttpClient client = new HttpClient(remotePath);
			String postResponse = client.postFormTextWithCharset(clientSettings.getUrl(true), params, "");
            PerfLog.log3(PerfLog.DEBUG, this, postResponse);
            
			
			ResponseParser jResponse = new ResponseParser(postResponse);
			// Status 19 is success; status 2 and other replies show a message.
			if (jResponse.getStatusCode() == 19) {
				// All's OK
			} else if (jResponse.getStatusCode() == 2) {
				showMessageAsync(StringDecoder.decode(""));
				setStatus("");
			} else {
				showMessageAsync("");
				setStatus("");
			}

			
		} catch (IOException ioe) {
			setStatus("");
			showMessageAsync(StringDecoder.decode("") + ioe.getMessage());
			return;
		}
		
		
	}
	
	/**
	 * Every request map comes from here: FileUploader fills the fields for the command id, the
	 * local flag and the settings, and one more field is added.
	 */
	private Map<String, String> createRequestParams(int commandId, boolean isLocal) {
		
		FileUploader uploader = new FileUploader();
		Map<String, String> requestParams = uploader.buildParams(commandId, isLocal,clientSettings);
		requestParams.put(StringDecoder.decode(""), "");
		return requestParams;
	}
	
	/**
	 * Sends one file in chunks through FileUploader, starting at startBytes, with this panel as
	 * listener so its callbacks can count bytes and stop on cancel; resume is always passed as
	 * false. The uploader's result is returned.
	 */
	private boolean transferFile(File fileToUpload, String encodedSite, String encodedFolder, long startBytes, StringBuffer errorMessageBuffer) {
		
		FileUploader uploader = new FileUploader();
		boolean success = false;
		boolean resume = false;
		success = uploader.uploadInChunks(this, fileToUpload, encodedSite, encodedFolder, startBytes, errorMessageBuffer, remotePath, resume) ;
		
		return success;		
	}
	
	
	/**
	 * Fills the table from a listing: column 0 holds a FileItem2 of owner, name and level, column
	 * 1 the size text, column 2 the parent path and column 3 the extension. A null list leaves the
	 * table empty.
	 */
	private void populateTable(List<FileItem> files) {
		
		fileTable.clearRows();
		
		if (files == null) {
			return;
		}
		
		// The table is padded with empty rows up to 30; 12 files give 18 padding rows, and 40
		// files drive the counter to -10 so no rows are added.
		int minimumRows = 30; // In terms of number of rows...
		
		
		for (int r=0 ; r < files.size(); r++) {
		
			final FileItem fileItem = files.get(r);
			// Folders get a fixed size text; files get the formatted size and unit.
			String size = fileItem.isDirectory() ? StringDecoder.decode("") : 
					FileUtils2.formatSize(fileItem.getSize()) + StringDecoder.decode("") + FileUtils2.formatUnit(fileItem.getSize()) + StringDecoder.decode("");
			
			
			fileTable.addEmptyRow();
			fileTable.setValueAt(new FileItem2(fileItem.getOwner(), fileItem.getFileName(), fileItem.getLevel()), r, 0);
			fileTable.setValueAt(fileItem.getParentPath(), r, 2);
			fileTable.setValueAt(size, r, 1);
			fileTable.setValueAt(fileItem.getExtension(), r, 3);
			
			// Start loading the file types from the server to the local cache
			try {
				// The owner field is appended to the base URL to preload that row's icon.
				URL serverUrl = new URL(clientSettings.getBaseUrl().toString() + fileItem.getOwner());
				IconCache.getInstance().preload(serverUrl);
			} catch (MalformedURLException mue) {
				PerfLog.log2(PerfLog.ERROR, this, mue.getMessage(), mue);
			}
			
			
			minimumRows--;
			
		}
		
		// Bring up the table row counts to a given level
		for(int i=0; i < minimumRows ; i++) {
			fileTable.addEmptyRow();
		}
		
	}

	/**
	 * Needs the account's download right. lastClickTime is copied now, so the worker thread can
	 * later tell whether another click happened while it waited.
	 */
	private void sendAsyncOperation(String selectedItem, boolean showDetails) {
		
		if (!clientSettings.getAccount().canDownload()) {
			return;
		}
		
		final long clickTimeCopy = lastClickTime;
		final String itemToDownload = selectedItem;
		final boolean showDetailsCopy = showDetails;
		
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				showConfirmation(itemToDownload, showDetailsCopy, clickTimeCopy);
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	public void initialize(ServerConfig clientSettings, boolean useChooser) {

		// Must run before initializeSession and before the popup menu is built, since both read
		// clientSettings.
		this.clientSettings = clientSettings;
		if (useChooser) {
			this.remotePath = clientSettings.getUserId();
		}

		// Building the layout also builds the popup menu, which loads icons from the server.
		buildLayout();
		
		fileTable.setShowVerticalLines(true);
		fileTable.setShowHorizontalLines(false);
		fileTable.setGridColor(new Color(240,240,240));

		// Single selection keeps getSelectionPath and the path field describing one folder.
		directoryTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		directoryTree.setShowsRootHandles(true);
		directoryTree.addTreeWillExpandListener(this);
		directoryTree.addTreeSelectionListener(this);
		
		GraphicsDevice defaultScreenDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		int sw = defaultScreenDevice.getDisplayMode().getWidth();
		int sh = defaultScreenDevice.getDisplayMode().getHeight();
		
		// Screens wider than 900 pixels get a fixed 900 by 500 size; smaller ones get the screen
		// size minus 100 in each direction, so 800 by 600 gives 700 by 500.
		if (sw > 900) {
			this.setPreferredSize(new Dimension(900, 500));
		} else {
			this.setPreferredSize(new Dimension(sw - 100, sh - 100));
		}
		
	}

	/**
	 * Loads the folder for a tree path on a new thread so the network request does not block the
	 * Swing thread.
	 */
	private void loadChildrenAsync(final TreePath selectedPath) {
		Runnable runnable = new Runnable() {
			
			public void run() {
							
				refreshSelectedPath(selectedPath);
							
			}
		};
		
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	/**
	 * Adds the table sizes of the selected rows to the sizes of every file in pendingItems;
	 * startTransfers fills pendingItems from the selected folders first, so the total covers their
	 * contents.
	 */
	private long totalSelectedSize() {
		long totalSize = 0;
		int[] selectedRows = fileTable.getSelectedRows();
		for (int i=0; i < selectedRows.length; i++) {
			totalSize += fileTable.getSizeBytes((selectedRows[i])); 
		}
		for (int i=0; i < pendingItems.size(); i++) {
			totalSize += pendingItems.get(i).getSize();
		}
		
		return totalSize;
		
	}
	
	private void copySelected() {
		// Command 8 on the selected rows without a folder reload; null means nothing was selected
		// or the request failed.
		ResponseParser response = sendRequest(8, null, false);
		if (response == null) {
			return;
		}
		
		if (response.getMessage().equalsIgnoreCase(StringDecoder.decode(""))){
			showMessageAsync(StringDecoder.decode(""));
			return;
		}
		
		if (response.getMessage().equalsIgnoreCase(StringDecoder.decode(""))) {
			showMessageAsync(response.getPayload());
		}
	}
	
	/**
	 * Needs exactly one selected row; it asks for a value starting from the name and sends both as
	 * command 13 with a folder reload.
	 */
	private void changeAttributes() {

		if (fileTable.getSelectedRowCount() == 0) {
			showMessageAsync(StringDecoder.decode(""));
			return;
		}
		
		if (fileTable.getSelectedRowCount() > 1) {
			showMessageAsync(StringDecoder.decode(""));
			return;
		}
		
		int selectedRow = fileTable.getSelectedRow();
		String fileName = fileTable.getNameAt(selectedRow);
		String password = FileUtils2.showInputDialog(parentContainer, StringDecoder.decode(""), fileName);
		Map<String,String> params = new HashMap<String,String>();
		params.put(StringDecoder.decode(""), fileName);
		params.put(StringDecoder.decode(""), password);
		sendRequest(13, params, true);
		
	}
	
	@Override
	public void onFileTransfer(File localFile, int status, String errorMessage) {

		if (status == 3) {
			showMessageAsync(StringDecoder.decode("") + localFile.getName() + StringDecoder.decode(""));
		} else {
			showMessageAsync(StringDecoder.decode("") + localFile.getName() + StringDecoder.decode("") + errorMessage);
		}
		
	}

	/*
	 * Shows a message; runs on any thread. 
	 */
	
	private void showMessageAsync(final String message) {
		
		Runnable runnable = new Runnable() {
			
			public void run() {
				FileUtils2.showMessage(getParent(), message);
			}
		};
		
		// Dialogs must be created on the Swing event thread, so other threads queue the work with
		// invokeLater.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Runs on the worker thread that finishRefresh starts. It totals the queued files' bytes and
	 * names, resets progress, logs the start, then sends each file until the list ends or cancel
	 * is requested, logging the end with the duration.
	 */
	protected void startUpload(boolean refreshAfterUpload) {
		
		FileUtils2.setBusy(parentContainer, true);
		
		long totalBytes = 0;
		StringBuffer fileNameBuffer = new StringBuffer();
		long startTime = System.currentTimeMillis();
		// Names are joined with a separator for the activity log; the first name gets no separator
		// in front.
		for (int i=0; i < localFiles.size() ; i++) {
			totalBytes += localFiles.get(i).length();
			if (i == 0) {
				fileNameBuffer.append(localFiles.get(i).getName());
			} else {
				fileNameBuffer.append(StringDecoder.decode("")).append(localFiles.get(i).getName());
			}
		}
		
		progress = new TransferStats();
		progress.setTotalBytes(totalBytes);
		// The file count goes into the stats together with the total bytes.
		progress.setState(localFiles.size());

		String selectedItem = pathField.getText();
		if (selectedItem != null && selectedItem.startsWith("")) {
			selectedItem = selectedItem.substring(1);
		}
		// Nothing is logged when the queue is empty.
		if (fileNameBuffer.length() > 0) {
			logActivity(true, false, false, getSelectedSite(), selectedItem ,fileNameBuffer.toString(), 0);
		}

		copyDialog.startUpdates(progress);
			
		StringBuffer errorMessageBuffer = new StringBuffer();
						
		for (int i=0; i < localFiles.size() && !cancelRequested; i++) {
			 
			try {
				File fileToUpload = localFiles.get(i);
				if (fileToUpload.isFile()) {
					// Positions are one-based here, so the first file is file 1 of the run.
					uploadOne(selectedItem, fileToUpload, i + 1, refreshAfterUpload, errorMessageBuffer);
				} else if (fileToUpload.isDirectory() && fileToUpload.listFiles() != null && fileToUpload.listFiles().length == 0) {
					uploadFolderEntry(selectedItem, fileToUpload);
				}
				
			} catch (Exception e) {
					setStatus("");
					showMessageAsync(StringDecoder.decode("") + e.getMessage());		
			}
		
		}
		
		copyDialog.requestStop();
		
		// The folder is reloaded so the table shows the new files before the busy cursor is
		// cleared.
		reloadCurrentFolder();			
		FileUtils2.setBusy(parentContainer, false);
		
		if (errorMessageBuffer.length() > 0) {
			showMessageAsync(StringDecoder.decode("") + errorMessageBuffer.toString()); 
		}
		
		if (fileNameBuffer.length() > 0) {
			logActivity(false, false, errorMessageBuffer.length() > 0 ? true : false, getSelectedSite(),selectedItem, fileNameBuffer.toString(), System.currentTimeMillis() - startTime);
		}

	}

	/**
	 * Labels the new root with the site's display name and adds one node per folder in the
	 * listing.
	 */
	private void setRootNode(String site, List<FileItem> filesList) {
		rootNode = new DefaultMutableTreeNode(FolderPermission.toDisplayName(site));
		treeModel.setRoot(rootNode);
		addChildNodes(rootNode, filesList);
	}

	private void preloadDialog() {
		
		// Create and dispose the progress dialog once in the background
		Runnable runnable = new Runnable() {
			
			public void run() {
				
				CopyProgressDialog dialog = new CopyProgressDialog(SwingUtilities.getWindowAncestor(LoginDialog.this), parentContainer, LoginDialog.this, true, clientSettings == null ? null : clientSettings.getUrl(false));
				dialog.dispose();
			}
		};
		
		Thread thread = new Thread(runnable);
		thread.start();
		
	}

	/**
	 * Turns a tree path into the text form used in the path field. The root node is the site and
	 * is skipped, each later node is prefixed with the separator text, and a null or empty path
	 * gives an empty string.
	 */
	private String pathToString(TreePath p) {
		if (p == null ) {
			return "";
		}
		
		Object[] nodes = p.getPath();
		if (nodes.length == 0 ){
			return "";
		}

		StringBuffer b = new StringBuffer();
		for (int i=1; i < nodes.length; i++) {
			b.append("").append(nodes[i].toString());
		}
		
		return b.toString();
	}
	
	/**
	 * Loads an icon from the classpath; a missing resource leaves the item without an icon.
	 */
	private void setMenuIcon(JMenuItem item, String iconName) {
		try {
			
			URL iconUrl = getClass().getClassLoader().getResource(iconName);
			if (iconUrl == null) {
				return;
			}
			item.setIcon(new ImageIcon(iconUrl));
		} catch (Exception  e) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + iconName + StringDecoder.decode(""));
		}
	}

	/**
	 * Starts loading the icon from the server into IconCache; a null item only preloads, and any
	 * failure is logged as a warning.
	 */
	private void loadMenuIcon(JMenuItem item, String iconName) {
		try {

			String menuUrl = clientSettings.getBaseUrl().toString() +iconName;
			URL iconUrl = new URL(menuUrl);
			IconCache.getInstance().preload(iconUrl);
			if (item == null) {
				return;
			}
			item.setIcon(IconCache.getInstance().iconFor("" + iconName));
		} catch (Exception  e) {
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + iconName + StringDecoder.decode(""));
		}
	}
	/**
	 * Places the tree and the table side by side with the divider at 150 pixels, and wires clicks
	 * on the table and on the empty area below its rows.
	 */
	private JPanel buildTablePanel() {

		JPanel contentPanel = new JPanel();
		contentPanel.setBorder(new EtchedBorder());
		
		JScrollPane treeScroller = new JScrollPane(directoryTree);
		JScrollPane tableScroller = new JScrollPane(fileTable);
		
		JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroller, tableScroller);
		splitter.setOneTouchExpandable(true);
		splitter.setDividerLocation(150);
		
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(splitter, StringDecoder.decode(""));
		
		fileTable.getParent().setBackground(Color.WHITE);
		fileTable.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent event) {

				// Every click is stamped before any filtering, so even an ignored click cancels a
				// pending confirmation.
				lastClickTime = System.currentTimeMillis();
				
				if (!event.getComponent().isEnabled() || event.getButton() != MouseEvent.BUTTON1) {
					return;
				}

				Point pt = event.getPoint();
				int row = fileTable.rowAtPoint(pt);
				int col = fileTable.columnAtPoint(pt);

				// A double click also delivers a single click first; clearing the stamp makes the
				// confirmation thread started by that click drop its dialog after its one second
				// wait.
				if ( event.getClickCount() == 2) {
					lastClickTime = 0;
					handleDoubleClick(row, col);
				} else {
					
					showRowDetails(row, col);
				}
			}
		});
		tableScroller.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// Middle and right clicks in the empty scroll area open the popup; the table
				// itself gets the menu through setComponentPopupMenu.
				if (event.getButton() == MouseEvent.BUTTON2 || event.getButton() == MouseEvent.BUTTON3) {
					popupMenu.show(event.getComponent(), event.getX(), event.getY());
				}
			}
		});		
		
		return contentPanel;
	}

	/**
	 * Shared sender for commands on the selected rows: it adds the site, the path field and the
	 * row names, merges additionalParams over them, and posts. It returns null when nothing is
	 * selected, the site is empty or an I/O error occurs; otherwise it returns the parsed reply,
	 * which callers must still check for a status equal to command.
	 */
	protected ResponseParser sendRequest(int command, Map<String, String> additionalParams, boolean refereshAfterVISIBLEoperation) {

		if (fileTable.getSelectedRowCount() == 0) {
			showMessageAsync(StringDecoder.decode(""));
			return null;
		}

		// Names are pipe separated
		int[] selectedRows = fileTable.getSelectedRows();
		StringBuffer namesBuffer = new StringBuffer();
		for (int i=0; i < selectedRows.length; i++) {
			if (i > 0) {
				namesBuffer.append('|');
			}
			namesBuffer.append(fileTable.getNameAt(selectedRows[i]));
		}

		// The check comes before the busy cursor is set, so this early return leaves the cursor
		// alone.
		String site = getSelectedSite();
		if (site == null ||	site.length() == 0) {
			return null;
		}
		
		FileUtils2.setBusy(parentContainer, true);

		HttpClient client = new HttpClient(this.remotePath);
		Map<String,String> requestParams = createRequestParams(command, false);
        requestParams.put(StringDecoder.decode(""), site + StringDecoder.decode(""));
        requestParams.put(StringDecoder.decode(""), pathField.getText());
        requestParams.put(StringDecoder.decode(""), namesBuffer.toString());
		
		if (additionalParams != null) {
			// Added after the standard fields, so a caller's entry replaces a standard field with
			// the same key.
			requestParams.putAll(additionalParams);
		}

		try {
			String reply = client.postFormTextWithCharset(clientSettings.getUrl(true), requestParams, "");
            PerfLog.log3(PerfLog.DEBUG, this, reply);
			ResponseParser jResponse = new ResponseParser(reply);
			if (jResponse.getStatusCode() == command) {
				// With a reload the busy cursor is cleared by updateListing after the new listing
				// arrives; without one it is cleared here.
				if (refereshAfterVISIBLEoperation) {
					reloadCurrentFolder();
					return jResponse;
				} 
				FileUtils2.setBusy(parentContainer, false);
				return jResponse;
			} 			
			setStatus("");
			showMessageAsync("");
			FileUtils2.setBusy(parentContainer, false);
			
			return jResponse;
			
		} catch (IOException ioe) {
			setStatus("");
			showMessageAsync(StringDecoder.decode("") + ioe.getMessage());
			FileUtils2.setBusy(parentContainer, false);
			return null;
		}
		
	}

	/**
	 * On a single selected folder row this moves into that folder by selecting its tree node,
	 * which fires the selection listener and loads the listing. Any other double click opens the
	 * transfer dialog.
	 */
	private void handleDoubleClick(int row, int col) {

		if (fileTable.isFolderAt(row) && fileTable.getSelectedRowCount() == 1) {
			
			String fileName = fileTable.getNameAt(row);
			String newDir;
			// One special row name means the parent folder: the parent of the path field's text,
			// normalized on Windows.
			if (fileName.equals("")) {
				newDir = new File(pathField.getText()).getParent();
				if (OperatingSystem.isWindows()) { 
					newDir = FileUtils2.normalizePath(newDir, StringDecoder.decode(""), "");
				}
			} else {
				newDir = pathField.getText() + "" + fileName;
			}
			
			DefaultMutableTreeNode selectedNode = findNodeByPath(newDir);
			
			if (selectedNode != null) {
				directoryTree.setSelectionPath(new TreePath(selectedNode.getPath()));
			} 
			
		} else {
			showUploadProgress();
		}
		
	}

	@Override
	public boolean shouldProceed(File file, String site, String selectedFolder, String scannedItem) {

    	PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("") + site + StringDecoder.decode("") + selectedFolder + StringDecoder.decode("") + scannedItem);
		
		if (selectedFolder != null && selectedFolder.startsWith("")) {
			selectedFolder = selectedFolder.substring(1);
		}

		String encodedSite = clientSettings.encodePath(site);
		String encodedFolder = clientSettings.toRemotePath(selectedFolder + "" + scannedItem);

		return transferFile(file, encodedSite, encodedFolder, 0, new StringBuffer());

	}

	/**
	 * Downloads one remote item into fileRoot and returns whether it succeeded. With the transfer
	 * service on and no retry it goes through FileTransferClient; otherwise it uses HTTP, resuming
	 * a partial local file when retrying.
	 */
	private boolean transferEntry(String fileRoot, int position, String selectedItem, String scannedItem, long totalBytes, StringBuffer errorMessageBuffer, boolean autoRetry) {

		File destinationFile = new File(fileRoot , scannedItem);
		
		// A name such as ../x resolves outside fileRoot, so it is logged, added to the error list
		// and never written.
		if (!isInsideFolder(fileRoot, destinationFile)) {
			PerfLog.log3(PerfLog.ERROR, this, "Skipping " + scannedItem + ", it resolves outside of " + fileRoot);
			errorMessageBuffer.append(scannedItem + "\r\n");
			return false;
		}
				
		if (sslMode > 0 && !autoRetry) {
			
			FileTransferClient client = new FileTransferClient(clientSettings.getBaseUrl().getHost(), serverPort);
			client.configure(transferBufferSize, transferLimit);
			client.setSslEnabled(sslEnabled);

			// The site string joins the site, the folder and the item name, with a separator only
			// when the folder is not empty.
			String site = getSelectedSite() + StringDecoder.decode("") + selectedItem + (selectedItem.length() > 0 ? "" : "") + scannedItem;
			UploadCallback uploadCallback = new UploadCallback(false, this, this, progress);

			String logLogMessage;
			try {
				progress.startFile(position + 1, scannedItem, totalBytes);
				client.uploadFile(uploadCallback, destinationFile, clientSettings.getUserId(), clientSettings.getPassword(), site);
				
				// After a transfer through the service the item's PreferenceStore entry is removed
				// when one was requested.
				PreferenceStore.getInstance().deleteIfRequested(destinationFile.getName(), false);
				
				return true;
			} catch (ServerException e) {
				setStatus("");
				logLogMessage = StringDecoder.decode("") + fileRoot + StringDecoder.decode("") + e.getMessage();
				PerfLog.log3(PerfLog.ERROR, this, logLogMessage);
				errorMessageBuffer.append(StringDecoder.decode("") + destinationFile.getName() + StringDecoder.decode("") + e.getMessage() + "\r\n");
				return false;
			} catch (IOException e) {
				setStatus("");
				logLogMessage = StringDecoder.decode("") + fileRoot + StringDecoder.decode("") + e.getMessage();
				PerfLog.log3(PerfLog.ERROR, this, logLogMessage);
				errorMessageBuffer.append(StringDecoder.decode("") + destinationFile.getName() + StringDecoder.decode("") + e.getMessage() + "\r\n");
				return false;
			}
			
		}

		
		try {
			HttpClient client = new HttpClient(remotePath);
			progress.startFile(position + 1, scannedItem, totalBytes);
			// The value returned by saveTemporaryValue decides below whether a partial local file
			// may be resumed.
			boolean skipCopy = PreferenceStore.getInstance().saveTemporaryValue(destinationFile.getName(), clientSettings.getUrl(false)); 
			
			boolean restore = false;
			String encodedScannedItem = clientSettings.buildRemotePath(getSelectedSite(), selectedItem, scannedItem);
			
			// Resuming needs a retry, no skip flag and an existing local file; with 4096 bytes on
			// disk the request carries 4096, progress counts those bytes as done, and the client
			// continues from there.
			if (autoRetry && !skipCopy && destinationFile.exists()) {
				encodedScannedItem = encodedScannedItem + StringDecoder.decode("") + destinationFile.length();
				progress.addBytes(destinationFile.length());
				progress.setStartBytes(destinationFile.length());
				restore = true;
			}

			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + destinationFile.getAbsolutePath() + StringDecoder.decode("") + encodedScannedItem);
			
			// On success the PreferenceStore entry is removed; a false result is only logged, and
			// the caller still marks the run as having errors.
			if (client.downloadFollowingRedirects(destinationFile, encodedScannedItem, this, restore)) {
				PreferenceStore.getInstance().deleteIfRequested(destinationFile.getName(), true);
				return true;
			} 
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + scannedItem + StringDecoder.decode("") + destinationFile.getAbsolutePath());
			
		} catch (Exception e) {
			setStatus("");
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + fileRoot + StringDecoder.decode("") + e.getMessage());
			errorMessageBuffer.append(StringDecoder.decode("") + destinationFile.getName() + StringDecoder.decode("") + e.getMessage() + "\r\n");
			return false;
		} 
		return false;
		
	}

	/**
	 * Tells whether the given file resolves to the base folder or a location below it.
	 */
	private static boolean isInsideFolder(String baseFolder, File file) {
		try {
			// Canonical paths resolve ".." and links before the comparison; a null base stands for
			// the current working directory.
			String basePath = (baseFolder == null ? new File("") : new File(baseFolder)).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The separator is appended so a base of /data does not accept /database/x.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside.
			return false;
		}
	}

	/**
	 * Joins two path parts with a single separator, treating null parts as empty and giving the
	 * first part a leading separator when it does not begin with '/'.
	 */
	private String joinPaths(String part1, String part2) {
		
		if (part1 == null) {
			part1 = "";
		}
		if (part2 == null) {
			part2 = "";
		}
		
		// Make sure the first part starts with a separator
		if (part1.length() > 0 && part1.charAt(0) != '/') { 
			part1 = "" + part1; 
		}
		
		// Join both parts with a single separator
		if (part2.startsWith("")) {
			part2 = part2.substring(1);
		}
		if (part1.endsWith("") || part2.startsWith("")) {
			return part1 + part2;
		}
		return part1 + "" + part2;
	}
	
	/**
	 * Uploads one local file into the current remote folder under its path relative to localRoot.
	 * On a retry it asks the server how much is already there and resumes from that size; with the
	 * transfer service on and no retry it uses FileTransferClient instead. Errors are appended to
	 * errorMessageBuffer rather than thrown.
	 */
	private void uploadOne(String selectedItem, File fileToUpload, int position, boolean autoRetry, StringBuffer errorMessageBuffer) throws UnsupportedEncodingException {
		
		String site = getSelectedSite();
		int offset = localRoot.getAbsolutePath().length();
		String displayName = fileToUpload.getAbsolutePath().substring(offset + 1);

		String logLogMessage;
		progress.startFile(position, fileToUpload.getName(), fileToUpload.length());
		// The value returned by saveValue, combined with autoRetry, decides whether the remote
		// size is queried.
		boolean isCopyOK = PreferenceStore.getInstance().saveValue(fileToUpload.getName(), clientSettings.getUrl(false)); 
		
		// Get the remote file size when retrying
		long remoteFileSize = 0;
		if (!isCopyOK && autoRetry) {
			remoteFileSize = getRemoteSize(site, selectedItem, displayName);
		}
		
    	if (selectedItem != null && selectedItem.startsWith("")) {
    		selectedItem = selectedItem.substring(1);
    	}

		String encodedSite = clientSettings.encodePath(site);
        String encodedFolder = clientSettings.toRemotePath(selectedItem + "" + displayName);
		
		// With 1000000 bytes already on the server, that size is added to the encoded site,
		// counted as done in progress and passed as the starting byte of the chunked upload.
		if (remoteFileSize > 0) {
			encodedSite += StringDecoder.decode("") + remoteFileSize;
			progress.addBytes(remoteFileSize);
			progress.setStartBytes(remoteFileSize);
		}
		
		if ( sslMode > 0 && !autoRetry) {
			
			FileTransferClient client = new FileTransferClient(clientSettings.getBaseUrl().getHost(), serverPort);
			client.configure(transferBufferSize, transferLimit);
			client.setSslEnabled(sslEnabled);

			String site1 = getSelectedSite() + StringDecoder.decode("") + FileUtils2.encodeName(encodedFolder);
			// A separator is appended when the folder is not empty and does not already end with
			// one.
			if (selectedItem.length() > 0 && !selectedItem.endsWith("")) {
				site1 += "";
			}
			UploadCallback uploadCallback = new UploadCallback(true, this, this, progress);

			
			try {
				progress.startFile(position, fileToUpload.getName(), fileToUpload.length());
				client.uploadEntry(uploadCallback, fileToUpload, clientSettings.getUserId(), clientSettings.getPassword(), site1);
				
				// The PreferenceStore entry is removed only after a successful upload; a failed
				// file keeps its entry for a later retry.
				PreferenceStore.getInstance().deleteEntry(fileToUpload.getName());
				return;
			} catch (ServerException e) {
				setStatus("");
				logLogMessage = StringDecoder.decode("") + fileToUpload + StringDecoder.decode("") + e.getMessage();
				PerfLog.log3(PerfLog.ERROR, this, logLogMessage);
				errorMessageBuffer.append(StringDecoder.decode("") + fileToUpload.getName() + StringDecoder.decode("") + e.getMessage() + "\r\n");
				return;
			} catch (IOException e) {
				setStatus("");
				logLogMessage = StringDecoder.decode("") + fileToUpload + StringDecoder.decode("") + e.getMessage();
				PerfLog.log3(PerfLog.ERROR, this, logLogMessage);
				errorMessageBuffer.append(StringDecoder.decode("") + fileToUpload.getName() + StringDecoder.decode("") + e.getMessage() + "\r\n");		
				return;
			}
			
		}
		if (transferFile(fileToUpload, encodedSite, encodedFolder, remoteFileSize, errorMessageBuffer)) {
			PreferenceStore.getInstance().deleteEntry(fileToUpload.getName());
		}
	}

	/**
	 * Applies a listing on the Swing event thread: it fills the table, selects and scrolls to the
	 * first row, sets the path field, updates the tree and clears the status and busy cursor.
	 */
	private void updateListing(final String selectedPath, final String folderOwner, final List<FileItem> filesList) {

		Runnable runnable = new Runnable() {
			
			public void run() {
								
				populateTable(filesList);
				if (fileTable.getRowCount() >= 1) {
					fileTable.setRowSelectionInterval(0, 0);
				}
				pathField.setText(selectedPath);
				// populateTable pads a non-null listing to at least 30 rows, so row 0 exists.
				fileTable.getSelectionModel().setSelectionInterval(0, 0);
				fileTable.scrollRectToVisible(new Rectangle(fileTable.getCellRect(0, 0, true)));
				fileTable.updateUI();
				
				// The path field is set before refreshTree runs, which keeps refreshSelectedPath
				// from loading the same folder again when the tree selection changes.
				refreshTree(folderOwner, filesList, selectedPath);
				setStatus("");	// Clear message
				FileUtils2.setBusy(parentContainer, false);				
			}
		};  
		
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
		
	}

	/**
	 * Lists one remote folder with command 4, passing the site, the path and the filter, and hands
	 * the result to updateListing. With expanded true, each subfolder in the listing is also added
	 * under the currently selected tree node, skipping names already present.
	 */
	private void loadAndExpand(String site, String selectedPath, String filter, boolean expanded) {
		
		// The busy cursor is set before the site check, and updateListing clears it after a
		// successful listing.
		FileUtils2.setBusy(parentContainer, true);

		if (site == null ||	site.length() == 0) {
			return;
		}
		
		HttpClient client = new HttpClient(remotePath);
		Map<String, String> requestParams = createRequestParams(4, false);
        requestParams.put(StringDecoder.decode(""), site + StringDecoder.decode(""));
        requestParams.put(StringDecoder.decode(""), selectedPath == null ? "" : selectedPath);
        requestParams.put(StringDecoder.decode(""), filter == null ? "" : filter);

		try {
			
			String reply = client.postFormTextWithCharset(clientSettings.getUrl(true), requestParams, "");
			
			PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), reply);
			ResponseParser jResponse = new ResponseParser(reply);
			if (jResponse.getStatusCode() == 4) {
				List<FileItem> newItems = jResponse.getFileEntries();
				updateListing(selectedPath, site, newItems);				
				if (expanded) {
					for (int i=0; i < newItems.size(); i++) {
						if (newItems.get(i).isDirectory()) {
							addChildNode( newItems.get(i).getFileName());
						}
					}
				}

			} else {
				setStatus("");
				showMessageAsync("");
			}	
			
			
		} catch (IOException ioe) {
			setStatus("");
			showMessageAsync(StringDecoder.decode("") + ioe.getMessage());
			return;
		}
		
	}

	/**
	 * Shows a status text, then runs startTransfers on a new thread, since walking the selected
	 * folders takes network requests.
	 */
	private void showUploadProgress() {
		
		Runnable runnable = new Runnable() {
			
			public void run() {
				
				startTransfers();
				
			}
		};
		
		statusWindow.showMessage(StringDecoder.decode(""));
		Thread thread = new Thread(runnable);
		thread.start();
		
	}	
	
	@Override
	public void processDownloads(final String localFolder, final boolean autoRetry) {
		
		Runnable runnable = new Runnable() {
			
			public void run() {
				transferSelected(localFolder, autoRetry);
				copyDialog.setVisible(false);
			}
		};
		
		cancelRequested = false;
		Thread thread = new Thread(runnable);
		thread.start();
	}


	/**
	 * Opens the upload dialog for localFiles unless any file's name matches a folder row in the
	 * table, in which case a message is shown and nothing is queued.
	 */
	private void prepareUploadQueue() {
		
		for (File file : localFiles) {
			if (fileTable.isFolderNamed(file.getName())) {
				showMessageAsync(file + StringDecoder.decode(""));
				return;
			}
		}
		
		boolean isCopy = false;
		for (int i=0; i < localFiles.size(); i++) {
			// A fresh PreferenceStore value for any of the files is passed to the dialog as its
			// copy flag.
			if (PreferenceStore.getInstance().isValueFresh(localFiles.get(i).getName(), clientSettings.getUrl(false), true)) {
				isCopy = true;
				break;
			}
		}
		
		final boolean isCopyFinal = isCopy;
		// This dialog is built with false as its fourth argument, while startTransfers builds its
		// download dialog with true.
		copyDialog = new CopyProgressDialog(SwingUtilities.getWindowAncestor(this), parentContainer, this, false, clientSettings == null ? null : clientSettings.getUrl(false));
		copyDialog.setPath(pathField.getText());
		copyDialog.setIconVisible(sslMode);
		copyDialog.showDialog(localFiles.size(), isCopyFinal);

	}

	@Override
	public boolean isCancelled() {
		// Lets transfer code poll for cancellation through the CancelableTask interface.
		return cancelRequested;
	}
	
	/**
	 * Returns the folder name of the selected site, or an empty string with a logged error when
	 * nothing is selected; callers treat the empty string as no site.
	 */
	private String getSelectedSite() {
		int index = siteCombo.getSelectedIndex();
		if (index < 0) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
			return "";
		}
		if (siteCombo.getItemAt(index) instanceof FolderPermission) {
			return siteCombo.getItemAt(index).getFolderName();
		}
			
		return siteCombo.getItemAt(index).toString();
	}
	
	/**
	 * <p><b>Description:</b></p>
	 * Stop the throbber and expand folders 
	 */
	public void refreshAfterUpload() {
		
		// Folder expansion and the dialog must run on the Swing thread, and this is called from
		// worker threads.
		Runnable runnable = new Runnable() {

			public void run() {
				expandFolders();
				prepareUploadQueue();
				FileUtils2.setBusy(parentContainer, false);
			}
		};  
		
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/**
	 * Replaces localFiles with its plain files plus every file and folder found recursively under
	 * its folders; the top folders themselves are not kept, and startUpload later sends only the
	 * empty folders among them.
	 */
	private void expandFolders() {

        List<File> expandedFiles = new ArrayList<File>();
			
		for (int i=0; i < localFiles.size(); i++) {

			if (localFiles.get(i).isFile()) {
				expandedFiles.add(localFiles.get(i));
			} else if (localFiles.get(i).isDirectory()) {

				Iterator<?> fileIterator = FileUtils2.listFilesRecursive(localFiles.get(i), (Collection) null).iterator();
				while (fileIterator.hasNext()) {
					String fileName = (String) fileIterator.next();
                    File itemToAdd;
					// Paths that are neither file nor folder, for example removed since the
					// listing, are dropped.
					if ((itemToAdd = new File(fileName)).isFile()) {
						expandedFiles.add(itemToAdd);
					} else if (itemToAdd.isDirectory()) {
						expandedFiles.add(itemToAdd);
					}
				}
				
			}
		}
		localFiles = expandedFiles;
	}

	private void buildIconRenderer() {
		
		// The tree renderer loads its icons from a path under the server's base URL.
		directoryTree.setCellRenderer(new IconTreeCellRenderer(clientSettings.getBaseUrl().toString() + StringDecoder.decode("")));
		
	}

	@Override
	public void valueChanged(TreeSelectionEvent event) {

        // The new lead path is null when the selection was cleared; refreshSelectedPath handles
        // that case.
        TreePath selectedPath = event.getNewLeadSelectionPath();
		loadChildrenAsync(selectedPath);
				
	}

	/**
	 * Updates the status window on the Swing event thread.
	 */
	private void setStatus(final String text) {
		// statusWindow is a Swing window, so its text is changed on the event thread.
		Runnable runnable = new Runnable() {
			
			public void run() {
				statusWindow.showMessage(text);
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	
	}

	/**
	 * Same threading rule as showMessageAsync, but it shows an error dialog.
	 */
	private void showAlert(final String message) {
		Runnable runnable = new Runnable() {
			
			public void run() {
				FileUtils2.showErrorDialog(getParent(), message);
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	
	}

	/*
	 * Downloads the selected file in the background
	 */
	
	protected void openSelectedItem() {
		
		// The download runs on a new thread so the Swing thread stays responsive.
		Runnable runnable = new Runnable() {
			
			public void run() {
				downloadSelectedFile();
			}
		};
		
		Thread thread = new Thread(runnable);
		thread.start();

	}

	/**
	 * Downloads the selected file into the session folder and records it with SessionManager along
	 * with the site, folder and name.
	 */
	private void downloadSelectedFile() {

		String siteToOpenIn = getSelectedSite();
		String folderToOpenIn = pathField.getText();
		String fileName = fileTable.getNameAt(fileTable.getSelectedRow());
		
		File sessionDir = SessionManager.getInstanceFor(this).getSessionDir();
		File localFile = new File(sessionDir, fileName);
		// A name such as ../x that resolves outside the session folder is logged and not
		// downloaded.
		if (!isInsideFolder(sessionDir == null ? null : sessionDir.getPath(), localFile)) {
			PerfLog.log3(PerfLog.ERROR, this, "Skipping " + fileName + ", it resolves outside of the session folder");
			return;
		}
		
		HttpClient client = new HttpClient(remotePath);
		String encodedScannedItem = clientSettings.buildRemotePath(siteToOpenIn, folderToOpenIn, fileName);
		
		try {
			
			statusWindow.showMessage(StringDecoder.decode(""));
			if (!client.downloadWithListener( localFile, encodedScannedItem, this)) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + fileName + StringDecoder.decode("") + localFile.getAbsolutePath());
			}
			SessionManager.getInstanceFor(this).recordDownload(localFile, siteToOpenIn, folderToOpenIn, fileName);
			statusWindow.showMessage("");
			
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
			showMessageAsync(StringDecoder.decode(""));
		}
	}

	
	/**
	 * Lets the user pick files, starts a new upload queue with localRoot set to the first file's
	 * folder, and continues in refreshAfterUpload; a cancelled chooser returns null and leaves the
	 * queue as it was.
	 */
	protected void chooseFilesToUpload() {
		
		File[] localSelectedFiles = FileUtils2.chooseFiles(parentContainer, null, null, 3);
		if (localSelectedFiles == null) {
			return;
		}
		localFiles  = new ArrayList<File>();
		for (int i=0; i < localSelectedFiles.length; i++) {
			if (i == 0) {
				localRoot = localSelectedFiles[i].getParentFile();
			}
			localFiles.add(localSelectedFiles[i]);
		}

		Runnable runnable = new Runnable() {
			
			public void run() {
							
				refreshAfterUpload();
							
			}
		};
		
		Thread thread = new Thread(runnable);
		thread.start();
		
	}

	/**
	 * Creates an account record (add is true) or edits one for the selected rows with command 10,
	 * then offers to open the link the reply returns. Only editing requires a selection up front;
	 * sendRequest still needs a selected row, so an add with nothing selected ends there with its
	 * message.
	 */
	private void editProperties(boolean add) {
		
		if (fileTable.getSelectedRowCount() == 0 && !add) {
			showMessageAsync(StringDecoder.decode(""));
			return;
		}
		
		AccountFormDialog dialog = new AccountFormDialog(SwingUtilities.getWindowAncestor(this), parentContainer, add);
		if (add) {
			dialog.setNoteText(clientSettings.getAccount().getAddDefaults());
		} else {
			dialog.setNoteText(clientSettings.getAccount().getEditDefaults());
		}

		// A null result means the dialog was cancelled and nothing is sent.
		AccountDetails accountRecord = dialog.getResult();
		if (accountRecord != null) {
			
			String site = getSelectedSite();
			if (site == null || site.length() == 0) {
				return;
			}

			FileUtils2.setBusy(parentContainer, true);
						
			Map<String, String> requestParams = 
				createRequestParams(10, false);			
			requestParams.put(StringDecoder.decode(""), site + StringDecoder.decode(""));
			requestParams.put(StringDecoder.decode(""), pathField.getText());

			requestParams.put(StringDecoder.decode(""), accountRecord.getName());
			requestParams.put(StringDecoder.decode(""), accountRecord.getUploadNote());
			requestParams.put(StringDecoder.decode(""), accountRecord.getPath());
			requestParams.put(StringDecoder.decode(""), accountRecord.getComment());
			requestParams.put(StringDecoder.decode(""), accountRecord.getDownloadNote());
			requestParams.put(StringDecoder.decode(""), accountRecord.isEnabled() + "");
			requestParams.put(StringDecoder.decode(""), String.valueOf(accountRecord.getExpiryDays()));
			requestParams.put(StringDecoder.decode(""), add + "");
			requestParams.put(StringDecoder.decode(""), accountRecord.isReadOnly() + "");
			requestParams.put("", accountRecord.getPassword());

			// The map built here is passed as additionalParams, so its fields are merged over
			// those sendRequest adds for the same command.
			ResponseParser jrResponse = sendRequest(10, requestParams, false);
			if (jrResponse == null) {
				return;
			}
			if (jrResponse.getStatusCode() == 10) {
				
				String statusMessage = jrResponse.getMessage();
				
				RegexUtil.firstMatch(statusMessage, StringDecoder.decode(""));
				String trackedUrl = jrResponse.getPayloadValue(StringDecoder.decode(""), StringDecoder.decode(""));
				
				
                // A reply without the expected link only shows the status message.
                if (trackedUrl == null || trackedUrl.length() <= 0) {
                    showAlert(StringDecoder.decode("") + statusMessage + StringDecoder.decode(""));
                    return;
                }
                
                PerfLog.log3(PerfLog.INFO, this, trackedUrl);
				
				String[] options = new String[] {StringDecoder.decode(""), StringDecoder.decode("")};
				String message = StringDecoder.decode("") + statusMessage + StringDecoder.decode("");
								
				// The link is opened only when the user picks the accepting option.
				if (FileUtils2.askChoice(this, StringDecoder.decode(""), message, options)) {
					FileUtils2.openFile2(trackedUrl);
				}
				
			} else {
				setStatus("");
				showMessageAsync("");
			}

		}

	}

	/*
	 * Load the children of a node that still has its placeholder child
	 */
	
	@Override
	public void treeWillExpand(TreeExpansionEvent event)
			throws ExpandVetoException {

		// Only a node that still holds its placeholder is loaded; expansion is never vetoed, and
		// the children arrive later from the background load.
		TreePath selectedPath = event.getPath();
		DefaultMutableTreeNode selectedNode = getSelectedNode(selectedPath);
		if (selectedNode == null) {
			return;
		}
				
		if (!isPlaceholderNode(selectedNode)) {
			return;
		}

		loadChildrenAsync(selectedPath);

		
	}

	/**
	 * Returns the tree node at the end of the path, or null for a null path or a component that is
	 * not a DefaultMutableTreeNode.
	 */
	private DefaultMutableTreeNode getSelectedNode(TreePath selectedPath) {
		if (selectedPath == null) {
			return null;
		}
		
		Object lastPathComponent = selectedPath.getLastPathComponent();
		if (lastPathComponent == null) {
			return null;
		}
		
		if (!(lastPathComponent instanceof DefaultMutableTreeNode)) {
			return null;
		}
		
		return (DefaultMutableTreeNode) lastPathComponent;
	}

	private void refreshSelectedPath(TreePath selectedPath) {
		
		// With no selection and no new path there is nothing to load.
		if (directoryTree.getSelectionPath() == null && selectedPath == null) {
			return;
		}
		String selectedItem = pathToString(selectedPath);
		// The folder is fetched only when the tree path differs from the path field, so selecting
		// the folder already shown does not fetch it twice.
		if (!selectedItem.equals(pathField.getText())) {
			loadAndExpand(getSelectedSite(), selectedItem, filterField.getText(), false);
		}
		
	}

	/**
	 * Downloads the selected rows into localFolder: plain files directly, and the contents of
	 * selected folders from pendingItems into matching subfolders. It stops early when cancel is
	 * requested, reports collected errors at the end and logs the run.
	 */
	protected void transferSelected(String localFolder, boolean autoRetry) {
		
		int[] selectedRows = fileTable.getSelectedRows();
		if (selectedRows == null || selectedRows.length == 0 ){
			return;
		}
		
		long totalBytes = totalSelectedSize();
		
		progress = new TransferStats();
		progress.setTotalBytes(totalBytes);
		// The file count covers the selected rows plus the files found inside selected folders.
		progress.setState(selectedRows.length + pendingItems.size());
		copyDialog.startUpdates(progress);

		boolean errorsEncountered = false;
		StringBuffer errorMessageBuffer = new StringBuffer();

		// Now download these files...
		String selectedItem = pathField.getText(); 
		StringBuffer fileNameBuffer = new StringBuffer();
		long startTime = System.currentTimeMillis(); 
		// The start is logged only for several rows or for a folder, and the end entry below is
		// written only when names were collected here.
		if ((selectedRows.length > 1) || (fileTable.isFolderAt(selectedRows[0]))) {
			
			for (int i=0; i < selectedRows.length; i++) {
				if (i == 0) {
					fileNameBuffer.append(fileTable.getNameAt(selectedRows[i]));
				} else {
					fileNameBuffer.append(StringDecoder.decode("")).append(fileTable.getNameAt(selectedRows[i]));
				}
				
			}
			
			logActivity(true, true, false, getSelectedSite(), selectedItem, fileNameBuffer.toString(), 0);
		}  
		
		for (int i=0; i < selectedRows.length && !cancelRequested; i++) {
			 
			// Folder rows are skipped because their files arrive through pendingItems.
			if (!fileTable.isFolderAt(selectedRows[i])) {
				// Each row's table size is passed as the expected byte count for that file.
				boolean isOK = transferEntry(localFolder, i, selectedItem, fileTable.getNameAt(selectedRows[i]), fileTable.getSizeBytes(selectedRows[i]), errorMessageBuffer, autoRetry);
				if (!isOK) {
					errorsEncountered = true;
				}
			} 
		
		}
		
		// Process pending items
		for (int i=0; i < pendingItems.size() && !cancelRequested; i++) {

			// Ensure that this folder exists...
			File targetFolder = new File(localFolder, (pendingItems.get(i)).relativeTo(selectedItem));
			// Each file lands in a subfolder of localFolder matching its remote path relative to
			// the current folder; a folder that would resolve outside localFolder is skipped and
			// counted as an error.
			if (!isInsideFolder(localFolder, targetFolder)) {
				PerfLog.log3(PerfLog.ERROR, this, "Skipping " + (pendingItems.get(i)).getFileName() + ", its folder resolves outside of " + localFolder);
				errorMessageBuffer.append((pendingItems.get(i)).getFileName() + "\r\n");
				errorsEncountered = true;
				continue;
			}
			if (!targetFolder.exists()) {
				// Missing local folders are created before the file is written into them.
				targetFolder.mkdirs();
			}
			
			boolean isOK = transferEntry(targetFolder.getAbsolutePath(), i, (pendingItems.get(i)).getFilePath(), (pendingItems.get(i)).getFileName(), (pendingItems.get(i)).getSize(), errorMessageBuffer, autoRetry);
			if (!isOK) {
				errorsEncountered = true;
			}
		
		}
		
		// Stop the copy progress thread...
		copyDialog.requestStop();
				
		if (errorsEncountered) {
			showMessageAsync(errorMessageBuffer.toString()); 
		}
		
		if (fileNameBuffer.length() > 1) {
			logActivity(false,
						true,
						errorsEncountered,
						getSelectedSite(), 
						selectedItem, 
						fileNameBuffer.toString(),
						System.currentTimeMillis() - startTime);
		}

	}

	
	@Override
	public boolean shouldContinue(long totalBytes, long processedBytes, int bufferSize) {
		progress.addBytes((long) bufferSize);
		return cancelRequested ? false : true; 
	}

	@Override
	public boolean accept(File localFile, long totalBytes, long processedBytes, int bufferSize, boolean success) {
		progress.addBytes(processedBytes);
		return true;
	}

	@Override
	public void onFilesDropped(Object directoryTree2, File file, int current, int total) {
		
		if (total == 1) {
			localFiles  = new ArrayList<File>();
			localRoot = file.getParentFile();
			FileUtils2.setBusy(parentContainer, true);
		}

		localFiles.add(file);
		if (current == total) {
			Runnable runnable = new Runnable() {
				
				public void run() {
								
					refreshAfterUpload();
								
				}
			};
			
			Thread thread = new Thread(runnable);
			thread.start();
		}

	}

	/**
	 * Asks the server with command 15 for the size of one remote file, so an upload can resume.
	 * Any other status, an empty listing, a non-positive size or an I/O error gives 0, and the
	 * upload then starts from the beginning.
	 */
	private long getRemoteSize(String site, String selectedItem, String displayName) {

		HttpClient client = new HttpClient(remotePath);
		Map<String, String> requestParams = createRequestParams(15, false);
		if (selectedItem == null || !selectedItem.startsWith("")) {
			selectedItem = "";
		}
		selectedItem += displayName;

        requestParams.put(StringDecoder.decode(""), site + StringDecoder.decode(""));
        requestParams.put(StringDecoder.decode(""), selectedItem == null ? "" : selectedItem);

		try {
			
			String reply = client.postFormTextWithCharset(clientSettings.getUrl(true), requestParams, "");
			
			PerfLog.log3(PerfLog.DEBUG, this, reply);
			ResponseParser jResponse = new ResponseParser(reply);
			if (jResponse.getStatusCode() == 15) {
				List<FileItem> filesList = jResponse.getFileEntries();
				if (filesList.size() < 1) {
					return 0;
				}
				long size = filesList.get(0).getSize();
				if (size > 0) {
					return size;
				}
			} 

		} catch (IOException ioe) {

			return 0;
		}
		return 0;
	}

	/**
	 * All toolbar fields share a height of 22 pixels; only their widths differ.
	 */
	private void applyFieldSizes() {
		
		int h = 22;
		siteCombo.setPreferredSize(new Dimension(150, h));
		pathField.setPreferredSize(new Dimension(200, h));
		filterField.setPreferredSize(new Dimension(50, h));
		
	}

	/**
	 * Deletes the selected rows with command 9 without an immediate reload, then acts on the reply
	 * message: reload, show the payload and reload, or ask for confirmation and send command 9
	 * again with an extra field and a reload. Declining the confirmation sends nothing more.
	 */
	private void deleteSelected() {

		ResponseParser response = sendRequest(9, null, false);
		if (response == null) {
			return;
		}
		
		if (response.getMessage().equalsIgnoreCase(StringDecoder.decode(""))){
			reloadCurrentFolder();
		} else if (response.getMessage().equalsIgnoreCase(StringDecoder.decode(""))) {
			String payload = response.getPayload();
			showMessageAsync(payload);
			reloadCurrentFolder();
		} else if (response.getMessage().equalsIgnoreCase(StringDecoder.decode(""))) {
			if (FileUtils2.confirm(parentContainer, StringDecoder.decode(""))) {
                Map<String,String> params = new HashMap<String, String>();
                params.put(StringDecoder.decode(""), StringDecoder.decode(""));
                sendRequest(9, params, true);
				return;
			} 
		}
	}
	
	/**
	 * Builds the toolbar with the site combo, path field and filter field; Enter in either field
	 * reloads the folder.
	 */
	private JPanel buildToolbar() {
		
		siteCombo.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				
				// Clear the tree before loading the newly selected site
				if (rootNode != null) {
					rootNode.removeAllChildren();
				}				
				
				loadAndExpand(getSelectedSite(), "", "", false);
			}
		});
		
		pathField.addKeyListener(new KeyAdapter() {
			
			public void keyTyped(KeyEvent event) {
				if (event.getKeyChar() == KeyEvent.VK_ENTER) {
					reloadCurrentFolder();
				}
			}
		});
		
		filterField.addKeyListener(new KeyAdapter() {
			
			public void keyTyped(KeyEvent event) {
				if (event.getKeyChar() == KeyEvent.VK_ENTER) {
					reloadCurrentFolder();
				}
			}
		});
		
		JPanel gettersPane = new JPanel();
		gettersPane.add(new JLabel(StringDecoder.decode("")));
		gettersPane.add(siteCombo);
		gettersPane.add(pathField);
		gettersPane.add(filterField);
		gettersPane.setBorder(new EtchedBorder());
		gettersPane.setLayout(toolbarLayout);

		return gettersPane;

	}

	/**
	 * Prepares a download on the worker thread from showUploadProgress: it replaces any old
	 * dialog, collects the files inside selected folders into pendingItems, and opens the dialog
	 * on the Swing thread with the number of selected rows plus found files.
	 */
	private void startTransfers() {

		if (copyDialog != null) {
			copyDialog.dispose();
		}
		copyDialog = new CopyProgressDialog(SwingUtilities.getWindowAncestor(this), parentContainer, this, true, clientSettings == null ? null : clientSettings.getUrl(false));
		copyDialog.setIconVisible(sslMode);

		boolean recordExists = false;
		
		// Cleared so that files from an earlier run are not downloaded again.
		pendingItems.clear();

		final int count = fileTable.getSelectedRowCount();
		int[] selectedRows = fileTable.getSelectedRows();
		for (int i=0; i < selectedRows.length; i++) {
			// A fresh PreferenceStore value for any selected name sets the dialog's copy flag.
			if (PreferenceStore.getInstance().isValueFresh(fileTable.getNameAt(selectedRows[i]), clientSettings.getUrl(false), false)) {
				recordExists = true;
			}
			if (fileTable.isFolderAt(selectedRows[i])) {
				loadFolderContents(getSelectedSite(), pathField.getText(), fileTable.getNameAt(selectedRows[i]));
			}
		}
		
		final boolean isCopyFinal = recordExists;
		Runnable runnable = new Runnable() {
			
			public void run() {
				copyDialog.showDialog(count + pendingItems.size(), isCopyFinal);
			}
		};
		
		statusWindow.showMessage("");
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
		
	}

	/**
	 * Needs exactly one selected row; it sends command 6 with the site, folder and name, and
	 * reloads the folder on success.
	 */
	protected void openRemoteFile() {
		
		if (fileTable.getSelectedRowCount() != 1) {
			showMessageAsync(StringDecoder.decode(""));
			return;
		}

		int selectedRow = fileTable.getSelectedRow();
		String selectedFile = fileTable.getNameAt(selectedRow);
		String site = getSelectedSite();
		if (site == null || site.length() == 0) {
			return;
		}
		
		FileUtils2.setBusy(parentContainer, true);

		HttpClient client = new HttpClient(remotePath);
		Map<String, String> requestParams = 
			createRequestParams(6, false);
        requestParams.put(StringDecoder.decode(""), site + StringDecoder.decode(""));
        requestParams.put(StringDecoder.decode(""), pathField.getText());
        requestParams.put(StringDecoder.decode(""), selectedFile);

		try {
			String reply = client.postFormTextWithCharset(clientSettings.getUrl(true), requestParams, "");
			
			PerfLog.log3(PerfLog.DEBUG, this, reply);
			ResponseParser jResponse = new ResponseParser(reply);
			if (jResponse.getStatusCode() == 6) {
				reloadCurrentFolder();
			} else {
				setStatus("");
				showMessageAsync("");
			}	
				
		} catch (IOException ioe) {
			setStatus("");
			showMessageAsync(StringDecoder.decode("") + ioe.getMessage());
			return;
		}
		
	}
    
    /**
     * Builds the context menu for the file table. The download, edit and toggle items and the view
     * submenu are kept in fields because updateMenuState changes them each time the menu opens;
     * the other items are local.
     */
    private void buildPopupMenu() {
		
		popupMenu = new JPopupMenu();
		
		// These three icons are only preloaded into IconCache; no item is attached to them.
		loadMenuIcon(null, StringDecoder.decode(""));
		loadMenuIcon(null, StringDecoder.decode(""));
		loadMenuIcon(null, StringDecoder.decode(""));
		
		downloadMenuItem = new JMenuItem(StringDecoder.decode(""));
		loadMenuIcon(downloadMenuItem, StringDecoder.decode(""));
		downloadMenuItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				renameSelected();
			}
		});

		
		JMenuItem uploadFilesMenuItem = new JMenuItem(StringDecoder.decode(""));
		loadMenuIcon(uploadFilesMenuItem, StringDecoder.decode(""));
		uploadFilesMenuItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				showUploadProgress();
			}
		});
		
		JMenuItem uploadWithQueueMenuItem = new JMenuItem(StringDecoder.decode(""));
		loadMenuIcon(uploadWithQueueMenuItem, StringDecoder.decode(""));
		uploadWithQueueMenuItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				chooseFilesToUpload();
			}
		});

		editMenuItem = new JMenuItem(StringDecoder.decode(""));
		loadMenuIcon(editMenuItem, StringDecoder.decode(""));
		editMenuItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				openSelectedItem();
			}
		});

		toggleMenuItem = new JMenuItem("");
		loadMenuIcon(toggleMenuItem, StringDecoder.decode(""));
		toggleMenuItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				
				String currentValue = toggleMenuItem.getText();
				// The text set by updateMenuState decides whether toggleHidden sends command 21 or
				// 22.
				toggleHidden(currentValue.equals(""));
			}
		});
	
		JMenuItem copyToMenuItem = new JMenuItem(StringDecoder.decode(""));
		loadMenuIcon(copyToMenuItem, StringDecoder.decode(""));
		copyToMenuItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				requestCopy();
			}
		});
	
		JMenuItem moveToMenuItem = new JMenuItem(StringDecoder.decode(""));
		loadMenuIcon(moveToMenuItem, StringDecoder.decode(""));
		moveToMenuItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				openRemoteFile();
			}
		});

		JMenuItem viewPropertiesMenuItem = new JMenuItem(StringDecoder.decode(""));
	
		JMenuItem editPropertiesMenuItem = new JMenuItem(StringDecoder.decode(""));

		viewMenu = new JMenu(StringDecoder.decode(""));
		viewMenu.add(viewPropertiesMenuItem);
		viewMenu.add(editPropertiesMenuItem);

		viewPropertiesMenuItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				editProperties(false);
			}
		});
		
		editPropertiesMenuItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				editProperties(true);
			}
		});

		JMenuItem newFolderMenuItem = new JMenuItem(StringDecoder.decode(""));
		loadMenuIcon(newFolderMenuItem, StringDecoder.decode(""));
		newFolderMenuItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				createDirectory();
			}
		});

		JMenuItem pasteMenuItem = new JMenuItem(StringDecoder.decode(""));
		loadMenuIcon(pasteMenuItem, StringDecoder.decode(""));
		pasteMenuItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				copySelected();
			}
		});

		JMenuItem cutMenuItem = new JMenuItem(StringDecoder.decode(""));
		loadMenuIcon(cutMenuItem, StringDecoder.decode(""));
		cutMenuItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				deleteSelected();
			}
		});
		
		JMenuItem addTtoGroupMenuItem = new JMenuItem(StringDecoder.decode(""));
		loadMenuIcon(addTtoGroupMenuItem, StringDecoder.decode(""));
		addTtoGroupMenuItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				requestNewItem();
			}
		});
		
		JMenuItem removeFromGroupMenuItem = new JMenuItem(StringDecoder.decode(""));
		loadMenuIcon(removeFromGroupMenuItem, StringDecoder.decode(""));
		removeFromGroupMenuItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				changeAttributes();
			}
		});
		

		JMenuItem addToBasketMenuItem = new JMenuItem(StringDecoder.decode(""));
		loadMenuIcon(addToBasketMenuItem, StringDecoder.decode(""));
		addToBasketMenuItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				confirmAction();
			}
		});
		
		JMenuItem removeFromBasketMenuItem = new JMenuItem(StringDecoder.decode(""));
		loadMenuIcon(removeFromBasketMenuItem, StringDecoder.decode(""));
		removeFromBasketMenuItem.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				reloadCurrentFolder();
			}
		});

		popupMenu.add(downloadMenuItem);
		popupMenu.add(uploadWithQueueMenuItem);
		popupMenu.add(uploadFilesMenuItem);
		popupMenu.add(editMenuItem);
		popupMenu.add(toggleMenuItem);
		popupMenu.addSeparator();
		popupMenu.add(copyToMenuItem);
		popupMenu.add(moveToMenuItem);
		popupMenu.addSeparator();
		popupMenu.add(viewMenu);
		// The table gets the menu object before the rest of the items are added; items added later
		// still appear because the same menu is shown.
		fileTable.setComponentPopupMenu(popupMenu);
		
		popupMenu.addSeparator();

		popupMenu.add(newFolderMenuItem);
		popupMenu.add(pasteMenuItem);
		popupMenu.add(cutMenuItem);
		
		popupMenu.addSeparator();
		popupMenu.add(addTtoGroupMenuItem);
		popupMenu.add(removeFromGroupMenuItem);
		popupMenu.add(addToBasketMenuItem);
		
		popupMenu.addSeparator();
		popupMenu.add(removeFromBasketMenuItem);
		
		// Only the opening event is used, to refresh item states just before display.
		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			
			public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
				updateMenuState(event);
				
			}
			
			public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
				
			}
			
			public void popupMenuCanceled(PopupMenuEvent event) {
				
			}
		});
	
	}

	/**
	 * Sends command 14 on the selected rows, with a reload, only after the user confirms.
	 */
	private void confirmAction() {
		if (FileUtils2.confirm(parentContainer, StringDecoder.decode(""))) {
			sendRequest(14, null, true);
		}
	}
	
	/**
	 * Sends the entered value as command 12 with a folder reload.
	 */
	private void requestNewItem() {
		String prompt = FileUtils2.showInputDialog(parentContainer, StringDecoder.decode(""), "");
		Map<String,String> params = new HashMap<String,String>();
		params.put(StringDecoder.decode(""), prompt);
		sendRequest(12, params, true);
	}

	/**
	 * Loads the session in the background after initialize: icon renderer and icons, the site
	 * list, the account settings, then the first site and the transfer service lookup. A notice
	 * from the server appears only when a system property has the expected value.
	 */
	public void initializeSession() {

		Runnable runnable = new Runnable() {
			
			public void run() {
				buildIconRenderer();
				prefetchIcons();
				loadDirectory();
				loadSettings();
				// Selecting index 0 fires the combo's action listener, which lists that site's
				// root folder; loadDirectory must have filled the sites first.
				if (siteCombo.getModel().getSize() > 0) {
					siteCombo.setSelectedIndex(0);
				}
				
				checkServerPort();
				
				String itemToShow = System.getProperty(StringDecoder.decode(""), "");
				if (itemToShow.equals(StringDecoder.decode(""))){
					showServerNotice();
				}
				
			}
		};
		
		setStatus(StringDecoder.decode(""));
			
		Thread thread = new Thread(runnable);
		thread.start();		
	}

}
