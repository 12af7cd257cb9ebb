package com.velronia.mail.attach;

import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.StringDecoder;

/**
 * Represents an address record held in a single line of separated fields
 */
public class AddressRecord {

	// State used by parent that consumes this object
	public static final int STATE_NONE = 0;

	public static final int STATE_SINGLE = 1;

	public static final int STATE_DOUBLE = 2;

	public static final int STATE_TRIPLE = 3;

	public static final int STATE_QUAD = 4;

	public static final int STATE_FIVE = 5;

	/**
	 * Email address representing this record
	 */
	public String email;

	/**
	 * Description of email address
	 */
	private String label;

	/**
	 * Tag associated with this address
	 */
	private String tag;

	/**
	 * Score associated with this record
	 */
	private int score;
	
	/**
	 * Indicates if the record is enabled
	 */
	private boolean enabled;

	/**
	 * Boolean indicating if the address has been verified or not
	 */
	private boolean verified;
	
	/**
	 * Indicates if the record was parsed successfully
	 */
	private boolean valid;

	/**
	 * Sets the score
	 * <p>
	 * 
	 * @param score
	 *            int
	 */
	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * 
	 * @return String
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Separator between the fields, read from a system property
	 */
	private String separator = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));

	/**
	 * Returns the record with a leading prefix
	 * <p>
	 * 
	 * @return String
	 */
	public String asString() {
		return new StringBuilder(StringDecoder.decode("")).append(toString()).toString();
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Sets the verify status
	 * <p>
	 * 
	 * @param verifyStatus
	 *            boolean
	 */
	public void setVerified(boolean verifyStatus) {
		verified = verifyStatus;
	}

	/**
	 * Parsing constructor, requires a string containing all the required attributes of this address record.
	 * <p>
	 * 
	 * @param data
	 *            String
	 */
	public AddressRecord(String data) {
		valid = parseFields(data);
	}

	/**
	 * 
	 * @return String
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * Returns the fields of this record joined by the separator
	 * <p>
	 * 
	 * @return String
	 */
	public String toString() {
		return new StringBuilder().append(email).append(separator).append(label).append(separator)
				.append(tag).append(separator).append(score).append(separator)
				.append(enabled ? "" : "").append(separator)
				.append(verified ? "" : "").toString();
	}

	/**
	 * Constructor for an empty, not valid record
	 */
	public AddressRecord() {
		super();
		valid = false;
	}

	/**
	 * Sets the valid flag
	 * <p>
	 * 
	 * @param valid
	 *            boolean
	 */
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * 
	 * @return boolean
	 */
	public boolean isVerified() {
		return verified;
	}

	/**
	 * Parsing constructor, reads the record from a header of the message
	 * <p>
	 * 
	 * @param readLine
	 *            EmailMessage
	 */
	public AddressRecord(EmailMessage readLine) {

		String data = readLine.getHeaderText();
		try {
			InternetHeaders header = new InternetHeaders(FileUtils2.toInputStream(data));
			data = header.getHeader("", StringDecoder.decode(""));
			valid = parseFields(data);
		} catch (MessagingException e) {
		}
		
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Parses the string containing the fields
	 * <p>
	 * 
	 * @param data
	 *            String
	 */
	private boolean parseFields(String data) {

		if (data == null) {
			return false;
		}

		data = data.trim();
		ArgumentTokenizer tokenizer = new ArgumentTokenizer(data, separator, true);
		if (tokenizer.countTokens() < 6) {
			return false;
		}

		email = tokenizer.tokenAt(0);
		label = tokenizer.tokenAt(1);
		tag = tokenizer.tokenAt(2);
		score = Integer.parseInt(tokenizer.tokenAt(3));
		enabled = tokenizer.tokenAt(4).equals("");
		verified = tokenizer.tokenAt(5).equals("");

		return true;
	}

	/**
	 * Enables or disables this record
	 * <p>
	 * 
	 * @param enable
	 *            boolean
	 */
	public void setEnabled(boolean enable) {
		enabled = enable;
	}	
	/**
	 * 
	 * @return int
	 */
	public int getScore() {
		return score;
	}

	/**
	 * 
	 * @return boolean
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * 
	 * @return boolean
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * 
	 * @param email
	 *            String
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Sets the label
	 * <p>
	 * 
	 * @param string
	 *            String
	 */
	public void setLabel(String string) {
		label = string;
	}

}
