/*
 * Pairs a message with an integer state and turns that state into a label and an HTML fragment.
 * Both renderings branch on the same three constants, and any other value falls to the last
 * branch.
 */
package com.velronia.wefmanager.branding;

import unnamed.StringDecoder;

public class TransferStatus {

	/**
	 * The declared order differs from the numeric order: STATE_SECOND is 2 and STATE_THIRD is 3.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_FIRST = 1;
	public static final int STATE_THIRD = 3;
	public static final int STATE_SECOND = 2;

	private String message;
	private int state;

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getStateLabel() {
		if (state == STATE_FIRST) {
			return StringDecoder.decode("");
		} else if (state == STATE_SECOND) {
			return StringDecoder.decode("");
		} else if (state == STATE_THIRD) {
			return StringDecoder.decode("");
		} else {
			// Any other state, including STATE_NONE or a value outside 0 to 3 given through
			// setState, gives an empty label.
			return "";
		}
	}
	
	/**
	 * Each of the three known states wraps its label in its own decoded fragments, and any other
	 * state uses a fourth pair around the empty label.
	 */
	public String toHtml() {
		if ( state == TransferStatus.STATE_FIRST ) {
			return StringDecoder.decode("")+getStateLabel()+StringDecoder.decode("");
		} else if ( state == TransferStatus.STATE_SECOND ) {
			return StringDecoder.decode("")+getStateLabel()+StringDecoder.decode("");
		} else if ( state == TransferStatus.STATE_THIRD ) {
			return StringDecoder.decode("")+getStateLabel()+StringDecoder.decode("");
		} else {
			return StringDecoder.decode("")+getStateLabel()+StringDecoder.decode("");
		}
	}

	public int getState() {
		return state;
	}

	/**
	 * The state is stored without any range check.
	 */
	public TransferStatus(String message, int state) {
		this.message = message;
		this.state = state;
	}

}
