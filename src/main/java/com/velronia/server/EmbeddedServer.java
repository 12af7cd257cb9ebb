/*
 * Builds, starts and stops an embedded Tomcat (ContextTomcat) that serves one web application
 * found under appBase. start creates the Tomcat, picks ports, and adds up to three connectors
 * through addConnectors and createConnector. It then configures the root webapp context (security
 * constraints, error pages, jar scanning, an optional filter, access log and valves) and starts
 * everything, reading many settings from system properties and writing some chosen ports back to
 * them. The constructor's config and the tomcat field created by start are shared by every method,
 * so setAppBase and construction come before start, and stop and awaitShutdown work only after it.
 * isPortOpen probes a port by connecting to it, and selectPort, findFreePort and addConnectors
 * rely on it.
 */
package com.velronia.server;

import com.velronia.util.FileUtils2;
import com.velronia.errors.CodedException;
import com.velronia.license.log.PerfLog;
import com.velronia.zip.PlatformUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.HttpConstraintElement;
import javax.servlet.HttpMethodConstraintElement;
import javax.servlet.ServletSecurityElement;
import javax.servlet.annotation.ServletSecurity;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Valve;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.valves.AccessLogValve;
import org.apache.tomcat.JarScanner;
import org.apache.tomcat.util.descriptor.web.ErrorPage;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;

public class EmbeddedServer {

	/**
	 * Parent directory for the webapp folder and the default web.xml in start; when null,
	 * java.io.File resolves both children against the working directory.
	 */
	private String appBase = null;
	/**
	 * Assigned anew by each start call; stop and awaitShutdown dereference it, so calling them
	 * before start throws NullPointerException.
	 */
	private ContextTomcat tomcat = null;
	/**
	 * Source of the preferred port, filter, keystore descriptors, base directory, extra connector
	 * settings and valve class name used throughout start.
	 */
	private ServerConfig config;

	public void setAppBase(String i) {
		appBase = i;
	}

	/**
	 * Returns the configured port if it is free, otherwise the next free one
	 * within 20 tries. Returns 0 if no port is configured or none is free.
	 */
	protected int selectPort() {

		// A negative configured port means none is wanted, and the method returns 0 without
		// probing.
		int port = config.getPort();
		if (port < 0)
			return 0;

		// Probes at most 20 consecutive ports: with 8080 configured and 8080 and 8081 busy, it
		// logs twice and returns 8082; if 8080 through 8099 are all busy it returns 0.
		for (int i = 0;i < 20; i ++) {
			// isPortOpen is true when something already listens, so false means the port is free
			// to use.
			if (!isPortOpen(null, port))
				return port;
			else
				PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + port + unnamed.A.F("") + (port+1));

			port++;
		}

		// No free port found
		return 0;
	}

	/**
	 * A port value of 0 or less counts as not requested. Each port that is unset or cannot be
	 * added sets a bit in errors (1 HTTP, 2 HTTPS, 4 third port), and start fails before building
	 * the webapp only when all three bits are set.
	 */
	public void start(String bindAddress, int httpPort, int httpsPort, int stopPort) throws CodedException {

		tomcat = new ContextTomcat();

		String s;
		// An optional base directory taken from a system property is used only if that path
		// exists; otherwise it is logged and Tomcat keeps its default.
		if ((s = System.getProperty(unnamed.A.F(""))) != null) {
			File f = new File(s);
			if (f.exists())
				tomcat.setBaseDir(s);
			else {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + s);
			}
		}

		// A positive result from selectPort becomes Tomcat's own default connector port.
		if (selectPort() > 0) {
			tomcat.setPort(selectPort());
			tomcat.getConnector().setProperty(unnamed.A.F(""),  "");
		}

		// If no values were specified then pick a port
		if (httpPort <= 0 && httpsPort<=0 && stopPort <=0) {
			httpPort = findFreePort();
			if (httpPort == -1)
				PerfLog.log3(PerfLog.ERROR, this,
						unnamed.A.F(""));
			else
				PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("") + httpPort);

			System.setProperty(unnamed.A.F(""), httpPort+"");
		}

		int errors=0;
		boolean okToStart = true;
		// The test is greater than 1, so port values 0 and 1 both count as unset for HTTP.
		if (httpPort > 1) {
			okToStart = addConnectors(bindAddress, httpPort, false);
			if (!okToStart)
				errors |=1;
			else {
				if (httpPort == 80)
					System.setProperty("", unnamed.A.F(""));
				System.setProperty(unnamed.A.F(""),
						httpPort + "");
			}
		} else
			errors|=1;

		// The HTTPS port goes through addConnectors with secure=true, which still adds a plain
		// connector when no keystore descriptors exist.
		if (httpsPort > 0) {
			okToStart = addConnectors(bindAddress, httpsPort, true);
			if (!okToStart)
				errors |=2;
			else {
				if (httpPort == 80)
					System.setProperty("", unnamed.A.F(""));
				System.setProperty(unnamed.A.F(""),
						httpsPort + "");
			}
		} else
			errors|=2;

		// The third port is also added as a secure connector, so it gets TLS whenever keystores
		// are configured, and its number is published as a system property.
		if (stopPort > 0) {
			okToStart = addConnectors(bindAddress, stopPort, true);
			if (!okToStart)
				errors |=4;
			else
				System.setProperty(unnamed.A.F(""),
						stopPort + "");
		} else
			errors |=4;

		// If all three ports are invalid
		if (errors == 7) {
			// Reached only when errors is 1|2|4 = 7, meaning no connector was added. A single
			// usable port, such as errors = 6 with only HTTP working, lets startup continue.
			PerfLog.log3(PerfLog.WARN, this, unnamed.A.F(""));
			throw new CodedException(unnamed.A.F(""));
		}

		// The webapp directory under appBase is mounted at the root context path "".
		File fbAppFile = new File(appBase, unnamed.A.F(""));

		try {
			File fbWebXml = new File(appBase, unnamed.A.F(""));
			tomcat.setDefaultWebXml(fbWebXml.getAbsolutePath());
			Context ctx = null;
			try {
				// Any failure is logged with the exception class and message and rethrown as
				// CodedException, so ctx is non-null from here on.
				ctx = tomcat.addWebapp("", fbAppFile.getAbsolutePath());
			} catch (Exception e) {
				PerfLog.log3(PerfLog.ERROR, this,
						unnamed.A.F("") + fbAppFile.getAbsolutePath() + unnamed.A.F("") + e.getClass().getName() + unnamed.A.F("") + e.getMessage());
				throw new CodedException(e.getMessage(), e);
			}

			// When a class loader has been registered in ClassLoaderHolder, it becomes the
			// webapp's parent loader, so webapp classes can resolve types from it.
			if (ClassLoaderHolder.getInstance().getClassLoader() != null) {
				ctx.setParentClassLoader(ClassLoaderHolder.getInstance().getClassLoader());
					PerfLog.log3(PerfLog.INFO, this, unnamed.A.F(""));
			}


			// Turn off HttpOnly session cookies when configured so
			if (System.getProperty(unnamed.A.F(""), unnamed.A.F("")).equals(unnamed.A.F("")))
				ctx.setUseHttpOnly(false);

			String sessionTimeout = System.getProperty(unnamed.A.F(""), unnamed.A.F(""));
			// Integer.parseInt throws NumberFormatException on a non-numeric value, and that
			// exception is not caught here, so it leaves start. A value of zero or less keeps the
			// context's default timeout.
			int timeout = Integer.parseInt(sessionTimeout);
			if (timeout > 0) {
				ctx.setSessionTimeout(timeout);
				PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("") + ctx.getSessionTimeout() + unnamed.A.F(""));
			}

			// The security property defaults to "", so enableSecurity is true when it is absent or
			// empty. disableSecurity overrides it, so at most one of the two constraint blocks
			// below runs.
			boolean enableSecurity = System.getProperty(unnamed.A.F(""), "").equals("");
			boolean disableSecurity = System.getProperty(unnamed.A.F(""), "").equals(unnamed.A.F(""));
			if (disableSecurity)
				enableSecurity = false;


			// EmptyRoleSemantic.DENY with no roles rejects each listed HTTP method for every
			// caller. createConstraints expands the element into SecurityConstraint objects for
			// the given URL pattern, and each one is added to the context.
			if (enableSecurity) {
				Collection<HttpMethodConstraintElement> c1 = new ArrayList<HttpMethodConstraintElement>();
				c1.add(new HttpMethodConstraintElement(unnamed.A.F(""), new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
				c1.add(new HttpMethodConstraintElement(unnamed.A.F(""), new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));
				c1.add(new HttpMethodConstraintElement(unnamed.A.F(""), new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.DENY)));

				ServletSecurityElement ssElement = new ServletSecurityElement(c1);

				SecurityConstraint[] constraints = SecurityConstraint.createConstraints(ssElement, "");
				for (int i = 0; i < constraints.length; i++)
					ctx.addConstraint(constraints[i]);
			}

			if (disableSecurity) {
				// EmptyRoleSemantic.PERMIT lets each listed method through without authentication,
				// built into constraints the same way as the deny block.
				Collection<HttpMethodConstraintElement> c1 = new ArrayList<HttpMethodConstraintElement>();
				c1.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				c1.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				c1.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				c1.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				c1.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				c1.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));
				c1.add(new HttpMethodConstraintElement("", new HttpConstraintElement(ServletSecurity.EmptyRoleSemantic.PERMIT)));

				ServletSecurityElement ssElement = new ServletSecurityElement(c1);
				SecurityConstraint[] constraints = SecurityConstraint.createConstraints(ssElement, "");
				for (int i = 0; i < constraints.length; i++)
					ctx.addConstraint(constraints[i]);
			}

			// The webapp maps error pages for 404, 500 and 403. Only the 404 location can be
			// overridden through a system property.
			ErrorPage ep = new ErrorPage();
			ep.setErrorCode(404);
			ep.setLocation(System.getProperty(unnamed.A.F(""), unnamed.A.F("")));
			ctx.addErrorPage(ep);

			ep = new ErrorPage();
			ep.setErrorCode(500);
			ep.setLocation(unnamed.A.F(""));
			ctx.addErrorPage(ep);

			ep = new ErrorPage();
			ep.setErrorCode(403);
			ep.setLocation(unnamed.A.F(""));
			ctx.addErrorPage(ep);

			JarScanner jarScanner = ctx.getJarScanner();
			String value = System.getProperty(unnamed.A.F(""), unnamed.A.F(""));
			// When the property matches, the standard jar scanner stops scanning directories,
			// non-jar files, the bootstrap class path and the class path. Other JarScanner
			// implementations are left untouched.
			if (value.equalsIgnoreCase(unnamed.A.F("")) ) {
				if (jarScanner instanceof StandardJarScanner) {
					StandardJarScanner scanner = (StandardJarScanner) jarScanner;
					scanner.setScanAllDirectories(false);
					scanner.setScanAllFiles(false);
					scanner.setScanBootstrapClassPath(false);
					scanner.setScanClassPath(false);
				}
			}

			// The configured filter is installed only on a StandardContext and only when the
			// property matches. The FilterDef carries the ready instance, and the FilterMap binds
			// it to a URL pattern by filter name, so both names must stay equal for Tomcat to
			// apply the filter.
			if (ctx instanceof StandardContext && System.getProperty(unnamed.A.F(""), "").equalsIgnoreCase(unnamed.A.F(""))) {

				// Install the configured filter, if any
				StandardContext standardContext = (StandardContext) ctx;
				Filter handler = config.getFilter();
				FilterDef def = new FilterDef();
				System.out.println(unnamed.A.F(""));
				if (handler != null) {
					def.setFilter(handler);
	                def.setDescription(unnamed.A.F(""));
	                def.setDisplayName(unnamed.A.F(""));
	                def.setFilterName(unnamed.A.F(""));
	                def.setFilterClass(handler.getClass().getName());
	                def.addInitParameter(unnamed.A.F(""), unnamed.A.F(""));
	                standardContext.addFilterDef(def);
	
					FilterMap fm = new FilterMap();
	                fm.setFilterName(unnamed.A.F(""));
	                fm.addURLPattern(unnamed.A.F(""));
	                System.out.println(unnamed.A.F(""));
	                standardContext.addFilterMap(fm);
				}
				else
					System.out.println(unnamed.A.F(""));
			}
			ctx.setName(unnamed.A.F(""));
			ctx.setRequestCharacterEncoding(System.getProperty(unnamed.A.F(""), ""));

			// Stores the context and this server in the ContextHolder singleton before Tomcat
			// starts.
			ContextHolder.getInstance().setContext(ctx);
			ContextHolder.getInstance().setHandler(this);

			// When config is enabled, one more connector is added, with config.getTimeout() passed
			// on as that connector's port.
			if (config.isEnabled())
				addPlainConnector(config.getTimeout());

			// Optionally add an access log
			if (System.getProperty(unnamed.A.F(""), "").equals(unnamed.A.F(""))) {
				// The log directory is created when missing. Because the valve sits on the engine
				// pipeline, it sees requests for every host and context of the engine. With
				// renameOnRotate, the current file is written without a date stamp and renamed
				// when it rotates.
				String location = System.getProperty(unnamed.A.F(""), unnamed.A.F(""));
				File logs = new File(location);
				if (!logs.exists())
					logs.mkdirs();
				AccessLogValve logger = new AccessLogValve();
				logger.setDirectory(logs.getAbsolutePath());
				logger.setPattern(System.getProperty(unnamed.A.F(""), unnamed.A.F("")));
				logger.setRenameOnRotate(true);
				logger.setSuffix(unnamed.A.F(""));
				logger.setPrefix(unnamed.A.F(""));
				tomcat.getEngine().getPipeline().addValve(logger);
			}
			// The value is used as the class name of a Valve and instantiated by reflection. Any
			// failure, such as a missing class, a class that is not a Valve, or no accessible
			// no-argument constructor, is only logged, and startup continues.
			if (config.getDefaultWebXml()!= null && config.getDefaultWebXml().length()>0) {
	        	try {
					Valve ino = (Valve) Class.forName(config.getDefaultWebXml()).newInstance();
		        	tomcat.getEngine().getPipeline().addValve(ino);
				} catch (Exception e) {
					PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
				}
			}

        	// Use the custom error report valve
    		Host h;
    		// On a StandardHost, the error report valve class is replaced with
    		// ReportingErrorValve.
    		if ((h= tomcat.getHost()) != null) {
    			if (h instanceof StandardHost) {
    				StandardHost sh = (StandardHost) h;
    				sh.setErrorReportValveClass(ReportingErrorValve.class.getName());
    			}
    		}

			// Everything above only configures the server. This call starts the server, its
			// connectors and the webapp, and a LifecycleException is wrapped as CodedException
			// below.
			tomcat.start();

			// The closing system property is set only when a third port was requested.
			if (stopPort <= 0)
				return;

			System.setProperty(unnamed.A.F(""), unnamed.A.F(""));

		} catch (LifecycleException e) {
			throw new CodedException(e.getMessage(), e);
		}
	}

	/**
	 * Returns false only when the port already accepts connections. A secure request whose
	 * keystore file is missing is logged and adds no connector, yet still returns true, so start
	 * sets no error bit for it.
	 */
	private boolean addConnectors(String bindAddress, int port, boolean secure) {

		if (isPortOpen(bindAddress, port)) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + port + unnamed.A.F(""));
			return false;
		}

		// A secure connector uses the first keystore when one is configured
		List<AppDescriptor> keyStores;
		// A plain connector is used when the port is not secure or no descriptors exist. A secure
		// request without descriptors falls back to plain with a warning.
		if ((keyStores = config.getAppDescriptors()) == null || keyStores.size() == 0 || !secure) {

			Connector connector = createConnector(bindAddress, port, false, null, null, null);
			tomcat.getService().addConnector(connector);
			if (secure)
				PerfLog.log3(PerfLog.WARN, this, unnamed.A.F(""));
		} else {
			// The first descriptor's description names the keystore file relative to
			// config.getBaseDir(). The whole list is passed on so createConnector can add the
			// remaining entries as extra host configs.
			File keyStoreFile = new File(config.getBaseDir(), keyStores.get(0).getDescription());
			if (keyStoreFile.exists()) {
				Connector connector = createConnector(bindAddress, port, true, keyStoreFile, keyStores.get(0), keyStores);
				tomcat.getService().addConnector(connector);
			} else {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + keyStoreFile + unnamed.A.F(""));
			}
		}
		return true;
	}

	public EmbeddedServer (ServerConfig config) {
		this.config = config;
	}


	/**
	 * Returns true if something already accepts connections on the port.
	 */
	private boolean isPortOpen(String bindAddress, int port) {
		// A connect that succeeds within 500 ms means a listener exists. Any IOException,
		// including refusal, timeout or a failed local host lookup, counts as free. A blank bind
		// address probes the address returned by InetAddress.getLocalHost.
		try {
			InetSocketAddress addr;
			Socket socket = new Socket();
			if (bindAddress == null || bindAddress.trim().length() == 0)
				addr = new InetSocketAddress(InetAddress.getLocalHost(), port);
			else
				addr = new InetSocketAddress(bindAddress, port);

			socket.connect(addr, 500);
			socket.close();
			return true;
		} catch (IOException ioe) {
			return false;
		}
	}

	public void stop() throws CodedException {
		try {
			// Stopping before destroying follows Tomcat's lifecycle order, and either failure is
			// wrapped as CodedException.
			tomcat.stop();
			tomcat.destroy();
		} catch (LifecycleException e) {
			throw new CodedException(e.getMessage(), e);
		}
	}

	/**
	 * Creates a plain or secure connector for the given port
	 */
	private Connector createConnector(String bindAddress, int port, boolean isSecurePort, File keyStoreFile, AppDescriptor keyStoreEntry, List<AppDescriptor> descriptors) {

		InetAddress address = null;

		Connector connector = new Connector(unnamed.A.F(""));

		try {
			// A failed local host lookup is only logged, and the bind address property is then not
			// set even when one was given.
			address = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + e.getMessage());
		}

		if (address != null) {
			if (bindAddress != null && FileUtils2.isNotEmpty(bindAddress))
				connector.setProperty(unnamed.A.F(""), bindAddress);
			else {
				String localAddress = address + "";
			}
		}
		connector.setPort(port);
		// 10 * 1024 * 1024 = 10485760 bytes is the largest POST body the container will parse.
		connector.setMaxPostSize(10 * 1024 * 1024); // 10 MB
		connector.setSecure(isSecurePort);
		// With lookups disabled, the remote host reported for a request is its IP address, without
		// a reverse DNS lookup.
		connector.setEnableLookups(false);

		connector.setProperty(unnamed.A.F(""), System.getProperty(unnamed.A.F(""), unnamed.A.F("")));

		// The thread limit is applied only when its system property is set.
		if (System.getProperty(unnamed.A.F("")) != null) {
			int maxThreads = FileUtils2.parseInt(System.getProperty(unnamed.A.F(""), unnamed.A.F("")), 200);
			connector.setProperty(unnamed.A.F(""), maxThreads+"");
		}

		if(isSecurePort) {
			// The default keystore provider depends on PlatformUtils.isKnownPlatform(), and the
			// provider property is set only when the value differs from the compared one.
			String keystoreProvider = System.getProperty("",(PlatformUtils.isKnownPlatform() ? unnamed.A.F("") : unnamed.A.F("")));

			// The first descriptor's name and path feed connector properties and, when not already
			// set, matching system properties below.
			String keyAlias = keyStoreEntry.getName();
			String keyStoreLoc = keyStoreEntry.getPath();

			connector.setProperty(unnamed.A.F(""), "TLS");
			if(!keystoreProvider.equals(unnamed.A.F("")))
				connector.setProperty(unnamed.A.F(""), keystoreProvider);
			connector.setProperty(unnamed.A.F(""), keyStoreFile.getAbsolutePath());
			connector.setProperty(unnamed.A.F(""), keyAlias);
			connector.setProperty(unnamed.A.F(""), keyStoreLoc);
			connector.setProperty(unnamed.A.F(""), "");
			connector.setProperty(unnamed.A.F(""), unnamed.A.F(""));

			PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("") + keystoreProvider);

			// System properties already present at launch win over the keystore entry's values,
			// and they are only logged at debug level.
			if (System.getProperty(unnamed.A.F("")) == null && keyStoreFile != null) {
				System.setProperty(unnamed.A.F(""), keyStoreFile.getPath());
				PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("") + keyStoreFile.getPath());
			} else
				PerfLog.log3(PerfLog.DEBUG, this, unnamed.A.F("") + System.getProperty(unnamed.A.F("")));

			if (System.getProperty(unnamed.A.F("")) == null)
				System.setProperty(unnamed.A.F(""), keyAlias);
			else
				PerfLog.log3(PerfLog.DEBUG, this, unnamed.A.F("") + System.getProperty(unnamed.A.F("")));


			if (System.getProperty(unnamed.A.F("")) == null) {
				System.setProperty(unnamed.A.F(""), keyStoreLoc);
				PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("") + keyStoreLoc);
			} else
				PerfLog.log3(PerfLog.DEBUG, this, unnamed.A.F("") + System.getProperty(unnamed.A.F("")));


			String scheme = keyStoreEntry.getEncoding();
			if (scheme == null)
				scheme = "";
			if (scheme.length() == 0) {
				scheme = unnamed.A.F("");
				scheme = unnamed.A.F("");
				scheme = unnamed.A.F("");
			}
			// A null encoding is treated as empty and replaced by a default, and the result is
			// applied unless it equals the compared value.
			if (!scheme.equalsIgnoreCase(unnamed.A.F("")))
				connector.setProperty(unnamed.A.F(""), scheme);


			// A cipher list is applied only when the property is non-empty.
			String ciphersuite = System.getProperty(unnamed.A.F(""), "");
			if (ciphersuite.length()>0) {
				connector.setProperty(unnamed.A.F(""), ciphersuite);
			}

			connector.setScheme(unnamed.A.F(""));
			// Adds the certificates of further hosts, if any
			if (descriptors != null) {
				// Iteration starts at index 1 because entry 0 already configured this connector's
				// default certificate. Each further descriptor gets its own SSLHostConfig with one
				// RSA certificate: description as keystore file, used as given rather than
				// resolved against the base directory; name as password; path as keystore type;
				// and docBase, when present, as host name.
				for (int i=1; i<descriptors.size(); i++) {
					AppDescriptor descriptor = descriptors.get(i);
					SSLHostConfig tls = new SSLHostConfig();
					SSLHostConfigCertificate cert = new SSLHostConfigCertificate(tls, SSLHostConfigCertificate.Type.RSA);
					cert.setCertificateKeystoreFile(descriptor.getDescription());
					cert.setCertificateKeystorePassword(descriptor.getName());
					cert.setCertificateKeystoreType(descriptor.getPath());
					if (descriptor.getDocBase() != null)
						tls.setHostName(descriptor.getDocBase());
					tls.addCertificate(cert);
					connector.addSslHostConfig(tls);
				}
			}
		}

		// The executor and utility settings are passed to the connector only when their system
		// properties are set.
		if (System.getProperty(unnamed.A.F("")) != null) {
			String executor = System.getProperty(unnamed.A.F(""));

			connector.setProperty(unnamed.A.F(""), executor);
		}

		if (System.getProperty(unnamed.A.F("")) != null) {
			String utility = System.getProperty(unnamed.A.F(""));

			connector.setProperty(unnamed.A.F(""), utility);
		}

		return connector;
	}


	public void awaitShutdown() {
		// Blocks the calling thread inside Tomcat's Server.await until it returns, normally on
		// shutdown, and needs start to have run first.
		tomcat.getServer().await();
	}

	/**
	 * Tries up to 200 random ports between 1024 and 40000.
	 *
	 * @return a free port, or -1 if none was found
	 */
	protected int findFreePort() {
		// Tries up to 200 random candidates from FileUtils2.randomInt(1024, 40000) and returns the
		// first one that nothing is listening on.
		int attempts = 200;
		int randomPort = FileUtils2.randomInt(1024, 40000);
		for (int i=0; i< attempts; i++) {
			if (!isPortOpen(null, randomPort)) {
				return randomPort;
			}
			randomPort = FileUtils2.randomInt(1024, 40000);
		}
		return -1;
	}

	private void addPlainConnector(int timeout) {
		Connector connector = null;
		try {
			// Adds one more connector to the service, using the argument as its port.
			connector = new Connector(unnamed.A.F(""));
		} catch (Exception e) {
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
		}
		connector.setPort(timeout);
		tomcat.getService().addConnector(connector);		
	}

}
