/*
 * Modal confirmation dialog that shows an HTML message above a confirm and a cancel button and
 * reports the choice to an ItemCallback. It carries the index given to the constructor. Confirm
 * calls onItemWithText with that index and an empty text. Cancel calls onItem with it. Both
 * buttons then hide the dialog.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class ConfirmDialog extends DialogBox
{
    private DockPanel panel;
    private HTML messageHtml;
    /**
     * The click handlers read this field only when clicked, so assigning it in the constructor
     * after super() is enough.
     */
    private ItemCallback callback;

    private void buildLayout( final String caption, final int count ) {

        panel = new DockPanel();
        messageHtml = new HTML(caption);

        final Button confirm = new Button(StringDecoder.decode(""));
        final Button cancel = new Button(StringDecoder.decode(""));

        confirm.addClickHandler(new ClickHandler() { public void onClick(ClickEvent event) { callback.onItemWithText(count, ""); hide(); }});
        cancel.addClickHandler(new ClickHandler() { public void onClick(ClickEvent event) { callback.onItem(count); hide(); }});

        final VerticalPanel vpanel = new VerticalPanel();
        vpanel.setStyleName(StringDecoder.decode(""));
        messageHtml.setStyleName(StringDecoder.decode(""));
        
        confirm.setStyleName(StringDecoder.decode(""));
        cancel.setStyleName(StringDecoder.decode(""));
        
        vpanel.add(messageHtml);

        FlowPanel f = new FlowPanel();
        f.add(confirm);
        f.add(cancel);

        panel.add(vpanel, DockPanel.NORTH);
        panel.add(f, DockPanel.SOUTH);

    }

    /**
     * super(false, true) makes the box modal as well as non-auto-hiding, so the page behind stays
     * blocked until a button is pressed.
     */
    public ConfirmDialog(final ItemCallback callback, final int index, final String title, final String message) {

        // this widget does not need to auto-hide since we hide it only if
        // the user confirms or cancels the action.

        super(false, true);

        this.callback = callback;

        setText(StringDecoder.decode(""));

        buildLayout(message, index);
        
        // panel only exists after buildLayout has run, so this call must stay after it.
        setWidget(panel);
    }
}
