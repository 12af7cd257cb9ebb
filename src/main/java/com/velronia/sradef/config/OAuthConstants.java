/*
 * Declares the session attribute key constant sv_OAuthUser.
 */
package com.velronia.sradef.config;

public interface OAuthConstants {
    public static final String sessionUserKey = "sv_OAuthUser";
}
