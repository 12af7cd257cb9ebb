package com.velronia.sradef.build;

/**
 * Holds an optional validator. Without one, every check passes.
 *
 */
public class LicenseGate {

	private LicenseValidator validator = null;
	
	private static LicenseGate instance = null;
	public static LicenseGate getInstance() {
		if (LicenseGate.instance == null) {
			instance = new LicenseGate();						
		}
		return  LicenseGate.instance;
	}
	
	private LicenseGate() {		
	}
	
	/**
	 * Sets the validator explicitly. 
	 * @param validator Set it to null to disable validation. This will ensure that validation passes all the time.
	 */
	public void setValidator(LicenseValidator validator) {
		this.validator = validator;
	}
	
	public boolean permit(String accountType) {
		if (this.validator == null) {
			return true;
		}
		
		return this.validator.check(accountType);
	}
}
