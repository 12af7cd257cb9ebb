package com.velronia.sradef.build;

import com.velronia.server.AppDescriptor;

public class LicenseInfo implements AppDescriptor {

	String docBase;
	String encoding;
	String path;
	String name;
	String description;
	long expiryTime;

	LicenseInfo(){}
	LicenseInfo(String docBase, String encoding, String path, String name, long expiryTime) {
		this.docBase = docBase;
		this.encoding = encoding;
		this.path = path;
		this.name = name;
		this.expiryTime = expiryTime;
	}

	@Override
	public String getDocBase() {
		return this.docBase;
	}

	@Override
	public String getEncoding() {
		return this.encoding;
	}

	@Override
	public String getPath() {
		return this.path;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public long getExpiryTime() {
		return this.expiryTime;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

}
