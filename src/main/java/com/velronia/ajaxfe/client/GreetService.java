/*
 * GWT RPC service at the module-relative path "greet", taking a name and returning a string.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("greet")
public interface GreetService extends RemoteService {
    public String greet(String name);
}
