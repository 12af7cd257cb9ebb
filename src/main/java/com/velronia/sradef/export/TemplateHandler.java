/*
 * Rewrites markers in a template string so that each tagged link points under a site root, then
 * writes the result to the response. process reads three parameters and calls sendReplaced. If any
 * parameter is missing or the root is empty, it uses a decoded default template with an empty root
 * and type instead.
 */
package com.velronia.sradef.export;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.auth.BaseServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

/**
 * Produces template 
 */
public class TemplateHandler extends BaseServlet {
	
	protected void writeReplaced(PrintWriter writer, String content, String siteRoot, String fltType)
	{
		String intact = content;
		while (intact.indexOf(StringDecoder.decode("")) != -1) {
			
			// start sits 27 characters past the marker's index. end is the first of one decoded
			// terminator after start, falling back to a second terminator, both searched in lower
			// case.
			int start = intact.indexOf(StringDecoder.decode("")) + 27;
			int end = intact.toLowerCase().indexOf(StringDecoder.decode(""), start);
			
			if (end == -1) {
				end = intact.toLowerCase().indexOf(StringDecoder.decode(""), start);
			}
			
			String extracted = intact.substring(start, end);
			String iniExtracted = extracted;
			
			//	Now look for the opening '<' of the tag backward from the position of 'start'
			int achorTagStartIndex = 0, achorTagEndIndex = start;
			// Scans back from start to the nearest '<'. If there is none, the tag starts at index
			// 0.
			int i = start - 1;
			char[] chars = intact.toCharArray();
			while (i >= 0) {
				
				if (chars[i] == '<') {
					
					achorTagStartIndex = i;
					achorTagEndIndex = start;							
					break;
				}
				i--;
			}
			
			// The tag ends at start plus the extracted length plus 4. For example, with start 40
			// and a 10-character extract, the substring runs to index 54.
			String anchorTag = intact.substring(achorTagStartIndex, achorTagEndIndex + iniExtracted.length() - 1 + 4 + 1);
		
			//	Substitute in intact now!
			String pattern = StringDecoder.decode("") + anchorTag; 
			String replaceWith = "";
			if (fltType != null && fltType.equalsIgnoreCase(StringDecoder.decode(""))) {
				replaceWith = StringDecoder.decode("");
			} 
			// The tag is used as a regex pattern. The extracted text has each '$' escaped because
			// replaceAll treats '$' in the replacement as a group reference.
			intact = intact.replaceAll(pattern, StringDecoder.decode("") + siteRoot + replaceWith + StringDecoder.decode("") + escapeDollars(extracted) + StringDecoder.decode(""));
		}
		writer.println(intact);
	}
	
	@Override
	public boolean process() {
		
		String eid = request.getParameter(StringDecoder.decode(""));
		String siteRoot = request.getParameter(StringDecoder.decode(""));
		String fltType = request.getParameter(StringDecoder.decode(""));
		
		if (eid != null && siteRoot != null && fltType != null && !siteRoot.isEmpty()) {
				
				sendReplaced(eid, siteRoot, fltType);
				return true;
				
		} 
		sendReplaced(StringDecoder.decode(""), "", "");
		return true;
	}
	
	protected void sendReplaced(String template, String siteRoot, String fltType) {
		
		response.setContentType("");
		try {
			
			ServletOutputStream os = response.getOutputStream();
			PrintWriter writer = new PrintWriter(os);
			writeReplaced(writer, template, siteRoot, fltType);
			writer.flush();
		} catch (IOException ioe) {
			PerfLog.log3(PerfLog.ERROR, this, ioe.getMessage());
		}
	}
	
	private String escapeDollars(String input) {
		
		char[] chars = input.toCharArray();
		StringBuilder sb = new StringBuilder();
		int i = 0; 
		while (i < chars.length) {

			if (chars[i] == '$') {
				sb.append(StringDecoder.decode(""));
			}
			sb.append(chars[i++]);
		} 
		return sb.toString();
	}
	
}
