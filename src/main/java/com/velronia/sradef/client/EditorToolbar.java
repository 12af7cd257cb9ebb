/*
 * A row of buttons above a rich-text area applies formatting to it through the area's Formatter.
 * Each button is built during field initialization with this toolbar as its click handler. The
 * single onClick compares the event source with each button field and makes the matching Formatter
 * call. The link button first asks the user for a URL, and the image button opens an
 * InsertImageDialog with the editor and base URL.
 */
package com.velronia.sradef.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.RichTextArea;

import java.util.ArrayList;

/**
 * The formatting buttons above the page editor's rich-text area.
 */
public class EditorToolbar extends Composite implements ClickHandler {

	private final RichTextArea editor;
	private final String baseUrl;
	/**
	 * Taken once from the editor in the constructor; every button click after that goes through
	 * this same Formatter.
	 */
	private final RichTextArea.Formatter formatter;
	/**
	 * Must stay above the button fields: Java runs field initializers in textual order, so add()
	 * needs panel already set or it throws NullPointerException. The field order also sets the
	 * buttons' left-to-right order.
	 */
	private final HorizontalPanel panel = new HorizontalPanel();
	private final Button bold = add("B");
	private final Button italic = add("I");
	private final Button underline = add("U");
	private final Button orderedList = add("1.");
	private final Button unorderedList = add("*");
	private final Button link = add("Link");
	private final Button unlink = add("Unlink");
	private final Button image = add("Image");
	private final Button removeFormat = add("Clear");

	public EditorToolbar(RichTextArea editor, String baseUrl) {
		this.editor = editor;
		this.baseUrl = baseUrl;
		this.formatter = editor.getFormatter();
		initWidget(panel);
	}

	/**
	 * Registers this toolbar as the button's click handler, then appends the button to the panel.
	 */
	private Button add(String label) {
		Button b = new Button(label, this);
		panel.add(b);
		return b;
	}

	public void onClick(ClickEvent event) {
		// Buttons are matched by identity, and a source matching no field does nothing.
		Object source = event.getSource();
		if (source == bold) {
			formatter.toggleBold();
		} else if (source == italic) {
			formatter.toggleItalic();
		} else if (source == underline) {
			formatter.toggleUnderline();
		} else if (source == orderedList) {
			formatter.insertOrderedList();
		} else if (source == unorderedList) {
			formatter.insertUnorderedList();
		} else if (source == link) {
			String url = Window.prompt("URL", "http://");
			// Window.prompt returns null when the user cancels, so no link is made then.
			if (url != null) {
				formatter.createLink(url);
			}
		} else if (source == unlink) {
			formatter.removeLink();
		} else if (source == image) {
			// Each click opens a new dialog with an empty PageItem list.
			new InsertImageDialog(new ArrayList<PageItem>()).open(editor, baseUrl);
		} else if (source == removeFormat) {
			formatter.removeFormat();
		}
	}
}
