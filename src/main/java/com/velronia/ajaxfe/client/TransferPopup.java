/*
 * Modal, non-auto-hiding popup that shows a transfer's state in a nine-row, three-column grid.
 * Column index 1 holds fixed caption labels, and column index 2 holds the field labels that
 * setTitleText, setMessage, recordAttempt and showDetails update. A TextCallback receives the
 * title text when retry is clicked, and the pending value when the popup hides. recordAttempt
 * counts matching errors and hides the popup at five; setActive resets the count.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;

import unnamed.StringDecoder;

public class TransferPopup extends PopupPanel {

   /**
    * Passed to the callback on hide only if non-empty, then cleared, so each value is delivered at
    * most once.
    */
   private String pendingValue;
   private TextCallback callback = null;
   
   private Label titleLabel, resultLabel, messageLabel, pathLabel, fileNameLabel, sizeLabel, dateLabel;
   private Image iconImage;
   private boolean active = false;
   private Button retryButton;
   private int attempts = 0;
   
   /**
    * super.hide runs first, so the popup is already closed when the callback runs; pendingValue is
    * cleared whether or not it was sent, so a second hide sends nothing.
    */
   @Override
   public void hide() {
      super.hide();

      active = false;
      if (pendingValue != null && pendingValue.length() > 0)
         callback.onTextPair(StringDecoder.decode(""), pendingValue);
      // Reset
      pendingValue = null;
   }
   
   public TransferPopup(TextCallback callback){
      titleLabel = new Label(StringDecoder.decode(""));
      resultLabel = new Label();
      messageLabel = new Label();
      pathLabel = new Label();
      fileNameLabel = new Label();
      sizeLabel = new Label();
      dateLabel = new Label();
      iconImage = new Image(StringDecoder.decode(""));
      active = false;
      retryButton = new Button("");
      pendingValue = null;
      this.callback = callback;      
      addStyleName(StringDecoder.decode(""));
      iconImage.addStyleName(StringDecoder.decode(""));
      
      // Only code closes it, never an outside click, and while it shows it blocks input to other
      // widgets.
      setAutoHideEnabled(false);
      setModal(true);
      
      // These locals share names with the fields but are separate widgets: they fill column index
      // 1 as fixed captions, while the this. fields fill column index 2 and are the ones later
      // updated.
      Label titleLabel = new Label(StringDecoder.decode(""));
      Label resultLabel = new Label(StringDecoder.decode(""));
      Label messageLabel = new Label(StringDecoder.decode(""));
      Label pathLabel = new Label(StringDecoder.decode(""));
      Label fileNameLabel = new Label(StringDecoder.decode(""));
      Label sizeLabel = new Label(StringDecoder.decode(""));
      Label dateLabel = new Label(StringDecoder.decode(""));
      
      titleLabel.addStyleName(StringDecoder.decode(""));
      resultLabel.addStyleName(StringDecoder.decode(""));
      messageLabel.addStyleName(StringDecoder.decode(""));
      pathLabel.addStyleName(StringDecoder.decode(""));
      fileNameLabel.addStyleName(StringDecoder.decode(""));
      sizeLabel.addStyleName(StringDecoder.decode(""));
      dateLabel.addStyleName(StringDecoder.decode(""));
      
      // Rows 0 to 6 pair a caption with a value, row 7 holds the icon and row 8 the retry button,
      // both in column index 2.
      Grid grid = new Grid(9, 3);
      grid.setWidget(0, 0, new Image(StringDecoder.decode("")));
      grid.setWidget(0, 1, titleLabel);
      grid.setWidget(1, 1, resultLabel);
      grid.setWidget(2, 1, messageLabel);
      grid.setWidget(3, 1, fileNameLabel);
      grid.setWidget(4, 1, sizeLabel);
      grid.setWidget(5, 1, dateLabel);
      grid.setWidget(6, 1, pathLabel);
      
      grid.setWidget(0, 2, this.titleLabel);
      grid.setWidget(1, 2, this.resultLabel);
      grid.setWidget(2, 2, this.messageLabel);
      grid.setWidget(3, 2, this.fileNameLabel);
      grid.setWidget(4, 2, this.sizeLabel);
      grid.setWidget(5, 2, this.dateLabel);
      grid.setWidget(6, 2, this.pathLabel);
      grid.setWidget(7, 2, iconImage);
      grid.setWidget(8, 2, retryButton);
      this.pathLabel.setWidth(StringDecoder.decode(""));
      
      setWidget(grid);
      
      // Does nothing while the title is empty; otherwise it relabels the button and passes the
      // current title text to onText.
      retryButton.addClickHandler(new ClickHandler(){
         public void onClick(ClickEvent event) {
            if (TransferPopup.this.titleLabel==null || TransferPopup.this.titleLabel.getText().length()==0)
               return;
            retryButton.setText(StringDecoder.decode(""));
            callback.onText(TransferPopup.this.titleLabel.getText());
         }
      });
      retryButton.setStyleName(StringDecoder.decode(""));
   }
   
   public boolean isActive() {
      return active;
   }
   /**
    * Resets attempts and clears the retry label whatever value is passed, so each activation
    * starts from zero.
    */
   public void setActive(boolean active) {
      this.attempts = 0;
      this.retryButton.setText("");
      this.active = active;
   }

   public String getPendingValue() {
      return pendingValue;
   }

   /**
    * Icon width is twice level at a fixed height of 12 pixels, so level 5 gives 10 by 12. A null
    * or blank name, size or date clears that label, while localPath is set as given.
    */
   public void showDetails(String localPath, int level, String name, String size, String date) {
      iconImage.setPixelSize(level * 2, 12);
      if (name != null && name.trim().length() != 0)
         fileNameLabel.setText(name);
      else
         fileNameLabel.setText("");
      if (size != null && size.trim().length() != 0)
         sizeLabel.setText(size);
      else
         sizeLabel.setText("");
      if (date != null && date.trim().length() != 0)
         dateLabel.setText(date);
      else
         dateLabel.setText("");
      pathLabel.setText(localPath);
   }

   public void setMessage(String message) {
      messageLabel.setText(message);
   }

   public void setPendingValue(String pendingValue) {
      this.pendingValue = pendingValue;
   }
   
   public int getAttempts(){
      return attempts;
   }
   
   /**
    * Always shows the error text, but only errors equal to the decoded constant, ignoring case,
    * raise attempts. Once attempts reaches 5, every call hides the popup, which also fires the
    * pending-value callback, until setActive resets the count.
    */
   public void recordAttempt(String error) {
      resultLabel.setText(error);
      if (error != null && error.equalsIgnoreCase(StringDecoder.decode("")))
        attempts++;
      if (attempts >= 5)
         hide();      
   }

   public void setTitleText(String transferState) {
      titleLabel.setText(transferState);
   }
}
