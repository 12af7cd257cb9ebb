/*
 * Lists ProfileRecord entries for a named portal from a servlet request.
 */
package com.velronia.sradef.api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface ProfileLister {
	public List<ProfileRecord> listProfiles(HttpServletRequest request, String portal);
}
