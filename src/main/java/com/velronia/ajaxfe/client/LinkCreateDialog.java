/*
 * Collects the options for a new or existing link in an 11-row, 2-column grid, with labels in
 * column 0 and inputs in column 1. The constructor sets the caption from isNew and builds the
 * form, which restores values from static fields, and then it sets the note. OK checks the
 * password rule and reads the selected expiry value as an integer. It then passes every field to
 * the OptionsListener and copies name, URL, email and note into the static fields, so the next
 * dialog opened on the page starts with them. Cancel hides the dialog without calling back or
 * saving anything.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;

import unnamed.StringDecoder;

/**
 * Dialog for creating a link or editing its options.
 */
public class LinkCreateDialog extends DialogBox {

	/**
	 * Row indexes run from 0 to 10, one per grid row, which matches the 11 rows created in
	 * buildForm.
	 */
	private static final int ROW_NAME = 5;
	private static final int ROW_PASSWORD_HINT = 7;
	private static final int ROW_EMAIL = 6;
	private static final int ROW_NOTE = 8;
	private static final int ROW_DESCRIPTION = 9;

	private static final int ROW_TYPE_EXPIRY = 2;
	private static final int ROW_TYPE = 1;
	private static final int ROW_OPTION = 3;
	private static final int ROW_URL = 4;
	private static final int ROW_BUTTONS = 10;

	/** Icon; First row, col 0 */
	private static final int ROW_IMAGE = 0;

	TextBox nameBox = new TextBox();
	TextBox emailBox = new TextBox();
	TextBox noteBox = new TextBox();
	CheckBox optionCheck = new CheckBox(StringDecoder.decode(""));
	TextArea descriptionArea = new TextArea();
	ListBox typeList = new ListBox();
	ListBox expiryList = new ListBox();

	private Grid formGrid;

	private Button okButton = new Button(StringDecoder.decode(""));
	private Button cancelButton = new Button(StringDecoder.decode(""));
	/**
	 * When true, OK refuses to submit while the password box is empty.
	 */
	boolean passwordRequired;
	PasswordTextBox passwordBox = new PasswordTextBox();
	TextBox urlBox = new TextBox();
	
	// persists values between subsequent uses
	public static String savedName;
	/**
	 * Static, so these are shared by every instance on the page. They are written only after a
	 * successful OK.
	 */
	public static String savedEmail;
	public static String savedNote;
	public static String savedUrl;
	
	OptionsListener callback;

	/**
	 * @param isNew If opened for creating a new entry
	 * @param note Note
	 * @param expiryIndex Selected index
	 * @param optionChecked Option
	 * @param passwordRequired If password is required
	 */
	public LinkCreateDialog(final OptionsListener callback, final boolean isNew, final String note, final int expiryIndex, final boolean optionChecked, final boolean passwordRequired) {
		this.callback = callback;
		this.passwordRequired = passwordRequired;

		// Use this opportunity to set the dialog's caption.
		if (isNew) {
			// The caption differs between creating a new link and editing one.
			setText(StringDecoder.decode(""));
		} else {
			setText(StringDecoder.decode(""));
		}

		// Create a table to layout the content
		buildForm(isNew, expiryIndex, optionChecked);
		// This runs after buildForm, so the note argument replaces any savedNote that buildForm
		// restored.
		noteBox.setText(note);

		setWidget(formGrid);
	}

	/**
	 * Builds the form grid and restores the saved values.
	 */
	private void buildForm(final boolean isNew, final int expiryIndex, final boolean optionChecked) {
		// 11 rows cover the ROW_ constants 0 through 10, and 2 columns hold a label and its input.
		formGrid = new Grid(11, 2);
		formGrid.setStyleName(StringDecoder.decode(""));

		okButton.setStyleName(StringDecoder.decode(""));
		cancelButton.setStyleName(StringDecoder.decode(""));
		okButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				if (nameBox.getText() == null || nameBox.getText().length() == 0) {
					nameBox.setText(""); // Should not be null
				}
				if (urlBox.getText() == null || urlBox.getText().length() == 0) {
					urlBox.setText(""); // Should not be null
				}
				// An empty password while one is required shows an alert and returns. The dialog
				// stays open and nothing is saved.
				if (passwordRequired && passwordBox.getText().length() == 0) {
					Window.alert(StringDecoder.decode(""));
					return;
				}
				// The expiry is the value string of the selected entry, not its position, parsed
				// as an int. The type flag is true only when the first type entry (index 0) is
				// selected.
				callback.onOptionsSaved(isNew, // New
						Integer.parseInt(expiryList.getValue(expiryList.getSelectedIndex())), // Expiry
						typeList.getSelectedIndex() == 0, // Type of link
						urlBox.getText(), // Url
						nameBox.getText(), // Name
						emailBox.getText(), // Email
						noteBox.getText(), // Note
						descriptionArea.getText(), // Description
						passwordBox.getText(), // Password
						optionCheck.getValue()); // Option
				
				// These are saved only after the callback returns, so an exception in the callback
				// skips both the saving and hide().
				savedName = nameBox.getText();
				savedUrl = urlBox.getText();
				savedEmail = emailBox.getText();
				savedNote = noteBox.getText();
				
				hide();
			}
		});
		cancelButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				hide();
			}
		});
		descriptionArea.setVisibleLines(3);
		descriptionArea.setWidth(StringDecoder.decode(""));
		noteBox.setWidth(StringDecoder.decode(""));

		// Header text next to the icon
		HTML imgText = new HTML();
		// The header joins two titles with a separator whose markup depends on isNew, and it is
		// set as HTML, not as plain text.
		String col1Title = StringDecoder.decode("");
		String col2Title = StringDecoder.decode("");

		if (isNew) {
			imgText.setHTML(col1Title + StringDecoder.decode("") + col2Title);

		} else {
			imgText.setHTML(col1Title + StringDecoder.decode("") + col2Title);
		}

		Image img = new Image();
		if (isNew) {
			img.setUrl(StringDecoder.decode(""));
			img.setTitle(StringDecoder.decode(""));
		} else {
			img.setUrl(StringDecoder.decode(""));
			img.setTitle(StringDecoder.decode(""));
		}
		img.addStyleName(StringDecoder.decode(""));

		// ROW_IMAGE (0) and ROW_TYPE (1) are also used as the column indexes for the label and
		// input columns throughout the grid.
		formGrid.setWidget(ROW_IMAGE, ROW_IMAGE, img);
		formGrid.setWidget(ROW_IMAGE, ROW_TYPE, imgText);

		formGrid.setWidget(ROW_TYPE, ROW_IMAGE, new Label(StringDecoder.decode("")));
		typeList.addItem(StringDecoder.decode(""));
		typeList.addItem(StringDecoder.decode(""));
		// Each entry pairs its display text with the value that OK parses as an integer. The first
		// entry's value is "0".
		expiryList.addItem(StringDecoder.decode(""), "0");
		expiryList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
		expiryList.addItem(StringDecoder.decode(""), StringDecoder.decode(""));
		// expiryIndex is a position in the list above, which has 13 entries, so valid values are 0
		// to 12.
		expiryList.setSelectedIndex(expiryIndex);
		formGrid.setWidget(ROW_TYPE, ROW_TYPE, typeList);

		formGrid.setWidget(ROW_TYPE_EXPIRY, ROW_IMAGE, new Label(StringDecoder.decode("")));
		formGrid.setWidget(ROW_TYPE_EXPIRY, ROW_TYPE, expiryList);

		formGrid.setWidget(ROW_OPTION, ROW_IMAGE, new Label(StringDecoder.decode("")));
		formGrid.setWidget(ROW_OPTION, ROW_TYPE, optionCheck);
		formGrid.setWidget(ROW_URL, ROW_IMAGE, new Label(StringDecoder.decode("")));
		formGrid.setWidget(ROW_URL, ROW_TYPE, urlBox);
		formGrid.setWidget(ROW_NAME, ROW_IMAGE, new Label(StringDecoder.decode("")));
		formGrid.setWidget(ROW_NAME, ROW_TYPE, nameBox);
		formGrid.setWidget(ROW_EMAIL, ROW_IMAGE, new Label(StringDecoder.decode("")));
		formGrid.setWidget(ROW_EMAIL, ROW_TYPE, emailBox);
		formGrid.setWidget(ROW_PASSWORD_HINT, ROW_IMAGE, new Label(StringDecoder.decode("")));
		formGrid.setWidget(ROW_PASSWORD_HINT, ROW_TYPE, passwordBox);
		formGrid.setWidget(ROW_NOTE, ROW_IMAGE, new Label(StringDecoder.decode("")));
		formGrid.setWidget(ROW_NOTE, ROW_TYPE, noteBox);
		formGrid.setWidget(ROW_DESCRIPTION, ROW_IMAGE, new Label(StringDecoder.decode("")));
		formGrid.setWidget(ROW_DESCRIPTION, ROW_TYPE, descriptionArea);
		formGrid.setWidget(ROW_BUTTONS, ROW_IMAGE, okButton);
		formGrid.setWidget(ROW_BUTTONS, ROW_TYPE, cancelButton);

		typeList.setTitle(StringDecoder.decode(""));
		expiryList.setTitle(StringDecoder.decode(""));
		urlBox.setTitle(StringDecoder.decode(""));
		nameBox.setTitle(StringDecoder.decode(""));
		emailBox.setTitle(StringDecoder.decode(""));
		noteBox.setTitle(StringDecoder.decode(""));
		descriptionArea.setTitle(StringDecoder.decode(""));
		optionCheck.setTitle(StringDecoder.decode(""));
		passwordBox.setTitle(StringDecoder.decode(""));
		
		// Saved values are restored only if a previous OK set them, so the first dialog on a page
		// starts with empty fields.
		if (savedName != null)
			nameBox.setText(savedName);
		if (savedUrl != null)
			urlBox.setText(savedUrl);
		if (savedEmail != null)
			emailBox.setText(savedEmail);
		if (savedNote != null)
			noteBox.setText(savedNote);
		// Passing false sets the check state without firing a ValueChangeEvent.
		optionCheck.setValue(optionChecked, false);
	}

}
