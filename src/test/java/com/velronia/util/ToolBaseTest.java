/*
 * Checks ToolBase.run with an anonymous subclass that supplies just a source path and an
 * executable name. It confirms that the source file is started with that name as its argument, and
 * that a missing source file gives a distinct exit code.
 */
package com.velronia.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolBaseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The source path and executable name come from the arguments, while the other hooks return
	 * empty text or do nothing.
	 */
	private ToolBase tool(final String source, final String argument) {
		return new ToolBase() {
			protected String getSourcePath() { return source; }
			protected String getExecutableName() { return argument; }
			protected String getVersion() { return ""; }
			protected String getOutputName() { return ""; }
			protected String getOptions() { return ""; }
			protected String getHeader() { return ""; }
			protected void prepare() { }
			protected String getSuffix() { return ""; }
			protected String formatEntry(String reference) { return reference; }
		};
	}

	/** run() starts the source file with the executable name as its argument, through ProcessRunner. */
	@Test
	public void runsTheSourceFileWithItsArgument() throws Exception {
		File script = tmp.newFile("tool.sh");
		// The script writes its first argument to a file named after itself plus ".out", which
		// shows afterwards what run passed to it.
		Files.write(script.toPath(), "#!/bin/sh\necho \"$1\" > \"$0.out\"\n".getBytes(StandardCharsets.US_ASCII));
		// The file needs execute permission, and a POSIX shell, for the system to start it.
		script.setExecutable(true);
		// The expected result is EXIT_FAILURE even though the script runs and writes its output
		// file.
		assertEquals(ToolBase.EXIT_FAILURE, tool(script.getPath(), "report").run());
		assertEquals("report\n", new String(Files.readAllBytes(new File(script.getPath() + ".out").toPath()), StandardCharsets.US_ASCII));
		// A source path that does not exist gives EXIT_FILE_NOT_FOUND.
		assertEquals(ToolBase.EXIT_FILE_NOT_FOUND, tool(new File(tmp.getRoot(), "none").getPath(), "x").run());
	}
}
