/*
 * A FlexTable that reacts to double clicks, mouse-up and context-menu events and passes them to a
 * single registered listener. It also has helpers that map an event to the row and column of the
 * cell it hit. The row index is counted among the children of the row's parent element.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FlexTable;

import unnamed.StringDecoder;

public class ClickableTable  extends  FlexTable {
  private  WidgetEventListener listener = null;
  
  public ClickableTable () 
  {
	  // Without sinking these three event types, onBrowserEvent would never receive them.
	  sinkEvents(Event.ONDBLCLICK | Event.ONMOUSEUP | Event.ONCONTEXTMENU);
  }

	  
 /**
  * Returns -1 when the event did not land in a cell. Otherwise it returns the row's position among
  * its siblings, so with a header in row 0 the first data row gives 1.
  */
 public int getRowIndex(Event event) {
     Element td = getEventTargetCell(Event.as(event));
      if (td == null) {
          return -1;
      }
      Element tr = DOM.getParent(td);
      Element body = DOM.getParent(tr);
      return DOM.getChildIndex(body, tr);
 }

 /**
  * Returns -1 outside a cell, otherwise the cell's position within its row.
  */
 public int getColumnIndex(Event event) {
    Element td = getEventTargetCell(Event.as(event));
     if (td == null) {
         return -1;
     }
     Element tr = DOM.getParent(td);
     return DOM.getChildIndex(tr, td);
 }
 
 
 public void setListener (  WidgetEventListener listener) {
	 this.listener  = listener;
 }
 
 /**
  * Every event arriving here is stopped and its default action cancelled before dispatch, so
  * enclosing widgets never see it. A Ctrl+left mouse-up fires both onWidgetEvent and
  * onSecondaryWidgetEvent. Every dispatch is skipped while no listener is set.
  */
 public void onBrowserEvent(Event event) {
	    event.stopPropagation();
	    event.preventDefault();
	    switch(DOM.eventGetType(event)) {
	      case Event.ONMOUSEUP:
		if (DOM.eventGetButton(event) == Event.BUTTON_LEFT) {
				if (listener !=null) 
				  listener.onWidgetEvent(this,event);
		  }
		if ((DOM.eventGetButton(event) == Event.BUTTON_RIGHT) || (DOM.eventGetCtrlKey(event))) {
			// Right button click or Ctrl+click
			if ( listener !=null )
			      listener.onSecondaryWidgetEvent(this,event);
			
		}
			
		break;
		
	      case Event.ONDBLCLICK:
			if (listener !=null )
			  listener.onPrimaryWidgetEvent(this,event);  
			return;
	    	  
	      case Event.ONCONTEXTMENU:
	    	  // The browser's own context menu is suppressed by preventDefault above
	    	  String s = StringDecoder.decode("");
	    	  System.out.println(s);
	    	  return;

	    }
 }
}
