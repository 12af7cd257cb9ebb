/*
 * Modal review dialog listing the labels of every item in an ItemContainer whose mode is 0, with a
 * confirm and a cancel button. On confirm, those items are first switched to mode 2, then the
 * UploadListener's onConfirm runs and the dialog hides. On cancel, only onCancel runs before
 * hiding. The listener must be set before the user can click, because both handlers read it when
 * clicked.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

import unnamed.StringDecoder;

public class ResultDialog extends DialogBox
{
    private DockPanel panel;
    private HTML detailsHtml;
    private Label titleLabel;
    /**
     * Assigned in the constructor before buildLayout; both button handlers read it when clicked.
     */
    private UploadListener listener;

    /**
     * Creates detailsHtml and fills it with a decoded prefix, one HTML-escaped entry per mode-0
     * item, and a decoded suffix. With item modes [0, 2, 0], two entries are written. With none at
     * mode 0, only the prefix and suffix remain.
     */
    private void renderDetails(final ItemContainer container)
    {
        detailsHtml = new HTML();
        final StringBuffer buff = new StringBuffer();
        
        buff.append(StringDecoder.decode(""));
        // String.valueOf turns a null label into the text "null" before escaping. htmlEscape keeps
        // label characters from being read as markup.
        for (int i = 0; i < container.getItems().length; ++i) { if (container.getItems()[i].getMode() == 0) { buff.append(StringDecoder.decode("") + SafeHtmlUtils.htmlEscape(String.valueOf(container.getItems()[i].getLabel())) + StringDecoder.decode("")); } }
        buff.append(StringDecoder.decode(""));
        detailsHtml.setHTML(buff.toString());

    }

    private void buildLayout( final String title, final ItemContainer container )
    {

        panel = new DockPanel();
        titleLabel = new Label(title);

        final Button confirm = new Button(StringDecoder.decode(""));
        final Button cancel = new Button("");

        confirm.setStyleName(StringDecoder.decode(""));
        cancel.setStyleName(StringDecoder.decode(""));
        
        final VerticalPanel vpanel = new VerticalPanel();
        addStyleName(StringDecoder.decode(""));
        panel.setStyleName(StringDecoder.decode(""));

        confirm.addClickHandler(new ClickHandler()
        {
            public void onClick(final ClickEvent event)
            {
                // The reset runs before onConfirm, so the listener already sees those items at
                // mode 2, not 0.
                resetErrorStatus(container);
                listener.onConfirm(container);
                hide();
            }
        });
        cancel.addClickHandler(new ClickHandler()
        {
            public void onClick(final ClickEvent event)
            {
                listener.onCancel(container);
                hide();
            }
        });
        
        // detailsHtml is created here, so this call must come before the setStyleName and
        // panel.add calls that use it, or they would hit null.
        renderDetails(container);
        
        // This local ScrollPanel hides the DockPanel field of the same name. The later this.panel
        // calls are what reach the dock.
        final ScrollPanel panel = new ScrollPanel();
        panel.setStyleName(StringDecoder.decode(""));
        vpanel.setStyleName(StringDecoder.decode(""));
        titleLabel.setStyleName(StringDecoder.decode(""));
        detailsHtml.setStyleName(StringDecoder.decode(""));
        
        panel.add(detailsHtml);
        vpanel.add(titleLabel);
        vpanel.add(panel);
        
        
        FlowPanel f = new FlowPanel();
        f.add(confirm);
        f.add(cancel);

        confirm.setTitle(StringDecoder.decode(""));
        cancel.setTitle(StringDecoder.decode(""));

        this.panel.add(vpanel, DockPanel.NORTH);
        this.panel.add(f, DockPanel.SOUTH);

    }

    /**
     * super(false, true) gives a non-auto-hiding, modal box. The listener is stored before
     * buildLayout, and setWidget follows it because panel is only created there.
     */
    public ResultDialog( final UploadListener listener, final String title, final ItemContainer container )
    {

        // this widget does not need to auto-hide since we hide it only if the user confirms or cancels the action.

        super(false, true);
        this.listener = listener;

        setText(StringDecoder.decode(""));

        buildLayout(title, container);
        setWidget(panel);

    }


    /**
     * Only items at mode 0 change, to mode 2; items at any other mode are left as they are. Being
     * protected, a subclass can change what confirm resets.
     */
    protected void resetErrorStatus( final ItemContainer container )
    {
        final Settings [] settings = container.getItems();
        for (int i=0; i<settings.length; ++i)
        {
            if (settings[i].getMode() == 0)
                settings[i].setMode(2);
        }
    }

    
}
