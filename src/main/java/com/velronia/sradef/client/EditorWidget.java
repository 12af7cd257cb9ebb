/*
 * Wraps a RichTextArea and a toolbar in a vertical panel, and exposes the editor's HTML through
 * getContent and setContent. While the panel is built, it reads a base string from a hidden
 * element on the host page and hands it to the toolbar. The string stays empty when the element or
 * its value is missing.
 */
package com.velronia.sradef.client;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.RichTextArea;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import unnamed.StringDecoder;

public class EditorWidget extends Composite {

	public String getContent() {
		return editor.getHTML();
	}

	private RichTextArea editor;

	public void refresh() {
	}

	public EditorWidget() {
		Widget widget = buildPanel();
		widget.setHeight(StringDecoder.decode(""));
		initWidget(widget);
	}

	public void setContent(String html) {
		editor.setHTML(html);
	}

	private Widget buildPanel() {
		String strBase = EMPTY;
		Element element;
		BoundHidden boundElem = null;
		// The assignments inside the condition run in order, so the wrapper is only built when the
		// element exists, and its value is only read when the wrapper is not null.
		if ((element = DOM.getElementById(StringDecoder.decode(""))) != null
				&& (boundElem = new BoundHidden(element)).getValue() != null)
			strBase = boundElem.getValue();

		// The editor must exist before the toolbar is built, because the toolbar is given the
		// editor.
		editor = new RichTextArea();
		EditorToolbar toolbar = new EditorToolbar(editor, strBase);

		editor.setStyleName(StringDecoder.decode(""));
		VerticalPanel panel = new VerticalPanel();
		panel.add(toolbar);
		panel.add(editor);
		panel.setWidth(StringDecoder.decode(""));
		panel.setCellVerticalAlignment(editor, HasVerticalAlignment.ALIGN_TOP);
		return panel;
	}

	private static final String EMPTY = "";
}
