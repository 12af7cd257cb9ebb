/*
 * Reads a key parameter and forwards an error when it is absent. Otherwise it reads the text
 * cached under that key from a new ContentCache and writes its bytes as the response body.
 */
package com.velronia.sradef.action;

import com.velronia.core.util.cache.ContentCache;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.auth.BaseServlet;
import unnamed.StringDecoder;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the cached content for the requested key to the response.
 */
public class TextExportAction extends BaseServlet{

	
	/** Handles the request; always returns true.
	 */
	@Override
	public boolean process(){
		
		String key = request.getParameter( "");
		if ( key == null ){
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		ContentCache fc = new ContentCache();
		String content = fc.read(key, null);
		
		response.setContentType("");
		try {
			OutputStream output = response.getOutputStream();
			// getBytes without an argument encodes with the platform default charset.
			output.write( content.getBytes());
			output.flush();
		} catch (IOException e) {
			// Write failures are only logged, and the method still returns true.
			PerfLog.log2( PerfLog.ERROR, this, e.getMessage(), e);
		}
		
		return true;
	}
}
