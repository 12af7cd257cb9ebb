/*
 * Base for named items that carry a byte size, where subclasses supply a kind string and an
 * ItemKind object. Identity through equals and hashCode depends only on the name, while ordering
 * depends only on the size, largest first.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils2;

public abstract class FileItem implements Comparable<FileItem> {

	protected long size;
	protected String name;

	public FileItem(String name, long systemeName) {
		this.name = name;
		this.size = systemeName;
	}
	
	@Override
	public int compareTo(FileItem o) {
		// The arguments are swapped so that sorting gives descending size; for example, sizes 10
		// and 50 sort as 50 then 10.
		return Long.compare(o.size, size);
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
	
	 public abstract String getKind();

	 public void setSize(long size) {
		this.size = size;
	}

	 public abstract ItemKind createCursor();
	 
	 @Override
	public boolean equals(Object obj) {
		if ( obj instanceof FileItem) {
			return name.equals(((FileItem) obj).name);
		}
		return false;
	}
  
	public void setName(String name) {
		this.name = name;
	}
	
	public String getSizeText() {
		return FileUtils2.formatSize(size);
	}
	
	public long getSize() {
		return size;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Adds to the current size instead of replacing it, as setSize does; for example, 100 plus 20
	 * gives 120.
	 */
	public void addSize(long size) {
		this.size += size;
	}
}
