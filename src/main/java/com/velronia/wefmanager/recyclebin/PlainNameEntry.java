/*
 * A file item whose cursor kind is PLAIN and whose kind string ends with the name exactly as
 * given, with no encoding.
 */
package com.velronia.wefmanager.recyclebin;

import com.velronia.wefmanager.branding.FileItem;
import com.velronia.wefmanager.branding.ItemKind;

public class PlainNameEntry extends FileItem {

	public PlainNameEntry (String fileLocalPath, long fileSize) {
		super (fileLocalPath, fileSize);
	}

	@Override
	public String getKind () {
		return unnamed.A.F("") + name;
	}

	@Override
	public ItemKind createCursor() {
		
		return ItemKind.PLAIN;
	}
}
