package com.velronia.cache2;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class LocalHostsTest {

	@Test
	public void aFixedHostEntryTakesPrecedenceOverTheLookup() {
		LocalDnsResolver.getInstance().putHost("relay.example.test", "192.0.2.7:2525");
		// The entry was stored in lower case but is asked for in mixed case, so the match ignores
		// case. The port stays part of the answer.
		assertEquals("192.0.2.7:2525", DnsLookup.resolveMail(null, "RELAY.example.test"));
		List<DnsRecord> records = DnsLookup.lookupRecords(null, "relay.example.test");
		assertEquals(1, records.size());
		assertEquals("192.0.2.7:2525", records.get(0).getIpAddress());
	}
}
