package com.velronia.mail.attach;

/**
 * Checks the content of a message.
 */
public interface ContentChecker {

	public boolean check(String content, String recipient, String filename, String label, String fileExtensions) ;

}
