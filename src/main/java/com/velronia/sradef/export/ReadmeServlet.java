package com.velronia.sradef.export;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.action.TemplateLoader;
import com.velronia.sradef.auth.BaseServlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class ReadmeServlet extends BaseServlet {

	private static final String start = "";
	private static final String finish = "";


	private static final String replaceWith = "";
	
	private static final String title = "";
	private static final String intro = "";
	

	/**
	 * Searches for the <i>start</i> and <i>finish</i> markers and removes
	 * them together with the text they enclose.
	 * 
	 * @param text 
	 * @return String copy of the input with bits removed.
	 */
	public static String stripMarkers(String text) {

		int pos_start = text.indexOf(start);
		int pos_finish = text.indexOf(finish) + finish.length();

		// Drop everything up to the end of the marker
		if (pos_start <= 0 && pos_finish > finish.length()) {
			text = text.substring(pos_finish);
		}

		// Remove the internal region
		else if (pos_start > 0 && pos_finish > finish.length() + 2) {
			text = text.substring(0, pos_start) + text.substring(pos_finish);
		}

		pos_start = text.indexOf(replaceWith);
		pos_finish = text.indexOf(replaceWith) + replaceWith.length();

		// Drop everything up to the end of the marker
		if (pos_start <= 0 && pos_finish > replaceWith.length()) {
			text = text.substring(pos_finish);
		}

		// Remove the internal region
		else if (pos_start > 0 && pos_finish > replaceWith.length() + 2) {
			text = text.substring(0, pos_start) + text.substring(pos_finish);
		}


		return text;
	}

	protected void writeResponse(String data) {

		response.setContentType(StringDecoder.decode(""));

		ServletOutputStream stream = null;

		try {
			stream = response.getOutputStream();

			PrintWriter rw = new PrintWriter(stream);
			printPage(rw, data);

			rw.flush();
			
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
		}
	}

	protected String getBaseUrl2() {
		String url2;

		String protocol = request.getProtocol().toLowerCase();
		if (protocol.startsWith(StringDecoder.decode(""))) {
			protocol = StringDecoder.decode("");
		} else {
			protocol = StringDecoder.decode("");
		}
		url2 = protocol + StringDecoder.decode("") + request.getHeader(StringDecoder.decode("")); 

		return url2;
	}
	protected String prefixIfPresent(String toprefix) {
		
		// If no prefix, send it back
		if (toprefix == null || toprefix.trim().length() == 0) {
			return "";
		}
		
		String prefix = StringDecoder.decode("") 
				+ toprefix 
				+ StringDecoder.decode("") + "";

		return prefix;
	}
	
	/**
	 * Returns the content unchanged unless the request carries a matching
	 * header. Then the content is either wrapped with the base URL prefix and
	 * the template file, or its marked regions are stripped.
	 */
	protected String resolveContent(HttpServletRequest r, boolean wrap_content, String nData, String remote) {

		String header = r.getHeader(StringDecoder.decode(""));
		
		if (header == null) {
			return nData;
		}

		if (header.toLowerCase().indexOf(StringDecoder.decode("")) < 1 
				&& header.toLowerCase().indexOf(StringDecoder.decode("")) < 1) {
			return nData;
		}
		
		if (!wrap_content) {
			nData = stripMarkers(nData);
			return nData;
		}

		String redirect = getBaseUrl2();
 
		String Data = prefixIfPresent(redirect)		
		+ nData + loadFileContent(redirect, remote);

		PerfLog.log3(PerfLog.DEBUG, this, Data);
		
		return Data;
	}
	

	protected String loadFileContent(String pub_dir, String remote) {
		if (pub_dir == null || pub_dir.trim().length() == 0) {
			return StringDecoder.decode("");
		}

		TemplateLoader tl = new TemplateLoader();
		File f = tl.getTemplateFile(request);
		
		String content;
		if (!f.exists()) {
			content = "";
		} else {
			try {
				content = FileUtils2.readFile(f);
			} catch (IOException e) {
				PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
				content = "";
			}
		}

		content = StringDecoder.decode("") + content + StringDecoder.decode("");
		content += StringDecoder.decode("") + "";

		return content;
	}


	/**
	 * Writes the page around the given content.
	 * 
	 * @param rw
	 * @param remote content of the page
	 */
	protected void printPage(PrintWriter rw, String remote) {
		
		PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + remote);
		rw.println(StringDecoder.decode(""));
		rw.println("");
		rw.println(StringDecoder.decode(""));
		rw.println(StringDecoder.decode("") + remote + StringDecoder.decode(""));
		rw.println(StringDecoder.decode(""));
		
	}
	

	@Override
	public boolean process() {

		String mode = request.getParameter(StringDecoder.decode(""));
		String content = request.getParameter(StringDecoder.decode(""));
		String target = request.getParameter(StringDecoder.decode(""));
		if (target == null || mode == null || content == null) {
			writeResponse(StringDecoder.decode(""));
			return true;
		}

		if (target.equalsIgnoreCase(StringDecoder.decode(""))) {
			target = "";
		}

		boolean wrap = mode.equals(StringDecoder.decode(""));
 
		writeResponse(resolveContent(request, wrap, content, target));

		return true;
	}
}
