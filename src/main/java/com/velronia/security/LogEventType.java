package com.velronia.security;

/** The kind of change an audit record tells of, see {@link AuditLogWriter}. */
public enum LogEventType {
	/**
	 * ordinal() follows this order, so inserting a constant shifts the ordinals after it.
	 */
	ADD, UPDATE, REMOVE, READ
}
