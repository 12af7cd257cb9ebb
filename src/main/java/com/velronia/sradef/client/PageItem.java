/*
 * A plain holder for one page's title, id, level and position. InsertImageDialog reads only the
 * title, using it as both the label and the value of its picker.
 */
package com.velronia.sradef.client;

public class PageItem {
	private String title;
	private int pageId;
	private int level;
	private int position;

	public void setPosition(int position) {
		this.position = position;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPageId(int pageId) {
		this.pageId = pageId;
	}

	public int getPageId() {
		return pageId;
	}

	public int getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}
}
