/*
 * Holds the application's settings in one lazily created instance. Its private constructor reads
 * an XML file, located from the path getHomeDir builds, through the XmlReader helpers the class
 * extends. Scalar values go into fields that the getters return, and several getters swap a blank
 * or zero value for a default when read. Two child lists become DisplayOption entries whose
 * captions name classes that getStartupTasks and getShutdownTasks create by reflection. Path
 * methods combine an environment variable, system properties and fixed segments, so their results
 * follow those properties on every call. The remaining methods are aliases that delegate or return
 * fixed empty, zero or false values.
 */
package com.velronia.sradef.config;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlReader;
import com.velronia.sradef.build.UpdateTask;
import com.velronia.sradef.model.DisplayOption;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class AppConfig extends XmlReader
{
    private String javaPath;

    /**
     * Set once by getInstance on its first call; every later call returns the same object.
     */
    private static AppConfig instance = null;

    private String tempDir;

    private boolean secure;

    private String hostName;

    private String baseUrl;

    private boolean proxyEnabled;

    private String logFile;

    private static final String EMPTY = "";

    public static final int MODE_SERVER = 2;

    public static final int MODE_CLIENT = 1;

    /**
     * Filled only by loadConfig, one entry per child element; each caption holds a class name that
     * instantiate later loads.
     */
    private List<DisplayOption> startupEntries = new ArrayList<DisplayOption>(10);

    private int port;

    private boolean autoStart;

    private String displayName;

    private String configFile;

    private String installDir;

    private boolean debug;

    private String dataDir;

    private String userName;

    private String contactEmail;

    private boolean useSsl;

    private boolean hasBackup;

    private String timeZone;

    private String version;

    private String serverName;

    /**
     * Filled only by loadConfig; every shutdown entry is stored with visible set to false.
     */
    private List<DisplayOption> shutdownEntries = new ArrayList<DisplayOption>(10);

    private int threadCount;

    private String product;

    private String instanceName;

    public String getDataDir()
    {
        return dataDir;
    }

    public String getConfigFile()
    {
        return configFile;
    }

    /**
     * Builds new Runnable instances on each call, so callers don't share task objects between
     * calls; the decoded text only labels log messages.
     */
    public List<Runnable> getStartupTasks()
    {
        return instantiate(this.startupEntries, StringDecoder.decode(""));
    }

    /**
     * Returns the data directory combined with the description of the current build.
     */
    public String getDataDirKey()
    {
        return dataDir + StringDecoder.decode("") + UpdateTask.getInstance().describe();
    }

    private AppConfig()
    {
        // The boolean result is ignored. When the file is missing, fails validation or throws
        // partway, the fields keep their Java defaults (null, 0, false) or whatever was read
        // before the failure.
        loadConfig();
    }

    public String getVersion()
    {
        return version;
    }

    /**
     * Returns resolveHomeDir(flag) followed by three fixed segments, each with a file separator
     * before it and one after the last.
     */
    public String buildClassPath(boolean includeExternalPaths)
    {
        String sep = FileUtils2.FILE_SEPARATOR;
        StringBuilder sb = new StringBuilder(resolveHomeDir(includeExternalPaths));
        sb.append(sep + StringDecoder.decode("") + sep + StringDecoder.decode("") + sep + StringDecoder.decode("") + sep);
        return sb.toString();
    }

    public String getServerName()
    {
        // A null or whitespace-only name yields a fixed fallback text, but the field itself is
        // left unchanged.
        if (this.serverName == null || this.serverName.trim().length() == 0)
            return StringDecoder.decode("");
        else
            return this.serverName;
    }

    public boolean isUseSsl()
    {
        return useSsl;
    }

    /**
     * Resolves home folder
     * 
     * @param includeExternalPaths - if false, a fixed value is returned
     * @return the name of the home folder
     */
    public String resolveHomeDir(boolean includeExternalPaths)
    {
        // With the flag false, the result is a fixed text and no property or environment value is
        // consulted.
        if (includeExternalPaths)
        {
            // When a system property (read with a fixed default) equals a fixed text, the base
            // directory is skipped and the empty production folder takes the second branch below.
            String sProductionFolder = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))
                    .equals(StringDecoder.decode("")) ? "" : resolveBaseDir();
            if (sProductionFolder != null && sProductionFolder.length() > 0)
            {
                // A system property can override the result; its default is the production folder
                // plus a fixed suffix.
                return System.getProperty(StringDecoder.decode(""), sProductionFolder + StringDecoder.decode(""));
            }
            else
            {
                // With no production folder, the default comes from another system property plus a
                // fixed suffix, and a first system property can still override it.
                return System.getProperty(StringDecoder.decode(""), System.getProperty(StringDecoder.decode("")) + StringDecoder.decode(""));
            }

        }
        else
        {
            return StringDecoder.decode("");
        }
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public String getLogFile()
    {
        // A null or whitespace-only value is replaced in the field itself, so later calls and
        // getUrlPath see the replacement.
        if (this.logFile == null || this.logFile.trim().length() == 0)
            this.logFile = EMPTY;

        return logFile;
    }

    public String getProduct()
    {
        return product;
    }

    public String getInstallDir()
    {
        return installDir;
    }

    public List<Runnable> getShutdownTasks()
    {
        return instantiate(this.shutdownEntries, StringDecoder.decode(""));
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDataDir(String d)
    {
        dataDir = d;
    }

    public String getConfigDir()
    {
        // The directory is the part up to and including the last '/'. For "/etc/app/site.xml",
        // lastIndexOf gives 8 and the result is "/etc/app/". A slash at index 0, or no slash at
        // all, yields EMPTY. Backslashes are not treated as separators.
        if (this.configFile == null)
            return EMPTY;

        int x = this.configFile.lastIndexOf('/');
        if (x > 0)
            return this.configFile.substring(0, x + 1);
        else
            return EMPTY;
    }

    // Get home folder
    public String getHomeDir()
    {
        // Recomputed on every call from resolveBaseDir, so a change to the environment or system
        // property moves the home directory and the file loadConfig and MailConfig read.
        return resolveBaseDir() + EMPTY + FileUtils2.FILE_SEPARATOR;
    }

    public int getPort()
    {
        // Stores the default back into the field, so a port left at 0 by a failed load reads as
        // 4401 from here on.
        if (this.port == 0)
            this.port = 4401;
        return port;
    }

    public boolean hasBackup()
    {
        return hasBackup;
    }

    public String getUserName()
    {
        if (this.userName == null || this.userName.trim().length() == 0)
            return StringDecoder.decode("");
        else
            return userName;
    }

    public String getUrlPath()
    {
        // Reads the port field directly rather than calling getPort. A port still at 0 (never
        // fetched through getPort) therefore takes the second branch, which adds no port number.
        if (this.port > 0)
            return this.getLogFile() + StringDecoder.decode("") + port + "" + this.getTimeZone() + StringDecoder.decode("");
        else
            return this.getLogFile() + EMPTY + this.getTimeZone() + StringDecoder.decode("");
    }

    public static AppConfig getInstance()
    {
        // Created on first use; the constructor's loadConfig runs at that moment, not at class
        // load.
        if (instance == null)
        {
            instance = new AppConfig();
        }

        return instance;
    }

    /**
     * Walks the list in order and keeps only objects that implement Runnable. The result can be
     * shorter than the list: a missing class, a failed construction or a non-Runnable is logged
     * under the fromPNode label and skipped.
     */
    private List<Runnable> instantiate(List<DisplayOption> list, String fromPNode)
    {
        List<Runnable> tasks = new ArrayList<Runnable>(list.size());

        for (int i = 0; i < list.size(); i++)
        {
            DisplayOption option = list.get(i);
            Object obj = null;
            try
            {
                // Requires a public no-argument constructor on the named class; a new object is
                // created on every call.
                obj = Class.forName(option.getCaption()).newInstance();
                if (obj instanceof Runnable)
                {
                    tasks.add((Runnable) obj);
                }
                else
                {
                    PerfLog.log3(PerfLog.ERROR, this, fromPNode + StringDecoder.decode("") + option.getCaption() + StringDecoder.decode(""));
                }

            }
            catch (ClassNotFoundException ce)
            {
                // A class name that cannot be found is logged and the loop continues with the next
                // entry.
                PerfLog.log3(PerfLog.ERROR, this, fromPNode + StringDecoder.decode("") + option.getCaption());
            }
            catch (Exception ce)
            {
                // Any other failure, such as an abstract class or an inaccessible constructor, is
                // logged with the exception message and skipped.
                PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + fromPNode + StringDecoder.decode("") + option.getCaption() + StringDecoder.decode("") + ce.getMessage());
            }
        }

        return tasks;
    }

    public String getTimeZone()
    {
        if (this.timeZone == null || this.timeZone.trim().length() == 0)
            this.timeZone = EMPTY;

        return timeZone;
    }

    public String resolveBaseDir()
    {
        // Starts from an environment variable and falls back to EMPTY when it is unset.
        String baseDir = System.getenv(StringDecoder.decode(""));
        if (baseDir == null)
            baseDir = EMPTY;

        // A system property of a fixed name takes precedence, with the environment value as its
        // default.
        baseDir = System.getProperty(StringDecoder.decode(""), baseDir);

        // An empty base is returned unchanged, so callers such as getHomeDir end up with just a
        // separator.
        if (baseDir.isEmpty())
            return baseDir;

        // A file separator is appended only when the value ends with neither of the two suffixes
        // checked here.
        if (!baseDir.endsWith(EMPTY) && !baseDir.endsWith(StringDecoder.decode("")))
            return baseDir + FileUtils2.FILE_SEPARATOR;

        return baseDir;
    }

    public String getTempDir()
    {
        return tempDir;
    }

    public boolean isSecure()
    {
        return secure;
    }

    public int getThreadCount()
    {
        // Like getPort, stores the default back into the field, so a count of 0 becomes 2 from
        // here on.
        if (this.threadCount == 0)
            this.threadCount = 2;

        return threadCount;
    }

    public String getHostName()
    {
        return hostName;
    }

    public boolean isDebug()
    {
        return debug;
    }

    public File getConfigFolder()
    {
        // Uses the same property test as resolveHomeDir. When it matches, the base is empty and
        // the folder is a fixed path on its own; otherwise it is a fixed child of resolveBaseDir.
        String baseDir = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))
                .equals(StringDecoder.decode("")) ? "" : resolveBaseDir();

        if (baseDir.isEmpty())
            return new File(StringDecoder.decode(""));
        else
            return new File(baseDir, StringDecoder.decode(""));
    }

    public String buildBaseUrl(HttpServletRequest req)
    {
        // Returns "" whenever a system property (default "") equals a fixed text, and the request
        // is not examined in that case.
        String baseDir = System.getProperty(StringDecoder.decode(""), "");
        if (baseDir.equals(StringDecoder.decode("")))
            return "";

        // The prefix is chosen by req.isSecure(), and a header value from the request is appended
        // after it; a missing header becomes the text "null" through string concatenation.
        String origin = (req.isSecure() ? StringDecoder.decode("") : StringDecoder.decode("")) + StringDecoder.decode("") + req.getHeader(StringDecoder.decode("")) + EMPTY;
        return StringDecoder.decode("") + origin + StringDecoder.decode("");
    }

    private boolean loadConfig()
    {
        // Reads settings from the path getHomeDir builds. It returns false when that file is
        // missing, fails validateFile, or any step throws; otherwise it returns true.
        String file = getHomeDir() + EMPTY;

        // A missing file ends the load before any field is touched.
        if (!new File(file).exists())
            return false;

        // Load settings from the file
        if (validateFile(file))
        {
            try
            {
                dataDir = readText(StringDecoder.decode(""));
                displayName = readValue(StringDecoder.decode(""), "");
                // True whenever the text read for that element is non-empty, whatever its content.
                hasBackup = !(readText(StringDecoder.decode("")).equals(""));
                javaPath = readText(StringDecoder.decode(""));
                instanceName = readText(StringDecoder.decode(""));
                userName = readText(StringDecoder.decode(""));
                // The 4401 and 2 passed to readInt match the fallbacks that getPort and
                // getThreadCount apply to a zero value.
                port = readInt(StringDecoder.decode(""), 4401);
                timeZone = readText(StringDecoder.decode(""));
                contactEmail = readText(StringDecoder.decode(""));
                logFile = readText(StringDecoder.decode(""));
                serverName = readText(StringDecoder.decode(""));
                threadCount = readInt(StringDecoder.decode(""), 2);
                // Each of these flags is true only when the element text equals a fixed text
                // exactly; any other value, including a different letter case, gives false.
                debug = readText(StringDecoder.decode("")).equals(StringDecoder.decode(""));
                product = readValue(StringDecoder.decode(""), StringDecoder.decode(""));
                installDir = readText(StringDecoder.decode(""));
                configFile = readText(StringDecoder.decode(""));
                tempDir = readText(StringDecoder.decode(""));
                baseUrl = readText(StringDecoder.decode(""));
                secure = readText(StringDecoder.decode("")).equals(StringDecoder.decode(""));
                useSsl = readText(StringDecoder.decode("")).equals(StringDecoder.decode(""));
                proxyEnabled = readText(StringDecoder.decode("")).equals(StringDecoder.decode(""));
                autoStart = readText(StringDecoder.decode("")).equals(StringDecoder.decode(""));
                hostName = readText(StringDecoder.decode(""));
                version = readText(StringDecoder.decode(""));

                // If findNode returns null, the call on the next line throws, and the catch below
                // turns that into a false result with the scalar fields already set.
                Node node = findNode(StringDecoder.decode(""), 3);
                NodeList nl = node.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++)
                {
                    Node cn = nl.item(i);
                    // Only element children count, so whitespace text nodes and comments between
                    // them are skipped.
                    if (cn.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element ce = (Element) cn;
                        DisplayOption option = new DisplayOption();
                        option.setCaption(ce.getAttribute(""));
                        // The visible flag is set only when this attribute is present and equals a
                        // fixed text, ignoring case; otherwise it is false.
                        if (ce.hasAttribute(StringDecoder.decode("")))
                        {
                            option.setVisible(ce.getAttribute(StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
                        }
                        else
                        {
                            option.setVisible(false);
                        }
                        // Entries are appended, never cleared, so the lists grow with each run of
                        // this method.
                        this.startupEntries.add(option);
                    }
                }

                // The shutdown list is read the same way, but its entries carry only a caption.
                node = findNode(StringDecoder.decode(""), 3);
                nl = node.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++)
                {
                    Node cn = nl.item(i);
                    if (cn.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element ce = (Element) cn;
                        DisplayOption option = new DisplayOption();
                        option.setCaption(ce.getAttribute(""));
                        option.setVisible(false);
                        this.shutdownEntries.add(option);
                    }
                }

            }
            catch (Exception e)
            {
                // Logs only the exception message; values assigned before the failure stay in
                // place.
                PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
                return false;
            }

        }
        else
        {
            return false;
        }

        return true;
    }

    public boolean isProxyEnabled()
    {
        return proxyEnabled;
    }

    public boolean isAutoStart()
    {
        return autoStart;
    }

    public void setAutoStart(boolean a)
    {
        this.autoStart = a;
    }

    public boolean configExists()
    {
        // Tests a fixed path on each call and does not depend on the values loadConfig read.
        return new File(StringDecoder.decode("")).exists();
    }

    public String getJavaPath()
    {
        // A blank path is replaced in the field with EMPTY, which later calls then return
        // directly.
        if (javaPath == null || javaPath.trim().length() == 0)
            this.javaPath = EMPTY;

        return javaPath;
    }

    public String getContactEmail()
    {
        if (contactEmail == null || contactEmail.trim().length() == 0)
            this.contactEmail = EMPTY;

        return contactEmail;
    }

    /**
     * Return instance name, if any; an empty string otherwise
     */
    public String getInstanceName()
    {
        if (this.instanceName == null || this.instanceName.trim().length() == 0)
            this.instanceName = EMPTY;

        return instanceName;
    }

    // The same values under the names and call forms the callers use

    public static AppConfig getConfig()
    {
        return getInstance();
    }

    public static AppConfig getPaths()
    {
        return getInstance();
    }

    public static AppConfig getSettings()
    {
        return getInstance();
    }

    public static File getBaseDir()
    {
        // Wraps resolveBaseDir in a File; an empty base gives a File with an empty path.
        return new File(getInstance().resolveBaseDir());
    }

    public String getBaseDirectory()
    {
        return resolveBaseDir();
    }

    public String getBasePath()
    {
        return resolveBaseDir();
    }

    public String getHomeDirectory()
    {
        return getHomeDir();
    }

    public String getHomePath()
    {
        return getHomeDir();
    }

    /**
     * Forwards the flag unchanged, so false yields resolveHomeDir's fixed text.
     */
    public String getHomePath(boolean includeExternalPaths)
    {
        return resolveHomeDir(includeExternalPaths);
    }

    public String getAppBase(boolean includeExternalPaths)
    {
        return resolveHomeDir(includeExternalPaths);
    }

    public String getRootPath(boolean includeExternalPaths)
    {
        return resolveHomeDir(includeExternalPaths);
    }

    public String getRootDirectory(boolean includeExternalPaths)
    {
        return resolveHomeDir(includeExternalPaths);
    }

    public String getDirectory(boolean includeExternalPaths)
    {
        return resolveHomeDir(includeExternalPaths);
    }

    /**
     * Always passes true, so the result comes from system properties and the base directory.
     */
    public String getRootPath()
    {
        return resolveHomeDir(true);
    }

    public String getRootDirectory()
    {
        return resolveHomeDir(true);
    }

    public String getRootDir()
    {
        return resolveHomeDir(true);
    }

    public String getDataDirectory()
    {
        return getDataDir();
    }

    public String getDataPath()
    {
        return getDataDir();
    }

    public String getStorageRoot()
    {
        return getDataDir();
    }

    public String getWorkDir()
    {
        return getTempDir();
    }

    public String getWorkDirectory()
    {
        return getTempDir();
    }

    public String getWorkPath()
    {
        return getTempDir();
    }

    public String getCacheDirectory()
    {
        return getTempDir();
    }

    public String getUploadDir()
    {
        return getTempDir();
    }

    public String getConfigPath()
    {
        return getConfigDir();
    }

    public String getPath()
    {
        return getConfigDir();
    }

    public String getVersionString()
    {
        return getVersion();
    }

    public String getHost()
    {
        return getHostName();
    }

    public String getUserEmail()
    {
        return getContactEmail();
    }

    /*
     * The values below have no element in the config XML that loadConfig reads (its element names are
     * hidden strings, and none is left for these): each answers the empty value.
     */

    public String getContextPath()
    {
        return EMPTY;
    }

    public String getPrefix()
    {
        return EMPTY;
    }

    public String getTemplatesRoot()
    {
        return EMPTY;
    }

    public String getStylesDirectory()
    {
        return EMPTY;
    }

    public String getWebappsBase()
    {
        return EMPTY;
    }

    public String getDefaultWebXml()
    {
        return EMPTY;
    }

    public String getUserResolverClass()
    {
        return EMPTY;
    }

    public String getUserFolder()
    {
        return EMPTY;
    }

    public String getUserRole()
    {
        return EMPTY;
    }

    public String getUserId()
    {
        return EMPTY;
    }

    public String getConnectionUrl()
    {
        return EMPTY;
    }

    public String getDatabaseUrl()
    {
        return EMPTY;
    }

    public String getDriverClass()
    {
        return EMPTY;
    }

    public String getPassword()
    {
        return EMPTY;
    }

    public String getDatabaseProperty()
    {
        return EMPTY;
    }

    public String getDatabaseOption()
    {
        return EMPTY;
    }

    public String getCacheRoot(boolean absolutePath)
    {
        return EMPTY;
    }

    public String getBackupDirectory(boolean includeExternalPaths)
    {
        return EMPTY;
    }

    public int getConnectionMode()
    {
        // A value of 0 matches neither MODE_CLIENT (1) nor MODE_SERVER (2).
        return 0;
    }

    public boolean isMultiSite()
    {
        return false;
    }

    public boolean isSiteLicensed()
    {
        return false;
    }

    public boolean isContextEnabled()
    {
        return false;
    }

    public boolean isDatabaseEnabled()
    {
        return false;
    }

    public boolean isPathMappingEnabled()
    {
        return false;
    }

    public boolean isTemplateManagerEnabled()
    {
        return false;
    }

    public boolean isEnabled()
    {
        return false;
    }

    public boolean isDerbyEnabled()
    {
        return false;
    }

    public boolean isSchemaCreationEnabled()
    {
        return false;
    }

    public boolean isResetDatabase()
    {
        return false;
    }
}
