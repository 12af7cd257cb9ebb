/*
 * Builds a chat-style panel when the module loads: a heading, a scrolling HTML log and a text box
 * docked below it, all inside a decorator panel on the root page. Pressing Enter in the box
 * appends a timestamped, HTML-escaped copy of its text to the log and clears the box.
 */
package com.velronia.sradef.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;

import java.sql.Time;

import unnamed.StringDecoder;

public class ChatApp implements EntryPoint {
	/**
	 * The log keeps its whole history as one HTML string, and each Enter reads it back and
	 * rewrites it with the new entry appended.
	 */
	private HTML log = new HTML();
	TextBox input = new TextBox();

	public void onModuleLoad() {
		final DockPanel dp = new DockPanel();
		dp.setStyleName(StringDecoder.decode(""));
		dp.setSpacing(4);
		dp.setHorizontalAlignment(DockPanel.ALIGN_CENTER);
		dp.add(new HTML(StringDecoder.decode("")), DockPanel.NORTH);
		StringBuffer buf = new StringBuffer();
		buf.append(StringDecoder.decode(""));
		input.addKeyUpHandler(new KeyUpHandler() {

			@Override
			public void onKeyUp(KeyUpEvent keyCode) {
				if (keyCode.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
					String currentText = log.getHTML();
					// User text is escaped before it joins the HTML, so any markup typed in the
					// box shows as plain text. java.sql.Time's toString gives the time as
					// hh:mm:ss.
					String newText = (StringDecoder
							.decode("") +
							new Time(System.currentTimeMillis()).toString() +
							StringDecoder.decode("") + SafeHtmlUtils.htmlEscape(input.getText()));
					log.setHTML(currentText + newText);
					input.setText("");
				}
			}
		});
		// The buffer holds only its single decoded string, which becomes the log's starting
		// content.
		log.setHTML(buf.toString());
		input.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
			}
		});
		log.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
		// Create a ScrollPanel
		ScrollPanel scroll = new ScrollPanel(log);
		scroll.setSize(StringDecoder.decode(""), StringDecoder.decode(""));
		input.setWidth(StringDecoder.decode(""));
		dp.add(scroll, DockPanel.CENTER);
		dp.add(input, DockPanel.SOUTH);
		// Gives the dock panel a debug id, which GWT uses to set element ids for testing.
		dp.ensureDebugId(StringDecoder.decode(""));
		DecoratorPanel panel = new DecoratorPanel();
		panel.setWidget(dp);
		RootPanel.get().add(panel);
	}
}
