package com.velronia.diskcache;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistentHashtableTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Saved entries, keys and values with spaces and digits included, come back typed when the file is read again. */
	@Test
	public void savedEntriesAreReadBack() throws Exception {
		// The "sub" folder does not exist yet, so save has to create it.
		File f = new File(tmp.getRoot(), "sub/table.txt");
		// TYPE_LONG makes values read back as Long rather than text.
		PersistentHashtable<String, Long> t = new PersistentHashtable<String, Long>(f, PersistentHashtable.TYPE_LONG);
		t.put("first key", 12345678901L);
		t.put("2", -7L);
		t.save();
		PersistentHashtable<String, Long> back = new PersistentHashtable<String, Long>(f, PersistentHashtable.TYPE_LONG);
		// Equality compares every key and value, so keys with spaces, digit-only keys and a
		// negative value must all survive.
		assertEquals(t, back);
		assertEquals(Long.valueOf(12345678901L), back.get("first key"));
	}
}
