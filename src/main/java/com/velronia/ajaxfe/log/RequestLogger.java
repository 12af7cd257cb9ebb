/*
 * Formats one trace line per logged request and can forward a message to a registered listener. A
 * caller obtains the shared instance, may set a ClientIdentifier and a RequestListener, then calls
 * logRequest with a numeric label code. getLabel turns that code into the trace label, and
 * buildLabel decides whether the listener is told and with what text. The resolver and listener
 * are held on the single instance, so every caller shares them.
 */
package com.velronia.ajaxfe.log;

import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;

import javax.servlet.http.HttpServletRequest;

public class RequestLogger {

	public static final String EMPTY_LABEL = "";
	public static final int LABEL_1 = 1;
	public static final int LABEL_2 = 2;
	public static final int LABEL_3 = 3;
	public static final int LABEL_4 = 4;
	public static final int LABEL_5 = 5;
	public static final int LABEL_6 = 6;
	public static final int LABEL_7 = 7;
	public static final int LABEL_8 = 8;
	public static final int LABEL_9 = 9;
	public static final int LABEL_10 = 10;
	public static final int LABEL_11 = 11;
	public static final int LABEL_12 = 12;
	public static final int LABEL_13 = 13;
	public static final int LABEL_14 = 14;
	public static final int LABEL_15 = 15;
	public static final int LABEL_16 = 16;
	public static final int LABEL_17 = 17;
	public static final int LABEL_18 = 18;
	public static final int LABEL_19 = 19;
	public static final int LABEL_20 = 20;
	public static final int LABEL_21 = 21;
	public static final int LABEL_22 = 22;
	
	/**
	 * Created lazily by getInstance on its first call; every later call returns the same object.
	 */
	private static RequestLogger instance = null;

	/**
	 * When null, logRequest reports the user as an empty string.
	 */
	private ClientIdentifier resolver = null;;

	private RequestListener listener = null;
	
	
	private RequestLogger(){
		
	}
	
	public static RequestLogger getInstance(){
		if( instance == null ){
			instance = new RequestLogger();
		}
		return instance;
	}

	/**
	 * Specifies an "Identifier" for the current request
	 * @param resolver Resolver
	 */
	public void setResolver(ClientIdentifier resolver) {
		this.resolver = resolver;
	}
	
	/**
	 * Codes 1 to 22 each map to their own label text; any other code, such as 0 or 23, yields
	 * EMPTY_LABEL.
	 */
	protected String getLabel(int label){
		switch( label ){
		
			case 1:{
				return unnamed.A.F("");
			}
			case 2:{
				return unnamed.A.F("");
			}
			case 3:{
				return unnamed.A.F("");
			}
			case 4:{
				return unnamed.A.F("");
			}
			case 5:{
				return unnamed.A.F("");
			}
			case 6:{
				return unnamed.A.F("");
			}
			case 7:{
				return unnamed.A.F("");
			}
			case 8:{
				return unnamed.A.F("");
			}
			case 9:{
				return unnamed.A.F("");
			}
			case 10:{
				return unnamed.A.F("");
			}
			case 11:{
				return unnamed.A.F("");
			}
			case 12:{
				return unnamed.A.F("");
			}
			case 13:{
				return unnamed.A.F("");
			}
			case 14:{
				return unnamed.A.F("");
			}
			case 15:{
				return unnamed.A.F("");
			}
			case 16:{
				return unnamed.A.F("");
			}
			case 17:{
				return unnamed.A.F("");
			}
			case 18:{
				return unnamed.A.F("");
			}
			case 19:{
				return unnamed.A.F("");
			}
			case 20:{
				return unnamed.A.F("");
			}
			case 21:{
				return unnamed.A.F("");
			}
			case 22:{
				return unnamed.A.F("");
			}
		}
		return EMPTY_LABEL;
	}
	
	/**
	 * Only codes 3, 11, 12, 15, 18, 19, 20 and 22 produce a listener message; 18 and 19 drop s,
	 * while the others append it. Any other code returns null, and logRequest then skips the
	 * listener.
	 */
	private String buildLabel(int label, String s){
		switch( label ){
			case 3:{
				return unnamed.A.F("") + s;
			}
			case 11:{
				return unnamed.A.F("") + s;
			}
			case 12:{
				return unnamed.A.F("") + s;
			}
			case 15:{
				return unnamed.A.F("") + s;
			}
			case 18:{
				return unnamed.A.F("");
			}
			case 19:{
				return unnamed.A.F("");
			}
			case 20:{
				return unnamed.A.F("") + s;
			}
			case 22:{
				return unnamed.A.F("") + s;
			}
		}
		return null;
		
	}
	
	
	/**
	 * Attaches the listener
	 * @param listener
	 */
	public void setListener(RequestListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Writes the request to the trace log and informs the listener
	 */
	public void logRequest(HttpServletRequest httpRequest, int label, String s){
		
		
		String _label = getLabel(label);
		// The padded label is used both in the trace line and in the listener call.
		_label = FileUtils2.pad(_label, 15, ' ');

		String _user = "";
		if( resolver != null ){
			_user = resolver.resolveUser(httpRequest);
		}

		String remoteAddr = "";
		// Depending on a system property, the address is taken either from a request header or
		// from RequestUtils. When that header is missing or empty, getRemoteAddr is used instead.
		if( System.getProperty("", "").equals(unnamed.A.F("")) ){
			remoteAddr = httpRequest.getHeader(unnamed.A.F(""));
			if( remoteAddr== null || remoteAddr.length() == 0 ){
				remoteAddr = httpRequest.getRemoteAddr();
			}
			else{
				remoteAddr = FileUtils2.extractAddress(remoteAddr, true);
			}
		}
		else{
			remoteAddr = RequestUtils.getRemoteAddress(httpRequest);
		}
		
		// Code 20 is never written to the trace log but can still reach the listener, since
		// buildLabel handles it.
		if( label != LABEL_20 ) {
			// getSession() creates a session if the request has none, so logging a request can
			// start one.
			String line = remoteAddr + unnamed.A.F("") + httpRequest.getSession().getId()
					+ unnamed.A.F("") + _user + unnamed.A.F("") + _label
					+ unnamed.A.F("") + s;
			PerfLog.log3( PerfLog.DEBUG, unnamed.A.F(""), line );
		}
		
		// Inform the listener
		if( listener != null ){
			String label2 = buildLabel(label, s);
			if( label2 != null ){
				listener.onRequest(httpRequest, remoteAddr, _user, _label, label2);
			}
		}
		
	}

}
