/*
 * Reads a file one page at a time, with the page layout taken from Pagination over the file's
 * length. pageIndex starts at 1, and each call reads either a full page or the last page's size.
 * The stream closes after the last page or a short read, and later calls return null.
 */
package com.velronia.cache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.StringDecoder;

public class PageReader {
	private Pagination pageLayout;
	private int pageIndex = 1;
	private BufferedInputStream input;
	
	
	public PageReader (File file) throws FileNotFoundException{
		// The default page size is 20 × 1024² = 20971520 bytes.
		this(file, (int)(20 * Math.pow(1024, 2)));
	}
	
	
	public PageReader (File file, int pageSize) throws FileNotFoundException{
		this.pageLayout = new Pagination(pageSize, file.length());
		this.input = new BufferedInputStream(new FileInputStream(file));
	}
	
	
	/*
	 * Returns the next page. Returns null if the end of stream is reached
	 */
	public byte[] readNextPage() throws IOException {
		if (pageIndex > pageLayout.pageCount) {
			return null;
		}
		
		int s;
		int expected; 
		if (pageIndex < pageLayout.pageCount) {
			s = pageLayout.pageSize;
			expected = s;
		} else {
			s = pageLayout.lastPageSize;
			expected = s;
		}
		
		byte[] b = new byte[s];
		int count;
		// A single read must return exactly the expected count; anything less, including -1 at end
		// of stream, closes the stream and throws with both numbers.
		if ((count = input.read(b, 0, expected)) != expected) {
			input.close();
			throw new IOException(new StringBuilder(StringDecoder.decode("")).append(expected)
					.append(StringDecoder.decode("")).append(count).toString());
		}
		pageIndex++;
		if (pageIndex > pageLayout.pageCount) {
			input.close();
		}
		return b;
	}
	
	
	public long getPageCount() {
		return pageLayout.pageCount;
	}
	
	
	public int getPageIndex() {
		return pageIndex;
	}
	
	
	public int getPageSize() {
		return pageLayout.pageSize;
	}
}
