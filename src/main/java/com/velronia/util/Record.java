/*
 * Holds what is known about one fetched response: raw header text and values parsed from it,
 * status code, certificates, retry count, notes, error text and fetch flags. setRawContent clears
 * the cached header array and calls parseHeaders, which splits the text into Header2 entries and
 * refreshes the content type, length and disposition fields through getHeader. getFileName derives
 * a name from the disposition header or, failing that, from the location. The other members are
 * plain accessors used by the fetcher.
 */
package com.velronia.util;

import com.velronia.http.client.ContentUtils;
import com.velronia.http.client.Header2;
import com.velronia.http.client.HttpFailure;
import com.velronia.license.log.PerfLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParseException;
import javax.security.cert.X509Certificate;

import unnamed.StringDecoder;

public class Record {
	/**
	 * getIssuer reads only the first certificate in this list.
	 */
	private List<X509Certificate> certificates;
	/**
	 * parseHeaders overwrites these two fields, so values given to their setters last only until
	 * the next setRawContent.
	 */
	private String contentType, contentLength;
	private String contentId;
	private String disposition;
	private String location;

	private boolean partial;
	private boolean complete;
	private boolean processed;

	private int retryCount=0; 
	private String rawContent;
	private List<String> notes;
	private String error;
	/**
	 * Header entries split from rawContent; null means not parsed yet, and parseHeaders reuses any
	 * non-null array.
	 */
	private Header2 [] headers = null;
	private int statusCode;
	private String comment;
	private boolean saved;
	private boolean secure, trusted, redirected, redirectLimitReached;
	private String host, path, body;
	/**
	 * Final and created empty, so it is never null; entries come only through addAddress.
	 */
	private final List<String> addresses = new ArrayList<String>();

	public boolean isComplete() {
		return complete;
	}

	public boolean isPartial() {
		return partial;
	}

	public String getLocation() {
		return location;
	}

	public String getContentId() {
		return contentId;
	}

	public void parseHeaders() {
		// this function parses headers from rawContent.

		try {
			// Splits only when the cache is empty, so headers are parsed once per raw content.
			if(headers==null) headers = ContentUtils.splitHeaders(FileUtils2.toByteArray(rawContent)); 
			// getHeader returns null for an absent header, so a header missing from new raw
			// content clears its field.
			contentType = getHeader("Content-Type");
			contentLength = getHeader("Content-Length");
			disposition = getHeader("Content-Disposition");
		} catch(HttpFailure h){
			// On a split failure the error is logged and the three fields keep their earlier
			// values.
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("")+h.getMessage());
		} catch(IOException ie) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("")+ie.getMessage());
		}
	}

	public int getRetryCount() {
		return retryCount;
	}

	public List<X509Certificate> getCertificates() {
		return certificates;
	}

	public void setSaved(boolean value) {
		saved = value;
	}

	public boolean isTextual() {
		// A missing content type counts as textual, and substring matching lets values like
		// "text/html; charset=utf-8" match.
		if(contentType == null) {
			return true; 
		} else if(contentType.indexOf("text/html")>=0) {
			return true;
		} else if(contentType.indexOf("text/plain")>=0) {
			return true;
		} else if(contentType.indexOf(StringDecoder.decode(""))>=0) {
			return true;
		} else {
			return false; 
		}
	}

	public String getError() {
		return error;
	}

	public String getDisposition() {
		return disposition;
	}

	public String getIssuer() {
		// Without certificates the issuer is an empty string, never null.
		if(certificates==null) return "";
		if(certificates.size()>0) { 
			X509Certificate c = certificates.get(0);
			return c.getIssuerDN().getName();
		} else {
			return ""; 
		}
	}

	public void setLocation(String value) {
		location = value;
	}

	public boolean isProcessed() {
		return processed;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setProcessed(boolean value) {
		processed = value;
	}

	public void incrementRetryCount() {
		retryCount++;				
	}

	public String getFileName() {
		// The search for "filename" ignores case; a disposition without it falls through to the
		// location.
		if(disposition!=null && disposition.toLowerCase().indexOf("filename")>=0) {
			ContentDisposition cd = null;
			try {
				// JavaMail's ContentDisposition parser is tried first, and its filename parameter
				// wins when it is not empty.
				cd = new ContentDisposition(disposition);
				String fileName = cd.getParameter("filename");
				if(fileName!=null && !fileName.isEmpty()) return fileName;

			} catch (ParseException e) {
				PerfLog.log3(PerfLog.DEBUG,this, StringDecoder.decode("")+e.getMessage());
			}

			// Fallback when parsing fails or finds no name: the text after the first '=' following
			// "filename", unquoted, so filename="a b.txt" gives a b.txt.
			int pos = disposition.toLowerCase().indexOf("filename");
			if ((pos=disposition.indexOf('=',pos))>=0) {
				return unquote(disposition.substring(pos+1));
			}
		}

		if(location!=null) {
			String [] sp = FileUtils2.splitPath(location);
			// Uses the last segment FileUtils2.splitPath returns for the location.
			return sp[sp.length-1];	
		}
		return ""; 
	}

	public void setContentLength(String value) {
		contentLength = value; 
	}

	public void setRawContent(String value) {
		rawContent = value;
		// Clearing the cache first makes parseHeaders split the new text instead of keeping the
		// old entries.
		headers = null; 
		parseHeaders();
	}

	public String getSizeText(){
		// A missing, unparsable or zero length gives empty text.
		long x = FileUtils2.parseLong(contentLength, 0);
		if(x==0) return ""; 
		return FileUtils2.formatSize(x) + StringDecoder.decode("") + FileUtils2.formatUnit(x) + StringDecoder.decode("");
	}

	public String getContentType() {
		return contentType;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public void setError(String message) {
		this.error = message;    	
	}

	public void addNote(String value) {
		notes.add(value);
	}

	public String getComment(){
		return comment;
	}

	public boolean isSaved() {
		return this.saved;
	}

	public void setContentId(String value) {
		contentId = value;
	}

	public void setCertificates(List<X509Certificate> certs) {
		certificates = certs; 
	}

	public void setPartial(boolean value) {
		partial = value; 
	}

	public void setComment(String value) {
		comment = value; 
	}

	public boolean hasNoError() {
		// A null error means no failure was recorded.
		if(error==null) return true; 
		return false; 
	}

	public String getHeader(String name) {
		if(rawContent == null) return null; 
		if(headers == null) return null;   		
		for(Header2 h:headers) {
			// Names compare without case, and the first match wins when a header repeats.
			if(h.getName().equalsIgnoreCase(name)) return h.getValue(); 
		}
		return null;
	}

	public void setStatusCode(int value) {
		statusCode = value; 
	}

	public void setRetryCount(int value) {
		this.retryCount = value;
	}

	public Record() {
		notes = new ArrayList<String>();        
		statusCode = 0;  
	}

	String unquote(String v) {
		// Drops the opening quote and stops at the next quote character.
		if(v==null) return ""; 
		v = v.trim(); 
		StringBuffer buff = new StringBuffer(); 
		boolean quotesFound = false; 

		for(char ch : v.toCharArray()) {
			if(ch=='"' || ch=='\'') {
				if(quotesFound) {
					// end of token 
					break; 
				} else {
					// start -> ignore it
					quotesFound = true;   
					continue; 
				}
			}
			buff.append(ch); 
		}
		return buff.toString();
	}

	public String getRawContent() {
		return rawContent;
	}

	public void setContentType(String value) {
		contentType = value;
	}

	public List<String> getNotes() {
		return notes;
	}

	public String getContentLength() {
		return contentLength;
	}

	public void parseStatusLine(String value) {
		// A null or too-short line records an error and leaves statusCode unchanged.
		if(value==null || value.length()<StringDecoder.decode("").length()) {
			error = StringDecoder.decode("") + value;
		} else {
			int pos = StringDecoder.decode("").length();

			try {
				// Skips a fixed prefix whose length comes from StringDecoder.decode and parses the
				// next three characters as the code; a short or non-numeric remainder throws and
				// is caught below.
				statusCode = Integer.parseInt(value.substring(pos, pos+3));
			} catch(Exception e) {
				error = StringDecoder.decode("")+e.getMessage();
				// -1 marks a status line whose code could not be read.
				statusCode = -1; 
			}
		}
	}

	public void setDisposition(String value) {
		disposition = value; 		
	}   

	public void setSecure(boolean value) {
		secure = value;
	}

	public void setTrusted(boolean value) {
		trusted = value;
	}

	public void setHost(String value) {
		host = value;
	}

	public void setPath(String value) {
		path = value;
	}

	public void setBody(String value) {
		body = value;
	}

	/** Whether the headers announce a body: a content length above 0, or a content type without a length. */
	public boolean hasBody() {
		// A present length decides alone: "0" or text that parses to the default 0 means no body,
		// and without a length any content type counts as a body.
		return contentLength != null ? FileUtils2.parseLong(contentLength, 0) > 0 : contentType != null;
	}

	/** Whether the fetch brought no body text. */
	public boolean isBlank() {
		// Whitespace-only text counts as blank.
		return body == null || body.trim().isEmpty();
	}

	public void markRedirected() {
		redirected = true;
	}

	public void setRedirectLimitReached(boolean value) {
		redirectLimitReached = value;
	}

	/** The addresses the fetch went through, the last one first until the fetcher reverses them. */
	public void addAddress(String value) {
		addresses.add(value);
	}

	public List<String> getAddresses() {
		// Returns the live list, so changes by callers show up in this record.
		return addresses;
	}
}
