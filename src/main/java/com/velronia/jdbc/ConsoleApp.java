package com.velronia.jdbc;

import unnamed.StringDecoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Console navigator over a list of commands.
 * main() loads a subclass by name, opens a JDBC connection and runs an interactive menu.
 */
public abstract class ConsoleApp {

	protected Vector items;
	protected int index;

	protected Connection connection = null;
	
	protected final boolean running = true;
	
	
	public ConsoleApp() {
	}
		
	public ConsoleApp( Connection iConnection ) {
		this.connection = iConnection;
	}
	
	
	
	public abstract int executeCommand(String iTabName) throws Exception;
	
	public abstract int computeResult() throws Exception;
	
	
	
	
	
	public int getSize() throws Exception{
		int size;

		if (items !=null){
			size = items.size();
		}else{
			throw new Exception(StringDecoder.decode(""));
		}
		return size;
	}
	
	public AbstractDbCommand getCurrent() throws SQLException, Exception{
		AbstractDbCommand item = null;
		
		if (items != null){
			item = (AbstractDbCommand)items.elementAt(index);
		}else{
			throw new Exception(StringDecoder.decode(""));
		}
		
		return item;
	}	
	
	
	public void moveFirst() throws Exception{
		if (items != null){
			index = 0;
		}else{
			throw new Exception(StringDecoder.decode(""));
		}		
	}
	
	public void moveLast() throws Exception{
		if (items != null){
			index = items.size() -1;
		}else{
			throw new Exception(StringDecoder.decode(""));
		}			
	}
	
	
	public boolean moveTo( int loc ){
		if ( loc <= items.size()){
			index = loc - 1;   // UI will show 1,2,3,4,...  rather than 0,1,2,3...
			return true;
		}else{
			return false;
		}
	}
	
	
	public boolean moveNext() throws Exception{
		boolean hasMore = false;

		if (items != null){
			if ( index < items.size() - 1 ){
				index ++;
				hasMore = true;
			}
		}else{
			throw new Exception(StringDecoder.decode(""));
		}				
		
		return hasMore;
	}

	
	public boolean movePrevious() throws Exception {
		boolean hasPrevious = false;

		if (items != null){
			if ( index > 0 ){
				index --;
				hasPrevious = true;
			}
		}else{
			throw new Exception(StringDecoder.decode(""));
		}	
		
		return hasPrevious;
	}
	
	
	
	public void setConnection( Connection iConnection ) {
		connection = iConnection;
	}
	
	
	public static void main(String[] args) {
		String className    = prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		
		
		try{
			 ConsoleApp payload = (ConsoleApp)Class.forName(className).newInstance();
			 
			 // Now execute jdbc initialization 
				String jdbcName = prompt(StringDecoder.decode(""), StringDecoder.decode(""));
				Class.forName(jdbcName);   // Loads the JDBC driver
				payload.setConnection(DriverManager.getConnection(prompt(StringDecoder.decode(""), StringDecoder.decode("")), prompt(StringDecoder.decode(""), StringDecoder.decode("")), prompt(StringDecoder.decode(""), ""))); 

			 // Now run interactive
			 payload.runInteractive();
			 
		} catch (ClassNotFoundException e1) {
			System.err.println(e1.getMessage());
		} catch (IllegalAccessException e1) {
			System.err.println(e1.getMessage());
		} catch (InstantiationException e1) {
			System.err.println(StringDecoder.decode("") + e1.getMessage());
		} catch (SQLException e1) {
			System.err.println(StringDecoder.decode("") + e1.getMessage());
		}
	}
	
	/**
	 * A command line utility function - To read a string from the command line. 
	 * @param iPrompt Prompt string that will be displayed before reading a line
	 * @param iDefaultValue If the input string is empty, then this is the default value it will return
	 * @return The trimmed input string, or the default value when it is empty
	 */	
	private static String prompt(String iPrompt, String iDefaultValue ){
		String temp = null;
		String response = null;
		
		if (iDefaultValue.length() > 0){
			System.out.print(iPrompt + StringDecoder.decode("") + iDefaultValue + StringDecoder.decode(""));
		}else{
			System.out.print(iPrompt + StringDecoder.decode(""));
		}
		
		temp = readLine2().trim();
		if (temp.length() > 0){
			response = temp;
		}else{
			response = iDefaultValue;
		}

				
		
		return response;
	}	

	
	// Reads one line from standard input.
	private static String readLine2(){

		String response = null;
		try{
			BufferedReader buf = new BufferedReader(new InputStreamReader(System.in));
			response = buf.readLine();
			response = response != ""? response : "";
		} catch (java.io.IOException e) {
			System.err.println(e.getMessage());
		}

		return response;
	}
			
	
	// Shows the navigation menu once and acts on the choice; returns false when the user quits.
	private boolean navigate() throws SQLException, Exception {
		System.out.println("\n");
		System.out.println(StringDecoder.decode(""));
		System.out.println("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		String choice = prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		if (choice.equalsIgnoreCase(StringDecoder.decode(""))){
			return false;
		}
		if (choice.equalsIgnoreCase("")){
			if (!moveNext()){
				System.out.println(StringDecoder.decode(""));
				return true;
			}
		}else if (choice.equalsIgnoreCase(StringDecoder.decode(""))){
			if (!movePrevious()){
				System.out.println(StringDecoder.decode(""));
				return true;
			}
		}else if (choice.equalsIgnoreCase(StringDecoder.decode(""))){
			moveFirst();
		}else if (choice.equalsIgnoreCase(StringDecoder.decode(""))){
			moveLast();
		}else if (choice.equalsIgnoreCase(StringDecoder.decode(""))){
			System.out.println(StringDecoder.decode("") + getSize());
			return true;
		}
		getCurrent().reset();
		return true;
	}
	
	// Shows the main menu; on the default choice computes the result and enters the navigation loop.
	private boolean runInteractive() {
		System.out.println("\n");
		System.out.println(StringDecoder.decode(""));
		System.out.println("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		String choice = prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		if (choice.equalsIgnoreCase(StringDecoder.decode(""))){
			return false;
		}
		if (choice.equalsIgnoreCase("")){
			try {
				int result = computeResult();
				System.out.println(StringDecoder.decode("") + result + StringDecoder.decode(""));
				while (navigate()) {}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}
		
}
