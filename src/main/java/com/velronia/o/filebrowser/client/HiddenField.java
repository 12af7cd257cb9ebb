/*
 * Hidden-input widget that can wrap an element already on the page, so its value can be read.
 */
package com.velronia.o.filebrowser.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Hidden;

public class HiddenField extends Hidden {
	
	public HiddenField (Element element) {
		super(element);
	}
	
	public void attachElement(Element element) {
		setElement(element);
	}
	
}
