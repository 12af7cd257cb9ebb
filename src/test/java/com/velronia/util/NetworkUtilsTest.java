package com.velronia.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetworkUtilsTest {

	/** The server's local-caller check: loopback and this machine's own addresses are local, others not. */
	@Test
	public void ownAddressesAreLocal() {
		assertTrue(NetworkUtils.isLocalAddress("127.0.0.1"));
		for (String a : NetworkUtils.getLocalAddresses())
			assertTrue(a, NetworkUtils.isLocalAddress(a));
		assertFalse(NetworkUtils.isLocalAddress("192.0.2.55"));
	}
}
