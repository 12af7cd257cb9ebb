/*
 * Wraps a parent CifsHolder by passing it to the superclass constructor and adds no behavior of
 * its own.
 */
package com.velronia.wefmanager.branding;

import com.velronia.cifs.CifsHolder;

public class ForwardingHandler extends CifsHolder {

	public ForwardingHandler(CifsHolder parent) {
		super(parent);
	}

}
