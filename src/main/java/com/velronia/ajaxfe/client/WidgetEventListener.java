package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Widget;

/**
 * Receives a widget with its browser event, through primary, secondary or general handler methods.
 */
public interface WidgetEventListener
{
    void onPrimaryWidgetEvent(Widget item, Event event);
    void onSecondaryWidgetEvent(Widget item, Event event);
    void onWidgetEvent(Widget item, Event event);
}
