/*
 * Callback that receives a single text or a pair of texts.
 */
package com.velronia.ajaxfe.client;

public interface TextCallback
{
    void onText(String text);
    void onTextPair(String a, String b);
}
