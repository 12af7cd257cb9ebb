/*
 * A modal dialog that lets the user type an image URL, or pick one from a list of page titles, and
 * shows a preview. On OK with a non-empty URL, it posts the URL and the editor's current HTML to a
 * path under the base URL that was passed to open. On a 200 reply it replaces the editor's whole
 * HTML with the response body. open must be called before OK, because it sets the editor and base
 * URL that postContent reads.
 */
package com.velronia.sradef.client;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DecoratorPanel;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.RichTextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;

import unnamed.StringDecoder;

public class InsertImageDialog extends DialogBox {

	private RichTextArea editor;
	private String baseUrl;
	private Image preview;
	/**
	 * Each entry supplies both the label and the value in the picker, so choosing one puts the
	 * page title itself into the URL box and the preview.
	 */
	private ArrayList<PageItem> pages;

	/**
	 * Stores the target editor and base URL for a later post, then centres and shows the dialog.
	 */
	public void open(RichTextArea rta, String baseUrl) {
		this.editor = rta;
		this.baseUrl = baseUrl;
		rta.getExtendedFormatter().insertImage(EMPTY);
		center();
		setAnimationEnabled(true);
		show();
	}

	private void postContent(String url) {
		String strOriginal = editor.getHTML();
		// Three fields are sent in this order: the URL, a blank field, and the editor's full HTML.
		// QueryStringBuilder turns them into the request body.
		ArrayList<NameValue> list = new ArrayList<NameValue>(3);
		list.add(new NameValue(StringDecoder.decode(""), url));
		list.add(new NameValue(StringDecoder.decode(""), EMPTY));
		list.add(new NameValue(StringDecoder.decode(""), strOriginal));
		String strField = QueryStringBuilder.buildQueryString(list);
		// URL.encode escapes the whole joined address, base part included.
		String strUrl = URL.encode(baseUrl + StringDecoder.decode(""));
		RequestBuilder request = new RequestBuilder(RequestBuilder.POST, strUrl);
		try {
			// Contact the server
			request.setHeader(EMPTY, EMPTY);
			request.sendRequest(strField, new RequestCallback() {
				public void onError(Request request, Throwable exception) {
					Window.alert(exception.getMessage());
				}

				public void onResponseReceived(Request request, Response response) {
					try {
						// Only status 200 changes the editor. Any other status is ignored and
						// shows no message.
						switch (response.getStatusCode()) {
						case 200:
							editor.setHTML(response.getText());
							break;
						default:
							break;
						}
					} catch (Exception e) {
						// Catches exceptions raised while the response is applied to the editor,
						// and shows their message.
						Window.alert(StringDecoder.decode("") + e.getMessage());
					}
				}
			});
		} catch (RequestException e) {
			// A RequestException means the request was never sent, so the callback will not run.
			Window.alert(e.getMessage());
		}
	}

	public InsertImageDialog(ArrayList<PageItem> al) {
		// Passing false and true makes the dialog stay open on outside clicks and blocks input to
		// the rest of the page.
		super(false, true);
		pages = al;
		super.setText(StringDecoder.decode(""));
		super.setWidget(buildContent());
	}

	public Widget buildContent() {
		final FlexTable grid = new FlexTable();
		grid.setCellSpacing(6);
		FlexTable.FlexCellFormatter cellFormatter = grid.getFlexCellFormatter();
		grid.setHTML(0, 0, StringDecoder.decode(""));
		cellFormatter.setColSpan(0, 0, 2);
		cellFormatter.setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_CENTER);

		Button ok = new Button(EMPTY);
		Button cancel = new Button(StringDecoder.decode(""));
		final TextBox urlBox = new TextBox();
		final ListBox lb = new ListBox(false);
		preview = new Image();
		// The first entry has an empty value, so choosing it clears the URL box and the preview.
		// OK then closes the dialog without posting.
		lb.addItem(StringDecoder.decode(""), EMPTY);
		for (int i = 0; i < pages.size(); i++) {
			lb.addItem(pages.get(i).getTitle(), pages.get(i).getTitle());
		}
		lb.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent event) {
				String url = lb.getValue(lb.getSelectedIndex());
				urlBox.setText(url);
				preview.setUrl(url);
			}
		});

		ok.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent sender) {
				String url;
				// An empty URL skips the post, but the dialog hides in both cases.
				if ((url = urlBox.getText()) != null && url.length() > 0) {
					postContent(url);
				}
				hide();
			}
		});
		cancel.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent sender) {
				hide();
			}
		});

		urlBox.setWidth(StringDecoder.decode(""));
		grid.setHTML(1, 0, StringDecoder.decode(""));
		grid.setWidget(1, 1, urlBox);
		grid.setHTML(2, 0, StringDecoder.decode(""));
		grid.setWidget(2, 1, lb);
		grid.setText(3, 0, EMPTY);
		grid.setWidget(3, 1, ok);
		grid.setHTML(4, 0, StringDecoder.decode(""));
		grid.setWidget(4, 1, preview);

		DecoratorPanel panel = new DecoratorPanel();
		panel.setWidget(grid);
		return panel;
	}

	private static final String EMPTY = "";
}
