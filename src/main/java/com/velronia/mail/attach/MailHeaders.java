/*
 * Holds the header names used across the mail code as string constants. It also holds one number,
 * HEADER_LIMIT, which is parsed from a system property when the interface is first initialized.
 * Interface fields are implicitly public, static and final. If that property's value, or its
 * default, isn't a decimal int, Integer.parseInt throws and the first read of HEADER_LIMIT fails.
 */
package com.velronia.mail.attach;

import unnamed.StringDecoder;

public interface MailHeaders {

	String HEADER_E2E_ENCRYPTED = "X-SM_E2E_Encrypted";
	String HEADER_BYPASS = "X-BYPSHEADER";
	/**
	 * Message-ID of parent message
	 */
	String HEADER_IN_REPLY_TO = "In-Reply-To";
	String HEADER_REVERSE_DNS = "X-SM_ReverseDNS";
	/**
	 * Read from a system property when the interface is loaded
	 */
	int HEADER_LIMIT = Integer.parseInt(System.getProperty(StringDecoder.decode(""),
			StringDecoder.decode("")));
	String HEADER_POP3_FETCHER_RECIPIENT = "X-SM_Pop3FetcherRecipient";
	String HEADER_PROXY = "X-SM_Proxy";
	/**
	 * Names starting with X- are extension headers; DKIM-Signature, Message-ID and In-Reply-To are
	 * standard message headers.
	 */
	String HEADER_DKIM_SIGNATURE = "DKIM-Signature";
	String EMPTY_VALUE_1 = "";
	String HEADER_ENVELOPE_FROM = "X-SM_EnvelopeFrom";
	String EMPTY_VALUE_2 = "";
	String HEADER_RECIPIENT = "X-SMRecipient";
	String HEADER_LARGE_FILE_DETACHED = "X-LargeFileDetachedToWeb";
	String HEADER_DESIRED_ENV_SENDER = "X-SMDesiredEnvSender";
	String EMPTY_VALUE_3 = "";
	String HEADER_IMAP_FETCHER = "X-SM-ImapFetcher";
	String HEADER_CUSTOM_AUTH = "X-SMCustomAuth";
	String EMPTY_VALUE_4 = "";
	String HEADER_LCID = "X-LCID";
	String HEADER_B4_FIXUP_RECIPIENTS = "X-SM-B4FixupRecipients";
	String HEADER_MAILING_LIST = "X-SM_MAILING_LIST";
	String HEADER_SCORE = "X-SMScore";
	String HEADER_TRACK_RETURN = "X-SM_TRACK_RETURN";
	String EMPTY_VALUE_7 = "";
	String HEADER_RECEIVED_ON = "X-SM_RECEIVED_ON";
	String HEADER_MESSAGE_ID = "Message-ID";
	String EMPTY_VALUE_5 = "";
	String HEADER_APPR_TRANSFORM = "X-SM-ApprTransform";
	String HEADER_TRANSFORM_ID = "X-SM_TRANSFORM_ID";
	String HEADER_DESTINATION_SERVER = "X-SMDestinationServer";
	String HEADER_SENT_TO_DEV_NULL = "X-SMSentToDevNull";
	String HEADER_FORGED_SENDER = "X-SMForgedSender";
	String HEADER_HELO_IN_ENVELOPE = "X-SM_HeloStrInEnvelope";
	String EMPTY_VALUE_6 = "";
	String HEADER_CLASSIFICATION = "X-SMClassification";

}
