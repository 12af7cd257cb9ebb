package com.velronia.o.filebrowser.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.velronia.o.filebrowser.client.OpenFileService;

public class OpenFileServiceImplTest {

	/** The path picker's RPC lists a folder's sub folders, sorted without case, and nothing for a missing folder. */
	@Test
	public void listsSubFolders() throws Exception {
		File dir = Files.createTempDirectory("ofs").toFile();
		// The names differ in case to show the order ignores case: "A" sorts before "b".
		new File(dir, "b").mkdir();
		new File(dir, "A").mkdir();
		// A plain file is returned by listFiles but never by listDirectories.
		new File(dir, "c.txt").createNewFile();
		OpenFileService service = new OpenFileServiceImpl();
		assertArrayEquals(new String[] { "A", "b" }, service.listDirectories(dir.getPath()));
		assertArrayEquals(new String[] { "c.txt" }, service.listFiles(dir.getPath(), null));
		// A missing folder gives null, not an empty array.
		assertNull(service.listDirectories(new File(dir, "none").getPath()));
	}
}
