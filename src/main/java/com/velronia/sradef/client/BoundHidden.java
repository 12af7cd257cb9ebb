/*
 * Wraps an existing page element as a GWT Hidden field so its value can be read, or its element
 * replaced.
 */
package com.velronia.sradef.client;

import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Hidden;

public class BoundHidden extends Hidden {
	
	public BoundHidden(Element elem) {
		super(elem);
	}

	public void attachElement(Element elem) {
		this.setElement(elem);
	}
}
