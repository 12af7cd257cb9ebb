/*
 * Form dialog laid out in an 8-row, 2-column grid. It holds an image and HTML header, a read-only
 * box with the suggested name, a description, start and end dates, an optional file name field,
 * the buttons and a status label. The upload button reads the dates as milliseconds, using 0 when
 * empty, and clears the status. It then disables both buttons and shows a wait cursor before
 * passing the description, file name, start and end to TransferListener.onTransferUpdate. Cancel
 * only hides the dialog. The constructor must store its arguments before buildLayout, which reads
 * them.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.datepicker.client.DateBox;

import java.util.Date;

import unnamed.StringDecoder;

public class UploadFormDialog extends DialogBox {

    private Button uploadButton = new Button(StringDecoder.decode(""));
    private Button cancelButton = new Button(StringDecoder.decode(""));

    private TextBox fileNameBox = new TextBox();
    
    private TextBox sizeBox = new TextBox();
    private TextBox descriptionBox = new TextBox();
    
    private DateBox startDateBox = new DateBox();
    private DateBox endDateBox = new DateBox();
    
    private TransferListener callback;
    private String suggestedName;

    private Grid grid;
    
    /**
     * Each constant is a grid row from 0 to 7. ROW_STATUS is the last row of Grid(8, 2), so adding
     * a row means enlarging the grid too.
     */
    private static final int ROW_DESCRIPTION = 2;
    private static final int ROW_END_DATE = 4;
    private static final int ROW_FILE_NAME = 5;
    private static final int ROW_BUTTONS = 6;
    private static final int ROW_SIZE = 1;
    private static final int ROW_IMAGE = 0;
    private static final int ROW_START_DATE = 3;
    private static final int ROW_STATUS = 7;
    
    /**
     * The number of days the default start date lies before now.
     */
    private int retentionDays;
    
    /**
     * When false, row 5 is left empty. The unshown fileNameBox still exists, and its unedited text
     * is still passed to the listener.
     */
    private boolean showNameField = true;

    private void buildLayout() {
        
        grid = new Grid(8, 2);
        grid.setStyleName(StringDecoder.decode(""));
        
        uploadButton.setStyleName(StringDecoder.decode(""));
        cancelButton.setStyleName(StringDecoder.decode(""));
        
        uploadButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                
                // An empty DateBox yields null, which is sent as 0 instead of failing on
                // getTime().
                long start = (startDateBox.getValue() == null? 0: startDateBox.getValue().getTime());
                long end = (endDateBox.getValue() == null? 0: endDateBox.getValue().getTime());
                
                statusLabel.setText(StringDecoder.decode(""));
                
                // Both buttons are disabled and the cursor set before the callback, so a second
                // click cannot start another update while it runs.
                uploadButton.setEnabled(false);
                cancelButton.setEnabled(false);
                setBusy(true);
                
                callback.onTransferUpdate(descriptionBox.getText(), fileNameBox.getText(), start, end);
                
            }
        });
        cancelButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                hide();
            }
        });
        
        HTML html = new HTML();
        html.setHTML(StringDecoder.decode(""));
        
        Image image = new Image();
        image.setUrl(StringDecoder.decode(""));
        image.setTitle(StringDecoder.decode(""));

        image.addStyleName(StringDecoder.decode(""));

        // A null suggestedName becomes empty text, so setText is never given null.
        String name = suggestedName;
        if (suggestedName == null || suggestedName.isEmpty())
            name = "";
        sizeBox.setText(name);
        sizeBox.setReadOnly(true);
        sizeBox.addStyleName(StringDecoder.decode(""));
        
        grid.setWidget(ROW_SIZE, 0, new Label(StringDecoder.decode("")));
        grid.setWidget(ROW_SIZE, 1, sizeBox);
        grid.setWidget(0, 0, image);
        grid.setWidget(0, 1, html);
        grid.setWidget(ROW_DESCRIPTION, 0, new Label(StringDecoder.decode("")));
        grid.setWidget(ROW_DESCRIPTION, 1, descriptionBox);
        
        // One day is 86,400,000 ms. With retentionDays 30 the offset is 2,592,000,000 ms, which is
        // larger than Integer.MAX_VALUE. The 1000L keeps the arithmetic in long so it cannot wrap.
        Date start = new Date(System.currentTimeMillis() - (1000L*60*60*24) * retentionDays);
        startDateBox.setValue(start);
        
        Date end = new Date();
        endDateBox.setValue(end);
        
        grid.setWidget(ROW_START_DATE, 0, new Label(StringDecoder.decode("")));
        grid.setWidget(ROW_START_DATE, 1, startDateBox);
        grid.setWidget(ROW_END_DATE, 0, new Label(StringDecoder.decode("")));
        grid.setWidget(ROW_END_DATE, 1, endDateBox);

        if (showNameField) {
            grid.setWidget(ROW_FILE_NAME, 0, new Label(StringDecoder.decode("")));
            grid.setWidget(ROW_FILE_NAME, 1, fileNameBox);
        }
        grid.setWidget(ROW_BUTTONS, 0, uploadButton);
        grid.setWidget(ROW_BUTTONS, 1, cancelButton);
        
        grid.setWidget(ROW_STATUS, 1, statusLabel);
        statusLabel.setText(StringDecoder.decode(""));
        
    }

    /**
     * Declared after buildLayout but still initialised before the constructor body runs, so
     * buildLayout can use it.
     */
    private Label statusLabel = new Label();

    public void alert(String content) {
        Window.alert(content);
    }

    /**
     * Switches the grid between a wait and a default cursor. The grid exists only after
     * buildLayout, so this must not be called earlier.
     */
    public void setBusy(boolean busy) {
        if (busy)
            grid.getElement().getStyle().setCursor(Style.Cursor.WAIT);
        else
            grid.getElement().getStyle().setCursor(Style.Cursor.DEFAULT);
    }

    /**
     * The fields are set before buildLayout because it reads suggestedName, showNameField and
     * retentionDays. Moving the call up would build the form with null and default values.
     */
    public UploadFormDialog(final TransferListener listener, String suggestedName, boolean showNameField, int retentionDays) {

        this.callback = listener;
        this.showNameField = showNameField;
        this.suggestedName = suggestedName;
        this.retentionDays = retentionDays;
        
        setText(StringDecoder.decode(""));
        buildLayout();
        setWidget(grid);
        
    }
}
