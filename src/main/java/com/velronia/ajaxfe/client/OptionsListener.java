/*
 * Callback taking ten saved option values as positional arguments, so implementers and callers
 * must agree on their exact order.
 */
package com.velronia.ajaxfe.client;

public interface OptionsListener {
   void onOptionsSaved(boolean getLinksFromParent, int linkSpeed, boolean keepActive, String user, String pass, String host, String server, String homeDir, String remoteSshAccess, boolean allowShares);
}
