/*
 * Builds one row of a directory listing from a File, after checking that the key and client key
 * resolve to a registered TrackedItem. Directories get a link built from the listing index and the
 * URL-encoded name. Files get a link holding their path relative to the item's root with the key
 * in front, which is byte-encoded and then URL-encoded. The getters and toHtml render the stored
 * name, size or type, and modification time.
 */
package com.velronia.wefmanager.branding;

import com.velronia.errors.ServiceException;
import com.velronia.util.ByteCodec;
import com.velronia.util.FileUtils2;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.catalog.TrackedItem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class FileListing {

	private String href;
	private String name;
	private long lastModified;
	private String sizeText;
	private boolean directory;

	public boolean isDirectory() {
		return directory;
	}

	public String getSizeOrType() {
		if (directory) {
			return "Folder";
		}
		return sizeText;
	}

	/**
	 * Null and empty input are returned unchanged, and if UTF-8 encoding is unavailable the
	 * original string is returned instead of an error.
	 */
	private String urlEncode(String original) {
		if (original == null || original.length() == 0) {
			return original;
		}
		try {
			return URLEncoder.encode(original, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return original;
		}
	}

	public FileListing(HttpServletRequest request, File file, String key, int index, String clientKey) throws ServiceException {

		TrackedItem trackedItem = ItemRegistry.getInstance().findItem(key, clientKey);
		// A failed lookup aborts construction before any file attributes are read.
		if (trackedItem == null) {
			throw new ServiceException(StringDecoder.decode(""));
		}

		this.name = file.getName();
		this.sizeText = FileUtils2.formatSize(file.length());
		this.directory = file.isDirectory();
		this.lastModified = file.lastModified();

		if (this.directory) {
			href = StringDecoder.decode("") + index + StringDecoder.decode("") + urlEncode(name) + StringDecoder.decode("");
		} else {

			String absolutePath = file.getAbsolutePath();

			// Replaces the root path prefix with the key; for example, root /srv/share, file
			// /srv/share/a/b.txt and key K give K/a/b.txt. The file must lie under the root path,
			// or substring can throw.
			String newPath = key + absolutePath.substring(trackedItem.getRootPath().length());
			// The relative path is turned into UTF-8 bytes and passed through ByteCodec before URL
			// encoding, so the link carries only the encoded form.
			newPath = new String(ByteCodec.encode(newPath.getBytes(Charset.forName("UTF-8"))));
			try {
				newPath = URLEncoder.encode(newPath, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Do nothing
			}

			href = StringDecoder.decode("") + newPath;
		}

	}

	public void setSizeText(String sizeText) {
		this.sizeText = sizeText;
	}

	public String toHtml() {
		// The name is HTML-escaped before it is inserted, while href goes in as it was already
		// encoded in the constructor.
		return StringDecoder.decode("") + href + StringDecoder.decode("") + StringEscapeUtils.escapeHtml(name) + StringDecoder.decode("");
	}

	public void setName(String newName) {
		this.name = newName;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	/**
	 * Pass true when the name is written into HTML and false for plain-text use.
	 */
	public String getDisplayName(boolean htmlEncode) {
		if (htmlEncode) {
			return StringEscapeUtils.escapeHtml(name);
		} else {
			return name;
		}
	}

	public String getHref() {
		return href;
	}

	public String getModifiedTime() {
		return FileUtils2.formatTime(lastModified);
	}
}
