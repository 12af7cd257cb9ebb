/*
 * Browser-side dialog that fills a text box with a server path chosen from a lazily loaded folder
 * tree. onModuleLoad places the text box and an open button on the page, and each button click
 * builds a modal dialog whose tree starts with the server's roots. Selecting a folder that is not
 * yet loaded asks the service for its subfolders and then, if the page carries the hidden field,
 * for its files, hanging the names beneath the selected item. getItemPath rebuilds a full path by
 * joining item texts with the separator fetched at load time, and OK copies that path into the
 * text box.
 */
package com.velronia.o.filebrowser.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;

import unnamed.StringDecoder;

/**
 * Entry point classes define <code>onModuleLoad()</code>.
 */
public class OpenFileDialog implements EntryPoint {
	
	/**
	 * Asynchronous proxy made by GWT deferred binding; every server call goes through it and
	 * answers later in a callback.
	 */
	private final OpenFileServiceAsync service = GWT.create(OpenFileService.class);
	/**
	 * Set once in onModuleLoad; when false, loadFiles returns at once, so the tree shows folders
	 * only.
	 */
	private boolean hiddenFieldPresent;
	/**
	 * Replaced each time a dialog is built; addTreeItem adds top-level items to whichever tree is
	 * current.
	 */
	private Tree tree;
	/**
	 * Built on the first showStatus call and reused afterwards.
	 */
	private PopupPanel statusPopup = null;
	private Label statusLabel = new Label(StringDecoder.decode(""));
	/**
	 * Filled asynchronously by loadPathSeparator; getItemPath uses whatever value it holds when
	 * called.
	 */
	private String pathSeparator = "";
	/**
	 * Passed to listFiles; nothing here changes it, and the server lists every file when the
	 * filter is empty.
	 */
	private String fileFilter = "";
	
	private TextBox pathBox;
	private Button openButton;

	/**
	 * Last item picked in the tree; the directory and file callbacks attach their results under
	 * the value it holds when each reply arrives.
	 */
	private TreeItem selectedItem = null;

	
	public OpenFileDialog() {
	}
	
	/**
	 * By default, we will assume that the hidden field hasn't been defined. If we set it to true then
	 * we will load files when a directory is selected on the tree.
	 */
	private boolean checkHiddenField() {
		Element e = DOM.getElementById(StringDecoder.decode(""));
		if (e != null) {
			// Wrapping the existing element lets the Hidden widget's getValue read that element's
			// value; an absent element gives false.
			HiddenField f = new HiddenField(e);
			if (f.getValue() != null) {
				// Then the hidden field is considered set up, and files are listed when a folder is selected
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * This method is called immediately after the module class has been loaded.
	 */
	@Override
	public void onModuleLoad() {

		openButton			= new Button (StringDecoder.decode(""));
        pathBox  			= new TextBox ();
        pathBox.setText("");
        
        // An element on the host page may carry a starting path in an attribute; when the
        // attribute is there, its value replaces the empty text.
        Element idField = DOM.getElementById(StringDecoder.decode(""));
        if (idField != null) {
        	// Look if the id has a default value
        	String id = idField.getAttribute(StringDecoder.decode(""));
        	if (id != null) {
        		// then it has a pre-populated path
        		pathBox.setText(id);
        	}
        }
        
        
        pathBox.setStyleName(StringDecoder.decode(""));
        pathBox.setName(StringDecoder.decode(""));
		openButton.setStyleName(StringDecoder.decode(""));
		openButton.setTitle(StringDecoder.decode(""));
        
		// The separator request is started early and does not block, so the reply can arrive
		// before the user picks a path.
		this.loadPathSeparator();
		
        RootPanel.get("").add(pathBox);
        RootPanel.get(StringDecoder.decode("")).add(openButton);
        pathBox.setFocus(true);
        
        // Checked only here, so the hidden field must already be on the page when the module
        // loads.
        hiddenFieldPresent = checkHiddenField();
        
        openButton.setTitle(StringDecoder.decode(""));
        
        openButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent arg0) {
				// Keeps the browser from running its own default action for the click.
				arg0.preventDefault();
				// A new dialog and tree are built on every click, so the roots are fetched again
				// each time.
				DialogBox dialogBox = createFileDialog(pathBox.getText());
				dialogBox.showRelativeTo(openButton);
			}
		});
        
	}
	
	/**
	 * Loads the children of selectedItem: subfolders first, then its files through loadFiles, with
	 * the status popup shown in the meantime.
	 */
	private void expandSelectedFolder() {
		if (selectedItem == null) {
			Window.alert(StringDecoder.decode(""));
			return;
		}
		
		showStatus(StringDecoder.decode(""));		
		
		// Get the full path
		final String path = this.getItemPath(selectedItem);
		
		service.listDirectories(path, new AsyncCallback<String[]>() {
			public void onFailure(Throwable caught) {
				showError(caught.getMessage());
			}
	
			@Override
			public void onSuccess(String[] result) {
				// The server answers null when its checker refuses the path or the path does not
				// exist; the status popup is cleared after the alert.
				if (result == null) {
					Window.alert(StringDecoder.decode(""));
					showStatus("");
					return;
				}
				// j=++i sets j to the new i, so both step through 0, 1, 2 together and each name
				// becomes a folder item in server order.
				for (int i=0, j=0; i<result.length; j=++i) {
					addTreeItem(selectedItem, result[j], false);
				}
				// Files are requested only after the subfolders are added, so folders come before
				// files under the item.
				loadFiles(path, fileFilter);
				showStatus("");
			}
		}); 

	}
	
	/**
	 * Creates one tree entry whose HTML wraps the escaped name in fixed markup chosen by kind; a
	 * null parent makes it a top-level entry of the current tree.
	 */
	private void addTreeItem(TreeItem parent, String text, boolean isFile) {
		SafeHtmlBuilder bdr = new SafeHtmlBuilder();
		FileTreeItem item = null;
		if (isFile) {
			bdr.appendHtmlConstant(StringDecoder.decode(""));
			// Escaping keeps a name that contains markup characters from being read as HTML.
			bdr.appendEscaped(text);
			bdr.appendHtmlConstant(StringDecoder.decode(""));
			item = new FileTreeItem(bdr.toSafeHtml());
			// Files start as loaded, so selecting one never triggers a directory request.
			item.setLoaded(true);
		} else {
			bdr.appendHtmlConstant(StringDecoder.decode(""));
			bdr.appendEscaped(text);
			bdr.appendHtmlConstant(StringDecoder.decode(""));
			item = new FileTreeItem(bdr.toSafeHtml());
			// Folders start unloaded, which makes the selection handler fetch their contents.
			item.setLoaded(false);
		}
		if (parent == null) {
			tree.addItem(item);
		} else {
			parent.addItem(item);
		}
	}
	
	private Tree createTree() {
		tree  = new Tree();
		tree.addStyleName(StringDecoder.decode(""));
		
		tree.addSelectionHandler(new SelectionHandler<TreeItem>() {
			@Override
			public void onSelection(SelectionEvent<TreeItem> arg0) {
				// Selecting the same item again does nothing; only a change of selection can
				// trigger loading.
				if (arg0.getSelectedItem() != selectedItem) {
					selectedItem = arg0.getSelectedItem();
					// Make sure that the files have been loaded
					if (selectedItem instanceof FileTreeItem) {
						if (((FileTreeItem) selectedItem).isLoaded() == false) {
							expandSelectedFolder();
						}
					} else {
						expandSelectedFolder();
					}
				}
			}
		});

		// The roots arrive asynchronously, so the tree is returned empty and filled later by the
		// callback.
		loadRoots();
		return tree;
	}
	
	
	/**
	 * Builds a modal dialog that does not auto-hide, with the tree in a scroll panel above OK and
	 * Cancel; the caller positions and shows it.
	 */
	private DialogBox createFileDialog(String path) {
        // Create a dialog box and set the caption text
        final DialogBox dialogBox = new DialogBox(false, true);
        DockPanel dialogContents = new DockPanel();

        ScrollPanel scrollPanel = new ScrollPanel();        
        final FlowPanel panelButton = new FlowPanel();
        final Button        okButton 		= new Button(StringDecoder.decode(""));
        final Button        cancelButton 	= new Button(StringDecoder.decode(""));
        
        // createTree already assigns the field, so this stores the same instance again.
        tree = createTree();

        // Sets the styles
        dialogBox.setStyleName(StringDecoder.decode(""));
        scrollPanel.setStyleName(StringDecoder.decode(""));
        okButton.setStyleName(StringDecoder.decode(""));
        cancelButton.setStyleName(StringDecoder.decode(""));
        panelButton.setStyleName(StringDecoder.decode(""));
        
        scrollPanel.add(tree);
        
        panelButton.add(okButton);
        panelButton.add(cancelButton);

        dialogContents.add(scrollPanel, DockPanel.NORTH);
        dialogContents.add(panelButton, DockPanel.SOUTH);
        
        dialogBox.setText(StringDecoder.decode(""));
        dialogBox.setWidget(dialogContents);

        // Add a handler to close the DialogBox
        okButton.addClickHandler(new ClickHandler() {
          public void onClick(ClickEvent event) {
        	  // Pressing OK with nothing selected keeps the dialog open.
        	  if (selectedItem == null) {
        		  Window.alert(StringDecoder.decode(""));
        		  return;
        	  }
        	  // The chosen path can be a folder or, when files are listed, a file.
        	  pathBox.setText(getItemPath(selectedItem));
              dialogBox.hide();
          }
        });
        
        cancelButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent arg0) {
				dialogBox.hide();
			}
        	
        });
        
        return dialogBox;
	}
	
	/**
	 * Adds file entries under selectedItem for path, filtered on the server when the filter is
	 * non-empty; this is skipped unless the hidden field was found.
	 */
	private void loadFiles(String path, String filter) {
		if (hiddenFieldPresent == false) {
			// do not load files if the hidden field is not specified
			return;
		}
		service.listFiles(path, filter, new AsyncCallback<String[]>() {
			public void onFailure(Throwable caught) {
				showError(caught.getMessage());
			}
	
			@Override
			public void onSuccess(String[] result) {
				if (result == null) {
					Window.alert(StringDecoder.decode(""));
					showStatus("");
					return;
				}
				for (int i=0, j=0; i<result.length; j=++i) {
					addTreeItem(selectedItem, result[j], true);
				}
				showStatus("");
			}
		}); 
	}
	
	/**
	 * Builds the path by recursion from the root item, whose text is a root's absolute path, and
	 * adds a separator only when the parent's path lacks a trailing one. With "/" as separator,
	 * root "/" plus "home" gives "/home", and adding "user" then gives "/home/user".
	 */
	private String getItemPath(TreeItem item) {
		if (item.getParentItem() == null) {
			return item.getText();
		} else {
			String value = getItemPath(item.getParentItem());
			if (value.endsWith(pathSeparator) == false) {
				value += pathSeparator + item.getText();
			} else {
				value += item.getText();
			}
			return value;
		}
	}
	
	private void showError(String message) {
		// Writes the message to standard output and also shows it to the user in an alert.
		System.out.println(message);
		Window.alert(message);		
	}
	
	private void loadPathSeparator() {
		service.getPathSeparator(new AsyncCallback<String>() {

			@Override
			public void onSuccess(String result) {
				// A null reply keeps the current separator.
				if (result != null) {
					pathSeparator = result;
				}
			}
			
			@Override
			public void onFailure(Throwable caught) {
				showError(caught.getMessage());				
			}
		});
	}
	
	private void loadRoots() {
		showStatus(StringDecoder.decode(""));		
		service.listRoots(new AsyncCallback<String[]>() {
			public void onFailure(Throwable caught) {
				showError(caught.getMessage());
			}

			@Override
			public void onSuccess(String[] result) {
				// Each root's absolute path becomes a top-level folder item; a null reply leaves
				// the tree empty but still clears the status.
				if (result != null) {
					for (int i=0, j=0; i<result.length; j=++i) {
						addTreeItem(null, result[j], false);
					}
				}
				showStatus("");
			}
		});
	}

	
	/**
	 * Shows a centred modal popup with an image and the given text, or hides it when the text is
	 * empty; only the label text changes between calls.
	 */
	private void showStatus(String status) {
		if (statusPopup == null) {
			statusPopup = new PopupPanel(false, true);
			Grid table = new Grid(1,2);
			table.setWidget(0, 0, new Image(StringDecoder.decode("")));
			table.setWidget(0, 1, statusLabel);
			statusPopup.setWidget(table);
		}
		
		if (status.isEmpty()) {
			statusPopup.hide();
			return; // nothing to show really
		}
		
		statusLabel.setText(status);

		// setPopupPositionAndShow measures the popup before placing it, so offsetWidth and
		// offsetHeight hold its real size.
		statusPopup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
			@Override
			public void setPosition(int offsetWidth, int offsetHeight) {
				// Centres the popup: a 1000 by 800 window and a 200 by 40 popup give left 400 and
				// top 380.
				int left = (Window.getClientWidth() - offsetWidth) / 2;
				int top  = (Window.getClientHeight() - offsetHeight) / 2;
				statusPopup.setPopupPosition(left, top);
			}
		});
	}

}
