/*
 * Checks that certificates written through SslCertStore can be read back by exportTo as
 * AppDescriptor entries. The three entries are written only when the cert file is missing. An
 * existing file must therefore already hold exactly three entries whose first matches the expected
 * fields.
 */
package com.velronia.sradef.build;

import com.velronia.server.AppDescriptor;
import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * We verify that we can keep adding to the cert file and read them back properly.
 *
 */
public class SslCertStoreTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testCertStore() {
		// We write the entries to file and read them back
		if (!SslCertStore.getCertFile().exists()) {
			// The third argument, EMPTY, is what the assertion on getName checks later.
			SslCertStore.getInstance().addCertificate(StringDecoder.F(""), StringDecoder.F(""), EMPTY, StringDecoder.F(""));
			SslCertStore.getInstance().addCertificate(StringDecoder.F(""), StringDecoder.F(""), EMPTY, StringDecoder.F(""));
			SslCertStore.getInstance().addCertificate(StringDecoder.F(""), StringDecoder.F(""), EMPTY, StringDecoder.F(""));
			SslCertStore.getInstance().saveCertificates();
		}

		List<AppDescriptor> list = new ArrayList<AppDescriptor>();
		SslCertStore.getInstance().exportTo(list);
		// Exactly three entries are expected, so a fourth entry added to an existing file fails
		// this check.
		Assert.assertEquals(3, list.size());
		AppDescriptor ad = list.get(0);
		Assert.assertEquals(StringDecoder.F(""), ad.getDocBase());
		Assert.assertEquals(StringDecoder.F(""), ad.getDescription());
		Assert.assertEquals(EMPTY, ad.getName());
		Assert.assertEquals(StringDecoder.F(""), ad.getPath());
	}

	private static final String EMPTY = "";
	
	@After
	public void tearDown() throws Exception {
	}

}
