/*
 * Holds one upload report entry: a label or path, a detail message, and a success flag that
 * selects how format renders it.
 */
package com.velronia.sradef.action;

class ReportLine {
	String message, path;
	boolean success;
	final ReportAction2 owner;
	ReportLine( final ReportAction2 owner, String path, String message, boolean accept) {
		this.owner = owner;
		this.path = path;
		this.message = message;
		this.success = accept;
	}
	
	/**
	 * Formats this line for the report page.
	 */
	String format() {
		StringBuffer sb = new StringBuffer();
		if (success) {
			sb.append( unnamed.A.F(""));
		} else {
			sb.append( unnamed.A.F(""));
		}
		sb.append( path);
		// The detail message is shown only for failed lines.
		if (!success) {
			sb.append( unnamed.A.F("")).append( message).append( unnamed.A.F(""));
		}
		sb.append( unnamed.A.F(""));
		return sb.toString();
	}
}
