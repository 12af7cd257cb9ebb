/*
 * Holds one license record read from a single text line and writes it back in the same token
 * order. The data constructor tokenizes the line and marks the entry valid only when it has at
 * least eight tokens; the no-argument constructor starts invalid, for entries filled in through
 * setters. toString writes key, name, version, location, encoded secret and three flags in the
 * order parse reads them, and toSettings copies the fields into an AddressRecord.
 */
package com.velronia.license.core;

import com.velronia.util.FileUtils2;
import com.velronia.mail.attach.AddressRecord;
import com.velronia.util.ArgumentTokenizer;

public class LicenseEntry {
	private boolean enabled;
	private String key;
	private boolean active;
	private String secret;
	private boolean valid;
	private String name;
	private String location;
	private boolean shared;
	private int version;

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }
	
	public String getSecret() { return secret; }
	
	public String getKey() { return key; }

	public boolean isActive() {	return active; }

	public AddressRecord toSettings() {
		AddressRecord r = new AddressRecord();
		r.setTag(secret);
		r.setScore(version);
		r.setEmail(name);
		r.setLabel(location);
		r.setEnabled(shared);
		r.setVerified(enabled);
		// The record is always marked valid, whatever this entry's own valid flag holds.
		r.setValid(true);
		return r;
	}
	
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	
	public boolean isEnabled() { return enabled; }

	public LicenseEntry(String data) {
		this.setValid(parse(data));
	}
	
	public int getVersion() { return version; }
	
	public boolean isShared() {
		return shared;
	}

	public boolean isValid() { return valid; }

	public void setSecret(String secret) { this.secret = secret; }

	private boolean parse(String data) {
		ArgumentTokenizer args = new ArgumentTokenizer(data, unnamed.A.F(""), true);
		// Tokens after the eighth are ignored; with fewer than eight, no field is set.
		if (args.countTokens() < 8) {
			return false;
		}
		
		this.key = args.getToken(0);
		this.name = args.getToken(1);
		// A third token that is not a number makes parseInt throw NumberFormatException out of the
		// constructor.
		this.version = Integer.parseInt(args.getToken(2));
		this.location = args.getToken(3);
		this.secret = args.getToken(4);

		// A secret of 16 characters or fewer is kept as read; only longer ones go through
		// FileUtils2.decode.
		if (this.secret.length() > 16) {
			this.secret = FileUtils2.decode(this.secret, 16);
		}

		// Each flag is true only when its token equals the given text exactly, case included.
		this.shared = args.getToken(5).equals(unnamed.A.F(""));
		this.enabled = args.getToken(6).equals(unnamed.A.F(""));
		this.active = args.getToken(7).equals(unnamed.A.F(""));

		return true;
	}

	public LicenseEntry() {
		setValid(false);
	}

	public void setVersion(int version) { this.version = version; }

	public void setActive(boolean active) { this.active = active; }
	
	public String getLocation() { return location; }

	public void setLocation(String location) { this.location = location; }

	public void setShared(boolean shared) { this.shared = shared; }

	public void setValid(boolean valid) { this.valid = valid; }
	
	public String toString() {
		StringBuilder buff = new StringBuilder();
		
		buff.append(key);
		buff.append(unnamed.A.F(""));
		buff.append(name);
		buff.append(unnamed.A.F(""));
		buff.append(version);
		buff.append(unnamed.A.F(""));
		buff.append(location);
		buff.append(unnamed.A.F(""));
		buff.append(FileUtils2.encode(secret, 16));
		buff.append(unnamed.A.F(""));
		buff.append(shared);
		buff.append(unnamed.A.F(""));
		buff.append(enabled);
		buff.append(unnamed.A.F(""));
		buff.append(active);
		
		return buff.toString();
	}

	public void setKey(String key) { this.key = key; }

	/** Two entries are equal when their keys are equal */ 
	public boolean equals(Object obj) {
		if (obj instanceof LicenseEntry == false) {
			return false;
		}
		
		// Compares keys case-sensitively, and throws NullPointerException when this entry has no
		// key.
		return this.key.equals(((LicenseEntry) obj).key);
	}
}
