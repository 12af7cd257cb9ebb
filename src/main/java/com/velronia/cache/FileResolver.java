/*
 * Maps a zone, file id and extension to a File, and builds a File from an incident and chunk
 * index.
 */
package com.velronia.cache;

import java.io.File;

public interface FileResolver {

	public File resolveFile(String zone, String fileId, String ext);
	
	public File findFile(String zone, String fileId, String ext);

	public File makeFile(int incident, long chunkIndex, String string);
}
