/*
 * Holds the server, user and password found in one input string. The fields are package-private,
 * so the parser writes them directly.
 */
package com.velronia.k.e.parser;

public class ParseResult {
	String server;
	String user;
	String password;
	String input;
	
	public String getPassword() {
		return password;
	}
	public String getUser() {
		return user;
	}
	
	ParseResult(String input, String server, String user, String password) {
		this.server = server;
		this.user = user;
		this.password = password;
		this.input = input;
	}
	/**
	 * Sets every field except input to an empty string, so any field that parse never assigns
	 * reads as "".
	 */
	ParseResult(String input) {
		this.server = "";
		this.user = "";
		this.password = "";
		this.input = input;
	}
	public String getServer() {
		return server;
	}
	/**
	 * Tests the lowercased server against fixed substrings in order and returns the label of the
	 * first hit. It returns "" for a null server or when nothing matches.
	 */
	public String getType() {
		if (server == null)
			return "";

		if (server.toLowerCase().contains(unnamed.A.F("")))
			return unnamed.A.F(""); 

		if (server.toLowerCase().contains(unnamed.A.F(""))) 
			return unnamed.A.F("");

		if (server.toLowerCase().contains("")) 
			return unnamed.A.F("");

		if (server.toLowerCase().contains("")) 
			return unnamed.A.F("");

		if (server.toLowerCase().contains(unnamed.A.F(""))) 
			return unnamed.A.F("");

		if (server.toLowerCase().contains(unnamed.A.F(""))) 
			return unnamed.A.F("");
		return "";
		
	}
	public String getInput() {
		if (input == null)
			return "";
		return input;
	}
}
