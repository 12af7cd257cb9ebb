package com.velronia.mail.attach;

/**
 * Encodes values and reverts them to their original form.
 */

public interface TagEncoder {

	/**
	 * This method encodes or transforms the input value
	 *
	 * @param   value  any string to be transformed
	 * @return the transformed or encoded value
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
