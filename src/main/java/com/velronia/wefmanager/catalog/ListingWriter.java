/*
 * Writes one UTF-8 line per visited file, ended by CRLF: the path, relative to base when base is
 * set and absolute otherwise, followed by its formatted size and modification time. Write errors
 * are dropped, and accept returns false for every file.
 */
package com.velronia.wefmanager.catalog;

import com.velronia.util.FileAcceptor;
import com.velronia.util.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import unnamed.A;

class ListingWriter implements FileAcceptor{
	private final OutputStream out;
	private final Path base;
	final CacheFolder parent;
	ListingWriter(CacheFolder parent,Path base,OutputStream out) {
		this.parent = parent;
		this.base = base;
		this.out = out;
	}
	@Override
	public boolean accept(File file) {
	
		String attrs = A.F("");
		attrs += (FileUtils2.formatNumber(file.length()) + A.F(""));
		attrs += (FileUtils2.formatDateTime(file.lastModified()));
		
		String line;
		if (base == null)
			line = file.getAbsolutePath() + attrs + "\r\n";
		else {
			Path relative = base.relativize(file.toPath());
			
			line = relative + attrs + "\r\n";
		}
		
		
		
		try {
			out.write(line.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ignore) {
		}
		return false;
	
	}	

}
