/*
 * Holds mail settings that are read from, and written to, an XML file in the AppConfig home
 * directory. Loading runs from a field initializer while the object is being built, so every new
 * instance reads the file afresh. The setters change only memory, and save writes all seven values
 * back under the keys load reads.
 */
package com.velronia.sradef.config;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlBuilder;
import com.velronia.lookup.XmlDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import unnamed.StringDecoder;

public class MailConfig
{
    private String fromAddress;
    private static final String ALERT_EMAIL_KEY = "nEmail";
    private static final String EMPTY = "";
    private static final String PORT_KEY = "port";
    private String hostName;
    private String alertEmail;
    private boolean enabled;
    private static final String ENABLED_KEY = "enabled";
    private int port;
    private static final String BOUNDARY_KEY = "boundary";
    private static final String DEFAULT_VALUE = EMPTY;
    /**
     * Declared above loaded, so this initializer runs before load(); a value load assigns is
     * therefore not overwritten by this default.
     */
    private boolean useBoundary = true;
    private long timestamp;
    private static final String DEFAULT_TEXT = EMPTY;
    /**
     * Runs load() during construction, before the constructor body, in textual field order; a
     * subclass override of load would run before that subclass's own fields are set.
     */
    private boolean loaded = load();

    public MailConfig()
    {
        // When loading fails, only alertEmail gets a default; the other fields keep their Java
        // defaults apart from useBoundary, which stays true.
        if (!loaded)
            this.alertEmail = DEFAULT_TEXT;
    }
    
    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    public void setFromAddress(String fromAddress)
    {
        this.fromAddress = fromAddress;
    }
    
    public boolean isUseBoundary()
    {
        return useBoundary;
    }
    
    public String getHostName()
    {
        return hostName;
    }
    
    public boolean isLoaded()
    {
        return loaded;
    }

    public String getAlertEmail()
    {
        return alertEmail;
    }
    
    public boolean save()
    {
        // The target file is resolved anew on each call from AppConfig's current home directory.
        File f = getFile();
        XmlBuilder xb = new XmlBuilder(StringDecoder.decode(""));
        // Each value is written under the same key that load queries, so a saved file loads back
        // into the same fields.
        xb.addBoolean(BOUNDARY_KEY, this.useBoundary);
        xb.addBoolean(ENABLED_KEY, this.enabled);
        xb.addString("", this.fromAddress);
        xb.addLong("", this.timestamp);
        xb.addString(ALERT_EMAIL_KEY, this.alertEmail);
        xb.addInt(PORT_KEY, this.port);
        xb.addString("", this.hostName);
        // The result is whatever writeTo reports; memory is unchanged either way.
        return xb.writeTo(f);
    }
    
    public void setUseBoundary(boolean useBoundary)
    {
        this.useBoundary = useBoundary;
    }
    
    protected boolean load()
    {
        File xmlFile = getFile();
        // A missing file returns false without logging.
        if (!xmlFile.exists())
            return false;

        FileInputStream in;
        try
        {
            in = new FileInputStream(xmlFile);
        } catch (FileNotFoundException e)
        {
            // Reached only if the file disappears or cannot be opened after the exists check; the
            // failure is logged with the path and the message.
            PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + xmlFile + StringDecoder.decode("") + e.getMessage());
            return false;
        }

        XmlDocument xd = new XmlDocument(in);
        // Returns false when XmlDocument could not parse the stream, and the fields stay as they
        // were.
        if (xd.isLoaded())
        {
            // Each boolean is true only when its text equals a fixed text exactly.
            this.useBoundary   = xd.queryText(BOUNDARY_KEY).equals(StringDecoder.decode("")); 
            this.enabled       = xd.queryText(ENABLED_KEY).equals(StringDecoder.decode(""));
            this.fromAddress   = xd.queryText("");
            // Timestamp and port are parsed with 0 passed as the default.
            this.timestamp     = FileUtils2.toLong(xd.queryText(""), 0);
            this.alertEmail    = xd.queryText(ALERT_EMAIL_KEY);
            this.port          = FileUtils2.toInt(xd.queryText(PORT_KEY), 0);            
            this.hostName      = xd.queryText("");
            return true;
        }

        return false;
    }
    
    public long getTimestamp()
    {
        return timestamp;
    }

    public void setAlertEmail(String alerEmail)
    {
        this.alertEmail  = alerEmail;
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }
    
    protected File getFile()
    {
        // The file name is fixed and lives directly under AppConfig's home directory.
        return new File(AppConfig.getInstance().getHomeDir(), StringDecoder.decode(""));
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public int getPort()
    {
        return port;
    }
    

    public String getFromAddress()
    {
        return fromAddress;
    }
    
    public void setTimestamp(long val)
    {
        this.timestamp = val;
    }
}
