/*
 * Callback reporting progress for one named file at a path as processed and total counts.
 */
package com.velronia.ajaxfe.client;

public interface TransferListener {
   void onTransferUpdate(String path, String name, long processed, long total);
}
