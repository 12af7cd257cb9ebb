package com.velronia.mail.attach;

/**
 * Transforms values and reverts them to their original form.
 */

public interface TagTransform {

	/**
	 * This method encodes or transforms the input value
	 *
	 * @param   value  any string to be transformed
	 * @return the transformed value
	 */
	public String apply ( String value );

	/**
	 * This method reverts the input value back to its original value
	 *
	 * @param   value  a string previously transformed
	 * @return the original value
	 */
	public String revert ( String value );

}
