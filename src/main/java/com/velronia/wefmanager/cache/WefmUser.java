/*
 * Immutable holder of one user's id, name and description, which SecurityRealm.findUser fills from
 * a registry folder's name, label and alias.
 */
package com.velronia.wefmanager.cache;

/**
 * A user as SecurityRealm finds it, for the file-action notification mails.
 */
public class WefmUser {

	private final String employeeId;
	private final String employeeName;
	/**
	 * Taken from the folder's alias, which can be null.
	 */
	private final String description;

	public WefmUser(String employeeId, String employeeName, String description) {
		this.employeeId = employeeId;
		this.employeeName = employeeName;
		this.description = description;
	}

	public String getEmployeeId() {
		return employeeId;
	}

	public String getEmployeeName() {
		return employeeName;
	}

	public String getDescription() {
		return description;
	}
}
