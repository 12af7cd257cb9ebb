package com.velronia.mail.attach;

import com.velronia.errors.CodedException;

/**
 * Processes a replacement of text within a message.
 */
public interface ReplacementProcessor {

	public boolean process(String original_text, String translated_text, String cid, String orig_filename, String inv_filename, boolean revert) throws CodedException;

}
