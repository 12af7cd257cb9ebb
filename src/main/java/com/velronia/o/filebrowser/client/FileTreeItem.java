/*
 * Tree entry with a loaded flag, false by default, that the dialog checks so a folder's contents
 * are requested only while it is still unloaded.
 */
package com.velronia.o.filebrowser.client;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;

public class FileTreeItem extends TreeItem {
	
	private boolean loaded = false;

	public FileTreeItem(Widget main) {
		super(main);
	}

	public FileTreeItem(SafeHtml main) {
		super(main);
	}

	public FileTreeItem() {
		super(); 
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	
}
