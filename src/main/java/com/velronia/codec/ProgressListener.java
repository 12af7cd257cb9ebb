package com.velronia.codec;

/**
 * This interface must be implemented by a caller who wants to monitor the progress of
 * an HttpClient download activity, and/or wants to decide when to stop the download. 
 *
 */
public interface ProgressListener {
	/**
	 * This method is invoked after every chunk that was read. A ProgressListener should return <code>true</code>
	 * if the download should go on, and should otherwise 
	 * return <code>false</code> if the download should be stopped.
	 *  
	 * @param totalBytes # of bytes in the entire content; will be <code> -1</code> if the total
	 * # of bytes is unknown
	 * @param bytesReadTillNow the total  of bytes currently read
	 * @param bytesReadForChunk the number of bytes retrieved in current chunk
	 * 
	 * @return <code>true</code> to continue the download, <code>false</code> otherwise
	 */
	public boolean shouldContinue(long totalBytes, long bytesReadTillNow, int bytesReadForChunk);
}
