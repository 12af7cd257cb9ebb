package com.velronia.mail.attach;

import com.velronia.license.log.PerfLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * Converts plain-to-HTML.
 * 
 */
public class PlainToHtmlConverter {
	
	private static final String LOG_TAG = "MessageConverterPlainToHtml";

	/**
	 * Parses the given message. If its content type is text/plain, the text is
	 * converted to HTML. If it is a multipart message, the first text/plain body
	 * part is converted, unless an HTML part comes before it.
	 * 
	 * @param m - the message to convert
	 * @return - the bytes of the converted message, or null if nothing was
	 * converted or the message could not be processed.
	 */
	public byte[] convert(EmailMessage m) {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(m.content);
			MimeMessage msg = AddressUtils.parseMessage(bis); // Parse the original message
			ContentType ct = new ContentType(msg.getContentType());
			PerfLog.log3(PerfLog.DEBUG, LOG_TAG, StringDecoder.decode("") + ct.getBaseType());

			// This is a text message
			if (ct.getBaseType().equalsIgnoreCase("text/html") || ct.getBaseType().equalsIgnoreCase(StringDecoder.decode(""))) {
				// It is already HTML, just leave it
			}else if (ct.getBaseType().equalsIgnoreCase("text/plain")) {
				convertPartToHtml(msg);
				msg.saveChanges();
				return AddressUtils.toBytes(	msg );
			// This may be a multipart message
			}else {
				Object content = msg.getContent();
				// Not a multipart message, no way to handle
				if (!(content instanceof Multipart)) {
					 
				}else{ // A multipart, Find the body part that is to be displayed
					Multipart  multi = (Multipart)content;
					int  count = multi.getCount();
					
					for (int i = 0; i < count; i++ ) {
						BodyPart body = multi.getBodyPart(i);
						// Parse its attributes, just for getting more info about parts
						ContentType ct2 = new ContentType(body.getContentType());
						
						// HTML body, leave the message as it is
						if (ct2.getBaseType().equalsIgnoreCase("text/html")) {
							 
							break;
						}else if (ct2.getBaseType().equalsIgnoreCase(StringDecoder.decode(""))) {
							
							break;
						// Plain text body, convert it to HTML on spot
						}else if (ct2.getBaseType().equalsIgnoreCase("text/plain")) {
							convertPartToHtml(body);
							msg.saveChanges();
							return AddressUtils.toBytes(	msg );
						}else { 
							PerfLog.log3(PerfLog.DEBUG, LOG_TAG, StringDecoder.decode("") + ct2.getBaseType());
						}
					}
				}
			}

		} catch (MessagingException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			return null;
		}catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			return null;
		}catch (Throwable e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
			return null;
		}
		
		return null;
	}
	/**
	 * Convert the given part to HTML
	 * @param part
	 * @return - true if the part was converted
	 */
	boolean convertPartToHtml(javax.mail.Part part) {
		try {
			String contentStr = (String)part.getContent();  // Just the contentStr
			String str = StringEscapeUtils.escapeHtml(contentStr);
			part.setContent(StringDecoder.decode("") + str + StringDecoder.decode(""), "text/html");
			return true;
		} catch (IOException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		} catch (MessagingException e) { 	
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		}
		return false;
	}
}
