/*
 * Callbacks a table owner provides for column clicks, dismissal, refreshing and copying
 * everything.
 */
package com.velronia.printing;

public interface TableCallback
{
	abstract void onColumnClick( int colIndex);
	abstract void onDismiss();
	abstract void refresh();
	
	abstract void copyAll();
}
