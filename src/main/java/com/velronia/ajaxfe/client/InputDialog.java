/*
 * Shows a modal dialog with a message above one text or password field and OK and cancel buttons,
 * and hands the typed text back to an OperationListener. The constructor stores the listener and
 * two values that are passed back unchanged. It then calls buildLayout, which must run before
 * setWidget because it creates layout and inputBox. OK or Enter goes through submit, which
 * notifies the listener and hides the dialog, while cancel only hides it.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

/**
 * Displays a dialog to collect input from the user
 */
public class InputDialog extends DialogBox {
	/**
	 * Created in buildLayout as either a TextBox or a PasswordTextBox, so the constructor must
	 * have run before focusInput or submit uses it.
	 */
	private TextBox inputBox;

	private DockPanel layout;
	private OperationListener listener;
	/**
	 * The dialog does not read this or index; both are only returned to the listener.
	 */
	private boolean flagValue;
	private int index;

	/**
	 * Shared by the OK button and the Enter key, so both paths report the same values. Empty text
	 * is forwarded as is.
	 */
	private void submit() {
		listener.onOperationDone(inputBox.getText(), flagValue, index);
		hide();
	}

	private void buildLayout(final String message,  final boolean passwordFlag, final String defText) {
		layout = new DockPanel();

		HTML html = new HTML(message);
		Button okButton = new Button(StringDecoder.decode(""));
		Button cancelButton = new Button(StringDecoder.decode(""));

		okButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				submit();
			}
		});
		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				hide();
			}
		});

		// PasswordTextBox extends TextBox, so one field, one key handler and one style call serve
		// both modes.
		if (passwordFlag) {
			inputBox = new PasswordTextBox();
		} else {
			inputBox = new TextBox();
		}
		// With a null default the box starts empty.
		if (defText != null)
			inputBox.setText(defText);

		inputBox.addKeyUpHandler(new KeyUpHandler() {
			public void onKeyUp(KeyUpEvent event) {
				if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
					submit();
				}
			}
		});

		VerticalPanel v = new VerticalPanel();
		v.setStyleName(StringDecoder.decode(""));

		html.setStyleName(StringDecoder.decode(""));
		inputBox.setStyleName(StringDecoder.decode(""));
		okButton.setStyleName(StringDecoder.decode(""));
		cancelButton.setStyleName(StringDecoder.decode(""));

		v.add(html);
		v.add(inputBox);

		FlowPanel p = new FlowPanel();
		p.add(okButton);
		p.add(cancelButton);

		// Message and field go in the north slot and the buttons in the south slot.
		layout.add(v, DockPanel.NORTH);
		layout.add(p, DockPanel.SOUTH);
	}

	public InputDialog(final OperationListener listener, final boolean flagValue, final int index, final String title, String message,
			final String defValue, final boolean passwordFlag) {
		// Not auto-hidden and modal, so a click outside does not close the dialog, and it blocks
		// input to the page behind it.
		super(false, true);
		this.listener = listener;
		this.flagValue = flagValue;
		this.index = index;
		buildLayout(message, passwordFlag, defValue);
		setText(title);
		setWidget(layout);
	}

	/**
	 * Puts cursor in the input box.
	 */
	public void focusInput() {
		inputBox.setFocus(true);
	}

}
