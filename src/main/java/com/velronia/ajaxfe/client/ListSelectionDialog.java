/*
 * Modal dialog that shows a question above a list box filled from a string array and reports back
 * through an ItemCallback tagged with the caller's id. OK passes the selected item's text to
 * onItemWithText, Cancel calls onItem, and both close the dialog.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class ListSelectionDialog extends DialogBox {

   private DockPanel layout;
   private ListBox itemList;
   private ItemCallback callback;
   private HTML messageLabel;
   
   /**
    * items must be non-null, because the enhanced for loop throws on a null array; an empty array
    * leaves the list empty.
    */
   private void buildUi(String question, String[] items, final int index, int style) {
      layout = new DockPanel();
      messageLabel = new HTML(question);
      itemList = new ListBox();
      Button okButton = new Button(StringDecoder.decode(""));
      Button cancelButton = new Button(StringDecoder.decode(""));

      for (String item : items)
         itemList.addItem(item);

      okButton.addClickHandler(new ClickHandler() {
         public void onClick(ClickEvent event) {
            submitSelection(index);
         }
      });
      cancelButton.addClickHandler(new ClickHandler() {
         public void onClick(ClickEvent event) {
            callback.onItem(index);
            hide();
         }
      });
      VerticalPanel vp = new VerticalPanel();
      vp.setStyleName(StringDecoder.decode(""));
      messageLabel.setStyleName(StringDecoder.decode(""));
      itemList.setStyleName(StringDecoder.decode(""));
      okButton.setStyleName(StringDecoder.decode(""));
      cancelButton.setStyleName(StringDecoder.decode(""));
      vp.add(messageLabel);
      vp.add(itemList);
      FlowPanel fp = new FlowPanel();
      fp.add(okButton);
      fp.add(cancelButton);
      layout.add(vp, DockPanel.NORTH);
      layout.add(fp, DockPanel.SOUTH);
   }

   /**
    * With nothing selected, as in an empty list, GWT's ListBox returns null, and that null reaches
    * the callback with no check.
    */
   private void submitSelection(int id) {
      String item = itemList.getSelectedItemText();
      callback.onItemWithText(id, item);
      hide();
   }

   public ListSelectionDialog(ItemCallback callback, int id, String caption, String question, String[] items, int style){
      // Not auto-hiding and modal, so outside clicks neither close the dialog nor reach other
      // widgets.
      super(false, true);
      this.callback = callback;
      setText(caption);
      buildUi(question, items, id, style);
      setWidget(layout);
   }
}
