/*
 * Serves stored content picked by three request parameters. process loads the content with
 * FileUtils2.readContent, then either writes it straight into the response or forwards it to a
 * view, depending on an optional format parameter. sendContent sets the content type, wraps the
 * output stream and leaves the body layout to writeBody.
 */
package com.velronia.sradef.export;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.util.FileUtils2;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class ContentHandler extends BaseServlet {
	
	private static final String EMPTY = "";
	
	@Override
	public boolean process() {
		
		String eid = request.getParameter(StringDecoder.decode(""));
		String tuid = request.getParameter(StringDecoder.decode(""));
		String txId = request.getParameter(StringDecoder.decode(""));
		String eformat = request.getParameter(StringDecoder.decode(""));
		
		// All three identifiers must be present. If the format parameter is absent or does not
		// match, the content goes to the view.
		if (eid != null && tuid != null && txId != null) {
			
			String content = FileUtils2.readContent(txId, eid, tuid, true);
			if (eformat != null && eformat.equalsIgnoreCase(StringDecoder.decode(""))) {
				sendContent(content);
			} else {
				forwardToView(content);
			}
			
			return true;
		}
		// Even when identifiers are missing, process returns true, forwarding a fixed decoded
		// value to the view in place of content.
		forwardToView(StringDecoder.decode(""));
		return true;
	}
	
	protected void sendContent(String content) {
		
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter writer = new PrintWriter(os);
			writeBody(writer, content);
			writer.flush();
		} catch (IOException ioe) {
			PerfLog.log3(PerfLog.ERROR, this, ioe.getMessage());
		}
	}
	
	protected void writeBody(PrintWriter writer, String content) {
		
		writer.println(StringDecoder.decode(""));
		writer.println(EMPTY);
		writer.println(StringDecoder.decode(""));		
		writer.println(StringDecoder.decode("") + content + StringDecoder.decode(""));
		writer.println(StringDecoder.decode(""));
	}
}
