/*
 * Mutable holder of a name, a string value and an enabled flag, set through the constructor or the
 * setters.
 */
package com.velronia.lookup;

public class NamedValue {
	private String value;
	private String name; 
	private boolean enabled;
	/**
	 * Leaves name and value null and enabled false until the setters run.
	 */
	public NamedValue() {
	} 
	
	   public String getName() {
	       return name;
	   }
	 
	   public void setValue (String value){
	       this.value = value;
	   }
	   
	   public void setEnabled (boolean enabled){
	       this.enabled = enabled;
	   }
	   public void setName(String name) {
	       this.name = name;
	   }
	   

	
	public NamedValue(String value, String name, boolean enabled) {
		this.value = value;
		this.name = name;
		this.enabled = enabled;
	}
	   public String getValue (){
	       return value;
	   }
	   
	   public boolean isEnabled (){
	       return enabled;
	   }
	
}
