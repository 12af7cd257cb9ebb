/*
 * Downloads a page from the configured custom template URL into a cache file in the branding data
 * directory, keeps its text in memory, and cuts it into parts at text markers. The private
 * constructor, reached through the lazy getInstance, and refresh both call refreshIfStale. That
 * method does nothing below license level 2 or when the URL is blank; otherwise it downloads when
 * the file is missing or stale, then loads content and a lower-cased copy. The getters find marker
 * positions in lowerContent and apply them to content. errorMessage holds the download problems
 * collected by the last refresh.
 */
package com.velronia.wefmanager.cache;

import com.velronia.errors.CodedException;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.html.HtmlRewriter;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.branding.BrandingSettings;
import com.velronia.wefmanager.branding.LicenseLimits;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import unnamed.StringDecoder;

public class ServerInfoCache {
	private String errorMessage;

	private String content = null;

	private String lowerContent = null;

	private static ServerInfoCache instance = null;

	/**
	 * The end marker is lower-cased once, so searches in lowerContent match it whatever its case
	 * in the page.
	 */
	private static final String lowerMarker = StringDecoder.decode("").toLowerCase();

	/**
	 * Reads a separate file in a subfolder of the data dir, not the download cache, and wraps it
	 * in a decoded prefix and suffix. It returns "" when the file is missing or cannot be read.
	 */
	public String readCachedContent() {
		File file = new File(BrandingSettings.getInstance().getDataDir().getAbsolutePath() + FileUtils2.separator +StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		if (!file.exists()) {
			return "";
		}

		try {
			String originalContent = FileUtils2.readFile(file);
			
			return StringDecoder.decode("") + originalContent + StringDecoder.decode("");
			
		} catch (IOException e) {
		}

		return "";
	}
	
	
	public String getEmbeddedValue() {
		if (content == null || content.length() == 0) {
			return "";
		}
		
		// Up to four start markers are tried in a fixed order, and the first one found wins.
		int startMarker = lowerContent.indexOf(StringDecoder.decode("")); //$NON-NLS-1$
		
		// Fall back to alternative start markers
		if (startMarker == -1) {
			startMarker = lowerContent.indexOf(StringDecoder.decode("")); //$NON-NLS-1$
		}
		
		if (startMarker == -1) {
			startMarker = lowerContent.indexOf(StringDecoder.decode("")); //$NON-NLS-1$
		}
		
		if (startMarker == -1) {
			startMarker = lowerContent.indexOf(StringDecoder.decode("")); //$NON-NLS-1$
		}
				
		int endMarker = lowerContent.indexOf(lowerMarker);
				
		// The end must lie beyond the start plus a marker's length, otherwise the log gets both
		// indices. With start 10 and end 40, the result is characters 15 to 39 of content.
		if (startMarker >= 0 && endMarker > startMarker + StringDecoder.decode("").length()) {
			return content.substring(startMarker + 5, endMarker);
		}
		
		PerfLog.log3(PerfLog.WARN, this,  StringDecoder.decode("") +startMarker 
				+ StringDecoder.decode("") +endMarker);
		
		return "";
	}

	public String getLeadingValue() {
		if (content == null || content.length() == 0) {
			return ""; //$NON-NLS-1$
		}

		// A marker at index 0 fails the test below just as a missing one does, and both return "".
		int marker = lowerContent.indexOf(StringDecoder.decode("")); //$NON-NLS-1$
		
		if (marker > 0) {
			return content.substring(0, marker);
		}
		
		return ""; //$NON-NLS-1$
	}

	public static ServerInfoCache getInstance() {
		// The first call constructs the instance, and construction may download the page.
		if (instance == null) {
			instance = new ServerInfoCache();
		}

		return instance;
	}

	public void refresh() {
		File cacheFile = getCacheFile();

		// Deleting the file and clearing content forces refreshIfStale to download again. If the
		// download fails, content stays null and every getter returns "".
		cacheFile.delete(); // Delete the cache file
		
		content = null;
		lowerContent = null;
		
		
		StringBuffer log = new StringBuffer();
		refreshIfStale(log);
		
		if (log.length() > 0) {
			errorMessage = log.toString();
		} else {
			errorMessage = null;
		}
		
	}
	
	/**
	 * Returns the content that follows the end marker.
	 */
	public String getTrailingValue() {
		if (content == null || content.length() == 0) {
			return "";
		}
		
		// The skip uses lowerMarker's length, so the marker itself is left out and only the text
		// after it is returned.
		int markerIndex = lowerContent.indexOf(lowerMarker);
		
		if (markerIndex >= 0) {
			return content.substring(markerIndex + lowerMarker.length());
		} else {
			return "";
		}
	}

	public String getBracketedValue() {
		if (content == null || content.length() == 0) {
			return ""; //$NON-NLS-1$
		}

		// The start marker is fixed, while the end tries four alternatives in order. The returned
		// text includes the start marker but not the end marker.
		int startMarker = lowerContent.indexOf(StringDecoder.decode("")); //$NON-NLS-1$
		int endMarker = lowerContent.indexOf(StringDecoder.decode("")); //$NON-NLS-1$
		
		// Fall back to alternative end markers
		if (endMarker == -1) {
			endMarker = lowerContent.indexOf(StringDecoder.decode("")); //$NON-NLS-1$
		}
		
		if (endMarker == -1) {
			endMarker = lowerContent.indexOf(StringDecoder.decode("")); //$NON-NLS-1$
		}
				
		if (endMarker == -1) {
			endMarker = lowerContent.indexOf(StringDecoder.decode(""));         
		}
		
		if (startMarker >= 0 && endMarker > startMarker) {
			return content.substring(startMarker, endMarker);
		}

		PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
		
		return ""; //$NON-NLS-1$
	}

	private void refreshIfStale(StringBuffer log) {
		// Below license level 2 nothing is downloaded or loaded, so content stays null.
		if (LicenseLimits.getInstance().getLicenseLevel() < 2) {
			return;
		}

		String url = BrandingSettings.getInstance().getCustomTemplateUrl();
		if (url.trim().length() == 0) {
			return; // URL is empty, so no need to download
		}

		File cacheFile = getCacheFile();

		// Download again if the refresh setting is on and the cached copy is older than a day
		boolean isCacheStale = false;
		
		// Age is only checked when this setting is on. With it off, an existing cache file is
		// never downloaded again here, only after refresh deletes it.
		if (SettingsStore.getInstance().getBoolean("")) {
			if (cacheFile.exists()) {
				final long millisInOneDay = 24*60*60*1000;
				// A day is 86,400,000 ms, so a file modified 25 hours ago counts as stale.
				if (System.currentTimeMillis() - cacheFile.lastModified() > millisInOneDay) {
					isCacheStale = true;
				}
			}
		}			
			
		if (!cacheFile.exists() || isCacheStale) {
			if (url.length() > 0) {
				downloadTo(url, log);
			}
		}
		
		// The file is read even if the download just failed, so an older cached copy is still
		// used. Read errors go only to PerfLog and not to the caller's log.
		if (cacheFile.exists()) {
			try {
				content = FileUtils2.readFile(getCacheFile());
				lowerContent = content.toLowerCase();
			} catch (IOException e) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") +e.getMessage());
			}
		}
	}
	
	
	public boolean isValid() {
		
		// This needs level 3, one above the level that allows downloading, so content can be
		// loaded while isValid still returns false.
		if (LicenseLimits.getInstance().getLicenseLevel() < 3) {
			return false;
		} 
			
		if (content != null && content.length() > 0) {
			return true;
		}
		
		return false;
	}

	/**
	 * Each of the four markers is checked on its own and every missing one is logged. The order of
	 * the markers is not checked.
	 */
	private boolean hasRequiredMarkers(String content) {
		
		boolean ret = true;
		
		content = content.toLowerCase();
		
		int startOuterIndex = content.indexOf(StringDecoder.decode(""));
		if (startOuterIndex == -1) {
			ret = false;
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
		}
		
		int startMidIndex = content.indexOf(StringDecoder.decode(""));
		if (startMidIndex == -1) {
			ret = false;
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
		}

		int endMidIndex = content.indexOf(StringDecoder.decode(""));
		if (endMidIndex == -1) {
			ret = false;
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("")); 
		}
		
		int stopOuterIndex = content.indexOf(lowerMarker);
		if (stopOuterIndex == -1) {
			ret = false;
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
			
		}
		
		return ret;
	}

	public String getError() {
		return errorMessage;
	}

	private File getCacheFile() {
		return new File(BrandingSettings.getInstance().getDataDir(), StringDecoder.decode(""));
	}

	/**
	 * The constructor does the same as refresh, except that it keeps any existing cache file.
	 */
	private ServerInfoCache() {
		
		StringBuffer log = new StringBuffer(512);
		refreshIfStale(log);
		
		if (log.length() > 0) {
			errorMessage = log.toString();
		} else {
			errorMessage = null;
		}
	}

	private boolean downloadTo(String url, StringBuffer log) {
		boolean improveQuality = true;

		try {
			// A URL with this decoded suffix has it removed and skips the marker check below.
			if (url.endsWith(StringDecoder.decode(""))) {
				url = url.substring(0, url.length() - StringDecoder.decode("").length());
				improveQuality = false;
			}

			// The URL is parsed before fetching, so a malformed address ends in the
			// MalformedURLException branch without any network call.
			URL urlUrl = new URL(url);
			String content = FileUtils2.fetchUrl(url);

			if (content != null && content.length() > 0) {
				if (improveQuality) {
					if (!hasRequiredMarkers(content)) {
						if (log != null) {
							log.append(StringDecoder.decode(""));
						}
						// A page without the required markers is rejected before anything is
						// written, so the previous cache file stays.
						return false;
					}
				}

				// Links are rewritten against the source URL before the text is saved.
				content = new HtmlRewriter().rewriteLinks(urlUrl, url, content);

				FileUtils2.writeFile(getCacheFile(), content);

				// The method returns true only after the cache file has been written, and every
				// failure path returns false.
				return true;
			} else {
				if (log != null) {
					log.append(StringDecoder.decode("") + url +StringDecoder.decode("") );
				}
			}
		} catch (CodedException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") +url+ StringDecoder.decode("") +e.getMessage());
			if (log != null) {
				log.append(StringDecoder.decode("") + url +StringDecoder.decode(""));
			}

		} catch (MalformedURLException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") +url);
			if (log != null) {
				log.append(StringDecoder.decode("") + url +StringDecoder.decode("") +e);
			}
		}

		return false;
	}
}
