/*
 * Value object that satisfies AppDescriptor by storing each constructor argument in a field and
 * returning it from the matching getter.
 */
package com.velronia.sradef.build;

import com.velronia.server.AppDescriptor;

public class LicenseInfo implements AppDescriptor {

	String hostName;
	String ciphers;
	String fileName;
	String certType;
	String password;
	long issuedOn;

	LicenseInfo(){}
	/**
	 * docBase goes to hostName, encoding to ciphers, path to fileName, name to certType and
	 * expiryTime to issuedOn; password is not set by either constructor.
	 */
	LicenseInfo(String docBase, String encoding, String path, String name, long expiryTime) {
		this.hostName = docBase;
		this.ciphers = encoding;
		this.fileName = path;
		this.certType = name;
		this.issuedOn = expiryTime;
	}

	@Override
	public String getDocBase() {
		return this.hostName;
	}

	@Override
	public String getEncoding() {
		return this.ciphers;
	}

	@Override
	public String getPath() {
		return this.fileName;
	}

	@Override
	public String getName() {
		return this.certType;
	}

	/**
	 * Returns the value passed as expiryTime.
	 */
	public long getExpiryTime() {
		return this.issuedOn;
	}

	/**
	 * Backed by the password field, so this is null unless code in the package assigns it
	 * directly.
	 */
	@Override
	public String getDescription() {
		return this.password;
	}

}
