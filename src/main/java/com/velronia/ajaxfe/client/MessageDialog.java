/*
 * Informational dialog: the title goes in the caption and the message is inserted as HTML markup
 * above a single centered button. The button is labelled with the third argument and only hides
 * the dialog. It reports nothing back to the caller, so whoever shows it gets no notice when it
 * closes.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class MessageDialog extends DialogBox {

    
    /**
     * The message is set as HTML, not as plain text, so callers pass markup. The button text comes
     * from the caller rather than a built-in label.
     */
    public MessageDialog(final String title, final String message, final String text ) {

        setText(title);

        // Create the popup dialog box
        final Button ok = new Button(text);
        ok.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                hide();
            }
        });
        ok.setStyleName(StringDecoder.decode(""));
        
        final VerticalPanel dialogContents = new VerticalPanel();
        final HTML html = new HTML(message);
        html.setStyleName(StringDecoder.decode(""));
        dialogContents.add(html);
        dialogContents.add(ok);
        dialogContents.setCellHorizontalAlignment(ok, HasHorizontalAlignment.ALIGN_CENTER);

        setWidget(dialogContents);
      }
    
}
