package com.velronia.wefmanager.branding;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PublicLinkObjectTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A visitor of a link may open folders below the shared folder, and none that a ".." leads out of it to. */
	@Test
	public void containsOnlyFoldersBelowTheSharedOne() throws Exception {
		new File(tmp.newFolder("shared"), "sub").mkdir();
		tmp.newFolder("private");
		PublicLinkObject link = new PublicLinkObject();
		link.setCurrentPath(tmp.getRoot().getPath());
		// Only 'shared' is selected below the current path.
		link.getSelectedFileNames().add("shared");
		assertTrue(link.containsFolder("shared/sub"));
		// The '..' leads from 'shared' to its sibling 'private', which exists, so only the path
		// check can refuse it.
		assertFalse(link.containsFolder("shared/../private"));
	}
}
