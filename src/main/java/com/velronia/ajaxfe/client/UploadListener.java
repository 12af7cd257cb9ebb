package com.velronia.ajaxfe.client;

/**
 * Notified with the item container when the user confirms or cancels.
 */
public interface UploadListener
{
    void onConfirm(ItemContainer container);
    void onCancel(ItemContainer container);
}
