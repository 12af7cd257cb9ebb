/*
 * Collects header lines and body pieces, then toString joins headers, name, value, body and
 * trailer with decoded separators and ends with a blank line.
 */
package com.velronia.auth;

import unnamed.StringDecoder;

/**
 * 
 * Builds a text dump of a name and value with optional headers, body and trailer.
 *
 */
public class Transcript {
	private String value;
	private String trailer;

	private String name;
	private StringBuffer headers;
	/**
	 * Stays null until the first appendBody call, so toString can leave out the body section when
	 * nothing was appended.
	 */
	private StringBuffer body;
	
	public Transcript(String name, String value, String trailer){
		this.value = value;
		this.name = name;
		this.trailer = trailer;
		this.headers = new StringBuffer();
		this.body = null;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		if(headers.length() > 0){
			sb.append(headers.toString());
		}
		
		sb.append(StringDecoder.decode(""));
		sb.append(name);
		sb.append(StringDecoder.decode(""));
		sb.append(value);
		
		if(body != null){
			sb.append(StringDecoder.decode(""));
			sb.append(body.toString());
		}
		
		if(trailer != null){
			sb.append(StringDecoder.decode(""));
			sb.append(trailer);
		}
		// The first newline ends the last line and the second adds an empty line after it.
		sb.append('\n');
		sb.append('\n');  // empty line
		
		return sb.toString();
	}

	public void appendBody(String value){
		if(this.body == null){
			this.body = new StringBuffer();
		}else{
			// The separator goes only between pieces, never before the first one.
			this.body.append(StringDecoder.decode(""));
		}
		this.body.append(value);
	}
	
	public void addHeader(String name, String value){
		this.headers.append(name);
		this.headers.append(StringDecoder.decode(""));
		this.headers.append(value);
		// Each header ends in a newline, so the name always starts on a fresh line after the
		// headers.
		this.headers.append('\n');
	}
}
