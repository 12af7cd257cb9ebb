package com.velronia.sradef.auth;

import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.HitLimiter;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlReader;
import com.velronia.regex.RegexUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.action.GenericErrorAction;
import com.velronia.sradef.model.RequestState;
import com.velronia.sradef.plugin.CustomMappingRegistry;
import com.velronia.sradef.plugin.PluginLoader;
import unnamed.StringDecoder;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads the page registry when it is constructed and creates the servlet
 * instance that handles each incoming request.
 */
public class PageDispatcher extends XmlReader 
{
	public static final String EMPTY = "" ;
	private static final String BLANK = "" ;
	private HashMap<String, RequestState> pages = new HashMap<String, RequestState>( 100 ) ;
	private static PageDispatcher instance = null ;
	
	private static final String SPARE = "" ;

	private boolean loadRegistry() {
		// check if the registry file exists or not
		File xmlFile = new File( AppConfig.getInstance().getBaseDir(), BLANK  )  ;
		if( ! xmlFile.exists() ) {
			return false ;
		}
		
		// parse the registry file
		if( ! loadDocument( xmlFile ) ) {
			return false ;
		}
		
		// read the registry and load all settings into memory
		try {
			NodeList nodes = document.getDocumentElement().getChildNodes() ;
			for (int i = 0 ; i < nodes.getLength() ; i++) {
				Node node = nodes.item( i ) ;
				if( node.getNodeType() == Node.ELEMENT_NODE ) {
					Element elem = (Element)node ; 
					if( node.getNodeName().equals(StringDecoder.decode( "") )) {
						String handlerName = elem.getAttribute( "" )  ;
						String nodeName    = elem.getAttribute( StringDecoder.decode(  "" ) )  ;
						String serviceName = elem.getAttribute( StringDecoder.decode(  "" ) )  ;
						String levelStr    = elem.getAttribute( StringDecoder.decode(  "" ) )  ;
						boolean enabled    = elem.getAttribute( StringDecoder.decode(  "" ) ) != null  &&   elem.getAttribute(StringDecoder.decode(  "" ) ).equalsIgnoreCase(StringDecoder.decode(  "") )  ;
						boolean active     = elem.getAttribute( StringDecoder.decode(  "" ) ) != null  &&   elem.getAttribute(StringDecoder.decode( "" ) ).equalsIgnoreCase(StringDecoder.decode( "") ) ;
						RequestState incmReportRequestState = new RequestState() ;
						incmReportRequestState.setCaption( handlerName ) ;
						incmReportRequestState.setName( nodeName ) ;
						incmReportRequestState.parseCount(serviceName) ;
						incmReportRequestState.setLevel( FileUtils2.parseIntOr( levelStr, 0 )  ) ;
						incmReportRequestState.setEnabled(enabled) ; // TODO: These two fields are next to each other, please don't mix up.
						
						incmReportRequestState.setActive( active) ; // TODO: These two fields are next to each other, please don't mix up.
						pages.put(incmReportRequestState.getName(), incmReportRequestState ) ; // TODO: isPageEnabled looks for this element. Be sure to be consistent
	
					}
				}
			}
		} catch (Exception e ) {
			PerfLog.log3( PerfLog.ERROR, BLANK, e.getMessage() );
			return false ;
		}
		
		CustomMappingRegistry.getInstance().loadConfig( pages ) ;
		
		PluginLoader.getInstance().loadPlugins( pages ) ;
		
		return true ;
	}
	
	/**
	 * Regiters a page in the container by associating the name of the page
	 * with the properties of it.
	 * @param r the page to register
	 */
	public void register( RequestState r ) {
		pages.put( r.getName(), r ) ;
	}
	
	/**
	 * Returns true if the specified page is active. Return false
	 * if it is not registered at all.
	 * @param pageName name of the page
	 * @return true if the page is registered and active
	 */
	public boolean isPageEnabled( String pageName ) {
		if( pageName == null ) {
			return false ;
		}
		RequestState r = pages.get( pageName ) ;
		if( r == null ) {
			return false ;
		}
		return r.isActive() ;
	}
	
	/**
	 * Accepts a request and returns an instance for the servlet associated
	 * with the given page key. The key is used in searching for an entry
	 * in this dispatcher, which names the class that handles the request.
	 * Finally, an instance of that class is created to handle the request.
	 * 
	 * @param dispatcher - The servlet filter that was invoked. It is assigned
	 * 			to every servlet instance that is created here.
	 * @param pageKey the key of the requested page
	 * @param servletRequest the request object supplied to us 
	 * @param servletResponse the response object supplied to us 
	 * @return An instance of a servlet that should handle this request. It
	 * 	returns an instance of GenericErrorAction in case of errors.
	 */
	public BaseServlet dispatch( AuthFilter dispatcher, String pageKey, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
		RequestState state = pages.get( pageKey) ;
		if( state == null ) {
			state = pages.get( StringDecoder.decode( "") ) ;
		}

		// no page registered for this key
		if( state == null ) { 
			BaseServlet errorServlet = new GenericErrorAction( dispatcher, BLANK, StringDecoder.decode( "") ) ;
			errorServlet.setMode( 0 ) ;
			errorServlet.setDispatcher( dispatcher ) ;
			errorServlet.setRequest( servletRequest ) ;
			errorServlet.setResponse( servletResponse ) ;
			// the miss is recorded only in debug mode
			if( isDebugMode() ) {
				HitLimiter.getInstance().record( servletRequest.getRemoteAddr(), HitLimiter.Reason.MISSING_PAGE, StringDecoder.decode( "")+pageKey ) ;
			}
			return errorServlet ;
		}
		
		// create an instance of the servlet that can handle the request
		BaseServlet instance ;
		try {
			if( state.getHandler() == null ) {
				instance = (BaseServlet)Class.forName( state.getCaption() ).newInstance();
			}
			else {
				instance = (BaseServlet)state.getHandler().loadClass( state.getCaption(), true ).newInstance() ;

			}
			instance.setMode( state.getCount() ) ;
			instance.setDispatcher( dispatcher ) ;
			instance.setRequest( servletRequest ) ;
			instance.setResponse( servletResponse ) ;
			// reject the page if it is not served on the incoming port
			if( ! isAllowedPort( state, servletRequest  )  ) {
				BaseServlet errorServlet = new GenericErrorAction( dispatcher, BLANK, StringDecoder.decode( "" ) ) ;
				errorServlet.setMode( 0 ) ;
				errorServlet.setDispatcher( dispatcher ) ;
				errorServlet.setRequest( servletRequest ) ;
				errorServlet.setResponse( servletResponse ) ;
				return errorServlet ;
			}

			
			if( ! state.isEnabled() ) {
				if( ! instance.validateParameters( state.isActive() ) ){
					BaseServlet errorServlet = new GenericErrorAction( dispatcher, StringDecoder.decode( "" ), StringDecoder.decode( "" ) ) ;
					errorServlet.setMode( 0 ) ;
					errorServlet.setDispatcher( dispatcher ) ;
					errorServlet.setRequest( servletRequest ) ;
					errorServlet.setResponse( servletResponse ) ;
					return errorServlet ;
				}
				else {
					instance.setRequest( new XssRequestWrapper( servletRequest)  ) ;  // valid request, wrap it
					return instance ;
				}
			}
			
			if( PerfLog.isDebugEnabled2( "" ) ) {
				PerfLog.log3(PerfLog.DEBUG, "", StringDecoder.decode( "")+instance.getClass().getName() );
			}
			return instance ;
		} catch (ClassNotFoundException e) {
			pageKey = StringDecoder.decode( "")+state.getCaption() ;
		} catch (IllegalAccessException e) {
			pageKey = StringDecoder.decode( "")+e.getMessage() ;
		} catch (InstantiationException e) {
			pageKey = StringDecoder.decode( "")+e.getMessage() ;
		} catch (Exception e) {
			pageKey = StringDecoder.decode( "")+e.getMessage() ;
		} catch( java.lang.Throwable ht ) {
			pageKey = StringDecoder.decode( "")+ht.getClass().getName()+StringDecoder.decode( "")+ht.getMessage() ;
		}
		
		
		BaseServlet errorServlet = new GenericErrorAction( dispatcher, StringDecoder.decode( "" ), pageKey ) ;
		errorServlet.setMode( 0 ) ;
		errorServlet.setDispatcher( dispatcher ) ;
		errorServlet.setRequest( servletRequest ) ;
		errorServlet.setResponse( servletResponse ) ;
		return errorServlet ;
	}
	
	/**
	 * Returns true if the system is running in debug mode, which is decided
	 * by a system property.
	 * 
	 * @return true if debug mode is on
	 */
	public boolean isDebugMode() {
		return System.getProperty( StringDecoder.decode( ""), "").equalsIgnoreCase( StringDecoder.decode( "") ) ;
	}
	
	/**
	 * Returns the status of a particular page (servlet).
	 * 
	 * @param pageName name of the page
	 * @return -1 if the page can't be found at all
	 *         0  if the page is not enabled
	 *         1  if the page is found and is enabled
	 */
	public int getPageStatus( String pageName ) {
		RequestState r = pages.get( pageName ) ;
		if( r == null ) {
			return -1 ;
		}
		else {
			if( r.isEnabled() ) {
				return 1 ;
			}
		}
		return 0 ;
	}

	/**
	 * Returns the only instance of PageDispatcher that is shared accross
	 * the application
	 * @return the shared instance
	 */
	public static PageDispatcher getInstance() {
		if( instance == null ) {
			instance = new PageDispatcher() ;
		}
		return instance ;
	}
	
	/**
	 * Private constructors so that we are sure only our implementation can
	 * create this class
	 */
	private PageDispatcher() {
		loadRegistry() ;
	}
	
	/**
	 * Returns true if the servlet may be served on the port of the request.
	 * The setting holds entries of the form
	 * 
	 * 	<level>=<key1>,<key2>,...
	 * 
	 * where each key names a setting that holds a port. A page whose level
	 * matches an entry is refused if the request's port matches none of the
	 * configured ports of that entry. Pages of level 0, an empty setting and
	 * errors allow the request.
	 * 
	 * @param servItem the registered page
	 * @param req the incoming request
	 * @return true if the page may be served
	 */
	private boolean isAllowedPort(RequestState servItem, HttpServletRequest req ) {
		
		boolean allowed = true ;
		
		String reserved = SettingsStore.getInstance().getString( StringDecoder.decode( "") );
		if( reserved == null || reserved.isEmpty()) {
			return true ;
		}
		if( servItem.getLevel() == 0 ) {
			return true ;
		}
				
		// Check if the servlet should be allowed to be called from the incoming port
		try {
			ArgumentTokenizer cmd = new ArgumentTokenizer( reserved, StringDecoder.decode( "") ) ;
			for( int i=0; i< cmd.size(); i++ ) {
				String portString = cmd.get(i) ;
				
				int indexed = portString.indexOf('=') ;
				if( indexed == -1 ) {
					PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode( "")+portString+StringDecoder.decode( "") );
					continue ;
				}
				
				int port = Integer.parseInt( RegexUtil.firstMatch( portString,StringDecoder.decode( "")) );
				String[] servList = portString.substring( indexed+1 ).split( StringDecoder.decode( "") ) ;
				int necessaryCount = servList.length ;
				for( String serv : servList ) {
					serv = serv.trim() ;
					int configuredPort = SettingsStore.getInstance().getInt(serv, -1) ;
					if( configuredPort > 0 && servItem.getLevel() == port ) {
						if( req.getServerPort() != configuredPort ) {
							necessaryCount-- ;
						}   
					}
				}
				
				if( necessaryCount == 0 ) {
					allowed = false ;
					break ;
				}
				
			}
		} catch( Throwable t ) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode( "")+t.getMessage() ) ;
			return true ;
		}
		return allowed ;
		
	}

}
