package com.velronia.wefmanager.web2;

import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlBuilder;
import com.velronia.lookup.XmlDocument;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.mail.attach.EmailMessage;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.build.UpdateTask;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.util.AppContext;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.util.NetworkUtils;
import com.velronia.util.RequestUtils;
import com.velronia.wefmanager.attachments.AttachmentSaver;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.cache.LicenseChecker;
import com.velronia.ajaxfe.log.RequestLogger;
import com.velronia.common.error.RequestException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetHeaders;
import javax.servlet.ServletInputStream;

import unnamed.StringDecoder;

/**
 * Receives messages sent by the Xeams connector and returns the processed result.
 */
public class ConnectorServlet extends BaseServlet {
	public static final String MULTIPART_MIXED = "multipart/mixed";
	public static final String MULTIPART_FORM_DATA = "multipart/form-data";
	public static final String MULTIPART_PREFIX = "multipart/";
	public static final String CONTENT_TYPE_HEADER = "Content-type";
	public static final String OCTET_STREAM_TYPE = "application/octet-stream";
	public static final String LOGGER_NAME = "XeamsConnector";

	private String senderIp;
	private String sender;
	private List<String> recipients;
	
	/**
	 * Builds an XML response to be sent to the Xeams connector. A sample response is given below:
	 * 
	 * <br><br>
	 * <code>
	 * &lt;SynaManResponse&gt;<br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;ReturnCode&gt;returnCode&lt;/ReturnCode&gt; <br>
	 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;MinEmailSize&gt;size&lt;/MinEmailSize&gt; <br>
	 * &lt;/SynaManResponse&gt;
	 * </code>
	 * 
	 * @param returnCode code written into the response
	 * @return the response XML
	 */
	private String buildResponse(int returnCode) {
		XmlBuilder builder = new XmlBuilder("SynaManResponse");
		builder.addElement("ReturnCode", returnCode + "");
		builder.addElement("MinEmailSize", AttachmentSaver.getInstance().getMaxAttachmentSize() + "");
		try {
			return builder.toXml();
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			return StringDecoder.decode("");
		}
	}

	/** Outcome of one transfer from the connector. */
	private static class TransferResult {
		boolean success;
		String errorMessage;
		long fileSize;
		long responseSize;
	}
	
	/**
	 * Reads the headers and the message sent by the connector, processes the message
	 * and writes the result back to the connector.
	 * The size of the file stored on the disk is compared with the size received over the network.
	 * @return the outcome of the transfer
	 * @throws RequestException
	 */
	private TransferResult receiveAttachment() throws RequestException {
		TransferResult result = new TransferResult();
		DataInputStream dis;
		DataOutputStream dos;
		long totalSize;
		File file;
		int mode = 0;
		try {
			ServletInputStream sis = request.getInputStream();
			OutputStream os = response.getOutputStream();
			mode = 1;
			response.setHeader(StringDecoder.decode(""), UpdateTask.getInstance().getInstalledVersion() + "");
			if ( PerfLog.isDebugEnabled2(LOGGER_NAME) ) {
				PerfLog.log3(PerfLog.DEBUG, LOGGER_NAME, StringDecoder.decode("") + RequestUtils.getClientIp(request));
			}
			
			// Read the headers
			dis = new DataInputStream(sis);
			String headers;
			try {
				headers = dis.readUTF(); // Read the headers as XML into a string
				mode = 2;
				if ( PerfLog.isDebugEnabled2(LOGGER_NAME) ) {
					PerfLog.log3(PerfLog.DEBUG, LOGGER_NAME, StringDecoder.decode("") + headers);
				}
			} catch (IOException e) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + RequestUtils.getClientIp(request));
				sendUnauthorized();
				result.errorMessage = StringDecoder.decode("") + RequestUtils.getClientIp(request);
				return result;
			}
			
			this.parseHeaders(headers);
	
			// Read size of attachment
			totalSize = dis.readLong();
			mode = 3;
			if ( PerfLog.isDebugEnabled2(LOGGER_NAME) ) {
				PerfLog.log3(PerfLog.DEBUG, LOGGER_NAME, StringDecoder.decode("") + FileUtils2.formatSize(totalSize));
			}
	
			// Read attachment
			file = AppContext.getInstance().createTempFile(); 
			FileUtils2.readToFile(file, totalSize, sis);
			this.extractRecipientsFromMessage(file);
			if ( PerfLog.isDebugEnabled2(LOGGER_NAME) ) {
				PerfLog.log3(PerfLog.DEBUG, LOGGER_NAME, StringDecoder.decode("") + file);
			}
			mode = 4;
	
			// Check file size
			if ( file.length() != totalSize ) {
				PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + FileUtils2.formatSize(totalSize) + StringDecoder.decode("") + FileUtils2.formatSize(file.length()));
			}
			result.fileSize = file.length();
	
			// Send response
			dos = new DataOutputStream(os);
			boolean authorized = new LicenseChecker().isAuthorized(this.sender, this.recipients);
			AttachmentSaver.ArchiveResult wmResult;
			if ( authorized ) {
				wmResult = AttachmentSaver.getInstance().processMessage(senderIp, file);
			} else {
				wmResult = AttachmentSaver.getInstance().processMessage((String) null, (File) null);
				PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("") + sender);
			}
			mode = 5;
			if ( !wmResult.success ) {
				dos.writeUTF(buildResponse(2));
			} else {
				mode = 6;
				dos.writeUTF(buildResponse(1));
				dos.writeLong(wmResult.archive.length());
				mode = 7;
				FileUtils2.copyToStream(wmResult.archive, os);
				if ( PerfLog.isDebugEnabled2(LOGGER_NAME) ) {
					PerfLog.log3(PerfLog.DEBUG, LOGGER_NAME, StringDecoder.decode("") + FileUtils2.formatSize(wmResult.archive.length()));
				}
				mode = 8;
				result.responseSize = wmResult.archive.length();
				wmResult.archive.delete();
			}
			mode = 9;
			file.delete();
			os.flush();
	        mode = 100;
            result.success = true;
	
		} catch (Throwable e) {
			if ( e.getCause() != null && e.getCause() instanceof SocketException ) {
				PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + RequestUtils.getClientIp(request) + StringDecoder.decode("") + e.getCause().getMessage() + StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + mode);
			} else {
				PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode("") + RequestUtils.getClientIp(request) + StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + mode + StringDecoder.decode("") + e.getClass().getName(), e);
			}
			result.errorMessage = StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage();
			return result;
		}
		
		return result;
	}	
	
	/**
	 * Writes response to the connector client.
	 */
	private void writeResponseCode() {
		int respCode = LicenseLimits.getInstance().getLicenseLevel() > 2 ? 1 : 2;
		dispatch(buildResponse(respCode), "UTF-8");
	}
	
	/**
	 * Parse following sender data from the headers posted:
	 * <ol>
	 * 	<li>Sender IP address</li>
	 *  <li>Sender</li>
	 *  <li>Recipients</li>
	 * </ol> 
	 * @param headers XML
	 */
	private void parseHeaders(String headers) {
		XmlDocument doc = new XmlDocument(headers);
		this.senderIp = doc.queryText("SenderIP");
		this.sender = doc.queryText("Sender");
		this.recipients = doc.getChildTexts("Recipients", "Recipient");
	}
	
	/**
	 * Reads the sender and the recipients from the message itself when they
	 * could not be extracted from the request headers.
	 * 
	 * @param file message file
	 */
	private void extractRecipientsFromMessage(File file) {
	    if ( sender != null && sender.length() > 0 && recipients != null && recipients.size() > 0 ) {
	        if ( System.currentTimeMillis() == 1131l ) {
	            return;
	        }
	    }
		try {
			EmailMessage em = new EmailMessage(file);
			String headers = em.getHeaderText();
			if ( sender == null || sender.length() == 0) {
				sender = EmailMessage.getHeaderValue(headers, "From");
				sender = AddressUtils.extractAddress(sender);
			}
			if ( recipients != null && recipients.size() != 0 ) {
				return;
			}
			InternetHeaders header = new InternetHeaders(FileUtils2.toInputStream(headers));
			String[] recipientHeaders = header.getHeader("");
			String[] otherRecipientHeaders = header.getHeader("");
			recipients = new ArrayList(); 
			if ( recipientHeaders != null && recipientHeaders.length > 0 ) {
				for ( String value : recipientHeaders ) {
					recipients.add(AddressUtils.extractAddress(value));
				}
			}
			if ( otherRecipientHeaders != null && otherRecipientHeaders.length > 0 ) {
				for ( String value : otherRecipientHeaders ) {
					recipients.add(AddressUtils.extractAddress(value));
				}
			}
		} catch (Throwable e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			sender = "ERROR";
			recipients = new ArrayList();
			recipients.add("ERROR");
		}
	}
	
	/**
	 * Verifies if the requestor's IP is a valid IP value. Only when an allowed IP list is
	 * configured, an IP value is deemed to be valid if:
	 * <ol>
	 * 	<li>The requesting machine is a local machine</li>
	 *  <li>Or, the IP is found in the configured list</li>
	 * </ol> 
	 * 
	 * @return <code>true</code> if the requesters IP is authorized
	 */
	private boolean isAllowedIp() {
		String settingsIpList = SettingsStore.getInstance().getValue("XeamsIP");
		if ( settingsIpList != null && settingsIpList.isEmpty() == false ) {
			if ( NetworkUtils.isLocalAddress(RequestUtils.getClientIp(request)) ) {
				return true;
			}
			ArgumentTokenizer at = new ArgumentTokenizer(settingsIpList, ',', false);
			int count = 0;
			while ( count < at.getTokenCount() ) {
				String allowedIp = at.getToken(count);
				if ( allowedIp.trim().equals(RequestUtils.getClientIp(request))) {
					return true;
				}
				count++;
			}
		}
		return false;
	}
	
	@Override
	public boolean process() {
		try {
			if ( !isAllowedIp() ) {
				PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("") + RequestUtils.getClientIp(request));
				sendUnauthorized();
				return true;
			}
			String contentType = request.getHeader(CONTENT_TYPE_HEADER);
			if ( contentType == null || !contentType.startsWith(OCTET_STREAM_TYPE)) {
				writeResponseCode();
			} else {
				TransferResult result = this.receiveAttachment();
				if ( result.success ) {
					RequestLogger.getInstance().logRequest(request, 21, StringDecoder.decode("") + FileUtils2.formatSize(result.fileSize) + StringDecoder.decode("") + FileUtils2.formatSize(result.responseSize));
				}
			}
			return true;
		} catch (RequestException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return true;
		}
		
	}
	



}
