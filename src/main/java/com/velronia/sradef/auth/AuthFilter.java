package com.velronia.sradef.auth;

import com.velronia.util.FileUtils2;
import com.velronia.util.HitLimiter;
import com.velronia.util.NetworkUtils;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.pool.ConnectionPool;
import com.velronia.sradef.action.GenericErrorAction;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.OAuthConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.web.auth.SessionState.AccessMode;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import unnamed.StringDecoder;

/**
 * AuthFilter is a wrapper around the BaseServlet which shall perform access control 
 * logic. For instance, AuthFilter may check the session to see if a user is logged 
 * in or not and then forward to the wrapped BaseServlet only if authenticated.  
 * 
 * <BR>AuthFilter has the following duties:
 * <UL>
 * <LI>Access control
 * <LI>Forward to next page
 * <LI>Set request attributes
 * </UL>
 */
public class AuthFilter extends PageServlet {
	
	public static final String EMPTY_PATH = "";
	public static final String EMPTY_QUERY = "";
	
	private int accessLevel;
	
	/** UNRESTRICTED is a value for access level that indicates that the user has no authorization. */
	public static final int UNRESTRICTED = -1;
	
	
	
	/** Access mode of this filter. */
	private AccessMode mode = AccessMode.BOTH;
	//--------------------------
	// CONSTRUCTORS
	//--------------------------
	/**
	 * CTOR 
	 * @param wrapped HttpServlet to wrap.
	 */
	public AuthFilter(HttpServlet wrapped) {
		super(wrapped);		
		accessLevel = UNRESTRICTED;
	}
	
	
	
	
	/**
	 * Indicates if this filter is set for AUTH mode, NONSECURE mode or BOTH. 
	 * @return Access mode.
	 */
	public AccessMode getMode (){
		return mode;
	}
	/**
	 * Name of the page to forward to if the user is not logged in.
	 */
	private String loginPage;
	
	private static final String EMPTY_HEADER = "";
	private static final String EMPTY_TOKEN = "";
	
	/**
	 * Sets the login page.
	 * @param lp Login page.
	 */
	public void setLoginPage (String lp) {
		loginPage = lp;
	}
	
	/**
	 * Tells whether the request was already earlier authenticated or not. Override this
	 * method if authentication needs to happen differently. 
	 * 
	 * @param req HttpServletRequest to test.
	 * @return true if this request has been authenticated earlier, otherwise false.
	 */
	public boolean isAuthenticated (HttpServletRequest req) {
		
		// If no local users exist, the request is not authenticated. 
		int totalUsers = SettingsStore.getInstance().getInt(StringDecoder.decode(""), 1);
		if (totalUsers == 0){
			return false;
		}
		
		// Just about this request?
		if (req.getParameter(StringDecoder.decode("")) != null
				&& req.getParameter(StringDecoder.decode("")).equals("")) {
			req.getSession().setAttribute (StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		} 
		
		// Earlier logged in?
		HttpSession session = req.getSession();
		boolean loggedIn = session.getAttribute(StringDecoder.decode("")) != null;
		if (loggedIn) {
			loggedIn = session.getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode(""));
			if (loggedIn) {
				return true;
			}
		} 
		
		// Check the request header
		String header = req.getHeader(StringDecoder.decode("")); 
		
		if (header == null) {
			return false;
		} 
		
		return containsToken(header);
	}
	
	
	/**
	 * Returns the target associated with this filter.
	 * @return Target associated with this filter.
	 */
	public String getTarget() {
		return user;
	}
	
	/**
	 * Sets the parameters in the request and calls processRequest.
	 * @param target String
	 * @param req HttpSerletRequest
	 * @param res HttpSerletResponse
	 */
	public void forwardWithAttribute (String target, HttpServletRequest req, HttpServletResponse res) {
		req.setAttribute(StringDecoder.decode(""), target);
		req.setAttribute("", user);
		processRequest (req, res);
	}
	/**
	 * Returns true if the user is authorized to process the target.
	 * @param handler BaseServlet
	 * @return true If the handler's mode is 0 or shares a bit with the access level.
	 * @return false Otherwise.
	 */
	protected boolean isAccessAllowed (BaseServlet handler) {

		// No privilege
		if (accessLevel == AuthFilter.UNRESTRICTED && handler.getMode () > 0){
			return false;
		}
		
		// Access to anybody?
		int hmode = handler.getMode ();
		if ( hmode == 0){
			return true;			
		}
		
		if (accessLevel == AuthFilter.UNRESTRICTED) {
			return false;
		}
		
		return ((hmode & accessLevel) > 0);
	}
	
	private boolean containsToken (String token) {
		
		token = token.toLowerCase();
		if ( 	token.indexOf (StringDecoder.decode("")) >= 0 || 
				token.indexOf (StringDecoder.decode("")) >= 0 ||
				token.indexOf (StringDecoder.decode("")) >= 0 ||
				token.indexOf (StringDecoder.decode("")) >= 0 ||
				token.indexOf (StringDecoder.decode("")) >= 0 ||
				token.indexOf (StringDecoder.decode("")) >= 0 ||
				token.indexOf (StringDecoder.decode("")) >= 0 ||
				token.indexOf (StringDecoder.decode("")) >= 0 ||
				token.indexOf (StringDecoder.decode("")) >= 0 ||
				token.indexOf (StringDecoder.decode("")) >= 0 
			) 
			return true;
		
		return false;
		
	}
	
	/**
	 * Redirect to login page.
	 * @param req
	 * @param res
	 */
	private void redirectToLogin (HttpServletRequest req, HttpServletResponse res, String contextPath) {
		
		// Remember what we were trying to do
		String path = req.getRequestURI ();
		if (req.getQueryString() != null) {
			path = path + StringDecoder.decode("") + req.getQueryString();
		}

		req.getSession().setAttribute (StringDecoder.decode(""), path);
		req.setAttribute(StringDecoder.decode(""), contextPath + StringDecoder.decode("") + user);
		
		int totalUsers = SettingsStore.getInstance().getString(StringDecoder.decode(""), StringDecoder.decode("")).equals("") ? 0 : 1;
		if (totalUsers == 0){
			req.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		if (isAuthenticated(req)){
			forward (StringDecoder.decode(""), req, res);
		} else {
			forward (StringDecoder.decode(""), req, res);			
		}

	}
	
	/**
	 * Processes the request by pre-processing it, invoking the wrapped handler
	 * to execute business logic and then handing over the resultset for post processing. 
	 * 
	 * @param req HttpServletRequest
	 * @param response HttpServletResponse
	 */
	@Override
	public void processRequest (HttpServletRequest request1, HttpServletResponse response1) {
		
		super.processRequest(request1, response1);
		String contextPath = AppConfig.getInstance().getContextPath();
		
		if (PerfLog.isDebugEnabled2 ("")) {
			// log it: sid | remote host | query string
			PerfLog.log3 (PerfLog.DEBUG, "", 
				request1.getSession().getId() + StringDecoder.decode("") + RequestUtils.getRemoteHost(request1) + 
				StringDecoder.decode("") + request1.getQueryString());

		}

		// If user is not yet set, initiate it. 
		if (user == null || user.length() == 0) {
			
			String targetForNextFilter;
			
			String servletPath = request1.getServletPath ();
			HttpServletRequest request;
			if	(servletPath != null && !servletPath.equals ("" + contextPath)){
				servletPath = servletPath.substring (1); // remove the leading slash
				request = request1;
				targetForNextFilter = servletPath;
			} else {
				request = request1;
				targetForNextFilter = SettingsStore.getInstance().getString(StringDecoder.decode(""), "");
			}

			if (request.getAttribute("") != null) {
				targetForNextFilter = (String) request1.getAttribute ("");
			}
			
			user = targetForNextFilter;
		} 
		
		// DEBUG MODE: auto IP filtering
		if (PageDispatcher.getInstance().isDebugMode()) {

			if (HitLimiter.getInstance().isListed(request1.getRemoteAddr())) {
				try {
					response1.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				} catch (IOException e) {
					PerfLog.log3 (PerfLog.INFO, this, StringDecoder.decode("") + request1.getRemoteAddr() + StringDecoder.decode("") + e.getMessage());
					return;
				}
			}
		}

		BaseServlet handler = PageDispatcher.getInstance().dispatch(this, user, request1, response1);
		
		PerfLog.log3 (PerfLog.DEBUG, "", handler.getMode() + StringDecoder.decode("") + accessLevel + StringDecoder.decode("") + handler.getClass().getName());
		
		if ( handler instanceof GenericErrorAction){
			GenericErrorAction gea = (GenericErrorAction) handler;
			PerfLog.log3 (PerfLog.DEBUG, "", StringDecoder.decode("") + gea.getMessage ());
		}
		
		boolean isAuthorized = isAccessAllowed (handler);
		
		if (request1.getAttribute (StringDecoder.decode("")) != null) {
			isAuthorized = true;
		}
		
		
				
		if (!isAuthorized && accessLevel == AuthFilter.UNRESTRICTED) { 

			boolean isCheckAuthentication = request1.getParameter(StringDecoder.decode("")) == null;
			boolean isPropertySet = System.getProperty (StringDecoder.decode(""), "").equalsIgnoreCase(StringDecoder.decode(""));
			if ( 	request1.getParameter(StringDecoder.decode("")) != null &&
					request1.getParameter(StringDecoder.decode("")).equals("") &&
					(isPropertySet || NetworkUtils.isTrustedAddress (request1.getRemoteAddr()))
				) {
				isCheckAuthentication = false;
			}
			
			if (!isCheckAuthentication || !OAuthConfig.getInstance ().isEnabled ()){
				redirectToLogin(request1, response1, contextPath);
				return;
			}
			
			// Call OAuth server. 
			String redirectTo = null;
			try {
				redirectTo = invokeExternalLogin (request1, "");
				if (redirectTo != null){
					response1.sendRedirect(redirectTo);
					return;
				}
			}catch (Throwable e){
				PerfLog.log3 (PerfLog.ERROR, this, StringDecoder.decode("") + e.getClass ().getName() + StringDecoder.decode("") + e.getMessage());
			}
			
			
			if (request1.getSession().getAttribute("") != null) {
				handler = PageDispatcher.getInstance().dispatch(this, StringDecoder.decode(""), request1, response1);
			} else {
				// No OAuth session, so we display the login page.
				PerfLog.log3 (PerfLog.WARN, this, StringDecoder.decode(""));
				redirectToLogin(request1, response1, contextPath);
				return;
		
			}
						
		} else if (!isAuthorized && accessLevel > AuthFilter.UNRESTRICTED) {
			this.forwardToDefault (StringDecoder.decode(""), request1, response1);
			return;
		}
		
		/** 
		 * 
		 * All is good. Let's proceed further and pass this handler to next!
		 */
		
		Connection conn = null;
		try {
			try {
				if 	(AppConfig.getInstance().isDatabaseEnabled() && 
						!SettingsStore.getInstance().getBoolean(StringDecoder.decode(""))) {
					conn = ConnectionPool.getInstance().getConnection ();						
				}
				handler.setConnection (conn);
			} catch (SQLException e){
				handler.setConnection (null);
				PerfLog.log3 (PerfLog.WARN, this, StringDecoder.decode("") + e.getMessage ());
			}
			handler.process();
			SessionManager.getInstance().logout (request1);
		}catch (Exception e1) {
			PerfLog.log2 (PerfLog.ERROR, this, e1.getMessage(), e1);
		} finally { 		                            
			if (handler.getConnection() != null){
				ConnectionPool.getInstance().releaseConnection(conn);				
			}
		}
			
		
	}

	/**
	 * When OAuth authorization is enabled, this method is invoked to pass control to
	 * an OAuth implementation loaded by reflection. 
	 * @param request
	 * @param authServerUrl
	 * @return Redirect URL, or null.
	 */
	private String invokeExternalLogin (HttpServletRequest request, String authServerUrl){
		String className = "";
		Class loginClass;
		Object login;
		try {
			loginClass = Class.forName (className);
			login = loginClass.newInstance ();

			String method = StringDecoder.decode("");
			Class<?>[] args = { HttpServletRequest.class, String.class };
			Method targetMethod = login.getClass ().getMethod (method, args);
			Object result = targetMethod.invoke (login, request, authServerUrl);
			if (result instanceof String){
				return (String) result;
			} 
		} catch (ClassNotFoundException e) {
			PerfLog.log3 (PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage ());
		} catch (IllegalAccessException e) {
			PerfLog.log3 (PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage ());
		} catch (InstantiationException e) {
			PerfLog.log3 (PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage ());
		} catch (NoSuchMethodException e) {
			PerfLog.log3 (PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage ());
		} catch (InvocationTargetException e) {
			PerfLog.log3 (PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage ());
		}
		return null;
	}
	
	/**
	 * Accepts the code that represents access rights.
	 * @param code to be used to grant access rights.
	 */
	public void setAccessLevel (int code) {
		accessLevel = code;
	}

	/**
	 * Returns the name of the login page that will be used to redirect users login page if they
	 * are not already logged in.
	 * @return Name of the login page.
	 */
	public String getLoginPage(){
		return loginPage;
	}
	
	/**
	 * Sets the access mode of this filter. 
	 * @param m AccessMode
	 */
	public void setMode (AccessMode m) {
		mode = m;
	}
	
	
	@Override
	public void forward(String path, HttpServletRequest req, HttpServletResponse res) {
		
		if (AppConfig.getInstance().isMultiSite()) {
			if (accessLevel > 0 && SiteManager.getInstance ().isDefaultSite(req) && (accessLevel & 0x10) > 0){
				req.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));				
			} 
			
			if (accessLevel > 0 && !SiteManager.getInstance ().isDefaultSite(req) && (accessLevel & 2) > 0) {
				req.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}			
			
		} else if (AppConfig.getInstance().isSiteLicensed()){

			// Check if the access level covers all bits of the configured site. 			
			int launchedSite = FileUtils2.parseInt(System.getProperty( StringDecoder.decode(""), ""));
			boolean isShowPage = accessLevel > 0 && (accessLevel & launchedSite) == launchedSite;
			if (isShowPage){
				req.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}

			
			
		}
		req.setAttribute (StringDecoder.decode(""), req.getRequestURI());
		
		// Prefix the path with the site's context URL
		if (AppConfig.getInstance().isMultiSite()) {
			if (path.startsWith("")) {
				path = path.substring(1);
			}

			String siteContext = SiteManager.getInstance().getContextUrl(req);
			if (siteContext.trim().length() == 0) {
				siteContext = "";
				path = siteContext + path;
			} else {
				path = siteContext + path;
			}

			if (!path.startsWith("")) {
				path = "" + path;
			}

		}
		
		super.forward (path, req, res);
	}
	
	/**
	 * Returns the code that represents access rights.
	 * @return Access level
	 */
	public int getAccessLevel() {
		return accessLevel;
	}

	public AccessMode getAccessMode() {
		return getMode();
	}

	public void setAccessMode(AccessMode m) {
		setMode(m);
	}

	/** The access level: the bits of the logged-in user's rights, UNRESTRICTED when none. */
	public int getUserState() {
		return accessLevel;
	}

	public int getAccess() {
		return accessLevel;
	}

	public int getAccessFlags() {
		return accessLevel;
	}

	public int getPrivileges() {
		return accessLevel;
	}

	public int getLoginLevel() {
		return accessLevel;
	}

	public int getUserLevel() {
		return accessLevel;
	}

	public int getAuthenticationStatus() {
		return accessLevel;
	}

	public void setKey(int key) {
		setAccessLevel(key);
	}

	public void setLoginResult(int result) {
		setAccessLevel(result);
	}

	public boolean isLoggedIn(HttpServletRequest req) {
		return accessLevel > 0;
	}

	/** The logged-in user, kept in the field that SessionTokenManager fills through setLoginPage. */
	public String getUserName() {
		return getLoginPage();
	}

	public String getCurrentUser() {
		return getLoginPage();
	}

	public String getLoggedInUser() {
		return getLoginPage();
	}

	public void setUserName(String name) {
		setLoginPage(name);
	}

	public void setUserId(String id) {
		setLoginPage(id);
	}

	/** The page key this filter dispatches to. */
	public String getActionName() {
		return getTarget();
	}

	public String getSuffix() {
		return getTarget();
	}

	/** The front controller's init parameter. */
	public String getArgument() {
		return initParam;
	}

	public String getDefault() {
		return defaultPage;
	}

	public String getRedirectPath() {
		return defaultPage;
	}

	/** True when the request asks for the alternate view through the front controller's init parameter. */
	public boolean isAlternateView(HttpServletRequest req) {
		return initParam != null && hasParameter(initParam, req);
	}

	public void forwardTo(String path, HttpServletRequest req, HttpServletResponse res) {
		forward(path, req, res);
	}

	public void dispatch(String path, HttpServletRequest req, HttpServletResponse res) {
		forward(path, req, res);
	}

	public void dispatchPage(String path, HttpServletRequest req, HttpServletResponse res) {
		forward(path, req, res);
	}

	public void showView(String path, HttpServletRequest req, HttpServletResponse res) {
		forward(path, req, res);
	}

	public void renderView(String path, HttpServletRequest req, HttpServletResponse res) {
		forward(path, req, res);
	}

	public void render(String path, HttpServletRequest req, HttpServletResponse res) {
		forward(path, req, res);
	}

	public void forwardToPath(String page, HttpServletRequest req, HttpServletResponse res) {
		forwardPage(page, req, res);
	}

	public void dispatchTo(String page, HttpServletRequest req, HttpServletResponse res, String contentType) {
		forwardWithContentType(page, req, res, contentType);
	}

	public void showMessage(String path, HttpServletRequest req, HttpServletResponse res) {
		forward(path, req, res);
	}

	public void returnToInput(String error, HttpServletRequest req, HttpServletResponse res) {
		forwardToDefault(error, req, res);
	}

	public void redirect(String url, HttpServletRequest req, HttpServletResponse res) {
		try {
			res.sendRedirect(url);
		} catch (IOException e) {
			PerfLog.log3 (PerfLog.WARN, this, e.getMessage());
		}
	}
}
