package com.velronia.wefmanager.web2;

/**
 * An action that shows one page: it sets the common attributes, then lets the page add its own
 * and forward to its view.
 */
public abstract class PageBase extends ActionBase {

	@Override
	public boolean process() {
		// The common attributes go first, so a page setting an attribute of the same name replaces
		// the common one.
		super.process();
		populateBrowserAttributes();
		return true;
	}

	protected abstract void populateBrowserAttributes();
}
