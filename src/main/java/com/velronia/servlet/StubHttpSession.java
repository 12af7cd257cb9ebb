/*
 * Keeps session attributes in an in-memory Hashtable and records the creation time, which also
 * serves as the session id. getAttribute, setAttribute, removeAttribute and the older getValue all
 * use that one table. lastAccessedTime is set once at construction and never updated.
 */
package com.velronia.servlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * A stand-in for an HttpSession object
 * 
 */
public class StubHttpSession implements HttpSession {
	private long lastAccessedTime;
	private long creationTime;

	public StubHttpSession() {
		attributes = new Hashtable<String, Object>();
		creationTime = System.currentTimeMillis();
		lastAccessedTime = System.currentTimeMillis();
	}

	@Override
	public void invalidate() {
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public boolean isNew() {
		return false;
	}

	@Override
	public ServletContext getServletContext() {
		return null;
	}

	@Override
	public void setMaxInactiveInterval(final int interval) {
	}

	@Override
	public String[] getValueNames() {
		return null;
	}

	@Override
	public void removeAttribute(final String name) {
		attributes.remove(name);
	}

	@Override
	public int getMaxInactiveInterval() {
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public HttpSessionContext getSessionContext() {
		return null;
	}

	@Override
	public void putValue(final String name, final Object value) {
	}

	@Override
	public String getId() {
		// The id is the creation time in milliseconds as a decimal string; for example,
		// 1700000000000 becomes "1700000000000". Sessions created in the same millisecond get the
		// same id.
		return creationTime + "";
	}

	@Override
	public Object getAttribute(final String name) {
		return attributes.get(name);
	}

	@Override
	public void removeValue(final String name) {
	}

	@Override
	public long getLastAccessedTime() {
		return lastAccessedTime;
	}

	@Override
	public void setAttribute(final String name, final Object value) {
		// Hashtable rejects null, so a null name or value throws NullPointerException; setting an
		// existing name replaces its value.
		attributes.put(name, value);
	}

	@Override
	public Object getValue(final String name) {
		// Reads the same table as getAttribute.
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return attributes.keys();
	}

	private Hashtable<String, Object> attributes;
}
