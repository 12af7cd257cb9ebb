/*
 * Lazily created singleton holding a Validatable strategy. The strategy starts as a
 * LicenseChecker2 instance, and setStrategy can replace it for every caller of getInstance.
 */
package com.velronia.sradef.build;

public class SettingsHolder {
	
	private static SettingsHolder instance = null;
	private Validatable strategy = new LicenseChecker2();
	
	public Validatable getStrategy() {
		return strategy;
	}
	private SettingsHolder() {
		
	}
	
	public void setStrategy(Validatable strategy) {
		this.strategy = strategy;
	}
	
	public static SettingsHolder getInstance(){
		if(instance == null){
			instance = new SettingsHolder();
		}
		return instance; 
	}

}
