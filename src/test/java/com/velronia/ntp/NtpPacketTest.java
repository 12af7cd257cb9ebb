package com.velronia.ntp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NtpPacketTest {

	/** The time client's request as it goes on the wire: its fields read back from the 48 bytes. */
	@Test
	public void aRequestReadsBackFromItsBytes() {
		NtpPacket request = new NtpPacket();
		request.rootDelay = 1.5;
		NtpPacket read = new NtpPacket(request.toBytes());
		assertEquals(3, read.mode);
		assertEquals(1.5, read.rootDelay, 0);
		assertEquals(request.transmitTimestamp, read.transmitTimestamp, 1e-6);
	}
}
