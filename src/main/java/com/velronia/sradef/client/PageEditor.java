/*
 * An entry point that edits one page's content in two editors on tabs: a rich text editor at index
 * 0 and a plain text area at index 1. On load it reads the page name, key and saved tab index from
 * hidden page elements. It then posts the name and key, and fills the active editor from the first
 * matching element of the XML reply. Switching tabs posts the content of the editor being left.
 * Save copies the active editor's text into hidden fields and submits the host form.
 */
package com.velronia.sradef.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SourcesTabEvents;
import com.google.gwt.user.client.ui.TabListener;
import com.google.gwt.user.client.ui.TabPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class PageEditor implements EntryPoint, TabListener {
	/**
	 * Starts at 1, the text-area tab, to match the first selectTab call in onModuleLoad.
	 * onBeforeTabSelected keeps it in step with later tab changes.
	 */
	int currentTab = 1;
	String pageName = EMPTY;
	String pageKey = EMPTY;
	/**
	 * These hidden fields are added to the page, and the Save handler fills them just before the
	 * form is submitted.
	 */
	final Hidden contentField = new Hidden();
	final Hidden tabIndexField = new Hidden();
	final Button saveButton = new Button();
	final TextArea textArea = new TextArea();
	final TabPanel tabPanel = new TabPanel();
	final ScrollPanel scrollPanel = new ScrollPanel();
	final EditorWidget richEditor = new EditorWidget();

	private static final String EMPTY = "";

	// Submits the host page's form.
	public static native void submitForm() /*-{
		$wnd.theForm.submit();
	}-*/;

	// Sends the content of the editor being left; the server's answer fills the editor being opened.
	private void saveContent(boolean tabbed, String strContent) {
		// When both editors are empty, nothing is posted, as happens at start-up before any reply
		// has filled them.
		if (richEditor.getContent().length() == 0 && textArea.getText().length() == 0)
			return;
		BoundHidden boundElem = null;
		String strBase = EMPTY;
		Element element;
		// The base address comes from a hidden page element, and stays empty when the element or
		// its value is missing.
		if ((element = DOM.getElementById(StringDecoder.decode(""))) != null
				&& (boundElem = new BoundHidden(element)).getValue() != null)
			strBase = boundElem.getValue();
		String baseUrl = strBase + StringDecoder.decode("");
		List<NameValue> list = new ArrayList<NameValue>();
		list.add(new NameValue(StringDecoder.decode(""), pageName));
		list.add(new NameValue(StringDecoder.decode(""), strContent));
		// The third field carries its decoded flag only when the reply is meant for the rich
		// editor, and is blank otherwise.
		list.add(new NameValue(StringDecoder.decode(""), tabbed ? StringDecoder.decode("") : EMPTY));
		String strData = QueryStringBuilder.buildQueryString(list);
		postForm(tabbed, baseUrl, strData);
	}

	public boolean onBeforeTabSelected(SourcesTabEvents sender, int tabIndex) {
		// Reselecting the current tab posts nothing. Otherwise currentTab is updated first, so it
		// already names the tab being opened when the request goes out, and the Save handler reads
		// that new value.
		if (tabIndex == currentTab)
			return true;
		currentTab = tabIndex;
		if (currentTab == 0)
			saveContent(true, textArea.getText());
		else
			saveContent(false, richEditor.getContent());
		// Always allows the switch, even if the post fails or has not answered yet.
		return true;
	}

	/**
	 * Has the same request shape as saveContent but sends the page key instead of content, so the
	 * reply loads the stored page into the chosen editor.
	 */
	private void submitDocument(boolean tabbed) {
		BoundHidden boundElem = null;
		String strBase = EMPTY;
		Element element;
		if ((element = DOM.getElementById(StringDecoder.decode(""))) != null
				&& (boundElem = new BoundHidden(element)).getValue() != null)
			strBase = boundElem.getValue();
		String baseUrl = strBase + StringDecoder.decode("");
		List<NameValue> list = new ArrayList<NameValue>();
		list.add(new NameValue(StringDecoder.decode(""), pageName));
		list.add(new NameValue(StringDecoder.decode(""), pageKey));
		list.add(new NameValue(StringDecoder.decode(""), tabbed ? StringDecoder.decode("") : EMPTY));
		String strData = QueryStringBuilder.buildQueryString(list);
		postForm(tabbed, baseUrl, strData);
	}

	/**
	 * tabbed picks the editor that the reply fills: true fills the rich editor and false fills the
	 * text area. Only the first element with the decoded tag name is read, and the value of its
	 * first child becomes the content.
	 */
	private void postForm(final boolean tabbed, String baseUrl, String strField) {
		try {
			RequestBuilder request = new RequestBuilder(RequestBuilder.POST, baseUrl);
			request.setHeader(EMPTY, EMPTY);
			RequestCallback requestCallback = new RequestCallback() {
				public void onError(Request request, Throwable exception) {
					Window.alert(StringDecoder.decode("") + exception.getMessage());
				}

				public void onResponseReceived(Request request, Response response) {
					switch (response.getStatusCode()) {
					case 200:
						Document doc = XMLParser.parse(response.getText());
						NodeList list = doc.getElementsByTagName(StringDecoder.decode(""));
						Node node = list.item(0);

						// An empty page answers an element without text
						String nodeContent = node.getFirstChild() == null ? EMPTY : node.getFirstChild().getNodeValue();
						if (tabbed)
							richEditor.setContent(nodeContent);
						else
							textArea.setText(nodeContent);
						break;
					// Replies other than 200 leave both editors unchanged and show no message.
					default:
						break;
					}
				}
			};
			request.sendRequest(strField, requestCallback);
		} catch (RequestException ex) {
			Window.alert(StringDecoder.decode("") + ex.getMessage());
		}
	}

	public void onTabSelected(SourcesTabEvents sender, int tabIndex) {
	}

	public PageEditor() {
	}

	public void onModuleLoad() {
		contentField.setValue(StringDecoder.decode(""));
		contentField.setName(StringDecoder.decode(""));
		tabIndexField.setValue(StringDecoder.decode(""));
		tabIndexField.setName(StringDecoder.decode(""));
		saveButton.setStyleName(StringDecoder.decode(""));
		saveButton.setText(StringDecoder.decode(""));
		textArea.setCharacterWidth(120);
		textArea.setVisibleLines(20);
		textArea.setWidth(StringDecoder.decode(""));
		richEditor.setWidth(StringDecoder.decode(""));
		scrollPanel.add(textArea);
		tabPanel.add(richEditor, StringDecoder.decode(""));
		tabPanel.add(scrollPanel, StringDecoder.decode(""));
		tabPanel.selectTab(currentTab);
		tabPanel.addTabListener(this);
		// Each wrapper binds an element found by id on the host page. The saved tab index, page
		// name and key are read from these.
		BoundHidden boundTabIndex = new BoundHidden(DOM.getElementById(StringDecoder.decode("")));
		BoundHidden boundName = new BoundHidden(DOM.getElementById(StringDecoder.decode("")));
		BoundHidden boundKey = new BoundHidden(DOM.getElementById(StringDecoder.decode("")));
		pageName = boundName.getValue();
		pageKey = boundKey.getValue();
		try {
			// The saved index is applied only after the listener is registered, so
			// onBeforeTabSelected updates currentTab. A missing, non-numeric or unusable value
			// leaves tab 1 selected, because the exception is swallowed.
			if (boundTabIndex.getValue() != null && Integer.parseInt(boundTabIndex.getValue()) != currentTab)
				tabPanel.selectTab(Integer.parseInt(boundTabIndex.getValue()));
		} catch (Exception e) {
		}
		// Loads the stored content into whichever editor is now active, for example the rich
		// editor when the saved index was 0.
		submitDocument(currentTab == 0);
		// Copy the active editor's content into the form and submit it.
		saveButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				if (currentTab == 0)
					contentField.setValue(richEditor.getContent());
				else
					contentField.setValue(textArea.getText());
				// The tab index is stored as text, so tab 1 becomes "1" and is sent with the form.
				tabIndexField.setValue(currentTab + EMPTY);
				submitForm();
			}
		});

		// Associate the Main panel with the HTML host page.
		RootPanel.get(StringDecoder.decode("")).add(tabPanel);
		RootPanel.get(StringDecoder.decode("")).add(saveButton);
		RootPanel.get(StringDecoder.decode("")).add(contentField);
		RootPanel.get(StringDecoder.decode("")).add(tabIndexField);
	}
}
