/*
 * Callback that receives a host name, status text and captured trust state.
 */
package com.velronia.auth;

public interface AuthListener {
	public void onAuthResult(String fwdHostName, String status, TrustState trustState);
}
