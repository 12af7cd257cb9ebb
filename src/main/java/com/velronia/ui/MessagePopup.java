/*
 * Modal GWT popup showing a progress notice: a nine-by-three grid of fixed captions beside labels
 * for title, attempt, status, three detail lines and a message, plus a bar image whose width
 * tracks a fraction and an action button. Callers drive it through the Notifiable setters.
 * setAttempt counts matching attempt tags and hides the popup at five. The button reports the
 * current title to the Notifier supplied at construction.
 */
package com.velronia.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;

import unnamed.StringDecoder;

public class MessagePopup extends PopupPanel implements Notifiable {

	private Label line1Label;
	private Button actionButton;
	private Label statusLabel;
	private Label captionLabel;
	/**
	 * Count of attempt tags that matched; setOpen resets it to zero.
	 */
	private int attempts = 0;
	private Image barImage;
	private Label titleLabel = new Label(StringDecoder.decode(""));
	private Label line2Label;
	private Label attemptLabel = new Label();
	private boolean open = false;
	private Notifier notifier = null;
	private Label line3Label;

	@Override
	public void setStatus(String txt) {
		statusLabel.setText(txt);
	}

	@Override
	public void setDetails(String msg, int fraction, String txt1, String txt2,
			String txt3) {
		// Width is twice the fraction at a fixed 12-pixel height, so fraction 37 gives a 74-pixel
		// bar and 100 gives 200.
		barImage.setPixelSize(fraction * 2, 12);

		// Null or blank text clears the line rather than keeping its previous value.
		if (txt1 != null && txt1.trim().length() != 0)
			line1Label.setText(txt1);
		else
			line1Label.setText("");

		if (txt2 != null && txt2.trim().length() != 0)
			line2Label.setText(txt2);
		else
			line2Label.setText("");

		if (txt3 != null && txt3.trim().length() != 0)
			line3Label.setText(txt3);
		else
			line3Label.setText("");

		captionLabel.setText(msg);
	}

	@Override
	public void setAttempt(String tag) {
		attemptLabel.setText(tag);

		// The label shows every tag, but only a case-insensitive match raises the count.
		if (tag != null && tag.equalsIgnoreCase(StringDecoder.decode("")))
			attempts++;

		// Give up after five matching attempts
		if (attempts >= 5)
			hide();
	}

	@Override
	public int getAttempts() {
		return attempts;
	}

	@Override
	public void setOpen(boolean b) {
		// Opening or closing resets the attempt count and clears the button text.
		attempts = 0;
		actionButton.setText("");
		open = b;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void setTitleText(String msg) {
		titleLabel.setText(msg);
	}

	public MessagePopup(Notifier n) {
		notifier = n;
		addStyleName(StringDecoder.decode(""));

		barImage = new Image(StringDecoder.decode(""));
		barImage.addStyleName(StringDecoder.decode(""));

		this.setAutoHideEnabled(false);
		this.setModal(true);

		Label l1 = new Label(StringDecoder.decode(""));
		Label l2 = new Label(StringDecoder.decode(""));
		Label l3 = new Label(StringDecoder.decode(""));
		Label l4 = new Label(StringDecoder.decode(""));
		Label l5 = new Label(StringDecoder.decode(""));
		Label l6 = new Label(StringDecoder.decode(""));
		Label l7 = new Label(StringDecoder.decode(""));

		l1.addStyleName(StringDecoder.decode(""));
		l2.addStyleName(StringDecoder.decode(""));
		l3.addStyleName(StringDecoder.decode(""));
		l7.addStyleName(StringDecoder.decode(""));
		l4.addStyleName(StringDecoder.decode(""));
		l5.addStyleName(StringDecoder.decode(""));
		l6.addStyleName(StringDecoder.decode(""));

		Grid grid = new Grid(9, 3);
		grid.setWidget(0, 0, new Image(StringDecoder.decode("")));
		
		grid.setWidget(0, 1, l1);
		grid.setWidget(1, 1, l2);
		grid.setWidget(2, 1, l3);
		grid.setWidget(3, 1, l4);
		grid.setWidget(4, 1, l5);
		grid.setWidget(5, 1, l6);
		grid.setWidget(6, 1, l7);

		grid.setWidget(0, 2, titleLabel);
		grid.setWidget(1, 2, attemptLabel);
		// The value label fields are created as they are placed, in column 2 beside the captions
		// in column 1.
		grid.setWidget(2, 2, statusLabel = new Label());
		grid.setWidget(3, 2, line1Label = new Label());
		grid.setWidget(4, 2, line2Label = new Label());
		grid.setWidget(5, 2, line3Label = new Label());
		grid.setWidget(6, 2, captionLabel = new Label());
		grid.setWidget(7, 2, barImage);
		grid.setWidget(8, 2, actionButton = new Button(""));

		captionLabel.setWidth(StringDecoder.decode(""));

		this.setWidget(grid);

		actionButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// A click does nothing while the title is empty; otherwise it changes the button
				// text and reports the title to the notifier.
				if (titleLabel != null && titleLabel.getText().length() > 0) {
					actionButton.setText(StringDecoder.decode(""));
					notifier.report(titleLabel.getText());
				}
			}
		});
		actionButton.setStyleName(StringDecoder.decode(""));
	}

	@Override
	public void hide() {
		// Clears the open flag on every hide, including the one triggered from setAttempt.
		super.hide();
		open = false;
	}
}
