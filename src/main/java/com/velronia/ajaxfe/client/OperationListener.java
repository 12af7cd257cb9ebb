/*
 * Callback receiving a finished operation's message, refresh flag and count.
 */
package com.velronia.ajaxfe.client;

public interface OperationListener {
   void onOperationDone(String message, boolean needsRefresh, int count);
}
