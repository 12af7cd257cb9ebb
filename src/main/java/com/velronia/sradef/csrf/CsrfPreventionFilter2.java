/*
 * Guards HTTP requests with per-session nonces. doFilter first decides whether checking applies at
 * all: the request and response must be HTTP, a decoded system property must match the enabling
 * value, the exemption header must not be registered in ExemptionRegistry, and there must be no
 * recent timestamp parameter. It then decides whether this request needs a nonce, using the
 * PageDispatcher page status and the exempt path set. A failing request gets denyStatus, and a
 * passing one causes a fresh token to be stored in the session's BoundedSet and appended to URLs
 * encoded through a response wrapper. init must run before doFilter because it creates the Random
 * used for tokens.
 */
package com.velronia.sradef.csrf;

import com.velronia.util.FileUtils2;
import com.velronia.util.RequestUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.auth.PageDispatcher;
import unnamed.StringDecoder;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.apache.catalina.filters.CsrfPreventionFilter;
import org.apache.catalina.filters.FilterBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * <p>
 * Provides basic CSRF protection for a web application. Unless a request is
 * exempt, it must carry a nonce previously issued to the session, otherwise it
 * is rejected with the configured deny status. A fresh nonce is generated for
 * every accepted request and appended to URLs encoded through the response.
 * </p>
 */
public class CsrfPreventionFilter2 extends FilterBase {

	private static final Log LOG =
			LogFactory.getLog(CsrfPreventionFilter.class);

	/**
	 * Exact strings of the servlet path plus path info. It is filled by addExemptPaths before
	 * init, or from an init parameter when still empty.
	 */
	protected final Set<String> exemptPaths;

	protected String randomClassName = SecureRandom.class.getName();
	protected int denyStatus = HttpServletResponse.SC_FORBIDDEN;

	/**
	 * Upper bound on nonces kept per session. With 5, a token is evicted and rejected once five
	 * newer tokens have been issued in the same session.
	 */
	protected int nonceCacheSize = 5;

	protected Random random;

	/**
	 * Splits on a decoded separator and trims each piece. Entries are only ever added, so repeated
	 * calls accumulate.
	 */
	public void addExemptPaths(String matchPattern) {
		String[] values = matchPattern.split(StringDecoder.decode(""));
		for (String m : values)
			exemptPaths.add(m.trim());
	}

	@Override
	protected boolean isConfigProblemFatal() {
		return false;
	}


	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// FilterBase.init applies init parameters to matching setters first, so randomClassName,
		// denyStatus and nonceCacheSize may already be overridden at this point.
		super.init(filterConfig);

		// The init-parameter list is used only when addExemptPaths was not called before init.
		if (exemptPaths.isEmpty()) {
			String value = filterConfig.getInitParameter(StringDecoder.decode(""));
			if (value != null) {
				System.out.println(StringDecoder.decode(""));
				addExemptPaths(value);
			}
		}
		

		// The named class must be loadable and have an accessible no-argument constructor. The
		// cast to Random is not covered by these catch blocks.
		try {
			Class<?> clazz = Class.forName(randomClassName);
			random = (Random) clazz.newInstance();
		} catch (ClassNotFoundException e) {
			throw new ServletException(sm.getString(
					StringDecoder.decode(""), randomClassName), e);
		} catch (InstantiationException e) {
			throw new ServletException(sm.getString(
					StringDecoder.decode(""), randomClassName), e);
		} catch (IllegalAccessException e) {
			throw new ServletException(sm.getString(
					StringDecoder.decode(""), randomClassName), e);
		}

	}


	@Override
	protected Log getLogger() {
		return LOG;
	}


	public int getDenyStatus() {
		return denyStatus;
	}


	public void setDenyStatus(int denyStatus) {
		this.denyStatus = denyStatus;
	}


	public void setNonceCacheSize(int nonceCahceSize) {
		this.nonceCacheSize = nonceCahceSize;
	}

	/**
	 * Random Class that you will create object of that implements Java.util.Random
	 * @param randomClass name of random calss
	 */
	public void setRandomClassName(String randomClass) {
		randomClassName = randomClass;
	}


	/*
	 * Generate a one time token (nonce) for CSRF protection
	 */
	protected String generateToken() {
		// Each of the 16 random bytes becomes two uppercase hex digits, giving a 32-character
		// token. For example, byte 0x3F gives '3' and then 'F' ('A' + 15 - 10).
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking before the shift keeps b1 in 0..15 even for negative bytes such as -1
			// (0xFF), which gives 15.
			byte b1 = (byte) ((bytes[i] & 0xf0) >> 4);
			byte b2 = (byte) (bytes[i] & 0x0f);
			if (b1 < 10)
				sb.append((char) ('0' + b1));
			else
				sb.append((char) ('A' + (b1 - 10)));
			if (b2 < 10)
				sb.append((char) ('0' + b2));
			else
				sb.append((char) ('A' + (b2 - 10)));
		}
		return sb.toString();
	}


	/**
	 * Processes a request and enforces CSRF mitigation, if appropriate.
	 *
	 * Unless the request is exempt, it must contain a nonce held in the
	 * session's nonce cache or it will be rejected with the deny status.
	 *
	 * A fresh nonce is then generated and added to the cache, creating the
	 * session and the cache if necessary.
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = null;
		HttpServletResponse httpResponse = null;

		boolean enableFilter = false;
		
		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
			enableFilter = true;
		}

		// Checking stays on only when the decoded property equals the decoded enabling value,
		// ignoring case. An unset property takes the default given here.
		String enableSetting = System.getProperty(StringDecoder.decode(""), "");
		if (!enableSetting.equalsIgnoreCase(StringDecoder.decode("")))
			enableFilter = false;
		
		if (enableFilter) {
			httpRequest = (HttpServletRequest) request;
			httpResponse = (HttpServletResponse) response;
			
			// A header value registered in ExemptionRegistry (compared in lower case) skips every
			// check for this request.
			String exemptionHeader = httpRequest.getHeader(StringDecoder.decode(""));
			if (exemptionHeader != null) {
				if (ExemptionRegistry.getInstance().contains(exemptionHeader))
					enableFilter = false;
			}
		}
		
		if (enableFilter) {
			if (request.getParameter(StringDecoder.decode("")) != null) {
				// An unparsable value becomes 0 and therefore counts as old. A value within the
				// last 30 minutes (1,800,000 ms) switches checking off. For example, at now =
				// 10,000,000 a value of 9,000,000 disables checking, while 8,000,000 leaves it on.
				long lastts = FileUtils2.parseLong(request.getParameter(StringDecoder.decode("")), 0);
				if ((System.currentTimeMillis() - 30 * 60 * 1000) > lastts) {
				} else
					enableFilter = false;
			}
		}
		if (enableFilter) {
			String supplied = request.getParameter(StringDecoder.decode(""));
			// A missing page parameter, or a PageDispatcher status of -1 or 1, marks the request
			// as valid without a nonce.
			boolean pageEnabled = PageDispatcher.getInstance().isPageEnabled(supplied);
			
			boolean valid = false;
			if (supplied == null)
				valid = true;
			else {
				int status = PageDispatcher.getInstance().getPageStatus(supplied);

				if (status == -1 ||  status == 1)
					valid = true;
			}

			// Only requests using the decoded method whose page is not enabled can be exempted by
			// path. The path is the servlet path plus path info, for example /app + /x = /app/x,
			// and must match exactly.
			if (!pageEnabled && StringDecoder.decode("").equals(httpRequest.getMethod())) {
				// Exempt requests to the configured paths from CSRF
				// validation
				String path = httpRequest.getServletPath();
				if (httpRequest.getPathInfo() != null) {
					path = path + httpRequest.getPathInfo();
				}

				if (exemptPaths.contains(path))
					valid = true;
			}

			HttpSession session = httpRequest.getSession(false);

			// With no session there is no cache, so a request not already valid is rejected.
			@SuppressWarnings("unchecked")
			BoundedSet<String> nonceCache =
					(session == null) ? null : (BoundedSet<String>) session
							.getAttribute(StringDecoder.decode(""));

			if (!valid) {

				// The variable is reused here to read the nonce parameter, replacing the page
				// value read earlier.
				supplied = request.getParameter(StringDecoder.decode(""));

				if (nonceCache == null || supplied == null || !nonceCache.contains(supplied)) {

					// Only parameter names are logged, each with a masked value.
					StringBuffer sb = new StringBuffer();
					Enumeration names = request.getParameterNames();
					while (names.hasMoreElements()) {
						String name = (String) names.nextElement();
						sb.append(name).append(StringDecoder.decode("")).append("********").append("\r\n");
					}

					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
					PerfLog.log3(PerfLog.WARN, StringDecoder.decode(""),
							StringDecoder.decode("") + RequestUtils.getRequestInfo((HttpServletRequest) request) + StringDecoder.decode("") + sb.toString());

					// The chain is not called after a rejection.
					httpResponse.sendError(denyStatus);
					return;
				}
			}

			// The cache is created lazily, so the first accepted request of a session, which is
			// valid only through an exemption, opens both the session and the cache.
			if (nonceCache == null) {
				nonceCache = new BoundedSet<String>(nonceCacheSize);
				if (session == null) {
					session = httpRequest.getSession(true);
				}
				session.setAttribute(StringDecoder.decode(""), nonceCache);
			}

			// Validations done - generate a nonce to protect the next request
			String newToken = generateToken();
			// Used tokens are not removed, so a token stays acceptable until nonceCacheSize newer
			// ones push it out.
			nonceCache.add(newToken);

			// Filter the response to add the token to any links the user might
			// follow
			response =
					new HttpServletResponseWrapper(
							httpResponse) {
				private final String nonceValue = newToken;

				@Override
				public String encodeURL(String url) {
					return appendToken(super.encodeURL(url));
				}

				@Deprecated
				@SuppressWarnings("deprecation")
				@Override
				public String encodeUrl(String url) {
					// The deprecated spellings delegate to the current methods, so every encoding
					// goes through appendToken.
					return encodeURL(url);
				}

				@Deprecated
				@SuppressWarnings("deprecation")
				@Override
				public String encodeRedirectUrl(String url) {
					return encodeRedirectURL(url);
				}

				@Override
				public String encodeRedirectURL(String url) {
					return appendToken(super.encodeRedirectURL(url));
				}

				// The fragment is split off first and then the query, so the token lands before
				// any '#'. For example, a?x=1#top gets '&', the decoded parameter name, '=' and
				// the token inserted before #top, while plain a gets '?' instead of '&'.
				private String appendToken(String url) {
					String result = url;
					if (url == null || nonceValue == null) {
						return result;
					}

					String path = url;
					String query = ""; //$NON-NLS-1$
					String anchor = ""; //$NON-NLS-1$
					int pos = path.indexOf('#');
					if (pos >= 0) {
						anchor = path.substring(pos);
						path = path.substring(0, pos);
					}
					pos = path.indexOf('?');
					if (pos >= 0) {
						query = path.substring(pos);
						path = path.substring(0, pos);
					}
					StringBuilder sb = new StringBuilder(path);
					if (query.length() > 0) {
						sb.append(query);
						sb.append('&');
					} else {
						sb.append('?');
					}
					sb.append(StringDecoder.decode(""));
					sb.append('=');
					sb.append(nonceValue);
					sb.append(anchor);
					return sb.toString();


				}
			};
		}

		// Reached by every request not rejected above. When checking applied, the wrapped response
		// is passed on.
		chain.doFilter(request, response);
	}

	/**
	 * exemptPaths is created here rather than in init, so addExemptPaths can be called before
	 * init.
	 */
	public CsrfPreventionFilter2() {
		super();
		this.exemptPaths = new HashSet<String>();
	}

}
