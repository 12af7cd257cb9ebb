/*
 * Builds a QuickShareServlet whose per-thread request is a stub POST with a stub session. It calls
 * the FileUploadService methods directly, with no servlet container, and checks the UploadStatus
 * they leave for that session.
 */
package com.velronia.upload.server;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.velronia.servlet.RequestMode;
import com.velronia.servlet.StubHttpRequest;
import com.velronia.servlet.StubHttpSession;
import com.velronia.ui.FileUploadService;
import com.velronia.ui.UploadStatus;

public class QuickShareServletTest {

	/** Files and a message handed in through the RPC interface come back in the session's status, HTML-escaped. */
	@Test
	public void statusOfTheSessionsUpload() {
		final StubHttpRequest req = new StubHttpRequest(RequestMode.POST, "127.0.0.1");
		req.setSession(new StubHttpSession());
		FileUploadService service = new QuickShareServlet() {
			{
				// The instance initializer fills perThreadRequest for the test thread, so the
				// service methods find a request and session without a container.
				perThreadRequest = new ThreadLocal<HttpServletRequest>();
				perThreadRequest.set(req);
			}
		};
		service.submitFiles(Arrays.asList("a&b.txt", "c.txt"), "t<1>");
		service.sendMessage("other", "t", "sent");
		UploadStatus status = service.getStatus();
		// getFileName gives the first of the two names with & escaped, and the title's angle
		// brackets are escaped too.
		assertEquals("a&amp;b.txt", status.getFileName());
		assertEquals("t&lt;1&gt;", status.getTitle());
		assertEquals("sent", status.getMessage());
		// Progress stays 0.0 because no upload bytes were received.
		assertEquals(0.0, status.getProgress(), 0.0);
	}
}
