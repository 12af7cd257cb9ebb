/*
 * Servlet that writes a short uptime report. The report gives the start time held by
 * ShutdownManager, the current time and the time elapsed between them, each formatted by
 * FileUtils2 between fixed lines of text. process() writes it directly to the response output
 * stream.
 */
package com.velronia.wefmanager.filetransfer;

import com.velronia.util.FileUtils2;
import static unnamed.StringCodec.decode;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.ShutdownManager;
import com.velronia.sradef.auth.BaseServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletOutputStream;

public class StatusReport extends BaseServlet {

	protected void writeReport(PrintWriter out){
		out.println(decode(""));
		out.println("");
		out.println(decode(""));

		// The elapsed time is now minus the start, in milliseconds. For example, a start 90,000 ms
		// ago gives formatDuration(90000).
		long then = ShutdownManager.getInstance().getStartTime();
		long now = System.currentTimeMillis();
		out.println(decode("") + FileUtils2.formatDate(then) + decode(""));
		out.println(decode("") + FileUtils2.formatDate(now) + decode(""));
		out.println(decode("") + FileUtils2.formatDuration(now - then) + decode(""));
		out.println(decode(""));
	}
	@Override
	public boolean process() {
		writeResponse();
		return true;
	}

	protected void writeResponse() {

		// The content type is set before the output stream is obtained, so it is included in the
		// response headers.
		response.setContentType(decode(""));
		if (true) {
			// Writes the report straight to the response stream
			ServletOutputStream os;
			try {
				os = response.getOutputStream();

				// PrintWriter over the raw stream uses the platform default charset. flush()
				// pushes the buffered text out, and the writer is left open so the container still
				// owns the stream.
				PrintWriter out = new PrintWriter(os);
				writeReport(out);
				out.flush();
			} catch (IOException e) {
				// Write failures are only logged at ERROR; process() still returns true.
				PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
			}
		} else {
			// Buffers the report first so the content length can be set
			try {
				StringWriter outText = new StringWriter();
				PrintWriter out = new PrintWriter(outText);
				writeReport(out);
				out.flush();
	
				byte buf[] = outText.getBuffer().toString().getBytes();
	
				response.setContentLength(buf.length);
				ServletOutputStream os = response.getOutputStream();
				os.write(buf);
				os.flush();
			} catch (IOException e) {
				PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
			}
		}
	}
}
