/*
 * Sends a request to a web service and returns an int code: RESULT_OK, RESULT_RETRY, one of the
 * negative CODE_ values, or any code the server sends. The public sendRequest splits the serial
 * number into values and runs the private sendRequest once per value. Each run first fetches a
 * file session from the service by GET. It then posts each file separately. Last, it posts the
 * token, serial, secret and checksum under that session. Replies are XML, and a reply that does
 * not load is treated as unreachable.
 */
package com.velronia.util;

import static unnamed.Literals.decode;

import com.velronia.codec.HttpClient;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlDocument;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ServerRequest {

	/**
	 * Successes are positive and failures negative. CODE_BAD_FILE (-103) is declared after -104,
	 * so go by the values, not by their order.
	 */
	public static final int RESULT_OK      =  1;
	public static final int RESULT_RETRY   =  2;
	
	protected static final int CODE_UNREACHABLE	= -101;
	protected static final int CODE_IO_ERROR 	= -102;			// Possibly network related issue 
	protected static final int CODE_FILE_TOO_LARGE = -104;
	protected static final int CODE_BAD_FILE 	= -103;
	public static final int CODE_BUSY 		= -105;
	public static final int CODE_LIMIT 		= -106;
	public static final int CODE_BAD_SESSION= -107;
	public static final int CODE_DENIED 	= -100;
	protected static final int CODE_FAILED 	= -1;
	protected static final int CODE_BAD_NUMBER = -2;
	protected static final int CODE_TIMEOUT = -3;    			
	protected static final int CODE_NETWORK = -4;    			
	
	/**
	 * Subtracts 432,000,000,000 ms (5,000 days). For example, 1,000,000,000,000 becomes
	 * 568,000,000,000.
	 */
	protected long offsetTime(long time) {
		
		// in milliseconds
		return time - 432000000000L;
	}
	
/**
 * Takes a string and extracts number from it. It removes all nonnumeric characters from the string.
 */
	protected long extractNumber(String string) {
		// Null gives -1, which differs from CODE_BAD_NUMBER (-2), the default passed to the parser
		// when the digits do not parse.
		if(string == null) {
			return -1;
		}
		StringBuffer buffer = new StringBuffer();
		char[] array = FileUtils2.normalize(string).toCharArray();
		
		for (int i = 0; i < array.length; i++) {
			if(Character.isDigit(array[i])) {
				buffer.append(array[i]);
			}
		}
		
		return FileUtils2.parseLongOrDefault(buffer.toString(), CODE_BAD_NUMBER);				
	}
	
	// The token is formed from the current time
	// extracting digits and adding padding characters
	protected String buildToken() {
		
		// Two padding characters follow the characters at indices 0, 3, 6, 9 and 12. For a
		// 13-digit time that makes five insertions.
		long currentTime = System.currentTimeMillis();
		
		String string = "" + currentTime;
		
		StringBuffer buffer = new StringBuffer();
		char[] array;
		array = FileUtils2.normalize(string).toCharArray();
		for (int i = 0; i < array.length; i++) {
			buffer.append(array[i]);
			// Because 0 % 3 is 0, padding follows the very first digit as well.
			if((i % 3) == 0) {
				buffer.append(FileUtils2.paddingChars(2));
			}
		}
		
		return buffer.toString();
	}
	
	private int sendRequest(int operationType, String profileId, String serverId, String token, String session, String serialNumber, String secret, String checksum, List<File> files, boolean noInternalCompression, CancelCheck checkCancelled) {
		HttpClient client = new HttpClient();
		String requestToken = buildToken();
		String serviceUrl = decode("");  
		String string;
		HashMap<String, String> map2;
		try {
			string = serviceUrl + decode("")+requestToken+decode("")+operationType+decode("")+serverId + decode("")+ URLEncoder.encode(profileId, "");
			
			// When cancelled, the request is still sent, but the URL drops serverId and profileId
			// and carries the offset time taken from the token's digits instead.
			if(checkCancelled != null && checkCancelled.isCancelled()) {
				string = serviceUrl + decode("")+requestToken+decode("")+operationType+decode("")+offsetTime(extractNumber(requestToken));
			}
			
			// Send the session information and get back the file session id
			String t = client.readTextWithTimeout(string, 50*1000);
			
			XmlDocument doc = new XmlDocument(t);
			if(!doc.isLoaded()) {
				PerfLog.log3(PerfLog.ERROR, this, decode(""));
				return CODE_UNREACHABLE;
			}
			
            // A missing or non-integer code becomes CODE_BAD_FILE. Any code other than RESULT_OK,
            // including RESULT_RETRY, is returned as is, and no files are sent.
            int sessionCode = FileUtils2.parseIntOrDefault(doc.queryText(decode("")), CODE_BAD_FILE);
            if(sessionCode != RESULT_OK) {
            	return sessionCode;
            }
            
            // This session id goes into every file post and into the final post.
            String sessionId = doc.queryText(decode(""));
            
			if(files != null) {
				for (Iterator<File> iterator2 = files.iterator(); iterator2.hasNext();) {
					File file = iterator2.next();
					// A missing file is reported with CODE_FILE_TOO_LARGE, the same code used for
					// an oversized file.
					if(!file.exists()) {
						PerfLog.log3(PerfLog.ERROR, this, decode("")+file.getAbsolutePath());
						return CODE_FILE_TOO_LARGE;
					}
					
					// The file is too large to upload
					if(file.length() > (10*1024*1024)) {
						// The limit is 10,485,760 bytes, and a file of exactly that size passes.
						PerfLog.log3(PerfLog.ERROR, this, decode("")+file.getAbsolutePath());
						return CODE_FILE_TOO_LARGE;
					}

					map2 = new HashMap<String, String>();
					
					map2.put(decode(""), sessionId);				// File session id that was returned by the server
					map2.put(decode(""), "");
					map2.put(decode(""), "" + file.length());	// Size of the file
					map2.put(decode(""), file.getName());		// File name
					map2.put(decode(""), 						// Encoded file content
							new String(ByteCodec.encode(FileUtils2.readFileBytes(file))));

					
					HttpClient httpClient = new HttpClient();
					// Each file gets its own client and a 10-minute timeout. Files go in list
					// order, and the first failure skips the remaining files and the final post.
					String textWithCharsetAndTimeout = httpClient.postFormTextWithCharsetAndTimeout(serviceUrl, map2, "", 10 * 60 * 1000);
					XmlDocument doc2 = new XmlDocument(textWithCharsetAndTimeout);
					if(!doc2.isLoaded()) {
						PerfLog.log3(PerfLog.ERROR, this, decode(""));
						return CODE_UNREACHABLE;
					}
		            int fileCode = FileUtils2.parseIntOrDefault(doc2.queryText(decode("")), CODE_BAD_FILE);
		            if(fileCode != 1) {
		            	return fileCode;
		            }
				}
			}
			
			// Sent only after every file was accepted. A null session is sent as an empty value.
			map2 = new HashMap<String, String>();
			map2.put(decode(""), sessionId);
			map2.put(decode(""), token);
			map2.put(decode(""), session == null ? "" : session);
			map2.put("", serialNumber);
			map2.put(decode(""), secret);
			map2.put(decode(""), checksum);
			map2.put(decode(""), noInternalCompression?"":"");
			
			client = new HttpClient();
			// Unlike the two earlier calls, this post passes no explicit timeout.
			t = client.postFormText(serviceUrl, map2);
			
			doc = new XmlDocument(t);
			if(!doc.isLoaded()) {
				PerfLog.log3(PerfLog.ERROR, this, decode(""));
				return CODE_UNREACHABLE;
			}
			
            return FileUtils2.parseIntOrDefault(doc.queryText(decode("")), CODE_BAD_FILE);
		} catch (IOException e) {
			// An IOException from any of the three steps ends the call with CODE_IO_ERROR.
			// Unchecked exceptions propagate.
			PerfLog.log3(PerfLog.ERROR, this, decode("")+e.getClass().getName()+decode("")+e.getMessage());
			return CODE_IO_ERROR;
		}
	}
	
	public int sendRequest(int operationType, String profileId, String serverId, String token, String session, String serialNumber, String secret, String checksum, boolean noInternalCompression, CancelCheck checkCancelled, List<File> files) {
		// A null serial returns 0, which matches none of the result or error constants.
		if(serialNumber == null) {
			return 0;
		}
		
		String value;
		
		List<String> list = FileUtils2.splitValues(serialNumber);
		// Returned unchanged if splitting yields no values.
		int code = CODE_DENIED;
		
		for (Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
			value = iterator.next();
			// Every value is sent, even after a failure, and each code overwrites the one before.
			// So values A giving RESULT_OK and B giving CODE_BUSY return -105.
			code = sendRequest(operationType, profileId, serverId, token, session, value, secret, checksum, files, noInternalCompression, checkCancelled);
		}
		
		return code;
	}
	
}
