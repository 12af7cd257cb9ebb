package com.velronia.auth;

import com.velronia.cache2.ErrorKind;

import unnamed.StringDecoder;

/**
 * Helper methods for product codes. The digits at positions 4, 6 and 8 of a code give the
 * edition, the revision and the build. A code is valid when its edition is 2 (standard),
 * 4 (professional) or 5 (enterprise).
 */
public class ProductCode {

	private boolean valid = false;   // Set to true once a code with a known edition was parsed.
	
	private int edition;		// Edition
	
	private int revision; 	// revision  0, 1... etc
	private int build;		// build

	private void parseCode( String str ){
		
		if( str == null ){
			return;
		}
		
		str = str.trim();
		
		String t = StringDecoder.decode("");
		if( str.length() < t.length() ) {
			return;
		}
		
		
		if( ! str.substring(0, t.length()).matches(StringDecoder.decode(""))) {
			return;
		}
		
		try{
			edition = Integer.parseInt( "" + str.charAt(4));
			revision = Integer.parseInt( "" + str.charAt(6));
			build = Integer.parseInt( "" + str.charAt(8));
			
			if( edition == 2 || edition == 4 || edition == 5 ){
				valid = true;
			}
			else{
				return;
			}
		}
		catch( NumberFormatException nfe ){
			return;
		}	
	}
	
	
	/**
	 * Constructor
	 * 
	 * @param productCode String representing the code assigned to the product.
	 */
	public ProductCode( String productCode ){
		parseCode( productCode );
	}

	
	public void setEdition(int edition) {
		this.edition = edition;
	}

	
	/**
	 * @return product edition: standard, professional, enterprise or unknown.
	 */
	public ErrorKind getProductEdition(){
		if( this.edition == 2 ){
			return ErrorKind.STANDARD;
		}
		else if( this.edition == 4 ){
			return ErrorKind.PROFESSIONAL;
		}
		else if( this.edition == 5 ){
			return ErrorKind.ENTERPRISE;
		}
		else{
			return ErrorKind.UNKNOWN;
		}
	}
	
	
	/**
	 * @return the build associated with the product code.
	 */
	public int getBuild(){
		return build;
	}
	
	
	/**
	 * @param revision Sets the revision version of the product code.
	 */
	public void setRevision(int revision) {
		this.revision = revision;
	}


	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	/**
	 * @return the value indicating whether this product code is valid.
	 */
	public boolean isValid(){
		return valid;
	}
	
	/**
	 * 
	 * @return edition digit of the product code. 
	 */
	public int getEdition() {
		return edition;
	}


	/**
	 * 
	 * @return revision of the product code.
	 */
	public int getRevision() {
		return revision;
	}


	public void setBuild(int build) {
		this.build = build;
	}
}
