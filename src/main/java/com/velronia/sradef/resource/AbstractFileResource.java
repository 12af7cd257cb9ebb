/*
 * Serves a servlet-container web resource from a local file. The constructor passes the root and
 * path to the Catalina AbstractResource, then calls the subclass hook initialize, which must set
 * file (and codeBaseFile where a code base URL is needed) before any other method is used. Nearly
 * every accessor delegates straight to java.io.File, so results reflect the file system at the
 * moment of each call. Failures become fallbacks: the canonical path falls back to the absolute
 * path, the URL and content getters log through PerfLog and return null, and opening a stream
 * returns null.
 */
package com.velronia.sradef.resource;

import com.velronia.errors.CodedException;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResource;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.webresources.AbstractResource;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

import unnamed.StringDecoder;

/**
 * This is a partial implementation of WebResource backed by a file.
 */
public abstract class AbstractFileResource extends AbstractResource implements WebResource{

	/**
	 * Logger
	 */
    protected static final Log LOG = LogFactory.getLog(AbstractFileResource.class);

    /**
     * The actual file
     */
    protected File file;
    
    /**
     * File reported as the code base.
     */
    protected File codeBaseFile;
    
    
    /**
     * Lets the subclass set up the files for the given path.
     */
	public AbstractFileResource( HttpServletRequest req, WebResourceRoot root, String webAppPath ) throws CodedException {
		super(root, webAppPath);
		// initialize runs inside this constructor, before any subclass field initializer or
		// constructor body has run, so it must not rely on subclass fields already being set.
		initialize(req, webAppPath);
	}

	
	/**
	 * Must assign file, because every delegating method below dereferences it and would throw
	 * NullPointerException if it stayed null.
	 */
	abstract protected void initialize( HttpServletRequest req, String path ) throws CodedException;

	
	@Override
    public String getCanonicalPath() {
        try {
            // Canonical resolution can throw IOException, so the absolute path is returned instead
            // and callers always get a string.
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

	
	/**
	 * Returns a URL to the code base file.
	 */
    public URL getCodeBase() {
        URL result = null;
        try {
            result = codeBaseFile.toURI().toURL();
        } catch (MalformedURLException e) {
        	// The error is logged and null is returned, so callers must handle a null code base.
        	PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
        }
        return result;
    }

	
	/**
	 * Returns a URL to the file.
	 */
    public URL getURL() {
        URL result = null;
        try {
            result = file.toURI().toURL();
        } catch (MalformedURLException e) {
        	// As with the code base, a failed conversion yields null rather than an exception.
        	PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
        }
        return result;
    }

	
	@Override
	public long getContentLength(){
		// File.length returns 0 for a missing file, so a zero length does not tell an empty file
		// from an absent one.
		return file.length();
	}

	@Override
	public long getLastModified(){
		// File.lastModified also returns 0 when the file does not exist.
		return file.lastModified();
	}
	
    @Override
    public String getName() {
        return file.getName();
    }
		
	@Override
	public boolean isDirectory(){
		return file.isDirectory();
	}
    
	@Override
	public boolean isFile(){
		return file.isFile();
	}
		
	@Override
	public boolean canRead() {
		return file.canRead();
	}
	

	public Certificate[] getCertificates(){
		// Plain files carry no signing information, so certificates are reported as null.
		return null;
	}

	@Override
	public long getCreation(){
		// java.io.File exposes no creation timestamp, so the last-modified time is reported as the
		// creation time.
		return file.lastModified();
	}
	
	public Manifest getManifest() {
		// Overridden if necessary
		return null;
	}
	
	
	/**
	 * There is never anything 'virtual' about file system resources
	 */
	public boolean isVirtual(){
		return false;
	}
		
	@Override
	public boolean delete() {
		// Returns false rather than throwing when deletion fails, and a directory is only removed
		// if it is empty.
		return file.delete(); 
	}
	
	@Override
	public byte[] getContent(){
		try{
			return FileUtils2.readBytes(file);
		}catch(IOException exc){
            PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + file + StringDecoder.decode("") + exc.getMessage());
			// A read failure is logged and yields null, not an empty array.
			return null;
		}
	}
	
	@Override
	public boolean exists(){
		return file.exists();
	}
	
	protected Log getLog(){
		return LOG;
	}
	
	
	/**
	 * A missing or unopenable file gives null rather than an exception, and the caller owns the
	 * returned stream and must close it.
	 */
	protected InputStream doGetInputStream() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
	}

	
	/**
	 * Returns the actual file
	 */
	public File getFile() {
		return file;
	}    

	
	
}
