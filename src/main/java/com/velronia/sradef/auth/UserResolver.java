/*
 * Maps a request to a user name; PageServlet loads an implementation by class name.
 */
package com.velronia.sradef.auth;

import javax.servlet.http.HttpServletRequest;

public interface UserResolver {
    public String resolveUser (HttpServletRequest request);
}
