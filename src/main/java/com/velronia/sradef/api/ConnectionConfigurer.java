/*
 * Hooks to create or update a database schema on a JDBC connection, given the request and command
 * Properties.
 */
package com.velronia.sradef.api;

import java.sql.Connection;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public interface ConnectionConfigurer {
	public void initSchema(Connection connection, HttpServletRequest request, 
						   Properties cmdParamsObj);
	public void updateSchema(Connection connection, HttpServletRequest request, 
			   				Properties cmdParamsObj);
}
