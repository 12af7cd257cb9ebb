package com.velronia.sradef.build;

import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.regex.RegexMatch;
import com.velronia.regex.RegexUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class UrlCache {
	private Hashtable<String, String> expiryIndex;

	private static UrlCache instance = null;
	private static final String cacheDir = AppConfig.getInstance().getWorkDir() + StringDecoder.decode("");

	private UrlCache() {
		this.expiryIndex = new Hashtable<String, String>(11);

		File fCacheDir = new File(cacheDir);
		if (!fCacheDir.exists()) {
			fCacheDir.mkdirs();
		}

		clearCacheDir();
	}

	public String getContent(String url, int durationInHours) {
		String localFile = expiryIndex.get(url);

		String content = null;
		try {
			if (localFile != null) {
				long expiresAt = FileUtils2.timestampFromName(localFile);
				if (expiresAt < System.currentTimeMillis()) {
					// Expired abandoned the cache and force refresh
					localFile = null;
					content = null;
				} else {
					content = FileUtils2.readFile(cacheDir + localFile);
					return content;
				}
			}

		} catch (CodedException ex) {
			PerfLog.log2(PerfLog.ERROR, this, ex.getMessage(), ex);
			// Set to null and bring new content
			localFile = null;
			content = null;
		} catch (IOException ex) {
			PerfLog.log2(PerfLog.ERROR, this, ex.getMessage(), ex);
			// Set to null and bring new content
			localFile = null;
			content = null;
		}

		// Load content
		if (localFile == null) {
			try {
				content = FileUtils2.fetchUrl(url);
				long now = System.currentTimeMillis() + durationInHours * 60L * 60 * 1000;
				localFile = now + StringDecoder.decode("");
				content = rewriteUrls(url, content);
				FileUtils2.writeFile(new File(cacheDir + localFile), content);

				expiryIndex.put(url, localFile);
				return content;
			} catch (CodedException ex) {
				return StringDecoder.decode("") + ex.getMessage();
			}
		} else {
			return StringDecoder.decode("");
		}

	}

	public static UrlCache getInstance() {
		if (instance == null) {
			instance = new UrlCache();
		}
		return instance;
	}

	public static void main(String[] args) {
		String p = StringDecoder.decode("");

		PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("")
				+ FileUtils2.extract(p, StringDecoder.decode("")) + StringDecoder.decode(""));

		PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("")
				+ FileUtils2.extract(p, StringDecoder.decode("")) + StringDecoder.decode(""));

		PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("")
				+ FileUtils2.extract(p, StringDecoder.decode("")) + StringDecoder.decode(""));

		try {
			URL url = new URL(StringDecoder.decode(""));
			PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + url.getFile());
			PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + url.getHost());
			PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + url.getPath());
			PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + url.getQuery());
			PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + url.getProtocol());
			PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), StringDecoder.decode("") + url.getPort());

			UrlCache urlCache = new UrlCache();

			PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""),
					urlCache.resolveUrl(url, StringDecoder.decode("")));
			PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), urlCache.resolveUrl(url, StringDecoder.decode("")));
			PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), urlCache.resolveUrl(url, StringDecoder.decode("")));
			PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), urlCache.resolveUrl(url, ""));

			String content = urlCache.getContent(StringDecoder.decode(""), 1);
			PerfLog.log3(PerfLog.INFO, StringDecoder.decode(""), content);

		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		}

	}

	private String rewriteUrls(String url, String content) {
		try {
			URL baseUrl = new URL(url);

			if (PerfLog.isDebugEnabled2(this)) {
				PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + baseUrl.getFile());
				PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + baseUrl.getHost());
				PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + baseUrl.getPath());
				PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + baseUrl.getQuery());
				PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + baseUrl.getProtocol());
				PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + baseUrl.getPort());
			}

			List<RegexMatch> matches = new ArrayList<RegexMatch>(10);
			int cnt = RegexUtil.findAll(content, StringDecoder.decode(""), matches);
			if (cnt == 0) {
				return content;
			}

			StringBuffer tmpBuf = new StringBuffer(content.length() + 1024);

			int lastEndsAt = 0;
			for (int ii = 0; ii < matches.size(); ii++) {
				tmpBuf.append(content.substring(lastEndsAt, matches.get(ii).getStart()));
				String matchStr = matches.get(ii).getText();
				String realUrl = null;
				if (matchStr.indexOf(StringDecoder.decode("")) > 0) {
					tmpBuf.append(content.substring(matches.get(ii).getStart(), matches.get(ii).getEnd()));
					lastEndsAt = matches.get(ii).getEnd();
					continue;
				}
				String relativeUrl = FileUtils2.extract(StringDecoder.decode(""), matchStr);
				realUrl = resolveUrl(baseUrl, relativeUrl);
				int dif = matchStr.length() - relativeUrl.length();
				tmpBuf.append(content.substring(matches.get(ii).getStart(), matches.get(ii).getStart() + dif));
				tmpBuf.append(realUrl);
				lastEndsAt = matches.get(ii).getEnd();
			}
			tmpBuf.append(content.substring(lastEndsAt));

			return tmpBuf.toString();
		} catch (MalformedURLException ex) {
			PerfLog.log2(PerfLog.ERROR, this, ex.getMessage(), ex);
			return content;
		}

	}

	private String resolveUrl(URL dummyUrl, String potentialUrl) {
		StringBuffer resolved = new StringBuffer(512);

		resolved.append(dummyUrl.getProtocol()).append(StringDecoder.decode(""));
		resolved.append(dummyUrl.getHost());
		if (dummyUrl.getPort() > 0) {
			resolved.append(StringDecoder.decode("")).append(dummyUrl.getPort());
		}

		if (potentialUrl.startsWith("")) {
			resolved.append(potentialUrl);
			return resolved.toString();
		} else {
			String path = dummyUrl.getPath();
			if (path != null && path.length() > 0) {
				int lastSlASH = path.lastIndexOf('/');
				if (lastSlASH > 0) {
					if (potentialUrl.length() > 0) {
						resolved.append(path.substring(0, lastSlASH + 1)).append(potentialUrl);
					} else {
						resolved.append(path.substring(0, lastSlASH));
					}
				} else {
					resolved.append("").append(potentialUrl);
				}
			} else {
				return resolved.toString();
			}
		}

		return resolved.toString();
	}

	private void clearCacheDir() {
		File f = new File(cacheDir);
		File[] files = f.listFiles();
		for (int ii = 0; ii < files.length; ii++) {
			File file = files[ii];
			file.delete();
		}
	}

}
