/*
 * Serves a token from SocketClient as the response body, or compares a token sent by the caller
 * with a freshly built one and logs a mismatch. process reads an action parameter: one value leads
 * to logMismatch, another to writeImage, and any other value, including null, forwards to a view.
 */
package com.velronia.sradef.action;

import com.velronia.util.RequestUtils;
import com.velronia.util.SocketClient;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.auth.BaseServlet;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class ImageHandler extends BaseServlet {				
	
	/**
	 * Writes the token bytes to the response
	 */
	private void writeImage() {
		// The token is rebuilt on each call. Its bytes use the platform default charset, and the
		// content length below is set from that byte count.
		String token = SocketClient.buildToken();		
		byte[] contents = token.getBytes();
		
		// Stream the contents
		response.setContentType(StringDecoder.decode(""));
		response.setHeader("",StringDecoder.decode(""));
		response.setContentLength(contents.length);
		try 
		{
			ServletOutputStream os;
			os = response.getOutputStream();
			os.write(contents);
			os.flush();
			os.close();
		} catch (IOException e) 					
		{				
			// A write failure is only logged, and no error status is sent.
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("")+e.getMessage());
		}
	}

	@Override
	public boolean process() {
		String action = request.getParameter(StringDecoder.decode(""));
		
		if (action!=null && action.equals(StringDecoder.decode(""))) {		
			logMismatch();
			return true;
		}
		
		if ( action !=null && action.equals(StringDecoder.decode("")) ) {
			writeImage();
		} else {
			forwardToView(StringDecoder.decode(""));
		}
		return true;
	}

	private void logMismatch() {
		String type = request.getParameter(StringDecoder.decode(""));
		String theirToken = request.getParameter(StringDecoder.decode(""));
		// A missing token and a token equal to ours both forward to a view without logging. Only a
		// token that differs from ours reaches the log line.
		if (theirToken==null) {
			forwardToView(StringDecoder.decode(""));
			return;
		}else {
			String ourToken = SocketClient.buildToken();
			if ( theirToken.equals(ourToken)) {
				forwardToView(StringDecoder.decode(""));
				return;
			}
		}
		PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("")+type+StringDecoder.decode("")+RequestUtils.describeRequest(request)+StringDecoder.decode("")+theirToken);
		forwardToView(StringDecoder.decode(""));
	}
	
}
