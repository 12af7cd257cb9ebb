package com.velronia.sradef.routing;

import com.velronia.http.client.HeaderRule;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Routes request headers into request attributes. The rules file {@link #FILE_NAME} in the
 * config folder holds lines "HEADER: ATTRIBUTE"; when a request carries HEADER, its value is
 * set as the request attribute ATTRIBUTE, for the pages behind the servlets to read.
 */
public class HeaderRouter {

	public static final String FILE_NAME = "header-routes.txt";

	private static HeaderRouter instance;

	/**
	 * Guarded by the lock of getRules; handle only ever sees copies.
	 */
	private final List<HeaderRule> rules = new ArrayList<HeaderRule>();
	private long lastLoaded;

	public static synchronized HeaderRouter getInstance() {
		if (instance == null) {
			instance = new HeaderRouter();
		}
		return instance;
	}

	public void handle(HttpServletRequest req) {
		for (HeaderRule rule : getRules()) {
			String value = req.getHeader(rule.getName());
			if (value != null) {
				req.setAttribute(rule.getValue(), value);
			}
		}
	}

	private synchronized List<HeaderRule> getRules() {
		File file = new File(AppConfig.getInstance().getConfigDir(), FILE_NAME);
		// Reloads only when the file is newer than the last full load; a missing file keeps the
		// rules already loaded.
		if (file.isFile() && file.lastModified() > lastLoaded) {
			rules.clear();
			try {
				for (String line : Files.readAllLines(file.toPath())) {
					HeaderRule rule = new HeaderRule();
					// Lines starting with '#', possibly after spaces, and lines HeaderRule cannot
					// parse are skipped.
					if (!line.trim().startsWith("#") && rule.parse(line, ":")) {
						rules.add(rule);
					}
				}
				lastLoaded = file.lastModified();
			} catch (IOException e) {
				rules.clear();
			}
		}
		return new ArrayList<HeaderRule>(rules);
	}
}
