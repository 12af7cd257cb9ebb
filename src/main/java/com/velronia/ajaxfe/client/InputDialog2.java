/*
 * Modal text-prompt dialog that builds a message, a text box and two buttons, then reports its
 * outcome to an ItemCallback tagged with the caller's index. Submitting, by button or by Enter,
 * passes the typed text to onItemWithText and closes the dialog; cancelling calls onItem and
 * closes it. Empty text blocks submission with a browser alert and keeps the dialog open.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class InputDialog2 extends DialogBox {

   private DockPanel layout;
   private TextBox inputBox;
   private ItemCallback callback;
   private HTML messageLabel;

   /**
    * Checks length only, so text made only of spaces passes. hide comes after the callback, so the
    * callback runs while the dialog is still showing.
    */
   private void submit(int index) {
      if (inputBox.getText().length() == 0) {
         Window.alert(StringDecoder.decode(""));
         return;
      }
      callback.onItemWithText(index, inputBox.getText());
      hide();
   }
   
   /**
    * index is final so the anonymous handlers can capture it; a null initialText leaves the box
    * empty.
    */
   private void buildUi(String message, final int index, String initialText) {
      layout = new DockPanel();
      messageLabel = new HTML(message);
      inputBox = new TextBox();
      Button submitButton = new Button(StringDecoder.decode(""));
      Button cancelButton = new Button(StringDecoder.decode(""));
      
      submitButton.addClickHandler(new ClickHandler() {
         public void onClick(ClickEvent event) {
            submit(index);
         }
      });
      cancelButton.addClickHandler(new ClickHandler() {
         public void onClick(ClickEvent event) {
            callback.onItem(index);
            hide();
         }
      });
      // Enter on key-up takes the same path as the submit button, including the empty-text check.
      inputBox.addKeyUpHandler(new KeyUpHandler() {
         public void onKeyUp(KeyUpEvent event) {
            if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER)
               submit(index);
         }
      });
      if (initialText != null)
         inputBox.setText(initialText);
      VerticalPanel vp = new VerticalPanel();
      vp.setStyleName(StringDecoder.decode(""));
      messageLabel.setStyleName(StringDecoder.decode(""));
      inputBox.setStyleName(StringDecoder.decode(""));
      submitButton.setStyleName(StringDecoder.decode(""));
      cancelButton.setStyleName(StringDecoder.decode(""));
      vp.add(messageLabel);
      vp.add(inputBox);
      FlowPanel fp = new FlowPanel();
      fp.add(submitButton);
      fp.add(cancelButton);
      layout.add(vp, DockPanel.NORTH);
      layout.add(fp, DockPanel.SOUTH);
   }
   
   public InputDialog2(ItemCallback callback, int index, String caption, String question, String text) {
      // autoHide false and modal true: clicks outside neither close the dialog nor reach other
      // widgets.
      super(false, true);
      this.callback = callback;
      setText(caption);
      // buildUi must run before setWidget, because layout stays null until buildUi creates it.
      buildUi(question, index, text);
      setWidget(layout);
   }
   
}
