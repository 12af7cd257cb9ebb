/*
 * Keeps one lazily created instance whose constructor downloads an XML text through HttpClient,
 * parses it with XmlDocument and caches a current version, a latest version and an enabled flag.
 * Callers read the cached values through getters, and calling refresh again reloads all three. A
 * load failure or an IOException surfaces as CodedException. If that happens inside getInstance,
 * no instance is stored, so the next call tries again.
 */
package com.velronia.codec;

import java.io.IOException;

import com.velronia.errors.CodedException;
import com.velronia.lookup.XmlDocument;

import unnamed.StringDecoder;

public class RemoteConfig {
	private boolean enabled;

	private String currentVersion;

	private String latestVersion;

	private static RemoteConfig instance = null;

	public static RemoteConfig getInstance()
			throws CodedException {

		if (instance == null) {
			instance = new RemoteConfig();
		}

		return instance;
	}

	/**
	 * Compares by string equality only, so any non-empty latest value that differs from the
	 * current one gives true.
	 */
	public boolean isUpdateAvailable() {
		if (latestVersion == null || latestVersion.isEmpty()
				|| latestVersion.equals(currentVersion)) {
			return false;
		}
		return true;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	private RemoteConfig() throws CodedException {
		refresh();
	}

	public void refresh() throws CodedException {
		try {
			HttpClient client = new HttpClient();
			String xml = client
					.readTextWithTimeout(StringDecoder.decode(""), 30000);

			XmlDocument document = new XmlDocument(xml);

			if (document.isLoaded()) {
				currentVersion = document
						.queryText("");

				latestVersion = document
						.queryText("");

				enabled = document
						.queryText(StringDecoder.decode(""))
						.equalsIgnoreCase(StringDecoder.decode(""));

			} else {
				// All three fields keep their earlier values when a repeated refresh fails here.
				throw new CodedException(StringDecoder.decode(""));
			}

		} catch (IOException e) {
			throw new CodedException(StringDecoder.decode("")
					+ e.getMessage(), e);
		}
	}

	public boolean isEnabled() {
		return this.enabled;
	}
}
