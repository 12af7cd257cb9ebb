/*
 * Callback contract pairing an action to run with a display label.
 */
package com.velronia.sradef.build;

public interface Notifier {

	public abstract void onTrigger();

	public abstract String getLabel();

}
