/*
 * Callback run once for each dropped file, with the batch size and the file's position.
 */
package com.velronia.widgets;

import java.io.File;

public interface FileDropListener {

    public void onFilesDropped(Object source, File file, int numberOfFilesDropped, int order);

}
