package com.velronia.wefmanager.launcher;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppLauncherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Starts the program as the README does: in its own JVM, from a working directory that holds the
	 * settings file the build ships. The start runs up to the embedded Tomcat, whose context refuses
	 * the error page location that a hidden string names, so nothing answers on the port.
	 */
	@Test
	public void startRunsUpToTheEmbeddedTomcat() throws Exception {
		File dir = tmp.getRoot();
		try (InputStream in = getClass().getResourceAsStream("/AppConfig.xml")) {
			Files.copy(in, new File(dir, "AppConfig.xml").toPath());
		}
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), AppLauncher.class.getName())
				.directory(dir).redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		CountDownLatch stopped = new CountDownLatch(1);
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = r.readLine()) != null;) {
					synchronized (out) {
						out.append(line).append('\n');
					}
					if (line.contains("at com.velronia.wefmanager.launcher.AppLauncher.main")) {
						stopped.countDown();
					}
				}
			} catch (Exception e) {
				// the process is gone
			}
			stopped.countDown();
		});
		reader.start();
		try {
			stopped.await(60, TimeUnit.SECONDS);
		} finally {
			p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			reader.join(5000);
		}
		String text;
		synchronized (out) {
			text = out.toString();
		}
		assertTrue(text, text.contains("java.lang.IllegalArgumentException"));
		assertTrue(text, text.contains("at org.apache.catalina.core.StandardContext.addErrorPage"));
		assertTrue(text, text.contains("at com.velronia.server.EmbeddedServer.start"));
		assertTrue(text, text.contains("at com.velronia.sradef.ServerLauncher.main"));
	}
}
