package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The async counterpart of <code>GreetService</code>.
 */
public interface GreetServiceAsync {
    void greet(String input, AsyncCallback<String> callback);
}
