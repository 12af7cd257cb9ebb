package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 * Serializable status whose level starts as STATUS_ERROR (1) unless set to STATUS_OK (2).
 */
public class UploadStatusCode implements Serializable {

    public static final int STATUS_ERROR = 1;
    public static final int STATUS_OK = 2;

    public int level = STATUS_ERROR;
    public String name;
    public String message;

}
