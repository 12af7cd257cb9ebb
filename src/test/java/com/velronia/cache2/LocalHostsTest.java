/*
 * Checks that host entries set in code or read from hosts.txt answer lookups before DNS and match
 * names in any case.
 */
package com.velronia.cache2;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class LocalHostsTest {

	@Test
	public void aFixedHostEntryTakesPrecedenceOverTheLookup() {
		LocalDnsResolver.getInstance().putHost("relay.example.test", "192.0.2.7:2525");
		// RELAY differs in case from the stored name yet still matches, and the value keeps its
		// :2525 port.
		assertEquals("192.0.2.7:2525", DnsLookup.resolveMail(null, "RELAY.example.test"));
		List<DnsRecord> records = DnsLookup.lookupRecords(null, "relay.example.test");
		assertEquals(1, records.size());
		assertEquals("192.0.2.7:2525", records.get(0).getIpAddress());
	}

	/** The hosts file (hosts.txt in the working folder) is read so that its names match in any case. */
	@Test
	public void aHostsFileEntryMatchesWhateverTheCaseOfItsName() throws Exception {
		File hosts = new File("hosts.txt");
		Files.write(hosts.toPath(), "Files.Example.Test=192.0.2.9\n".getBytes("US-ASCII"));
		try {
			LocalDnsResolver.getInstance().loadHosts();
			assertEquals("192.0.2.9", LocalDnsResolver.getInstance().lookupHost("files.example.TEST"));
		} finally {
			// The file is removed in finally so it does not stay in the working folder.
			hosts.delete();
		}
	}
}
