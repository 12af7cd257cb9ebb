package com.velronia.wefmanager.gui;

/** Used internally to keep track of the expiry options */ 
class ExpiryOption {
	int days;
	private String label;
	
	ExpiryOption(final AccountFormDialog accountFormDialog, String label, int days) {
		this.label = label ;
		this.days = days ;
	}
	
	public String toString() {
		return this.label ;
	}
}
