package com.velronia.sradef.auth;

import com.velronia.util.FileUtils2;
import com.velronia.server.ContextHolder;
import com.velronia.piechart.EmptyImage;
import com.velronia.mail.attach.AddressUtils;
import com.velronia.util.MimeTypeMap;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.ContentIncluder;
import com.velronia.sradef.build.NamedRecord;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.records.NameQuery;
import com.velronia.sradef.records.ReportRecord;
import com.velronia.sradef.session.UserState;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.coyote.Constants;

import unnamed.StringDecoder;

public abstract class BaseServlet {
	protected static final String TLS_PROTOCOL = "TLS";
	protected static final String BLANK_TEXT = "";
	protected static final String BLANK_VALUE = "";
	protected Connection connection;
	protected static final String BLANK_STRING = "";
	protected int mode;
	public static final String BLANK_NAME = "";
	protected AuthFilter dispatcher;
	protected static final String BLANK_KEY = "";
	private static final String BLANK_LABEL = "";
	protected HttpServletResponse response;
	protected static final String SSL_PROTOCOL = "SSL";
	protected static final String BLANK_PATH = "";
	protected HttpServletRequest request;
	public static final String BLANK = "";

	protected String encodeHeaderValue(String p_prefix, String p_fileName) {
		String stripped = Normalizer.normalize(p_fileName, Normalizer.Form.NFD).replaceAll(StringDecoder.decode(""), "");
		String result = String.format(StringDecoder.decode(""), p_prefix, stripped);

		if (!stripped.equals(p_fileName)) {
			try {
				String encoded = URLEncoder.encode(p_fileName, "").replaceAll(StringDecoder.decode(""), StringDecoder.decode(""));
				result += String.format(StringDecoder.decode(""), encoded);
			}

			catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		return result;
	}

	/**
	 * Sets the given values as request attributes and forwards to a fixed page.
	 */
	protected void forwardWithDetails(String p_page, String p_errorMsg, String p_reason) {
		request.setAttribute(StringDecoder.decode(""), p_page);
		request.setAttribute(StringDecoder.decode(""), p_errorMsg);
		request.setAttribute(StringDecoder.decode(""), p_reason);
		forward(StringDecoder.decode(""));
	}

	/**
	 * @return mail settings
	 */
	public static AddressUtils buildMailSettings() {
		String user = SettingsStore.getInstance().getValue("");
		String password = SettingsStore.getInstance().getValue("");
		String host = SettingsStore.getInstance().getValueOrDefault("", "");
		int port = SettingsStore.getInstance().getInt("", 25);

		if (port != 25)
			host += StringDecoder.decode("") + port;

		String security = SettingsStore.getInstance().getValueOrDefault("", "");
		boolean ssl = security.equalsIgnoreCase("SSL");
		boolean tls = security.equalsIgnoreCase("TLS");
		boolean auth = false;
		if (user.length() > 0)
			auth = true;

		return new AddressUtils(host, user, password, auth, tls, ssl);
	}

	/**
	 * Sets the servlet request object.
	 */
	public void setRequest(HttpServletRequest p_request) {
		request = p_request;
	}

	/**
	 * Sets a session variable holding a random value for tamper prevention. The
	 * value is also stored in the request as an attribute so that it may be
	 * included in the JSP page.
	 * 
	 * @param p_name
	 *          Name of the attribute
	 */
	protected void storeRandomToken(String p_name) {
		String token = FileUtils2.randomString(15);
		request.getSession().setAttribute(p_name, token);
		request.setAttribute(p_name, token);
	}

	/**
	 * Forwards a request to the specified view. This method can be used in place
	 * of asking the parent to take up the job.
	 */
	protected void dispatchView(String p_viewName) {
		dispatcher.showView(p_viewName, request, response);
	}

	protected void clearSessionState() {
		this.getUserState().clear();
		request.getSession().removeAttribute(StringDecoder.decode(""));
	}

	protected void redirect(String p_url) {
		try {
			response.sendRedirect(p_url);
		}

		catch (IOException e) {
			PerfLog.log3(PerfLog.WARN, this, e.getMessage());
		}
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * <p>
	 * Replace {@code &#[num];} with equivalent char
	 * <p>
	 * Example: {@code abc&#97;} is replaced with {@code abca}
	 */
	protected String decodeHtmlEntities(String p_string) {
		final int TEXT_STATE = 0, NUMERIC_STATE = 1;
		StringBuffer result = new StringBuffer(p_string.length());
		char[] chars = p_string.toCharArray();
		int state = TEXT_STATE;
		StringBuffer digits = new StringBuffer();

		int pos = 0;
		while (pos < chars.length) {
			switch (chars[pos]) {
			case '&':
				if (pos < chars.length - 1 && chars[pos + 1] == '#') {
					pos++;
					state = NUMERIC_STATE;
				} else {
					result.append(chars[pos]);
				}
				break;
			case ';':
				if (state == NUMERIC_STATE) {
					result.append((char) Integer.parseInt(digits.toString()));
					digits.setLength(0);
					state = TEXT_STATE;
				} else {
					result.append(chars[pos]);
				}
				break;
			default:
				if (state == TEXT_STATE) {
					result.append(chars[pos]);
				} else if (state == NUMERIC_STATE) {
					if (Character.isDigit(chars[pos])) {
						digits.append(chars[pos]);
					} else {
						PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + p_string);
						state = TEXT_STATE;
						result.append(digits.toString());
						result.append(chars[pos]);
						digits.setLength(0);
					}
				}
			}
			pos++;

		}
		// stuff left in buffer
		if (digits.length() > 0)
			result.append((char) Integer.parseInt(digits.toString()));

		return result.toString();
	}

	/**
	 * Sets the operating mode.
	 * 
	 * @param p_mode
	 *          Mode
	 */
	public void setMode(int p_mode) {
		mode = p_mode;
	}

	protected void addItems(List<NamedRecord> p_items) {
		getEntryList().addAll(p_items);
	}

	protected void appendRecords(String p_query, StringBuffer p_result, int p_exceptId, int p_what,
	    boolean p_soft) {
		String name = "";
		NameQuery query = new NameQuery(connection);
		try {
			p_query = ContentIncluder.normalizeValue(p_query) + StringDecoder.decode("");
			int count = query.execute(p_query);
			if (count <= 0) {
				return;
			}

			do {
				if (query.getCurrent().getId() == p_exceptId)
					continue;
				if (p_soft)
					name = query.getCurrent().getAltName();
				else
					name = query.getCurrent().getName();

				if (p_what == 1) {
					p_result.append(StringDecoder.decode("") + query.getCurrent().getId() + StringDecoder.decode("") + name + StringDecoder.decode(""));
				} else if (p_what == 2) {
					p_result.append(StringDecoder.decode("") + query.getCurrent().getCode() + StringDecoder.decode("") + name + StringDecoder.decode(""));
				} else if (p_what == 3) {
					p_result.append(StringDecoder.decode("") + query.getCurrent().getCode() + StringDecoder.decode("") + name + StringDecoder.decode(""));
				} else if (p_what == 4) {
					p_result.append(StringDecoder.decode("") + query.getCurrent().getSequence().intValue() + StringDecoder.decode("") + name + StringDecoder.decode(""));

				}
			}
			while (query.next() == true);
		}

		catch (SQLException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		}
	}

	protected String getSessionString(String p_name) {
		String value = (String) request.getSession().getAttribute(p_name);
		if (value == null)
			value = StringDecoder.decode("");

		return value;
	}

	protected void printParameters() {
		Enumeration names;
		for (Enumeration current = names = request.getParameterNames(); current.hasMoreElements();) {
			String name = (String) names.nextElement();
			System.out.println(name + StringDecoder.decode("") + request.getParameter(name));
			current = names;
		}
	}

	/**
	 * A new name-value entry is added.
	 * 
	 * @param p_value
	 *          Value for the entry.
	 * @return List containing all the name-value pairs
	 */
	protected List<NamedRecord> addEntry(String p_value) {
		List<NamedRecord> entries = getEntryList();
		entries.add(new NamedRecord("", p_value, ""));
		return entries;
	}

	protected void dispatch(String p_viewName, String p_forwarder) {
		dispatcher.dispatchTo(p_viewName, request, response, p_forwarder);
	}

	/**
	 * Sets the path as the request attribute of the given name and dispatches to the view.
	 */
	protected void dispatch(String p_viewName, String p_path, String p_name) {
		request.setAttribute(p_name, p_path);
		dispatch(p_viewName, null);
	}

	/**
	 * Writes the text as the body of the response.
	 */
	protected void sendContent(String p_content) {
		try {
			response.getWriter().print(p_content);
		}

		catch (IOException e) {
			PerfLog.log3(PerfLog.WARN, this, e.getMessage());
		}
	}

	/**
	 * Builds the mail settings and sets the sender address from the settings,
	 * falling back to the given address.
	 */
	public static AddressUtils buildMailSettingsFor(String p_fromAddress) {
		AddressUtils settings = buildMailSettings();
		settings.setFromAddress(SettingsStore.getInstance().getValueOrDefault(StringDecoder.decode(""), p_fromAddress));
		settings.setSenderName(SettingsStore.getInstance().getValueOrDefault("", ""));
		return settings;
	}

	protected void forwardPage(String p_path) {
		dispatcher.forwardToPath(p_path, request, response);

	}

	protected String dumpAttributes() {
		Enumeration names;
		StringBuffer buffer = new StringBuffer();
		for (Enumeration current = names = request.getAttributeNames(); current.hasMoreElements();) {
			String name = (String) names.nextElement();
			String value = "";
			if (request.getAttribute(name) == null)
				value = StringDecoder.decode("");
			else
				value = request.getAttribute(name).toString();

			buffer.append(name + StringDecoder.decode("") + value + FileUtils2.NEWLINE);
			current = names;
		}

		return buffer.toString();
	}

	/**
	 * <p>
	 * Returns URL of the current request. This is without query string.
	 * 
	 * <br>
	 * Example: {@code http://localhost:8080/font}
	 */
	protected String getFullRequestUrl() {
		String uri = request.getRequestURI();
		if (uri == null)
			return getServerBase();

		return getServerBase() + uri;
	}

	/**
	 * Determines if the specified input is safe.
	 */
	public static boolean isSafeInput(String p_name, String p_input, boolean p_strict) {
		String lower = p_input.toLowerCase();
		if ((lower.indexOf(StringDecoder.decode("")) >= 0) || (lower.indexOf(StringDecoder.decode("")) >= 0)
		    || (lower.indexOf(StringDecoder.decode(""))) >= 0 || (lower.indexOf(StringDecoder.decode(""))) >= 0
		    || (lower.indexOf(StringDecoder.decode(""))) >= 0 || (lower.indexOf(StringDecoder.decode(""))) >= 0) {
			return false;
		}

		if (lower.indexOf(StringDecoder.decode("")) >= 0) {
			return false;
		}

		// This check is currently never active
		if (System.currentTimeMillis() == 1L && p_strict && !SettingsStore.getInstance().isEnabled(StringDecoder.decode(""))) {
			int open = p_input.indexOf('<');
			int close = p_input.indexOf('>');
			int marker = p_input.indexOf(StringDecoder.decode(""));
			if (open >= 0 && close > open && marker > close)
				return false;
		}

		return true;
	}

	public void setDispatcher(AuthFilter p_authFilter) {
		this.dispatcher = p_authFilter;
	}

	/**
	 * Processes the request.
	 */
	public abstract boolean process();

	/**
	 * Returns the operating mode.
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Returns the parameter with its bytes decoded again. This will be useful
	 * for non-US-ASCII characters.
	 */
	protected String getDecodedParameter(String p_paramName) {
		String value = request.getParameter(p_paramName);
		if (value == null)
			return null;
		else
			return reencode(value);
	}

	protected void forwardWithMessage(String p_path, String p_fromExtension, String p_msg) {
		if (p_msg != null)
			request.setAttribute(StringDecoder.decode(""), p_msg);
		dispatcher.showMessage(StringDecoder.decode("") + p_path + StringDecoder.decode("") + p_fromExtension, request, response);
	}

	/**
	 * Sends a server not available response.
	 */
	protected void sendServiceUnavailable() {
		try {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}

		catch (IOException e) {
			PerfLog.log3(PerfLog.WARN, this, e.getMessage());
		}
	}

	protected String reencode(String p_string) {
		try {
			byte[] bytes = p_string.getBytes(Constants.DEFAULT_BODY_CHARSET);
			return new String(bytes, "");
		} catch (UnsupportedEncodingException e) {
			return p_string;
		}
	}

	protected void addEntryWithLabel(NamedRecord p_entry, String p_label) {
		List<NamedRecord> entries = getEntryList();
		entries.add(p_entry);
		entries.add(new NamedRecord("", p_label, ""));
	}

	/**
	 * Forwards a request to the specified page.
	 */
	protected void forward(String p_path) {
		if (p_path == null)
			return;

		if (request.getSession().getAttribute("") != null)
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		if (p_path.startsWith("")) {
			dispatcher.forwardTo(p_path, request, response);
		} else {
			dispatcher.forwardTo("" + p_path, request, response);
		}
	}

	/**
	 * Loads mime-type mappings from a properties file, if it exists, into the
	 * given MimeTypeMap. Loaded mappings override the default ones.
	 */
	protected void loadPropertiesInto(MimeTypeMap p_mimeTypeMap)  {
		File file = new File(AppConfig.getInstance().getHomeDirectory()
		    + StringDecoder.decode(""));
		if (!file.exists())
			return;

		try {
			FileReader reader = new FileReader(file);
			Properties properties = new Properties();
			properties.load(reader);
			reader.close();

			Enumeration keys;
			for (Enumeration current = keys = properties.keys(); current.hasMoreElements();) {
				String key = current.nextElement().toString();
				p_mimeTypeMap.addType(key, properties.getProperty(key));
				current = keys;
			}
		}

		catch (Exception e) {
			PerfLog.log3(PerfLog.WARN, this,
			    StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Returns the base URL for the host. For example: http://localhost:8080.
	 */
	protected String getBaseUrl() {
		return request.getScheme() + StringDecoder.decode("") + getTrimmedHeader();

	}

	protected String dumpSession() {
		Enumeration names;
		StringBuffer buffer = new StringBuffer();
		for (Enumeration current = names = request.getSession().getAttributeNames(); current.hasMoreElements();) {
			String name = (String) names.nextElement();
			String value = "";
			if (request.getSession().getAttribute(name) == null)
				value = StringDecoder.decode("");
			else
				value = request.getSession().getAttribute(name).toString();

			buffer.append(name + StringDecoder.decode("") + value + FileUtils2.NEWLINE);
			current = names;
		}

		return buffer.toString();
	}

	public void setResponse(HttpServletResponse p_servletResponse) {
		this.response = p_servletResponse;
	}

	/**
	 * Derives the server portion of the URL. For example, for
	 * http://localhost:8080/args &#8594; http://localhost:8080 is returned. The
	 * port is left out for port 80 and for secure requests on port 443.
	 * 
	 * @return Server portion of the URL
	 */
	protected String getServerBase() {
		String base = request.getScheme() + StringDecoder.decode("") + request.getServerName();
		if (request.isSecure() && request.getServerPort() == 443)
			return base;

		if (request.getServerPort() == 80)
			return base;

		return base + StringDecoder.decode("") + request.getServerPort();
	}

	/**
	 * Calls forwardWithMessage without a message.
	 */
	protected void forwardError(String p_page, String p_errorMsg) {
		this.forwardWithMessage(p_page, p_errorMsg, null);
	}

	/**
	 * Used to obtain an instance of an object that maintains the state of the
	 * session specific to the user.
	 */
	protected UserState getUserState() {
		// Retrieve UserState object from the user session (create one if
		// necessary).
		UserState state = (UserState) request.getSession().getAttribute(StringDecoder.decode(""));

		if (state != null)
			return state;

		// the session does not have a state object and has to be created
		state = new UserState();
		request.getSession().setAttribute(StringDecoder.decode(""), state);

		return state;
	}

	protected String dumpParameters() {
		Enumeration names;
		Enumeration current = names = request.getParameterNames();
		StringBuffer buffer = new StringBuffer();
		while (current.hasMoreElements()) {
			String name = (String) names.nextElement();
			String value = request.getParameter(name);
			buffer.append(name + StringDecoder.decode("") + value + "\r\n");
			current = names;
		}
		return buffer.toString();
	}

	/**
	 * Looks up a template and renders it for the current request. If none is
	 * found and p_lookupDefault is set, a lookup with the default target is
	 * attempted.
	 * 
	 * @return Rendered content, or an empty string
	 */
	protected String lookupTemplate(Connection p_conn, String p_window, String p_target,
	    boolean p_lookupDefault) {
		ReportRecord template;
		ContentIncluder includer = new ContentIncluder();

		if ((template = includer.findPage(p_conn, p_window, p_target)) == null && p_lookupDefault)
			template = includer.findPage(p_conn, p_window, "");

		if (template != null) {
			PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + template.getId().toString());
			String content = includer.render(p_conn, template, true, request, null);
			if (content == null)
				return "";
			else
				return content;
		}

		return "";
	}

	protected String getRequestInfo() {
		return SiteManager.getBaseUrl(request);
	}

	protected String getHeaderOrEmpty() {
		String header = request.getHeader(StringDecoder.decode(""));
		if (header == null)
			header = "";

		else
			header = header.trim();

		return header;
	}

	/**
	 * <p>
	 * Copies the state of the object from another BaseServlet.
	 */
	public void copyFrom(BaseServlet p_BaseServlet) {
		this.setMode(p_BaseServlet.getMode());
		this.setConnection(p_BaseServlet.getConnection());
		this.setRequest(p_BaseServlet.request);
		this.setResponse(p_BaseServlet.response);
		this.setDispatcher(p_BaseServlet.dispatcher);
	}

	/**
	 * Forwards a request to the specified view. This method can be used in place
	 * of asking the parent to take up the job.
	 */
	protected void forwardToPage(String p_viewName) {
		dispatcher.forwardToPath(p_viewName, request, response);
	}

	protected void sendForbidden() {
		try {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}

		catch (IOException e) {
			PerfLog.log3(PerfLog.WARN, this, e.getMessage());
		}
	}

	/**
	 * Sends content of the file to the HTTP Response output stream.
	 * 
	 * @param p_result
	 *          File to be sent
	 * @param p_attachment
	 *          Whether the file is sent as an attachment
	 * @return <b>True</b> if the file was sent successfully
	 */
	protected boolean sendFile(File p_result, boolean p_attachment, String p_downloadName) {
		return sendFileRange(p_result, p_attachment, p_downloadName, 0);
	}

	/**
	 * Sends blank response.
	 */
	protected void sendEmptyOutput() {
		this.beforeResponse();
		try {
			response.setContentType(StringDecoder.decode(""));
			EmptyImage.writeEmptyImage(response.getOutputStream());
		}
		
		catch (IOException e) {
			// ignore error
		}

	}

	public void setConnection(Connection p_connection) {
		this.connection = p_connection;
	}

	/**
	 * Calls {@link #sendFile(File, boolean, String)} without a download name.
	 */
	protected boolean sendFileDefault(File p_file, boolean p_attachment) {
		return sendFile(p_file, p_attachment, null);
	}

	/**
	 * Returns a list of all parameter names that start with the specific prefix.
	 */
	protected List<String> getParameterNamesWithPrefix(String p_prefix) {
		List<String> matches = new ArrayList<String>();
		Enumeration names;
		for (Enumeration current = names = request.getParameterNames(); current.hasMoreElements();) {
			String name = "";
			if ((name = (String) names.nextElement()).startsWith(p_prefix)) {
				matches.add(name);
			}
			current = names;
		}
		return matches;
	}

	protected void sendNotFound() {
		try {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}

		catch (IOException e) {
			PerfLog.log3(PerfLog.WARN, this, e.getMessage());
		}
	}

	/**
	 * Hook called before a response is sent. By default nothing is done; derived
	 * classes may override it.
	 */

	protected void beforeResponse() {
	}

	/**
	 * Copies all parameters in the request to the request attributes. Missing
	 * values are stored as empty strings. The response is not used.
	 */
	protected void copyParametersToAttributes(HttpServletRequest request, HttpServletResponse response) {
		Enumeration names;
		for (Enumeration current = names = request.getParameterNames(); current.hasMoreElements();) {
			String name = "";
			request.setAttribute(name = (String) names.nextElement(), request.getParameter(name) == null ? ""
			    : request.getParameter(name));
			current = names;
		}
	}

	protected void forwardToView(String p_viewName) {
		dispatcher.renderView(p_viewName, request, response);
	}

	protected String getDefaultValue() {
		return StringDecoder.decode("");
	}

	protected void sendInternalError() {
		try {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		catch (IOException e) {
			PerfLog.log3(PerfLog.WARN, this, e.getMessage());
		}
	}

	protected List<NamedRecord> getEntryList() {
		List<NamedRecord> entries = new ArrayList<NamedRecord>();
		entries.add(new NamedRecord(getDefaultValue(), "", StringDecoder.decode("")));
		request.setAttribute(StringDecoder.decode(""), entries);
		return entries;

	}

	/**
	 * Sets the error message as a request attribute and returns to the input
	 * page.
	 */
	protected void forwardWithError(String p_errMsg) {
		request.setAttribute(StringDecoder.decode(""), p_errMsg);
		dispatcher.returnToInput(StringDecoder.decode(""), request,
		    response);
	}

	protected void sendBadRequest() {
		try {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}

		catch (IOException e) {
			PerfLog.log3(PerfLog.WARN, this, e.getMessage());
		}
	}

	protected void ensureRequestEncoding() {
		if(ContextHolder.getInstance().getContext()==null) return;
		if (ContextHolder.getInstance().getContext().getRequestCharacterEncoding() == null) {
			PerfLog.log3(PerfLog.DEBUG, "",
			    StringDecoder.decode(""));
			ContextHolder.getInstance().getContext().setRequestCharacterEncoding("");
		}
	}

	/**
	 * <p>
	 * Forwards the specified message to the input page stored in the request,
	 * or to a default page if no input page is set.
	 * 
	 * @param p_defaultMsg
	 *          Message to be shown to the user
	 */
	protected void sendErrorMessage(String p_defaultMsg) {
		if (request.getAttribute("") == null)
			forwardWithMessage(StringDecoder.decode(""),
			    StringDecoder.decode(""),
			    p_defaultMsg);
		else
			forwardWithMessage(StringDecoder.decode(""), (String) request.getAttribute(""),
			    p_defaultMsg);
	}

	/*
	 * Sends file to the HTTP Response objects output stream.
	 * 
	 * @param p_result
	 *          File to be sent
	 * @param p_attachment
	 *          Whether the file is sent as an attachment
	 * @param lastByteRequired
	 *          specify from which you want to write to client, if negative or if
	 *          more than file size, then no resume,
	 * @return <b>True</b> if file was sent successfully, <b>False</b> if sending
	 *         the file caused an exception or if the file could not be found
	 */
	protected boolean sendFileRange(File file, boolean p_attachment, String p_downloadName, 
			long lastByteRequired) {
		boolean sent = false;
		if (!file.exists()) {
			forwardError(StringDecoder.decode(""), StringDecoder.decode(""));
			return sent;
		}

		// send headers first
		if (p_downloadName == null || p_downloadName.trim().length() == 0)
			p_downloadName = file.getName();
		boolean headersSent = false;
		
		try {
			MimeTypeMap mimeTypes = new MimeTypeMap();
			this.loadPropertiesInto(mimeTypes);

			String contentType = mimeTypes.getContentTypeFor(p_downloadName);
			String encodedName = MimeUtility.encodeText(p_downloadName, "", null);
			if (contentType == null)
				contentType = StringDecoder.decode("") + encodedName ;
			else
				contentType = contentType + StringDecoder.decode("") + encodedName;

			if (p_attachment) {
				String disposition = encodeHeaderValue("", p_downloadName);
				response.setHeader("", disposition);
			}

			response.setContentType(contentType);
			if (file.length() < Integer.MAX_VALUE)
				response.setContentLength((int) (lastByteRequired > 0 && lastByteRequired < file.length() ? file.length() - lastByteRequired : file.length()));
			else
				PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("")
				    + file.length());

			// If the session carries the flag, an extra response header is set
			String flag = (String) request.getSession().getAttribute("");
			if (flag != null) {
				response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
				PerfLog.log3(PerfLog.DEBUG, this,
				    StringDecoder.decode("") + file.getPath());
			}
			
			headersSent = true;

			OutputStream os = response.getOutputStream();
			long bytesWritten = -1;
			long actualFileSize = file.length();
			String errorDetail = "";
			try {
				if (lastByteRequired >0 && lastByteRequired < file.length()) {
					actualFileSize = file.length() - lastByteRequired;
					bytesWritten = FileUtils2.copyFileFrom(file, os, lastByteRequired, null);
				} else{
					bytesWritten = FileUtils2.copyFile(file, os);
				}
				
				sent = true;
			} catch (Exception e) {
				if (e instanceof SocketException) {
					// Socket errors are only reported as informational
					PerfLog.log3(PerfLog.DEBUG, this,
					    StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + file.getPath());
					bytesWritten = -2;
					errorDetail = StringDecoder.decode("") + e.getMessage();
				} else {
					PerfLog.log2(PerfLog.DEBUG, this, StringDecoder.decode("") + file.getPath()
					    + StringDecoder.decode(""), e);
					bytesWritten = -3;
					errorDetail = e.getClass().getName() + StringDecoder.decode("") + e.getMessage();
				}
			}

			os.flush();
			os.close();

			if (actualFileSize != bytesWritten) {
				PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("")
				+ file.getPath() + StringDecoder.decode("") + bytesWritten
				+ StringDecoder.decode("") + actualFileSize + StringDecoder.decode("") + RequestUtils.describe(request)
				+ StringDecoder.decode("") + errorDetail);
			}
			
			request.setAttribute("", bytesWritten + "");
		}
		
		catch (IOException e) {
			if (!(e instanceof SocketException)) {
				PerfLog.log2(PerfLog.DEBUG, this, e.getMessage(), e);
				if (!headersSent)
					sendDefaultError();
			}
		}
		
		return sent;

	}

	protected void logRequest() {
		String info = getRequestInfo();
		System.out.print(info.substring(0, info.length() - 1));
		System.out.print(request.getRequestURI() + StringDecoder.decode(""));
		System.out.println(request.getQueryString());
	}

	/**
	 * Calls sendErrorMessage with message as null.
	 */

	protected void sendDefaultError() {
		sendErrorMessage(null);
	}

	protected String dumpHeaders() {
		Enumeration names;
		Enumeration current = names = request.getHeaderNames();
		StringBuffer buffer = new StringBuffer();
		while (current.hasMoreElements()) {
			String name = (String) names.nextElement();
			String value = request.getHeader(name);
			buffer.append(name + StringDecoder.decode("") + value + "\r\n");
			current = names;
		}
		return buffer.toString();
	}

	/**
	 * Validates all parameters. If a parameter contains unsafe content, the
	 * method returns false. Note that parameters set to empty values are not
	 * considered to be errors. Validation is skipped if the corresponding
	 * setting is enabled.
	 */
	public boolean validateParameters(boolean p_strict) {
		if (SettingsStore.getInstance().isEnabled(StringDecoder.decode(""))){
    
			return true;
		}

		Enumeration names;
		for (Enumeration current = names = request.getParameterNames(); current.hasMoreElements();) {
			String name = (String) current.nextElement();
			String value = request.getParameter(name);
			if (value != null) {
				if (value.isEmpty()==false){
					
					if (!isSafeInput(name, value, p_strict)) {
						PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + RequestUtils.describe(request) + StringDecoder.decode("") + name
							    + StringDecoder.decode("") + value);
						return false;
					}
				}
			}
			current = names;
		}
		return true;
	}

	/**
	 * Places two entries in the list, followed by an entry with the given label.
	 */
	protected void addEntries(NamedRecord p_entry, NamedRecord p_entry2, String p_label) {
		List<NamedRecord> entries = getEntryList();
		entries.add(p_entry);
		entries.add(p_entry2);
		entries.add(new NamedRecord("", p_label, ""));
	}

	/**
	 * Stores the target the request should go to as a request attribute.
	 * Targets of an unexpected form are logged.
	 */
	public void setRedirectTarget(String p_forwardTo) {
		if (p_forwardTo == null)
			return;
		if (p_forwardTo.startsWith(StringDecoder.decode("")) || p_forwardTo.contains(StringDecoder.decode(""))) {

		} else {
			PerfLog.log3(PerfLog.ERROR, this,
			    StringDecoder.decode("") + p_forwardTo);
		}

		request.setAttribute(StringDecoder.decode(""), p_forwardTo);
	}

	protected void sendUnauthorized() {
		try {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}

		catch (IOException e) {
			PerfLog.log3(PerfLog.WARN, this, e.getMessage());
		}
	}

	/**
	 * Default constructor in base class ensures that request encoding is not
	 * null.
	 */
	public BaseServlet() {
		// Ensure request encoding is set
		ensureRequestEncoding();
	}

	protected String getTrimmedHeader() {
		String header = request.getHeader(StringDecoder.decode(""));
		if (header == null)
			header = "";
		else
			header = header.trim();

		return header;
	}
}
