/*
 * Receiver for messages, given either as a prefix with text or as a prefix with a numeric code and
 * a file name.
 */
package com.velronia.ajaxfe.client;

public interface MessageSink
{
    void sendMessage( String prefix, String text );
    void sendMessageWithCode( String prefix, int code,  String file );
}
