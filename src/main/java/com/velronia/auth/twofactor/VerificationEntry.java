package com.velronia.auth.twofactor;

import com.velronia.errors.ServiceException;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.Serializable;

import unnamed.StringDecoder;

public class VerificationEntry implements Serializable {

	public void setHandlerType(HandlerType handlerType) {
		this.handlerType = handlerType;
	}
	
	public String getTarget() {
		return target;
	}
	/**
	 * @return a label that identifies this type of entry
	 */
	public String getTypeLabel() {
		if (this.handlerType == HandlerType.d) { 
			return StringDecoder.decode("");
		} else if (this.handlerType == HandlerType.c) {
			return StringDecoder.decode("");
		} else {
			return StringDecoder.decode("");
		}
	}
	
	/**
	 * Determines if this entry is the same as the other
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (!(o instanceof VerificationEntry)) {
			return false;
		}
		VerificationEntry rhs = (VerificationEntry)o;
		if (rhs.key == null) {
			return false;
		}
		return rhs.key.equals(this.key);
	}

	private boolean enabled;
	private String key;
	private HandlerType handlerType = HandlerType.j;
	/**
	 * Depending on handler type, target may contain phone number or email address
	 */
	private String target;
	
	/**
	 * Time in millisec when the code will expire
	 */
	private transient long expiryTime;
	
	public void setKey(String key) {
		this.key = key;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public VerificationEntry(String line) throws ServiceException {
		super();
		parseLine(line);
	}


	public boolean isEnabled() {
		return enabled;
	}

	public HandlerType getHandlerType() {
		return handlerType;
	}

	/**
	 * Default constructor uses default handler
	 */
	public VerificationEntry() {
	}

	/**
	 * Parse a line from text file
	 * @throws ServiceException if all fields could not be parsed
	 */
	public void parseLine(String line) throws ServiceException {
		ArgumentTokenizer at = new ArgumentTokenizer(line, StringDecoder.decode(""));
		if (at.countTokens() < 4) {
			throw new ServiceException(line + StringDecoder.decode(""));
		}
		// an unknown handler type makes valueOf fail, so exceptions are trapped
		try {
			
			enabled = at.getToken(0).equals("");
			key = at.getToken(1);
			handlerType = HandlerType.valueOf(at.getToken(2));
			target = at.getToken(3);
		} catch (Throwable e) {
			throw new ServiceException(e.getMessage());
		}
	}
	
	private File getExpiryFile() {
		return new File("", StringDecoder.decode(""));
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}
	
	/**
	 * Uses the modification time of the expiry file plus the configured minutes
	 * while that is still in the future, otherwise the stored expiry time
	 */
	public long computeExpiryTime() {
		File file = getExpiryFile();
		if (file.exists() == true) {
			int minutes = FileUtils2.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 5);
			if (file.lastModified() + 60000L * minutes > System.currentTimeMillis()) {
				return file.lastModified() + 60000L * minutes; 
			} else {
				return expiryTime;
			}
		} else {
			return expiryTime;
		}
	}

	public String getKey() {
		return key;
	}

	public String toLine() {
		return (enabled == true ? "" : "") + StringDecoder.decode("") +
				key + StringDecoder.decode("") +
				handlerType + StringDecoder.decode("") +
				target;
	}
}
