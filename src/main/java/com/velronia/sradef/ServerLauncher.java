/*
 * Boots and supervises the embedded web server. main installs libraries, initializes runtime
 * settings and gets the singleton. It then copies files into the webapps base, runs startup tasks
 * and handler installation, and starts the server with retries. After that it creates the database
 * schema and registers a shutdown hook that runs shutdown tasks, scheduled tasks and stop before
 * closing the log. The singleton holds the current EmbeddedServer and a lazily created
 * ServerConfig, whose anonymous implementation reads settings, AppConfig and system properties on
 * every call. start and runAfterDelay restart the server by stopping it, sleeping, then running
 * the retry sequence again.
 */
package com.velronia.sradef;

import com.velronia.wefmanager.catalog.SessionUserProvider;
import com.velronia.wefmanager.license.AutoRenewTrigger;
import com.velronia.wefmanager.remote.RemoteServer;
import com.velronia.util.FileUtils2;
import com.velronia.errors.CodedException;
import com.velronia.util.NetworkUtils;
import com.velronia.util.SettingsFile;
import com.velronia.fileops.FileOpsTool;
import com.velronia.license.log.PerfLog;
import com.velronia.tasks.TaskScheduler;
import com.velronia.server.AppDescriptor;
import com.velronia.server.EmbeddedServer;
import com.velronia.server.ServerConfig;
import com.velronia.sradef.build.BuildLauncher;
import com.velronia.sradef.build.SchemaUpgrader;
import com.velronia.sradef.build.ShutdownManager;
import com.velronia.sradef.build.SslCertStore;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.filter.RequestFilter;
import com.velronia.sradef.model.RequestState;
import com.velronia.sradef.records.DerbyServerManager;
import com.velronia.sradef.template.TemplateManager;
import com.velronia.sradef.auth.PageDispatcher;
import com.velronia.ajaxfe.log.RequestLogger;
import com.velronia.sradef.build.RequestHandlerHolder;
import com.velronia.sradef.config.UserManager;
import com.velronia.sradef.resource.ResourceRouter;
import com.velronia.wefmanager.cache.ActiveDirectoryAuthDelegate;
import com.velronia.wefmanager.cache.FileActionNotifier;
import com.velronia.wefmanager.cache.LoginAlertFilter;
import com.velronia.wefmanager.cache.RequestHistory;
import com.velronia.wefmanager.cache.SessionCleanupListener;
import com.velronia.wefmanager.cache.TriggerManager;
import com.velronia.wefmanager.servlets.ServletRegistrar;
import com.velronia.wefmanager.webdav.WebResourceCreator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

import unnamed.StringDecoder;

public class ServerLauncher {
	
	/**
	 * Shared by getInstance and runStandalone. runStandalone replaces it with an instance from the
	 * boolean constructor, which does not touch ShutdownManager.
	 */
	private static ServerLauncher instance = null;
	private static final String EMPTY = "";
	/**
	 * Reassigned on every tryStartServer attempt, so after retries it refers to the last server
	 * created. stop and runAfterDelay act on that object.
	 */
	private EmbeddedServer server;
	/**
	 * Null until setConfig or the first getConfig call. After that the same object is passed to
	 * every server built by later attempts.
	 */
	private ServerConfig config;

	/**
	 * Reads the plain, SSL and shutdown ports from SettingsStore, with 0 passed as the getInt
	 * default. Returns true only when server.start completes without a CodedException.
	 */
	private boolean tryStartServer() {

		int port = SettingsStore.getInstance().getInt("", 0);
		int sslPort = SettingsStore.getInstance().getInt("", 0);
		int shutdownPort = SettingsStore.getInstance().getInt("", 0);
		// Without any configured port, fall back to the port given as a system property
		if (port <= 0 && sslPort <= 0 && shutdownPort <= 0 && System.getProperty(StringDecoder.decode("")) != null) {
			port = FileUtils2.parseInt(System.getProperty(StringDecoder.decode("")), 0);
		}
		String portDescription = StringDecoder.decode("");
		// Builds the port text for the log. If both ports are set, e.g. 8080 and 8443, the result
		// is 8080, a decoded separator, then 8443. Otherwise it uses whichever port is positive,
		// checking SSL first. If neither is positive, the decoded initial text stays.
		if (port > 0 && sslPort > 0) {
			portDescription = port + StringDecoder.decode("") + sslPort;
		}
		else if (sslPort > 0) {
			portDescription = sslPort + EMPTY;
		}
		else if (port > 0) {
			portDescription = port + EMPTY;
		}
		PerfLog.log3(PerfLog.INFO, this, new StringBuilder().append(StringDecoder.decode("")).append(portDescription).toString());

        // Creates a fresh EmbeddedServer per attempt from the shared config, then logs and applies
        // the app base resolved with true.
        server = new EmbeddedServer(getConfig());
        String appBase = AppConfig.getInstance().getAppBase(true);
        PerfLog.log3(PerfLog.DEBUG, this, new StringBuilder().append(StringDecoder.decode("")).append(appBase).toString());
        server.setAppBase(appBase);
        
        try {
        	String address = SettingsStore.getInstance().getString("", EMPTY);
        	// A configured bind address that NetworkUtils does not report as local is cleared, and
        	// a warning is logged.
        	if (address != null && address.trim().length() > 0 && !NetworkUtils.isLocalAddress(address)) {
        		// log warning
        		address = EMPTY;
        		PerfLog.log3(PerfLog.WARN, this, EMPTY);
        	}
        	
        	// The address is also cleared when no port is configured and the system property
        	// equals the decoded value. The lookup supplies a default, so equals is never called
        	// on null.
        	if (port <= 0 && sslPort <= 0 && shutdownPort <= 0 && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
        		address = EMPTY;
        	}
        	
        	// ================== Launch the underlying server! ========================
			server.start(address, port, sslPort, shutdownPort);
			return true;
			
		} catch (CodedException e) {
			// Only CodedException counts as a failed attempt here, and it is not logged; other
			// exceptions propagate out of startWithRetries.
			return false;
		}
	}
	/**
	 * Does nothing when no server was ever created. Any Throwable from stop is logged instead of
	 * rethrown, so the shutdown hook goes on to PerfLog.shutdown.
	 */
	public void stop() {
		if (server != null) {
	        try {
				server.stop();
			} catch (Throwable e) {
				PerfLog.log3(PerfLog.ERROR, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());
			}
		}
	}
	private static void copyFiles() {
		// Copies a folder into the configured apps base, if one has been specified.
		String appsBase = AppConfig.getInstance().getWebappsBase();
		if (!appsBase.isEmpty()) {
			File fileAppsBase = new File(appsBase);
			if (!fileAppsBase.exists()) {
				fileAppsBase.mkdirs();
			}
			// mkdirs can fail without throwing, so existence is checked again; if the base is
			// still missing, a warning naming it is logged.
			if (fileAppsBase.exists()) {
				File fileSrcFolder = new File("");
				if (fileSrcFolder.isDirectory() && fileSrcFolder.exists()) {
					File fileDstFolder = new File(appsBase, "");
					if (!fileDstFolder.exists()) {
						fileDstFolder.mkdirs();
					}
					try {
						// The returned count decides the logging. A count of 0 returns silently,
						// while a count of 12, for example, logs 12 with the destination's
						// absolute path. An IOException is logged with that path and its message.
						int nFiles = FileUtils2.copyFolder(fileSrcFolder, fileDstFolder, null, false);
						if (nFiles == 0) {
							return;
						}
						PerfLog.log3(PerfLog.INFO, "", new StringBuilder().append(nFiles).append(StringDecoder.decode("")).append(fileDstFolder.getAbsolutePath()).toString());
					} catch (IOException e) {
						PerfLog.log3(PerfLog.ERROR, "", new StringBuilder().append(StringDecoder.decode("")).append(fileDstFolder.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
					}
				}				
			}
			else {
				PerfLog.log3(PerfLog.WARN, "", new StringBuilder().append(StringDecoder.decode("")).append(appsBase).toString());
			}
		}		
	}
	/**
	 * Only servers created after this call see the new config, because tryStartServer reads it
	 * when constructing each EmbeddedServer.
	 */
	public void setConfig(ServerConfig _ServerConfig) {
		this.config = _ServerConfig;
	}
	private ServerConfig getConfig() {
		if (this.config == null) {
        	this.config = createConfig();
        }
        return this.config;
	}
	/**
	 * Runs AppConfig's startup tasks in list order on the calling thread, then registers servlets,
	 * installs handlers and registers the agent. An exception from any task propagates and skips
	 * every later step.
	 */
	private void runStartupTasks() {
		// Run startup tasks
        List<Runnable> startupTasks = AppConfig.getInstance().getStartupTasks();
        for (int index=0; index<startupTasks.size(); index++) {
        	Runnable task = startupTasks.get(index);
        	task.run();
        }
        new ServletRegistrar().registerServlets();
        installHandlers();
        registerAgent();
	}
	/**
	 * Creates the file manager's listeners and handlers; each registers itself, or is handed to its holder.
	 * (cache.DeferredStarter is left out: its constructor reads a system property of an empty name and throws.)
	 */
	private void installHandlers() {
		// These getInstance calls are made only to create the singletons; the returned objects are
		// discarded.
		SessionCleanupListener.getInstance();
		FileActionNotifier.getInstance();
		TriggerManager.getInstance();
		RequestLogger.getInstance().setListener(RequestHistory.getInstance());
		RequestLogger.getInstance().setResolver(new SessionUserProvider());
		RequestHandlerHolder.getInstance().setHandler(new LoginAlertFilter());
		// The same delegate acts as UserManager's external authenticator and as one of its
		// listeners, so user events reach the object that performs authentication.
		ActiveDirectoryAuthDelegate directory = new ActiveDirectoryAuthDelegate();
		UserManager.getInstance().setExternalAuth(directory);
		UserManager.getInstance().addListener(directory);
		ResourceRouter.getInstance().setResolver(new WebResourceCreator());
		// the accelerated-transfer server whose port AcceleratedProtocolServlet hands to clients, and the daily licence renewal task
		RemoteServer.getInstance().start();
		AutoRenewTrigger.getInstance();
	}
	/**
	 * Stops the current server and sleeps for the given time; an interrupt ends the sleep early
	 * and is swallowed. It then returns the result of the full retry sequence. A CodedException
	 * from stop is logged and the method returns true without retrying.
	 */
	public boolean runAfterDelay(long millis) {
		try {
			server.stop();
			PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(""));
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
			}
			
			return startWithRetries();
		} catch (CodedException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			return true;
		}
	}
	/**
	 * Proceeds only when a system property, read with a decoded default, equals an expected value
	 * ignoring case. The agent id comes from another property with a FileUtils2-resolved default,
	 * and the timeout is parsed through FileUtils2.parseInt with 2. Both go into a RequestState
	 * registered with PageDispatcher. Any Throwable is logged with its class name and message, so
	 * startup continues.
	 */
	private void registerAgent() {
		try {
			if (!System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
				return;
			}
			
			String agentId = System.getProperty(StringDecoder.decode(""), FileUtils2.resolveValue(StringDecoder.decode("")));
			int serverTimeout = FileUtils2.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 2);
			RequestState request = new RequestState();
			request.setName(agentId);
			request.setCount(serverTimeout);
			request.setCaption(EMPTY);
			PageDispatcher.getInstance().register(request);
		}
		catch (Throwable e) {
			PerfLog.log3(PerfLog.ERROR, this, new StringBuilder().append(StringDecoder.decode("")).append(e.getClass().getName()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
		
	}
	/**
	 * Lazily creates the shared instance with the no-argument constructor, which initializes
	 * ShutdownManager.
	 */
	public static ServerLauncher getInstance() {
		if (instance == null) {
			instance = new ServerLauncher();
		}
		return instance;
	}
	
	// ================ Initialize the runtime configuration =========================
	protected static void initRuntime() {
		SettingsFile settingsFile = new SettingsFile();
		settingsFile.initialize();
		settingsFile.registerListener();
	}
	
	/**
	 * Acts only when both system properties are set. Each copyFile call happens only when the file
	 * given as its first argument does not exist yet. A failure prints that path to standard
	 * output rather than throwing. The fileTarget2 directory is created before its copy is
	 * attempted.
	 */
	private static void installLibraries() {
		String workingFolder = System.getProperty(StringDecoder.decode(""));
		String javaExec = System.getProperty(StringDecoder.decode(""));
		if (workingFolder != null && javaExec != null) {
			File tmp = new File(System.getProperty(StringDecoder.decode("")));
			File tmpJarSet = new File(tmp, StringDecoder.decode(""));
			File fileTarget = new File(tmp, StringDecoder.decode(""));
			File tmpJarSet2 = new File(tmp, StringDecoder.decode(""));
			File fileTarget2 = new File(StringDecoder.decode(""));
			
			if (!fileTarget.exists()) {
				if (!FileOpsTool.createFileOps().copyFile(fileTarget, tmpJarSet)) {
					System.out.println(new StringBuilder(StringDecoder.decode("")).append(fileTarget).toString());
				}
			}
			if (!fileTarget2.exists()) {
				fileTarget2.mkdirs();
			}
			if (!tmpJarSet2.exists()) {
				if (!FileOpsTool.createFileOps().copyFile(tmpJarSet2, fileTarget2)) {
					System.out.println(new StringBuilder(StringDecoder.decode("")).append(tmpJarSet2).toString());
				}
			}
		}
	}
	/**
	 * The return value of startWithRetries is ignored, so main goes on to schema creation even
	 * after all attempts fail. A schema failure is only logged. The shutdown hook is registered
	 * last, so an exit during earlier steps skips the shutdown tasks.
	 */
	public static void main(String[] args) {
		
		installLibraries();
		
		// ================ Initialize the runtime configuration =========================
		ServerLauncher.initRuntime();
		ServerLauncher instance = ServerLauncher.getInstance();
		
		PerfLog.log3(PerfLog.INFO, EMPTY, StringDecoder.decode(""));
		DerbyServerManager.getInstance();
		
		PerfLog.log3(PerfLog.INFO, EMPTY, new StringBuilder().append(StringDecoder.decode("")).append(new File(StringDecoder.decode("")).getAbsoluteFile().getParent()).toString());

		ServerLauncher.copyFiles();
		
		PageDispatcher.getInstance();
		
		// ================= Run startup tasks ========================
		instance.runStartupTasks();
		
		// ================= Start the server ========================
		instance.startWithRetries();
		
		// ================= Setup the database schema ========================
		SchemaUpgrader schemaUpgrader = new SchemaUpgrader();
		try {
			schemaUpgrader.createSchema();
		} catch (CodedException e) {
			PerfLog.log2(PerfLog.ERROR, instance, new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString(), e);
		}
		
		// ============== Release resources on shutdown ==================
		instance.registerShutdownHook();

		// TemplateManager is created only when AppConfig enables it; both branches log which way
		// was taken.
		if (AppConfig.getInstance().isTemplateManagerEnabled()) {
			PerfLog.log3(PerfLog.INFO, instance, StringDecoder.decode(""));
			TemplateManager.getInstance();
		} else {
			PerfLog.log3(PerfLog.INFO, instance, StringDecoder.decode(""));
		}
		
		System.out.println(StringDecoder.decode(""));
	}
	/**
	 * Restarts after a fixed 10000 ms pause by delegating to runAfterDelay.
	 */
	public boolean start() {
		return runAfterDelay(10000);
	}
	
	/**
	 * Unlike the no-argument constructor, this one does not initialize ShutdownManager.
	 */
	public ServerLauncher(boolean lightLog) {
		// do nothing
	}
	/**
	 * Replaces the shared instance and follows a shorter path than main, with no library install,
	 * runtime init, file copy, schema setup or shutdown hook. It exits with status 1 only when
	 * every start attempt fails and a system property equals a decoded value. Otherwise a failed
	 * start just returns.
	 */
	public static void runStandalone(String[] args) {
		instance = new ServerLauncher(true);
    	PageDispatcher.getInstance();
		instance.runStartupTasks();
		if (!instance.startWithRetries() && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			PerfLog.log3(PerfLog.FATAL, EMPTY, StringDecoder.decode(""));
			System.exit(1);
		}
	}
	public ServerLauncher() {
		ShutdownManager.getInstance();
	}
	/**
	 * Makes up to five attempts and sleeps 5000 ms after every failure, including the last. A
	 * total failure therefore spends 25 s sleeping before the error is logged with a setting value
	 * and false is returned. Interrupts during the sleep are swallowed.
	 */
	public boolean startWithRetries() {
		int retryCount = 5;
		
		for (int index=0; index<retryCount; index++) {
			if (tryStartServer()) {
				return true;
			}
			PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode(""));
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
		}
		PerfLog.log3(PerfLog.ERROR, this, new StringBuilder().append(StringDecoder.decode("")).append(SettingsStore.getInstance().getSetting(EMPTY)).toString());
		return false;
	}
	private void registerShutdownHook() {
		// Runs shutdown tasks in order, then the scheduler's tasks with true, then stop. An
		// exception in any of these skips the rest and is printed. PerfLog is still shut down, and
		// a pending BuildLauncher script runs after logging has closed.
		Thread runnable = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
			        // call shutdown tasks
			        List<Runnable> shutdownTasks = AppConfig.getInstance().getShutdownTasks();
			        for (int index=0; index<shutdownTasks.size(); index++) {
			        	Runnable task = shutdownTasks.get(index);
			        	task.run();
			        }
			        
			        TaskScheduler.getInstance().runTasks(true);
			        
					stop();
				} catch (Exception e) {
					System.out.println(new StringBuilder().append(StringDecoder.decode("")).append(e.getMessage()).toString());
				}
				PerfLog.shutdown();
				if (BuildLauncher.pending) {
			        BuildLauncher.runScript();
				}
			}
		});
		PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode(""));
		Runtime.getRuntime().addShutdownHook(runnable);
		PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode(""));
	}
	/**
	 * Each getter reads its source on every call instead of capturing values at creation, so later
	 * setting changes show up on the next read.
	 */
	private ServerConfig createConfig() {
		return new ServerConfig() {
			
			@Override
			public String getDefaultWebXml() {
				return AppConfig.getInstance().getDefaultWebXml();
			}
			@Override
			public int getTimeout() {
				// Returns the configured value, with 6061 as the getInt default, only when the
				// flag setting is true; otherwise it returns 0.
				if (SettingsStore.getInstance().getBoolean(StringDecoder.decode(""))) {
					return SettingsStore.getInstance().getInt(StringDecoder.decode(""), 6061);
				}
				else {
					return 0;
				}
			}
			@Override
			public String getBaseDir() {
				return new File(new StringBuilder().append(AppConfig.getInstance().getAppBase(true)).append(StringDecoder.decode(""))
						.toString()).getAbsolutePath();
			}
			@Override
			public int getPort() {
				// 43222 is the default passed to getInt.
				return SettingsStore.getInstance().getInt(StringDecoder.decode(""), 43222);
			}
			@Override
			public List<AppDescriptor> getAppDescriptors() {
				 // Builds a single descriptor backed by system properties, then passes the list to
				 // SslCertStore.exportTo before returning it.
				 List<AppDescriptor> nameSpaces = new ArrayList<AppDescriptor>();
				 nameSpaces.add(new AppDescriptor() {
					@Override
					public String getPath() {
						return System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
					}
					@Override
					public String getDocBase() {
						return null;
					}
					@Override
					public String getEncoding() {
						return System.getProperty(StringDecoder.decode(""), EMPTY);
					}
					@Override
					public String getName() {
						return System.getProperty(StringDecoder.decode(""), EMPTY);
					}
					@Override
					public String getDescription() {
						return System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
					}
				 });
	        	 SslCertStore.getInstance().exportTo(nameSpaces);    			 
	        	 return nameSpaces;
			}
			@Override
			public Filter getFilter() {
				// Creates a new RequestFilter on every call.
				return new RequestFilter();
			}
			@Override
			public boolean isEnabled() {
				return SettingsStore.getInstance().getBoolean(StringDecoder.decode(""));
			}			
		};

	}
}
