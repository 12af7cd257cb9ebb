/*
 * Callback interface receiving informational and error text messages.
 */
package com.velronia.license.core;

public interface MessageListener {

		public void onInfo(String s);
			
		public void onError(String s);
}
