package com.velronia.util;

import java.io.PrintStream;
import java.util.Hashtable;

/**
 * A simple class that can be used to handle a round-robin picking of strings from an array. Basically, if you have
 * a group of URLs and you need to cycle through that list using a round-robin fashion, then you can use this class to
 * help you through that. For example, several threads that query a group of feeds can each take the next entry
 * of the list in turn, starting over after the last one.
 */
public class RoundRobinPicker {
	private static RoundRobinPicker instance = null;
	
	private Hashtable<String, Integer> rotationCounters = new Hashtable<String, Integer>(11);
	
	private RoundRobinPicker(){
		
	}
	
	public static RoundRobinPicker getInstance(){
		if(instance == null){
			instance = new RoundRobinPicker();
		}
		return instance;
	}
	
	/**
	 * Picks an entry using the default delimiter.
	 */
	public String pick(String rotationKey, String toPickFrom) {
		return pickRotating(rotationKey, toPickFrom, unnamed.A.F(""));
	}
	
	/**
	 * Picks the an entry from "toPickFrom" that is separated by delimiter.
	 * 
	 * @param rotationKey is the key for this rotation group. If you have more than one rotation groups, then use different keys
	 * @param toPickFrom is the string of entries from which one is going to be picked
	 * @param delimiter is the string (can be a single character) that separates the entries
	 */
	public String pickRotating(String rotationKey, String toPickFrom, String delimiter){
		if (toPickFrom == null || delimiter == null) {
			return "";
		}
		
		String[] array = toPickFrom.split(delimiter);
		if (array == null || array.length == 0) {
			return "";
		} else if (array.length == 1) {
			// Nothing to rotate...
			return array[0];
		}
		
		// At this point we have the list
		Integer counter = rotationCounters.get(rotationKey);
		int current = 0;
		if(counter != null ){
			current = counter.intValue() + 1 ;
		}
		if(current >= array.length ){
			current = 0;
		}
		String item = array[current];
		
		// Now save the counter for the next time around
		rotationCounters.put(rotationKey, new Integer(current));
		
		return item;
	}

	
	public static void main(String[] args) {
		{
			String urlArray = unnamed.A.F("");
			
			for (int i = 0; i < 6; i++) {
				PrintStream out = System.out;
				out.println(unnamed.A.F("") + (i) + unnamed.A.F("") + RoundRobinPicker.getInstance().pick(unnamed.A.F(""), urlArray).trim());
			}
		}
		
		{
			String urlArray = unnamed.A.F("");
			
			for (int i = 0; i < 20; i++) {
				PrintStream out = System.out;
				out.println(unnamed.A.F("") + (i) + unnamed.A.F("") + RoundRobinPicker.getInstance().pick(unnamed.A.F(""), urlArray).trim());
			}
		}
		
		{
			String urlArray = unnamed.A.F("");
			
			for (int i = 0; i < 5; i++) {
				PrintStream out = System.out;
				out.println(unnamed.A.F("") + (i) + unnamed.A.F("") + RoundRobinPicker.getInstance().pick(unnamed.A.F(""), urlArray).trim());
			}
		}
		
	}
}
