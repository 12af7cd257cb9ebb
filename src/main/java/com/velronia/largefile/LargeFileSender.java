package com.velronia.largefile;

import com.velronia.util.FileUtils2;
import com.velronia.codec.HttpClient;
import com.velronia.mail.attach.EmailMessage;
import com.velronia.util.AppContext;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlBuilder;
import com.velronia.lookup.XmlDocument;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.List;

/**
 * Sends a large file to a server. The client connects to the server and 
 * sends meta data followed by the length and the content of the file.
 * <p>
 * The meta data contains information in the below format:
 * <code>
 * &lt;SynaManRequest&gt;
 * 	&lt;SenderIP&gt;<i>xyz</i>&lt;/SenderIP&gt;
 * 	&lt;Sender&gt;<i>xyz</i>&lt;/Sender&gt;
 * 	&lt;Recipients&gt;
 * 		&lt;Recipient&gt;<i>xyz</i>&lt;/Recipient&gt;
 * 		&lt;Recipient&gt;<i>xyz</i>&lt;/Recipient&gt;
 * 	&lt;/Recipients&gt;
 * &lt;/SynaManRequest&gt;
 * </code>
 * </p>
 * <p>
 * The server response contains the elements below:
 * <code>
 * 	&lt;ReturnCode&gt;<i>1</i>&lt;/ReturnCode&gt;
 * 	&lt;MinEmailSize&gt;<i>xyz</i>&lt;/MinEmailSize&gt;
 * </code>
 * </p>
 * <p>
 * A return code of 1 is followed by the length and the content of the 
 * updated message.
 * </p> 
 */
public class LargeFileSender {

	final public static String minEmailSize = "MinEmailSize";
	final public static String senderIp = "SenderIP";
	final public static String recipient = "Recipient";
	final public static String sender = "Sender";
	final public static String synaManRequest = "SynaManRequest";
	final public static String returnCode = "ReturnCode";
	final public static String synaManResponse = "SynaManResponse";
	final public static String recipients = "Recipients";
	
	
	
	/**
	 * Process the response and return
	 */
	private SendResult parseResponse(String responseStr) {
		XmlDocument doc = new XmlDocument(responseStr);
		String code = doc.queryText(returnCode);
		String size = doc.queryText(minEmailSize);
		SendResult result = new SendResult();
	
		code = (code == null ? "" : code);
		if (code.equals("1")) {
			result.setStatus(SendStatus.OK);
			
		} else if (code.equals(unnamed.A.F(""))) {
			result.setStatus(SendStatus.RETRY);
			
		} else if (code.equals(unnamed.A.F(""))) {
			result.setStatus(SendStatus.PENDING);
			
		} else {
			result.setStatus(SendStatus.ERROR);
		}
		
		try {
			result.setSize(Long.parseLong(size));
		} catch (Exception e) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("")+responseStr);
			result.setSize(-1);
		}
		
		return result;
	}
	
	
	
	
	/**
	 * @param serverUrl					The server URL
	 * @param largeFile					The file to upload to server
	 * 
	 * @param senderIP					The IP address of the sender
	 * @param sender					The sender of the mail
	 * @param recipients				The list of email recipients 
	 * 
	 * @return	The result of the upload. On success it holds the message 
	 * 			returned by the server.
	 */

	private SendResult uploadFile(String serverUrl, File largeFile, String senderIP, String sender, List<String> recipients) throws MalformedURLException, IOException {
		
		serverUrl = serverUrl + unnamed.A.F("");
		HttpClient httpClient = new HttpClient();
		
		HttpURLConnection connection = httpClient.openConnection2(serverUrl, 1);
		connection.setConnectTimeout(5000);
		
		OutputStream out = connection.getOutputStream();
		
		// Write the request information
		String request = buildRequest(senderIP, sender, recipients);
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeUTF(request);
		dos.writeLong(largeFile.length());
		
		// Now write the file
		FileUtils2.copyFileTo(largeFile, out);

		// Read the response from the server
		int responseCode = connection.getResponseCode();
		String version = connection.getHeaderField(unnamed.A.F(""));
		int intVersion=0;
		if (version != null) {
			try {
				intVersion = Integer.parseInt(version);
			} catch (NumberFormatException e) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
			}
		}
		
		// check version and response code. If its not good then return
		if ( intVersion >= 1467 && responseCode >= 200 && responseCode < 300) {
			InputStream in = connection.getInputStream();
			DataInputStream dInput = new DataInputStream(in);
			String _response = dInput.readUTF();
			SendResult sendResult = parseResponse(_response);
			if (sendResult.getStatus() != SendStatus.OK) {
				return sendResult;
			}
			
			// If we are here then the response is ok. Read the message
			// that follows and save it to a temporary file
			long size = dInput.readLong();
			File tmp = AppContext.getTempFileFactory().newTempFile();
			FileUtils2.copyStreamToFile(tmp, size, in);
			
			// Now update the headers of this message
			EmailMessage msg = new EmailMessage(tmp);

			// Remove the DKIM signature header
			msg.removeHeader("DKIM-Signature");
			
			msg.addHeader("X-LargeFileDetachedToWeb", unnamed.A.F(""));
			
			// Replace the file with the updated message
			tmp.delete();
			
			FileUtils2.writeBytes(tmp, msg.getContent());
			
			sendResult.setFile(tmp);
			
			return sendResult;
			
		} else {
			// Error
			SendResult response = new SendResult();
			response.setStatus(SendStatus.ERROR);
			
			if (responseCode == 401) {
				response.setMessage(unnamed.A.F(""));	
			} else if (intVersion == 0) {
				response.setMessage(unnamed.A.F(""));					
			} else if (responseCode >= 300) {
				response.setMessage(unnamed.A.F("")+responseCode+unnamed.A.F("")+serverUrl);
			}
			return response;
		}
	}
	
	

	
	/**
	 * This method creates the request to be sent over to the server
	 * The request looks like as below:
	 * 
	 * &lt;SynaManRequest&gt;
	 * 		&lt;SenderIP&gt;xxx.xxx.xxx.xxx&lt;/SenderIP&gt;
	 * 		&lt;Sender&gt;name@domain&lt;/Sender&gt;
	 * 		&lt;Recipients&gt;
	 * 			&lt;Recipient&gt;name@domain&lt;/Recipient&gt;
	 * 			&lt;Recipient&gt;name@domain&lt;/Recipient&gt;
	 * 		&lt;/Recipients&gt;	
	 * &lt;/SynaManRequest&gt;
	 * 
	 * @return The request, or an empty string if it could not be built
	 */
	private String buildRequest(String senderIP, String sender, List<String> recipients) {
		XmlBuilder doc = new XmlBuilder(synaManRequest);
		doc.addText(LargeFileSender.senderIp, senderIP);
		sender = (sender == null ? "" : sender);
		doc.addText(LargeFileSender.sender, sender);
		if (recipients != null && recipients.size() > 0) {
			doc.addTextList(LargeFileSender.recipients, LargeFileSender.recipient, recipients);	
		}
		
		String str="";
		try {
			 str = doc.serialize();
		} catch (IOException e) {
			// an empty request is returned
		}
		return str;
	}
	

	/**
	 * Sends the file as specified by the input. In case of any error, the 
	 * result will have its status field set to error
	 * 
	 * @param serverUrl - The url of the server
	 * @param attachment - The file to send
	 * @param senderIP - The sender IP
	 * @param sender - The sender name; null is permitted
	 * @param recipients - The email recipients. 
	 * 
	 * @return The result object with information as received from the 
	 * 		server. The result object will contain a
	 * 		message if the return status is SendStatus.ERROR.
	 */
	public SendResult send(String serverUrl, File attachment, String senderIP, String sender, List<String> recipients) {
		try {
			
			return uploadFile(serverUrl, attachment, senderIP, sender, recipients);

		} catch (MalformedURLException e) {
			SendResult status = new SendResult();
			status.setStatus(SendStatus.ERROR);
			status.setMessage(unnamed.A.F("") +serverUrl+unnamed.A.F("")+e.getMessage());
			return status;

		} catch (IOException e) {
			SendResult status = new SendResult();
			status.setStatus(SendStatus.ERROR);
			status.setMessage(unnamed.A.F("")+serverUrl+unnamed.A.F("")+e.getMessage());
			return status;

		} catch (Throwable e) {
			SendResult status = new SendResult();
			status.setStatus(SendStatus.ERROR);
			status.setMessage(unnamed.A.F("")+serverUrl+unnamed.A.F("")+e.getMessage());
			return status;
		}
	}
}
