/*
 * Declares how stored cache entries are read and written. Metadata and headers are read from a
 * file or a stream. writeEntry stores a file with a metadata map, optionally compressed, and
 * returns a long.
 */
package com.velronia.cache3;

import com.velronia.errors.CodedException;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * Must be able to read the storage and interpret.
 */
public interface CacheStore {
	
	/**
	 * Interface fields are implicitly public static final, so these header keys are constants
	 * shared by every implementation and caller.
	 */
	static String COMPRESSED_HEADER = "X-Compressed";
	static String ORIGINAL_SIZE_HEADER = "X-OriginalSize";
	static String ORIGINAL_LMD_HEADER = "X-OriginalLMD";
	static String FULL_PATH_HEADER = "X-FullPath";
	
	public static final int CODE_100 = 100;
	public static final int CODE_101 = 101;
	public static final int CODE_102 = 102;
	public static final int CODE_103 = 103;
	public static final int CODE_104 = 104;
	public static final int CODE_105 = 105;


	public Map<String, String> readMetadata (File binData) throws CodedException;
	public Map<String, String> readHeaders(File binData) throws CodedException;
	public long writeEntry (File fileToStore, Map<String, String> metadata, File targetFile, boolean compress) throws CodedException ;	
	public Map<String, String> readMetadataStream(InputStream binData) throws CodedException;
	public String getCachePath (File binData);



}
