/*
 * Reads or writes a file on disk named by a request parameter. process validates the path,
 * requires a path and a type, and resolves an existing file through resolveFilePath. With no
 * posted content it reads the file, and replaceTokens swaps every regex match for a numbered key
 * and stores the key-to-original map in the session. With posted content, applyAttributes rejects
 * content that matches a check pattern and restores the originals from that map, collectLines
 * checks the result against a key file, and the content is then written. A write only succeeds
 * after a read in the same session, because applyAttributes throws when the map is missing.
 */
package com.velronia.sradef.action;

import com.velronia.errors.CodedException;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.regex.RegexMatch;
import com.velronia.regex.RegexUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.service.PathValidator;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.web.base.BaseHandler;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

/**
 * FileImportHandler reads a file named by a request parameter, or writes the posted content
 * to it after restoring the tokens kept in the session.
 */
public class FileImportHandler extends BaseHandler {

/*-------------------------------------------------------*/
/* Private Methods										 */
/*-------------------------------------------------------*/		
	
	/**
	 * formatKey - create unique keys
	 */
	private String formatKey(int offset) {
		// The offset is left-padded with zeros to five digits between a decoded prefix and suffix,
		// so offset 7 gives 00007 and offset 123 gives 00123.
		return new StringBuilder(StringDecoder.decode(""))
				.append( FileUtils2.padLeft( offset+"", 5, '0'))
				.append(StringDecoder.decode(""))
				.toString();
	}
	
	/**
	 * replaceTokens - replaces the matched pieces of the string with numbered keys and keeps the
	 * originals in the session
	 */
	private String replaceTokens(String content) {
		int count;
		String key;
		Hashtable hash;
		String replacement;
		String bit;
		
		List matches = new ArrayList();

		// findAll fills matches in order and returns how many it found.
		count = RegexUtil.findAll(content, StringDecoder.decode(""), matches);

		hash = new Hashtable();
		// Work backwards so that earlier match positions stay valid
		for (int i = count-1; i >= 0; i--) {
			key = formatKey(i);
			bit = ((RegexMatch)(matches.get(i))).getText();
			
			// Keys come from the match index, so identical matched texts still get separate keys.
			hash.put(key, bit);
			replacement = key;
			
			content = FileUtils2.replaceRange(content, ((RegexMatch)(matches.get(i))).getStart(), ((RegexMatch)(matches.get(i))).getEnd(), replacement);			
		}
		
		// Each read overwrites this session map, which applyAttributes later needs.
		request.getSession().setAttribute(StringDecoder.decode(""), hash);
		
		return content;
	}
	
	/**
	 * Both a missing file and any other read failure yield null, which process turns into an error
	 * forward.
	 */
	private String readFileContent(String path) {
		String content;
		
		try {
			content = FileUtils2.readFile(path);
			return content;
		} catch (java.io.FileNotFoundException fnfe) {
			return null;
		} catch (java.io.IOException ioe) {
			return null;
		}
	}
	
	private String resolveFilePath(String str, String options) {
		String pth;
		File f = null;

		// Two of the options use the path exactly as given. A third option prefixes the root path
		// and a decoded separator, plus the site context URL for a non-default site in multi-site
		// mode. Any other option yields null.
		if ( options.equals(StringDecoder.decode("")) || options.equals(StringDecoder.decode("")) ) {
			f = new File(str);
		} else if (options.equals(StringDecoder.decode("") ) ) {
			pth = AppConfig.getInstance().getRootPath(true);
			pth += StringDecoder.decode("");
			if (AppConfig.getInstance().isMultiSite() && !SiteManager.getInstance().isDefaultSite(request)) {
				pth += SiteManager.getInstance().getContextUrl(request);
			}
			f = new File(pth + str);
		} else {
			// unsupported option
			return null;
		}
		
		// Only existing files resolve, as an absolute path; otherwise null tells the caller the
		// file was not found.
		if (f.exists()) {
			return f.getAbsolutePath();
		}
		
		return null;
	}	
	

	/*-------------------------------------------------------*/
	/* H I G H   L E V EL    M E T H O D S 					 */
	/*-------------------------------------------------------*/	
/**
 * process
 * 
 * 
 */
	@Override
	public boolean process() {
		
	
		
		String path;
		String content;
		String allContent;
		String pth;
		String type;
		File f;
		
		
		path = request.getParameter(StringDecoder.decode(""));
		
		
		// Validation runs before the null and empty checks below, so PathValidator receives the
		// raw parameter. A rejection is logged with the client address, site root and path.
		if (!PathValidator.getInstance().isValid(path)) {
			forwardError(StringDecoder.decode("") ,
				StringDecoder.decode(""));
			PerfLog.log3( PerfLog.ERROR, this, 
					new StringBuilder(StringDecoder.decode(""))
					.append(RequestUtils.getClientAddress(request)).append(StringDecoder.decode(""))
					.append(SiteManager.getInstance().getSiteRoot(request)).append(StringDecoder.decode(""))
					.append(path )
					.toString()
					);
			return true;		
		}
		
		
		type = request.getParameter("");
		// Path and type are both required, and whitespace-only values count as missing.
		if (path == null || type == null || path.trim().length() == 0 || type.trim().length() == 0) {
			
			forwardError(StringDecoder.decode(""),
				StringDecoder.decode(""));
			return true;
		}
		
		content = request.getParameter(StringDecoder.decode(""));

		// Locate the file
		if ( (pth = resolveFilePath(path, type)) == null) {
			forwardError(StringDecoder.decode(""), 
					StringDecoder.decode(""));
			return true;
			}
		
		
		
	
		// Originals are restored before collectLines runs, so the key-file patterns are checked
		// against the real text rather than the keys.
		if (content != null) {
			try {
				content = this.applyAttributes(content);
			} catch (CodedException ce) {
				PerfLog.log3( PerfLog.ERROR, this, 
						new StringBuilder(String.valueOf(ce.getMessage()))
						.append(StringDecoder.decode(""))
						.append(pth)
						.append(StringDecoder.decode(""))
						.append(RequestUtils.getClientAddress(request))
						.append(StringDecoder.decode(""))
						.append(SiteManager.getInstance().getSiteRoot(request)) 
						.toString()
						);
				forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
				return true;
			}
		}
		
		// When collectLines reports missing patterns, the posted content is forwarded back in a
		// request attribute and not written.
		if (content != null && !collectLines(path, content)) {
			request.setAttribute(StringDecoder.decode(""), content);
			forward(StringDecoder.decode(""));
			return true;
		}
		
		// A null content parameter selects read mode.
		if (content == null) {
			// just reading - read file
			if ((allContent = readFileContent(pth)) == null) {
				forwardError(StringDecoder.decode(""),
						StringDecoder.decode(""));
				return true;
			}
		
			// Tokens are replaced before escaping, so the keys appear in the escaped text shown to
			// the user.
			content = replaceTokens(allContent);
			content = FileUtils2.escape(content);
			
			request.setAttribute(StringDecoder.decode(""), content);
			forward(StringDecoder.decode(""));
		} else {	
			// just writing
			f = new File(pth);
			// The content goes to the resolved absolute path, and the outcome is reported through
			// forwardError like the other results.
			FileUtils2.writeFile(f, content);
			forwardError(StringDecoder.decode(""),
					StringDecoder.decode(""));
		}
		return true;
	}
	
	
	/**
	 * applyAttributes - puts the originals kept in the session back in place of their keys
	 *
	 */
	private String applyAttributes(String content) throws CodedException {
		Hashtable hash;
		Enumeration enu;
		String key;
		String val; 
		
		String pattern = StringDecoder.decode("");
		List matches = new ArrayList();
		int count;
		
		// Any match of the decoded pattern in the posted content rejects it with a CodedException
		// that carries the content, which process logs.
		count = RegexUtil.findAll(content, pattern, matches);
		
		if (count > 0) {
			throw new CodedException(
					new StringBuilder(StringDecoder.decode(""))
					.append(content)
					.toString()
					);
		}
		
		// This map comes from replaceTokens during an earlier read; if the session has none, the
		// write is refused.
		hash = (Hashtable)request.getSession().getAttribute(StringDecoder.decode(""));
		if (hash == null) {
			throw new CodedException(StringDecoder.decode(""));
		}
		
		enu = hash.keys();
		while (enu.hasMoreElements()) {
			key = (String)enu.nextElement();
			val = (String)hash.get(key);
			
			// Every occurrence of each key is replaced with the original text stored under it.
			content = FileUtils2.replaceAll(content, key, val);
		}
		
		return content;
	}
	
	
	/**
	 * collectLines - checks the content against the patterns of the key file that belongs to the
	 * file path; returns false and sets a message when some patterns are not found
	 */
	private boolean collectLines(String filePath, String content) {
		String os;
		
		// The key file is found from the upload directory, the path parameter as given (not the
		// resolved path) and a decoded suffix. If there is no key file, no check is made.
		os = AppConfig.getInstance().getUploadDir() + filePath + StringDecoder.decode("");
		File oskey = new File(os);
		
		if (!oskey.exists()) {
			return true;
		}
		
		try {
			String keyfile = FileUtils2.loadFile(oskey);
			@SuppressWarnings("resource")
			LineNumberReader lnr = new LineNumberReader(new StringReader(keyfile));
			StringBuffer buff = new StringBuffer(1042);
			String line;
			ArgumentTokenizer at;
			
			while ( (line = lnr.readLine()) != null) {
				// Each line is split by a decoded separator into a pattern (token 0) and a message
				// (token 1); lines with fewer than two tokens are skipped.
				at = new ArgumentTokenizer(line, StringDecoder.decode(""));
				// order is pattern, message; skip short lines and patterns that are found
				if (at.countTokens() < 2 || RegexUtil.find2(content, at.getToken(0))) {
					continue;
				}
				// Each message for a pattern that is not found is escaped and wrapped in decoded
				// text.
				buff.append(new StringBuilder(StringDecoder.decode(""))
						.append(FileUtils2.escape(at.getToken(1)))
						.append(StringDecoder.decode(""))
						.toString()
						);
			}
			
			
			// Any collected message is stored as a request attribute, and false stops the write.
			if (buff.length() > 0) {
				request.setAttribute("", new StringBuilder(StringDecoder.decode("")).append(buff.toString()).append(StringDecoder.decode("")).toString());
				return false;
			}
		} catch (IOException ioe) {
			// A failure while reading the key file is only logged, and the method falls through to
			// true, so the write is not blocked.
			PerfLog.log2( PerfLog.ERROR, this, ioe.getMessage(), ioe);
		}

		return true;
	}
	
	
	
}
