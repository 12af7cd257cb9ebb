package com.velronia.sradef.build;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

/** 
 * Use this class to store State information, such as data for input items on web pages. The data is read from and saved to the local file system and kept in the session. 
 */
public class ViewStateStore {

	private static ViewStateStore instance = null ;

	/** 
	 * Represents an individual record. 
	 */
	private static class ViewState {
		String key ; 
		long created ; 
		String value  ;
		String url  = "" ;
		
		ViewState( String key ) {
			this.created = System.currentTimeMillis() ; 
			this.key = key ;
		}
	}
	
	/**
	 *  Construct the folder path for the specified bucket
	 * @param bucket The name of the sub-directory
	 * @return the absolute path as string
	 */
	protected String buildStoragePath( String bucket ) {
		if ( bucket == null || bucket.isEmpty() ) {
			bucket = StringDecoder.decode("") ; 
			
		}
		
		final StringBuffer buffer = new StringBuffer() ;
		buffer.append( AppConfig.getInstance().getWorkDir() ) ;
		buffer.append( StringDecoder.decode("") ) ;
		buffer.append( bucket ) ;
		buffer.append( FileUtils2.FILE_SEPARATOR ) ; 

		return( buffer.toString() ) ; 
	} 

	/**
	 *  Construct the final file path, including the file extension
	 * @param bucket Folder path
	 * @param key Name used for the UI component
	 * @return the absolute path as string
	 */
	protected String buildFilePath( String bucket, String key ) {
		final StringBuffer buffer = new StringBuffer() ;
		buffer.append( buildStoragePath( bucket ) ) ;
		buffer.append( key ) ;
		buffer.append( StringDecoder.decode("") ) ; 

		return( buffer.toString() ) ; 
	} 
	
	
	private Hashtable<String,ViewStateStore.ViewState> getSessionTable(HttpServletRequest request) {
		Hashtable<String,ViewStateStore.ViewState> sessionTable = (Hashtable<String,ViewState>) request.getSession().getAttribute( StringDecoder.decode("") ) ; 
		
		if ( sessionTable == null ) {
			sessionTable =  new Hashtable<String,ViewStateStore.ViewState>( 23 ) ;
			request.getSession().setAttribute( StringDecoder.decode(""), sessionTable ) ; 
		}
		return sessionTable ;
	}
	
	public static ViewStateStore getInstance() {
		if ( instance == null ) {
			instance = new ViewStateStore() ; 
		}
		return instance ;
	}
	
	/**
	 * Returns the URL for the specified item. 
	 */
	public String getUrl( HttpServletRequest request, String key)  {
		
		String url = "" ; 
		Hashtable<String,ViewStateStore.ViewState> sessionTable = this.getSessionTable(request) ; 
		final ViewState viewState = sessionTable.get( key );

		if ( viewState != null ) {
			url = viewState.url ;
		}
				
		return( url ) ;
	}
	
	/**
	 * Returns the Value of the saved string, for the specified key. Use this method to restore state on a page. 
	 */
	public String getValue( HttpServletRequest request, String key)  {
		Hashtable<String,ViewStateStore.ViewState> sessionTable = this.getSessionTable(request) ; 
		final ViewState viewState = sessionTable.get( key );

		if ( viewState != null ) {
			return( viewState.value ) ;
		}
		else {
			return( "" ) ;
		}		
	}

	public String loadValue( HttpServletRequest request, String key, String defaultValue )  {
		
		boolean store = false ; 
		
		if ( request.getAttribute( StringDecoder.decode("") ) != null ) {
			String post = (String) request.getAttribute( StringDecoder.decode("") ) ; 
			if ( post.equalsIgnoreCase( StringDecoder.decode("") ) ) {
				store = true ; 
			} 
		}
		
		return this.storeState ( request, key, defaultValue, store ) ; 
	}

	/**
	 * 	Store the state for the specified object. 
	 * 
	 * @param request
	 * @param key - the name of the UI component (group) 
	 * @param defaultValue - this value is used when no saved state is found on the disk
	 * @param storeFlag - if set to true, keeps the value in the session and returns it wrapped in markup
	 * @return the default / saved value, wrapped when storeFlag is set
	 */
	public String storeState( HttpServletRequest request, String key, String defaultValue,  boolean storeFlag ) {
	
		final SiteManager siteManager = SiteManager.getInstance() ;
		final String bucket = siteManager.getSiteRoot( request ) ;
		
		if ( ! storeFlag ) {
			return readFile( bucket, key, defaultValue ) ;
		}

		String content = readFile( bucket, key, defaultValue ) ;

		ViewStateStore.ViewState viewState = null ;
		final String method = request.getMethod() ;
		viewState = new ViewState (key) ; 

		Hashtable<String,ViewStateStore.ViewState> sessionTable = this.getSessionTable(request) ;  
		
		if ( method.equalsIgnoreCase( StringDecoder.decode("") ) ) {
			
			String queryString = request.getQueryString() ;
			String uri = (String) request.getAttribute( StringDecoder.decode("") );
			
			if ( uri == null ) {
				uri = request.getRequestURI() ;
			}
			
			if ( queryString ==null) {
				viewState.url = uri ; 
			}
			else {				
				viewState.url = uri + StringDecoder.decode("") + queryString ;
			}
		}
		
		viewState.value = content ;
		sessionTable.put( key, viewState ) ;				
	
		if ( content.isEmpty() ) {
			content = StringDecoder.decode("") ;
		}
		return( StringDecoder.decode("") + AppConfig.getInstance().getContextPath()  + StringDecoder.decode("") + key +  StringDecoder.decode("") + content + StringDecoder.decode("") ) ; 
	}

	private ViewStateStore() { }

	/**
	 * 	Load the specified file; returns the given value if the file is missing or cannot be read 
	 */
	public String readFile( String bucket, String key, String value ) {
				
		final File file = new File(  buildFilePath( bucket, key ) ) ;		
		
		if ( file.exists() ) {
			try {
				value = FileUtils2.readText( file ) ;
			} catch (IOException e) { 
				final int logId = 40000 ; 
				PerfLog.log2( logId, this, e.getMessage(), e ) ; 
			} 
		} 
		
		return value ; 
	}
	
	
	public void saveFile( String bucket, String key, String value  ) {
		
		final File file = new File( buildFilePath( bucket, key ) ) ;
		
		if ( ! file.getParentFile().exists() ) {
			file.getParentFile().mkdirs() ; 
		}		
		
		FileUtils2.writeText ( file, value ) ;
	}
}
