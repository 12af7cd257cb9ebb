/*
 * Tests the file manager's RPC service and its paste logic without a servlet container. The first
 * test hands a stub request and session to the service and reads the upload progress that
 * UploadManager keeps under the session id. The second pastes one file into its own folder twice
 * and counts what the folder then holds.
 */
package com.velronia.ajaxfe.files;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.velronia.ajaxfe.client.FileManagerService;
import com.velronia.ajaxfe.client.ItemContainer;
import com.velronia.ajaxfe.client.ServerSettings;
import com.velronia.ajaxfe.client.Settings;
import com.velronia.common.upload.UploadManager;
import com.velronia.servlet.RequestMode;
import com.velronia.servlet.StubHttpRequest;
import com.velronia.servlet.StubHttpSession;

public class FileManagerServiceImplTest {

	/** The RPC servlet, called through its GWT interface, answers from FileManager for the calling session. */
	@Test
	public void callsReachFileManagerWithTheRequest() throws Exception {
		final StubHttpRequest req = new StubHttpRequest(RequestMode.POST, "127.0.0.1");
		req.setSession(new StubHttpSession());
		// The instance initializer fills the per-thread request field, so the service takes the
		// stub request as the current one.
		FileManagerService service = new FileManagerServiceImpl() {
			{
				perThreadRequest = new ThreadLocal<HttpServletRequest>();
				perThreadRequest.set(req);
			}
		};
		assertEquals(3, service.getRootEntries().length);

		// UploadManager keeps its state per session id, so the progress set here is what the
		// service finds for this caller.
		String sid = req.getSession().getId();
		UploadManager.getInstance().submitFiles(sid, Arrays.asList("a.txt"), "t");
		UploadManager.getInstance().getState(sid).setTotalBytes(200);
		UploadManager.getInstance().getState(sid).setUploadedBytes(50);
		ServerSettings progress = service.getServerInfo();
		// 50 of 200 bytes uploaded gives 50 / 200 * 100 = 25.0 per cent, reported through
		// getQuota.
		assertEquals(25.0, progress.getQuota(), 0.001);
		assertEquals("a.txt", progress.getHomeDir());
	}

	/** Pasting a file into its own folder makes a copy under a new name each time. */
	@Test
	public void pastingAFileOntoItselfTwiceMakesTwoCopies() throws Exception {
		File dir = Files.createTempDirectory("paste").toFile();
		File file = new File(dir, "a.txt");
		Files.write(file.toPath(), "text".getBytes());
		for (int i = 0; i < 2; i++) {
			Clipboard clip = new Clipboard(false);
			clip.add(file);
			Settings item = new Settings();
			item.setLabel("a.txt");
			item.setMode(Settings.MODE_SECOND);
			ItemContainer result = new ItemContainer();
			result.setItems(new Settings[] { item });
			result.setStatus(ItemContainer.STATUS_PENDING);
			new FileManager().pasteFiles(result, clip, dir);
		}
		// The folder holds the original plus one copy per paste: 1 + 2 = 3 entries.
		assertEquals(3, dir.list().length);
	}
}
