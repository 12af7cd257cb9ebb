/*
 * Callback that receives an item index, either alone or together with a text.
 */
package com.velronia.ajaxfe.client;

public interface ItemCallback
{
    void onItem(int count);
    void onItemWithText(int count, String text);
}
