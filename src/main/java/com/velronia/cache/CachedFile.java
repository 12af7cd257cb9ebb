/*
 * Reads a cache entry's header from a stream and later writes, verifies or pages through the
 * matching local file. The constructor picks a format from the version: versions 2 and 4 use the
 * short layout and version 3 the long one. Version 2 names the file by page index and revision,
 * while versions 3 and 4 carry group and key tokens in a decoded text block. writeFile and
 * checkFile resolve the target through FileCache in the same way: by group and key when both are
 * set, otherwise by page index and revision. openFile must run before readUpTo, which pulls pages
 * from the PageReader.
 */
package com.velronia.cache;

import com.velronia.util.FileUtils2;
import com.velronia.errors.CodedException;
import com.velronia.delta.DeltaEngine;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.license.log.PerfLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import unnamed.StringDecoder;

public class CachedFile{
    /**
     * Value of format for versions 2 and 4; FORMAT_LONG is used for version 3.
     */
    public static final byte FORMAT_SHORT = 1;
    public static final byte FORMAT_LONG = 2;
    private static final String EMPTY = "";
    
    int flags;
    byte format;
    int pageIndex;
    long offset;
    String suffix;
    File file;
    byte[] payload;
    PageReader reader;
    
    /**
     * Index of the page held in buffer; starting at -1 makes the first readUpTo(0) read a page (-1
     * < 0), after which position is 0.
     */
    long position=-1;
    byte[] buffer;
    
    long timestamp;
    long size;
    
    long revision;

    long lastModified;
    long spare;
    String group;
    String key;
    byte[][] chunks;
    
    long startTime;
    long endTime;
    
    /**
     * Every length prefix read here must lie in 0..1000000, otherwise a CodedException carrying
     * that length is thrown.
     */
    public CachedFile(BufferedInputStream in, int version) throws CodedException, IOException{
        // versions 2 and 4 use the short format, version 3 the long one
        if (version == 2 || version == 4){
            this.format = FORMAT_SHORT;
        }else if (version == 3){
            this.format = FORMAT_LONG;
        }else{
            // Any other version is rejected before a byte is read from the stream.
            throw new CodedException(StringDecoder.decode(""));
        }
        this.startTime = System.currentTimeMillis();
        
        if (this.format == FORMAT_SHORT){
            if (version == 2){
                // Version 2 sets no group or key, so writeFile and checkFile fall back to
                // fileFor(pageIndex, revision, suffix).
                this.pageIndex = new DeltaEngine().readInt(in);
                this.revision = new DeltaEngine().readLong(in);
            }else{
                int length = new DeltaEngine().readInt(in);
                // Checking before allocation turns a negative length into a CodedException instead
                // of a NegativeArraySizeException.
                if (length < 0 || length > 1000000){
                    throw new CodedException(StringDecoder.decode("") + length);
                }
                byte[] data = new byte[length];
                in.read(data);
                byte[] decoded = new StreamCodec().decode(data);
                ArgumentTokenizer tokens = new ArgumentTokenizer(new String(decoded, StandardCharsets.UTF_8), "");
                // Fewer than two tokens is an error; any extra tokens are ignored.
                if (tokens.countTokens() < 2){
                    throw new CodedException(StringDecoder.decode("") + tokens.countTokens());
                }
                this.group = tokens.getToken(0);
                this.key = tokens.getToken(1);
            }
            // Both short variants then read size and lastModified, which checkFile compares
            // against and restores.
            this.size = new DeltaEngine().readLong(in);
            this.lastModified = new DeltaEngine().readLong(in);
            
            int length = new DeltaEngine().readInt(in);
            if (length < 0 || length > 1000000){
                throw new CodedException(StringDecoder.decode("") + length);
            }
            byte[] data = new byte[length];
            in.read(data);
            byte[] decoded = new StreamCodec().decode(data);
            this.suffix = new String(decoded, StandardCharsets.UTF_8);
            // Returning here skips the long-format parsing below.
            return;
        }
        
        // The long format reads no size or lastModified, so both stay 0 for checkFile.
        int length = new DeltaEngine().readInt(in);
        if (length < 0 || length > 1000000){
            throw new CodedException(StringDecoder.decode("") + length);
        }
        byte[] data = new byte[length];
        in.read(data);
        byte[] decoded = new StreamCodec().decode(data);
        ArgumentTokenizer tokens = new ArgumentTokenizer(new String(decoded, StandardCharsets.UTF_8), "");
        // The long block needs at least three tokens: group, key and suffix.
        if (tokens.countTokens() < 3){
            throw new CodedException(StringDecoder.decode("") + tokens.countTokens());
        }
        this.group = tokens.getToken(0);
        this.key = tokens.getToken(1);
        this.suffix = tokens.getToken(2);
    }
    
    public void writeFile(){
    	File cacheFile = null;
    	
    	// Group and key win only when both are non-null; one alone still uses the page-index
    	// lookup.
    	if (this.group != null  && this.key != null){
    		cacheFile = FileCache.getInstance().localFile(group, key, suffix);
    	}else{
    		cacheFile = FileCache.getInstance().fileFor(pageIndex, revision, suffix);
    	}
    	
    	// When no file is resolved, the warning is logged and nothing is written.
    	if (cacheFile == null){
    		PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + pageIndex + StringDecoder.decode("") + revision + StringDecoder.decode(""));
    		return;
    	}
        
    	// Append mode adds each call's bytes to the end of any existing file, and only chunks[0]
    	// is written, so chunks must hold at least one element.
    	boolean appendMode = true;
    	boolean ok = FileUtils2.writeFile(cacheFile, this.chunks[0],  appendMode);
    	
    	// A failed write is logged, not thrown, so callers cannot tell it happened.
    	if (!ok){
    		PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + cacheFile);
    	}else{
    		if (PerfLog.isDebugEnabled2("")){
    			PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.decode("") + cacheFile);
    		}
    	}
    }
    
    /**
     * The file is stored even if opening fails; on FileNotFoundException the error is logged and
     * reader keeps its previous value.
     */
    public void openFile(File file){
    	this.file = file;
        try{
        	this.reader = new PageReader(file);
        }catch(FileNotFoundException fnfx){
        	PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + file.getAbsolutePath());
        }
    }
    
    /**
     * Reads at most one page per call: when position is behind the request, the next page is read,
     * encoded and cached, and position advances by one; otherwise the cached buffer is returned
     * again.
     */
    public byte[] readUpTo(long position) throws IOException{
        if (this.position < position){
            this.buffer = this.reader.readNextPage();
            this.buffer = new StreamCodec().encode(this.buffer);
            this.position++;
        }
        return this.buffer;
    }
    
    /**
     * Leaves every field at its default, with position at -1.
     */
    public CachedFile(){
    }
    
    public void checkFile(){
    	File cacheFile = null;
    	if (this.group != null  && this.key != null){
    		cacheFile = FileCache.getInstance().localFile(group, key, suffix);
    	}else{
    		cacheFile = FileCache.getInstance().fileFor(pageIndex, revision, suffix);
    	}
    	
    	if (cacheFile == null) return;
    	
    	// Only an exact length match restores the header's modification time; a mismatch logs both
    	// sizes and leaves the file untouched.
    	if (cacheFile.length() == this.size){
    		cacheFile.setLastModified(this.lastModified);
    	}else{
    		PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + cacheFile.getAbsolutePath() + 
                    StringDecoder.decode("") + FileUtils2.formatSize(this.size) + 
                    StringDecoder.decode("") + FileUtils2.formatSize(cacheFile.length()));
    	}
    }

}
