/*
 * A file item whose cursor kind is ENCODED and whose kind string ends with its name URL-encoded as
 * UTF-8.
 */
package com.velronia.wefmanager.recyclebin;

import com.velronia.wefmanager.branding.FileItem;
import com.velronia.wefmanager.branding.ItemKind;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EncodedNameEntry extends FileItem {
	@Override
	public String getKind () {
		String ret = this.name;
		// If UTF-8 were reported unsupported, the exception is swallowed and ret keeps the raw,
		// unencoded name.
		try {
			ret = URLEncoder.encode (ret, "UTF-8");
		}  catch (UnsupportedEncodingException e) {		
		}
		return unnamed.A.F("") + ret;
	}
	
	public EncodedNameEntry(String name, long size) {
		super(name, size);
	}
	
	@Override
	public ItemKind createCursor() {
		return ItemKind.ENCODED;
	}
}
