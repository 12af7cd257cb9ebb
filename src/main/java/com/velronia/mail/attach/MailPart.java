package com.velronia.mail.attach;

import com.velronia.util.ByteCodec;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import unnamed.StringDecoder;

/**
 * <p>Title: MailPart</p>
 * <p>Description: Represents a single "part" of a mail message. The part could be a 
 * TEXT part, an ATTACHMENT or just part of the body.</p>
 */
public class MailPart {
	
	public static int TYPE_NONE = 0; // Type is unknown yet
	public static int TYPE_TEXT = 1; // The part is a TEXT part
	public static int TYPE_BODY = 2; // The part is just a body part, but NOT a TEXT part.
	
	public static int STATE_NEW = 0;
	public static int STATE_READY = 1;
	
	private int type = STATE_NEW; // Type of the part: TEXT, ATTACHMENT,...

	private boolean headersLoaded = false;
	
	private String  contentId;
	private String  contentType; // The decoded content type
	private String  rawContentType; // The raw content type, if any
	private String  text; // The text, if decoded returns the decoded value
	private String  decodedText; // This is text that is decoded from the base 64 text
	private String  filename;
	private String  rawHeaders; // The raw headers, if any
	private int 	size;
	private boolean multipart;
	private String  encoding;
	private Part part;

	private int 	index; // Index of the part in the message
	
	// If this part represents an attachment, this byte array contains
	// the raw attachment (if loaded)
	private byte [] rawBytes;
	
	public MailPart(int size, String text, String filename, byte [] bytes ) {
		this.size = size;
		this.text = text;
		this.type = STATE_NEW;
		this.headersLoaded = false;
		this.rawBytes = bytes;
		
		if (filename != null && filename.endsWith(StringDecoder.decode(""))) {
			this.filename  = filename.substring(0, filename.length() - 2);
		}else{
			this.filename = filename;
		}
	}
 
	public boolean isMultipart() {
		return multipart;
	}
	public void setMultipart(boolean multipart) {
		this.multipart = multipart;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
	public Part getPart() {
		return part;
	}
	public void setPart(Part part) {
		this.part = part;
	}
	public String getContentId() {
		return contentId;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getContentType() {
		return contentType;
	}
	public String getFilename() {
		if (filename == null) {
			return "";
		}
		return filename;
	}
	public String getText() {
		return text;
	}
	
	public String getBase64Text() {
		
		if (rawBytes != null && (text == null || text.length()==0)) {
			
			char tmp[] = ByteCodec.toChars(rawBytes);
			if (tmp==null)
				return "";
			
			StringBuffer b = new StringBuffer(tmp.length + 500);
			
			int lineLength = 72;
			for (int i = 0; i < tmp.length; i++) {
				b.append(tmp[i]);
				if (i > 0 && (i+1)%lineLength==0)
					b.append("\r\n");
			}
			return b.toString();
		}
		
		if (text == null)
			return "";
		
		return text;
	}
	
	public int getSize() {
		return size;
	}
	public int getType() {
		return type;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getRawHeaders() {
		return rawHeaders;
	}
     public void setRawHeaders(String rawHeaders) {
		this.rawHeaders = rawHeaders;
	}
	public String getRawContentType() {
		return rawContentType;
	}
	public void setRawContentType(String rawContentType) {
		this.rawContentType = rawContentType;
	}
	/**
	 * Returns the charset - if rawContentType is set and this method does not fail
	 * 
	 * @return - returns null if charset is not found
	 */
	public String getCharset() {
		try {
			ContentType ct;
			if (rawContentType==null)
				return null;
			ct = new ContentType(rawContentType);
			return ct.getParameter("charset");
		} catch (ParseException e) {
		}catch (Throwable e) {
		}
		return null;
	}
	/**
	 * Returns the named header from the raw headers.
	 * 
	 * @param name - name of the header. i.e. SUBJECT, FROM, etc.
	 * @return String - the header text, or null if there are no raw headers
	 */
	public String getHeader3(String name) {
		if (rawHeaders == null) {
			return null;
		}
		try {
			InternetHeaders headers = new InternetHeaders(FileUtils2.toStream(rawHeaders));
			return headers.getHeader(name, StringDecoder.decode(""));			
		} catch (MessagingException e1) {
		}
		return null;
	}
	public boolean isHeadersLoaded() {
		return headersLoaded;
	}
	public void setHeadersLoaded(boolean headersLoaded) {
		this.headersLoaded = headersLoaded;
	}
	/**
	 * Extracts and sets the headers from the given part.
	 * 
	 * @param part
	 */
	public void loadHeaders(Part part) {
		
		if (part == null)
			return;
		try {
			StringBuffer headers = new StringBuffer(1024);
			Header h;
			for (Enumeration headersEnum = part.getAllHeaders() ; headersEnum.hasMoreElements() ; ) {
				h = (Header)headersEnum.nextElement();
				headers.append(h.getName()).append(StringDecoder.decode("")).append(h.getValue()).append("\r\n");
			}
			setRawHeaders(headers.toString());
		} catch (MessagingException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
		}
	}
	public int getPartKind() {
		
		if ((decodedText == null || decodedText.isEmpty()) && (contentType == null || contentType.isEmpty())) {
			return 0; // Nothing to do here
			
		} else if (contentType != null && !contentType.isEmpty()) {
			return 1;
			
		} else if (decodedText != null && !decodedText.isEmpty()) {
			return 2;
			
		}
		
		return 0;
	}
	/**
	 * @return Returns the decodedText.
	 */
	public String getDecodedText() {
		return decodedText;
	}
	/**
	 * @param decodedText The decodedText to set. The decoded text can NULL and in this case,
	 * the method clears out the this.decodedText variable. If an EXCEPTION occurred while 
	 * decoding, then just assigns the raw text to the variable.
	 */
	public void setDecodedText(String decodedText) {
		try {
			if (decodedText == null) {
				this.decodedText = null;
			}else{
				this.decodedText = MimeUtility.decodeText(decodedText);
			}
		} catch (UnsupportedEncodingException e) {
			this.decodedText = decodedText;
		}
	}
	/**
	 * Returns the bytes of the attachment
	 * @return - can return null if the bytes are not loaded
	 */
	public byte[] getBytes() {
		
		if (decodedText != null && decodedText.length() > 0 && rawBytes == null) {
			if (text == null) {
				return null;
			}
			try{
				return text.getBytes("UTF-8");
			}catch(Throwable t){
				return text.getBytes();
			}
		}
		
		return rawBytes;
	}
	/**
	 * Allocates the raw byte array with the given length and returns it.
	 * @param len
	 * @return
	 */
	public byte[] allocateBytes(int len) {
		this.rawBytes = new byte[len];
		return rawBytes;
	}

}
