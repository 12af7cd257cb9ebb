/*
 * Sends a one-time numeric code by email and later checks what the user typed against it, using
 * the HTTP session as the only shared state. send() draws a code, stores its string form under a
 * fixed session attribute, then calls sendEmailCode(), which builds the subject and body and hands
 * them to the processor a subclass returns from createSender(). When the address is rejected or
 * sending fails, the stored code is replaced by a decoded marker. verify() reads that attribute
 * back, so it only works after send() has run in the same session.
 */
package com.velronia.auth.twofactor;

import com.velronia.errors.CodedException;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.mail.attach.ReplacementProcessor;
import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;

import java.io.File;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public abstract class AbstractEmailTwoFactor implements AuthHandler {

	/**
	 * Session key shared by send() and verify(); its value is either the current code string or a
	 * marker.
	 */
	private static final String sessionAttributeName = "SessionVarForEmail2FA";
	
	public AbstractEmailTwoFactor() {
		super();
	}
	
	@Override
	public String getLabel(String configFileName) {
		return null;
	}

	@Override
	public void send(HttpServletRequest request, String user, String target) {
		if (target != null && target.isEmpty() == false && AddressUtils.isValidAddress(target)) {
			// The lower bound of 100000 means the code has no leading zero, so its string form
			// always matches the digits the user sees, e.g. 482913 becomes "482913".
			int code = FileUtils2.randomInt(100000, 999999);
			// Stored as a String because verify() compares it with equals() against the trimmed
			// user input.
			request.getSession().setAttribute(sessionAttributeName, code + "");
	
			boolean sent = sendEmailCode(request, code + "", target);
			if (sent == false) {
				// user won't be able to verify, so the stored code is replaced by a marker
				request.getSession().setAttribute(sessionAttributeName, StringDecoder.decode(""));			
			}				
		} else {
			// target address is missing or invalid
			request.getSession().setAttribute(sessionAttributeName, StringDecoder.decode(""));			
			PerfLog.log3(PerfLog.DEBUG, "TwoFactorAuth", StringDecoder.decode("") + target);		
		}	
	}

	/**
	 * Called by sendEmailCode() with an empty configuration name to obtain the mail processor.
	 */
	protected abstract ReplacementProcessor createSender(String configFileName); 

	/**
	 * Any sending email error is logged and the method returns false in case of exceptions
	 */
	protected boolean sendEmailCode(HttpServletRequest request, String code, String to) {
		// The subject text comes from a system property with a default, and the code is
		// substituted into it; the body starts out as the same text.
		String property = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		boolean bodyIsHtml = false;

		String subject = FileUtils2.replace(property, StringDecoder.decode(""), code);
		String body = subject;

		// A non-empty template file, if present, provides the message body
		File emailProps = new File("config", StringDecoder.decode(""));
		String toUserBody = FileUtils2.readText(StringDecoder.decode("")
				+ System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), emailProps);		

		// A non-empty template switches the body to HTML, with placeholders filled from the code,
		// the client's remote address and a template value.
		if (!toUserBody.isEmpty()) {
			Hashtable replacementTable = new Hashtable();
			replacementTable.put(StringDecoder.decode(""), code);
			replacementTable.put(StringDecoder.decode(""), RequestUtils.getRemoteAddress(request));
			replacementTable.put(StringDecoder.decode(""), FileUtils2.getTemplateValue());
			bodyIsHtml = true;
			body = FileUtils2.replacePlaceholders(toUserBody, replacementTable, StringDecoder.decode(""));
		}

		ReplacementProcessor s = createSender("");
		try {
			// Only CodedException is caught, logged and turned into false; any other exception
			// propagates to send().
			s.process(to, "", "", subject, body, bodyIsHtml);
		} catch (CodedException e) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Returns FAILURE if code is not provided. Otherwise outcome of the comparison
	 */
	@Override
	public VerifyResult verify(HttpServletRequest request, String user, String target, String code) {
		// An empty or null code fails before the session is consulted.
		if (code == null || code.isEmpty()) {
			return VerifyResult.FAILURE;
		}
		String codeSentEmail = (String) request.getSession().getAttribute(sessionAttributeName);
		// A missing attribute means send() never ran in this session.
		if (codeSentEmail == null) {
			PerfLog.log3(PerfLog.DEBUG, "TwoFactorAuth", StringDecoder.decode(""));
			return VerifyResult.FAILURE;
		}
		if (codeSentEmail.equals(StringDecoder.decode(""))) {
			return VerifyResult.SKIPPED;
		}
		if (codeSentEmail.equals(StringDecoder.decode(""))) {
			return VerifyResult.INVALIDATED;
		}

		// Trimming lets input such as " 482913 " match the stored "482913".
		if (codeSentEmail.equals(code.trim())) {
			return VerifyResult.SUCCESS;
		}
		return VerifyResult.FAILURE;
	}

}
