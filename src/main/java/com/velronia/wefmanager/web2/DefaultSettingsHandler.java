/*
 * Handles a request by putting the entries of the shared RequestHistory instance into a request
 * attribute and forwarding to a view.
 */
package com.velronia.wefmanager.web2;

import static unnamed.StringCodec.decode;

import com.velronia.sradef.auth.BaseServlet;
import com.velronia.wefmanager.cache.RequestHistory;

public class DefaultSettingsHandler extends BaseServlet {

  @Override
  public boolean process() {
    request.setAttribute(decode(""), RequestHistory.getInstance().getEntries());
    forward(decode(""));
    return true;
  }

}
