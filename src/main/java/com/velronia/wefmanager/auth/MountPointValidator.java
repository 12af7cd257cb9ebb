/*
 * Decides whether an authenticated request may use the mount point named in a request parameter.
 * isMountPointAllowed authenticates through the session token manager, keeps the unescaped
 * parameter text before the first '$', stores it in the session, and refuses it if it starts with
 * the key of any unshared entry in the user's folder. sendNotFound replies with a bare 404 status.
 */
package com.velronia.wefmanager.auth;

import com.velronia.wefmanager.cache.SessionTokenManager;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.catalog.StatusFlags;
import com.velronia.wefmanager.web.RequestHandler;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

public class MountPointValidator extends RequestHandler {

  
  @Override
  protected void sendNotFound () {
    try {
      response.sendError( HttpServletResponse.SC_NOT_FOUND );
    } catch ( IOException e ) {
    }  
  }


  @Override
  protected boolean isMountPointAllowed () {

    if ( !SessionTokenManager.getInstance().authenticate( request, account ) )
      return false;


    String mountPoint;

    if ( ( mountPoint = request.getParameter( unnamed.A.F("") ) ) == null || mountPoint.length() == 0 )
      return false;

    // HTML entities are decoded before the '$' search, so an entity-encoded '$' also counts as the
    // separator.
    mountPoint = StringEscapeUtils.unescapeHtml( mountPoint );

    // The mount point is the part of the parameter before the '$'
    int index;
    if ( ( index = mountPoint.indexOf( '$')) < 0 )
      return false;

    // Example: "docs/a$17" becomes "docs/a", and everything from the '$' on is dropped.
    mountPoint = mountPoint.substring( 0, index );
    String  username = account.getUserName();
    // The attribute is set before the entry check, so the session holds this mount point even when
    // the check below refuses it.
    request.getSession().setAttribute( "CurrentMountingPoint", mountPoint );

    List<StatusFlags>  entries = ItemRegistry.getInstance().findFolder( username ).getEntries();
    // The test is a plain string prefix, so a key "doc" also matches "docs/a".
    for( int i = 0; i < entries.size(); i ++ ){
      // Reject a mount point that lies under an entry that is not shared
      if(  mountPoint.startsWith( (entries.get( i )).getKey() ) && !entries.get( i ).isShared() )
        return false;
    }
    
    return true;
  }

}
