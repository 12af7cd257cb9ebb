/*
 * Builds a modal dialog that lists the properties of a FileDetails2 in a FlexTable and offers
 * copy, open and close buttons. Rows are added top to bottom with a running row counter. The name
 * row appears only for non-directories, which moves every later row down by one. The link field
 * shows getOwner(): Copy selects that text and runs the browser's copy command, and Open passes
 * the same value to Window.open. getGroup() is rendered as HTML above the table.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlexTable.FlexCellFormatter;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

/**
 * Shows the details of a public link.
 */
public class PublicLinkConfDialog extends DialogBox {
	
  public PublicLinkConfDialog(final FileDetails2 details) {
    // Not auto-hidden and modal, so only the close button dismisses the dialog.
    super(false, true);

    setText(details.isDirectory() ? StringDecoder.decode("") : StringDecoder.decode(""));
    addStyleName(StringDecoder.decode(""));

    Button close = new Button(StringDecoder.decode(""));
    close.addClickHandler(new ClickHandler() {
      public void onClick(ClickEvent event) {
        hide();
      }
    });
    close.setStyleName(StringDecoder.decode(""));


    VerticalPanel dataPanel = new VerticalPanel();

    FlexTable table = new FlexTable();
    FlexCellFormatter formatter = table.getFlexCellFormatter();
    table.setCellSpacing(5);
    table.setCellPadding(5);

    // Each block writes a label in column 0 and a value in column 1, then moves the counter on.
    // For a directory the date ends on row 4, and for a file the name row follows on row 5.
    int row = 0;

    table.setHTML(row, 0, StringDecoder.decode(""));
    table.setText(row, 1, StringDecoder.decode(""));
    ++row;

    table.setHTML(row, 0, StringDecoder.decode(""));
    table.setText(row, 1, details.isDirectory() ? StringDecoder.decode("") : StringDecoder.decode(""));
    // Labels from this row down are right-aligned against their values.
    formatter.setHorizontalAlignment(row, 0, HasHorizontalAlignment.ALIGN_RIGHT);
    ++row;

    table.setHTML(row, 0, StringDecoder.decode(""));
    table.setText(row, 1, details.isReadOnly() ? StringDecoder.decode("") : StringDecoder.decode(""));
    formatter.setHorizontalAlignment(row, 0, HasHorizontalAlignment.ALIGN_RIGHT);
    ++row;

    table.setHTML(row, 0, StringDecoder.decode(""));
    table.setText(row, 1, details.isSelected() ? StringDecoder.decode("") : StringDecoder.decode(""));
    formatter.setHorizontalAlignment(row, 0, HasHorizontalAlignment.ALIGN_RIGHT);
    ++row;

    table.setHTML(row, 0, StringDecoder.decode(""));
    table.setText(row, 1, details.getFormattedDate());
    formatter.setHorizontalAlignment(row, 0, HasHorizontalAlignment.ALIGN_RIGHT);
    // Example: a directory puts the link on row 5 and the last row on 6, while a file puts them on
    // rows 6 and 7.
    if (!details.isDirectory()) {
      ++row;
      table.setHTML(row, 0, StringDecoder.decode(""));
      table.setText(row, 1, details.getName());
      formatter.setHorizontalAlignment(row, 0, HasHorizontalAlignment.ALIGN_RIGHT);
    }
     
    ++row;
    final TextBox linkBox = new TextBox();
    linkBox.setText(details.getOwner());
    linkBox.setWidth(StringDecoder.decode(""));
    // Read-only, so the user can select the link but cannot change the text that Copy acts on.
    linkBox.setReadOnly(true);
    // Keeps the link row, because row is incremented before that row's label is aligned below.
    final int r = row;
    table.setHTML(row, 0, StringDecoder.decode(""));
    table.setWidget(row, 1, linkBox);
    
    ++row;
    formatter.setHorizontalAlignment(r, 0, HasHorizontalAlignment.ALIGN_RIGHT);
    table.setHTML(row, 0, StringDecoder.decode(""));
    table.setText(row, 1, StringDecoder.decode(""));
    
    dataPanel.add(table);
    
    Button copy;
    (copy = new Button(StringDecoder.decode(""))).addClickHandler(new ClickHandler() {
      public void onClick(ClickEvent event) {
    	  // The copy command copies the current selection, so the box is focused and its text
    	  // selected first. The boolean result is ignored.
    	  linkBox.setFocus(true);
    	  linkBox.selectAll();
          copyToClipboard();
      }
    });
    
    copy.setStyleName(StringDecoder.decode(""));
    
    
    Button open;
    (open = new Button(StringDecoder.decode(""))).addClickHandler(new ClickHandler() {
      public void onClick(ClickEvent event) {
        // Opens the same value shown in the link box, not anything the user typed.
        Window.open(details.getOwner(), StringDecoder.decode(""), "");
      }
    });
    open.setStyleName(StringDecoder.decode(""));

    HorizontalPanel buttonPanel = new HorizontalPanel();
    buttonPanel.add(copy);
    buttonPanel.add(open);
    buttonPanel.add(close);
    buttonPanel.setSpacing(10);

    copy.setTitle(StringDecoder.decode(""));
    open.setTitle(StringDecoder.decode(""));
    close.setTitle(StringDecoder.decode(""));

    // Create a DockPanel to hold all the details.
    DockPanel tablePanel = new DockPanel();
    tablePanel.setSpacing(10);
    tablePanel.add(new HTML(details.getGroup()), DockPanel.NORTH);
    tablePanel.add(dataPanel, DockPanel.CENTER);
    tablePanel.add(buttonPanel, DockPanel.SOUTH);

    setWidget(tablePanel);
  }


  /**
   * Helper native function that just invokes the 'copy' command on the clipboard.
   */
  private native static boolean copyToClipboard() /*-{
    return $doc.execCommand('copy');
  }-*/;
}
