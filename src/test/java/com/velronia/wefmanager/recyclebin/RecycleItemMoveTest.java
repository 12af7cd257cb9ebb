package com.velronia.wefmanager.recyclebin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.velronia.filecache.FileHeaderStore;
import com.velronia.sradef.config.SettingsStore;

/**
 * A deleted file as the recycle bin keeps it (RecycleBin.addItem moves it in through RecycleItem): it leaves its
 * folder for a header file in the bin folder of the settings that holds its content.
 */
public class RecycleItemMoveTest {

	// The settings store reads AppConfig.xml in the working folder while the config names no other folder
	private static final File SETTINGS = new File("AppConfig.xml");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void writeSettingsFile() throws Exception {
		// Minimal settings with no parameters; any AppConfig.xml in the working folder is
		// overwritten here and deleted after the class.
		Files.write(SETTINGS.toPath(), "<settings><parameters/></settings>".getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void removeSettingsFile() {
		SETTINGS.delete();
	}

	@Test
	public void movesIntoTheBin() throws Exception {
		File bin = tmp.newFolder("bin");
		// The bin folder is read from this setting, so it must be set before the item moves.
		SettingsStore.getInstance().set("recyclingBinPath", bin.getAbsolutePath(), (short) SettingsStore.TYPE_STRING);
		File file = new File(tmp.newFolder("docs"), "a.txt");
		Files.write(file.toPath(), "twelve bytes".getBytes(StandardCharsets.UTF_8));

		RecycleItem item = new RecycleItem(file, "a.txt", file.getParent(), false, null);
		assertEquals(OperationResult.CODE_SUCCESS, item.moveToRecycleBin(true).getCode());
		assertFalse(file.exists());
		File kept = new File(item.getRecyclePath());
		// The kept file sits directly in the bin folder.
		assertEquals(bin, kept.getParentFile());

		// The name ends with the header store's marker, and the content follows the header, so the
		// file ends with the original bytes.
		assertTrue(kept.getName().endsWith(FileHeaderStore.getMarker()));
		assertTrue(new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8).endsWith("twelve bytes"));
	}
}
