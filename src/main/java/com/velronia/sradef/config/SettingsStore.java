/*
 * Keeps named, typed settings in memory in a single instance, keyed by lower-cased name, and loads
 * and saves them through ConfigFileStore using the registered file names. The constructor loads
 * the store, writes it out and loads once more if the first load fails, exits the process if that
 * also fails, then adds defaults only for names not already loaded. Writes go through update,
 * which validates the value against the stored type, or through put, which adds an entry when
 * update finds none. Changes stay in memory until save, which then tells each listener whether
 * ConfigFileStore reported a change. One long setting, named by storeName, holds flag bits read
 * and changed through BitOps.
 */
package com.velronia.sradef.config;

import com.velronia.errors.ServiceException;
import com.velronia.cache3.EventListener;
import com.velronia.util.BitOps;
import com.velronia.license.log.PerfLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

public class SettingsStore
{
    /**
     * File names given to each new ConfigFileStore. It is still empty during the constructor's
     * loads, so names registered later take effect only in load and save.
     */
    private Set<String> names = new HashSet<String>();

    public static final int TYPE_LONG = 2;

    private String storeName;

    /**
     * Keys are names in lower case, so lookups ignore case; each ConfigParameter keeps the name as
     * it was given.
     */
    private Hashtable<String, ConfigParameter> entries;

    /** Type code returned for string type settings */
    public static final int TYPE_STRING = 1;
   
    /**
     * Called only from save, through notifyListeners.
     */
    private List<EventListener> listeners;
   

    private static SettingsStore instance = null;
    
    /**
     * Changes an existing entry, or adds one with type t when update finds none. A value rejected
     * by the stored type throws rather than falling back to add.
     */
    public boolean put(String n, String v, short t) throws ServiceException
    {
        if (!update(n, v)) {
            return add(n, v, t);
        }
        return true;
    }
    
    public long getLong(String n)
    {
        // A missing setting gives parseLong(""), which throws NumberFormatException; the
        // two-argument form returns a default instead.
        return Long.parseLong(getValue(n, ""));
    }
    
    public static SettingsStore getInstance()
    {
        // Lazily created; the first call runs the full load, save and retry sequence in the
        // constructor.
        if (instance == null)
            instance = new SettingsStore();
        
        return instance;
    }
    
    /**
     * Reads the long under storeName (0 when missing or not numeric), sets or clears the given
     * bits, and stores the result with put as TYPE_LONG. The change stays in memory until save.
     */
    public long updateFlags(long flag, boolean isSet)
    {
        long flags = getLong(this.storeName,0);
        if (isSet)
            flags = BitOps.setLongBits(flags, flag);
        else 
            flags = BitOps.clearLongBits(flags, flag);
        
        try
        {
            // If put throws because the existing entry has another type, the error is logged and
            // the computed flags are still returned without being stored.
            put(this.storeName, "" + flags, (short) SettingsStore.TYPE_LONG);
        }
        catch (ServiceException e)
        {
            PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
        }

        return flags;

        
    }
    
    public void addListener(EventListener l)
    {
        this.listeners.add(l);
    }
    
    /**
     * Affects only later load and save calls, which build a new ConfigFileStore from this set.
     */
    public void register(String configFile)
    {
        this.names.add(configFile);
    }
    
    /**
     * Adds each default through add, which keeps any entry already loaded; only names absent from
     * the loaded store get these values.
     */
    private void initDefaults()
    {
        // add throws only for an unknown type code, and all codes used here are 1 to 4. A throw
        // would stop the remaining defaults from being added, since one try block covers them all.
        try {
            add(StringDecoder.decode(""), "", (short) TYPE_STRING);
            add(StringDecoder.decode(""), "", (short) TYPE_STRING);
            add(StringDecoder.decode(""), "", (short) TYPE_STRING);
            add("httpIP", "", (short) TYPE_STRING);
            add("httpPort", "", (short) TYPE_LONG);
            add("httpPort2", StringDecoder.decode(""), (short) TYPE_LONG);
            add("httpPortSSL", StringDecoder.decode(""), (short) TYPE_LONG);
            add(StringDecoder.decode(""), "", (short) TYPE_STRING);
            add(StringDecoder.decode(""), StringDecoder.decode(""), (short) TYPE_STRING);
            add(StringDecoder.decode(""), "", (short) TYPE_STRING);
    
            add("smtpServer", "localhost", (short) TYPE_STRING);
            add("", "", (short) TYPE_STRING);
            add("smtpPassword", "", (short) TYPE_STRING);
            add("", StringDecoder.decode(""), (short) TYPE_LONG);
            add("smtpSecurity", "None", (short) TYPE_STRING);
            // Type code 4 has no named constant; update accepts only two fixed values for it.
            add(StringDecoder.decode(""), StringDecoder.decode(""), (short) 4);
            add(StringDecoder.decode(""), "localhost", (short) TYPE_STRING);
            add(StringDecoder.decode(""), StringDecoder.decode(""), (short) SettingsStore.TYPE_LONG);
   
        } catch (ServiceException e)
        {
            // Ignore
        }
    }
    
    /**
     * Replaces the whole table before loading, so entries and defaults not in the files are gone
     * afterwards; initDefaults is not run again.
     */
    public boolean load()
    {
        this.entries = new Hashtable<String, ConfigParameter>(51);
        return new ConfigFileStore(this.names).load(this);
    }
    
    public long getLong(String n, long d)
    {
        try
        {
            // The default is passed as text, so a missing setting parses back to d. A present but
            // non-numeric value also returns d.
            return Long.parseLong(getValue(n, "" + d));
        } catch (NumberFormatException e)
        {
            return d;
        }
    }
    
    /**
     * Changes the name of the setting that holds the flag bits
     */
    public void setStoreName(String name)
    {
        this.storeName = name;
    }
    
    /**
     * Returns true if the setting with the argument name exists, false otherwise
     */
    public boolean contains(String name)
    {
        // Lower-cases the name before looking it up, matching how add stores keys.
        if (entries.get(name.toLowerCase()) != null)
            return true;
        else
            return false;
    }

    public double getDouble(String n)
    {
        // Like getLong(String), a missing setting parses "" and throws NumberFormatException.
        return Double.parseDouble(getValue(n, ""));
    }
    
    /**
     * Changes the value of an existing setting; returns false if there is no such setting.
     */
    public boolean update(String name, String value) throws ServiceException
    {
        // Looks the name up case-insensitively and returns false when it is absent. Otherwise the
        // value is checked against the stored type: type 4 allows only "false" or one fixed text,
        // type 3 must parse as a double and TYPE_LONG as a long, while TYPE_STRING accepts
        // anything. A rejected value throws ServiceException and leaves the entry unchanged.
        ConfigParameter s = entries.get(name.toLowerCase());
    
        if (s == null)
            return false;
    
        // Check if value is accepted at least for the type
        if (s.getType() == 4 && !value.equals(StringDecoder.decode("")) && !value.equals("false"))
            throw new ServiceException(value + StringDecoder.decode(""));
        if (s.getType() == 3){
            try {
                Double.parseDouble(value);
            } catch (NumberFormatException e)
            {
                throw new ServiceException(value + StringDecoder.decode(""));
            }
        }
        if (s.getType() == TYPE_LONG){
            try {
                Long.parseLong(value);
            } catch (NumberFormatException e)
            {
                throw new ServiceException(value + StringDecoder.decode(""));
            }
        }
    
        // Changes the existing ConfigParameter in place, so the stored name and type are kept.
        s.setValue(value);
    
        return true;
    }
    
    /**
     * Checks if the argument flag is set
     */
    public boolean hasFlag(long flag)
    {
        // Reads the flag setting with 0 as its default, so a missing or non-numeric value reports
        // no flags set.
        return BitOps.hasLongBits(getLong(this.storeName,0), flag);
    }
    
    public String getString(String n)
    {
        return getValue(n, "");
    }

    /**
     * Event code 2 is sent when save reports a change and 3 when it does not, to each listener in
     * the order added.
     */
    private void notifyListeners(boolean isChanged)
    {
        for (int i = 0; i < listeners.size(); i++)
            if (isChanged)
                listeners.get(i).onEvent(2, this);
            else
                listeners.get(i).onEvent(3, this);
    }
    
    public String getValue(String name, String defaultValue)
    {
        // A missing name returns defaultValue, which may be null if the caller passes null.
        ConfigParameter s = entries.get(name.toLowerCase());
    
        if (s == null)
            return defaultValue;
        else
            return s.getValue();
    }
    
    /**
     * Returns the hash table holding all properties
     */
    public Map<String, ConfigParameter> getSettings()
    {
        // Returns the live table itself, so changes made through it bypass update's type checks.
        return entries;
    }
    
    /**
     * The constructor is made private so that this class can not be instantiated.
     */
    private SettingsStore()
    {
        // The flag bits live under "flags" until setStoreName changes it.
        this.storeName = "flags";
        this.listeners = new ArrayList<EventListener>();
        this.entries = new Hashtable<String, ConfigParameter>(51);
    
        // Load the settings
        ConfigFileStore loader = new ConfigFileStore(this.names);
        // names is still empty here, so this loader is built from an empty file set.
        if (!loader.load(this))
        {
            // Write the settings out and try loading them once more
            PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode(""));
            // Writes out the current, still empty, table before the second attempt.
            loader.save(this);
            if (!loader.load(this))
            {
                PerfLog.log3(PerfLog.FATAL, this, StringDecoder.decode(""));
                // Stops the process when the second load also fails, so getInstance never returns
                // a store that failed to load.
                System.exit(0);
            }
        }

        // Defaults come last, so loaded values take precedence over them.
        initDefaults();
    }
    
    /**
     * Adds a setting to the collection
     * 
     * @param name  Name of the setting
     * @param value Value of the setting
     */
    public boolean add(String name, String value, short type) throws ServiceException
    {
        // Only type codes 1 to 4 are accepted; any other code throws before anything is stored.
        if (type != 4 && type != 3 && type != TYPE_LONG && type != TYPE_STRING)
            throw new ServiceException(StringDecoder.decode(""));
            
        ConfigParameter s = new ConfigParameter();
        s.setName(name);
        s.setValue(value);
        s.setType(type);

        if (PerfLog.isDebugEnabled2(this))
        {
            PerfLog.log3(PerfLog.DEBUG, this, StringDecoder.decode("") + name + StringDecoder.decode("") + value);
        }
    
        // An existing name is never replaced: the call returns false and the stored value stays.
        // Use update to change it.
        if (entries.get(name.toLowerCase()) == null)
        {
            entries.put(name.toLowerCase(), s);
            return true;
        }
    
        return false;
    
    }
    
    public int getInt(String n, int d)
    {
        try
        {
            return Integer.parseInt(getValue(n, "" + d));
        } catch (NumberFormatException e)
        {
            return d;
        }
    }
    
    /**
     * Stores the current settings and notifies the listeners of the result
     */
    public boolean save()
    {
        // Builds a ConfigFileStore from the names registered so far and tells the listeners the
        // outcome, even when nothing changed.
        ConfigFileStore slr = new ConfigFileStore(this.names);
        boolean changed = slr.save(this);
        notifyListeners(changed);
        return changed;
    }
    
    public boolean isEmptyValue(String n)
    {
        // A missing setting reads as "false", so the result is true only when the stored value
        // equals one fixed text.
        return getValue(n, "false").equals(StringDecoder.decode(""));
    }
    
    public double getDouble(String n, double d)
    {
        try
        {
            return Double.parseDouble(getValue(n, "" + d));
        } catch (NumberFormatException e)
        {
            return d;
        }
    }

    // The store's operations under the names and call forms its callers use

    public static SettingsStore instance()
    {
        return getInstance();
    }

    public Map<String, ConfigParameter> getParameters()
    {
        return getSettings();
    }

    public String getString(String n, String d)
    {
        return getValue(n, d);
    }

    public String getValue(String n)
    {
        return getString(n);
    }

    public String getSetting(String n)
    {
        return getString(n);
    }

    public String getProperty(String n)
    {
        return getString(n);
    }

    public String getProperty(String n, String d)
    {
        return getValue(n, d);
    }

    public String getSetting(String n, String d)
    {
        return getValue(n, d);
    }

    public String getValueOrDefault(String n, String d)
    {
        return getValue(n, d);
    }

    public String getStringOrDefault(String n, String d)
    {
        return getValue(n, d);
    }

    public String getSettingOrDefault(String n, String d)
    {
        return getValue(n, d);
    }

    public String getStringWithDefault(String n, String d)
    {
        return getValue(n, d);
    }

    public String getPropertyOrDefault(String n, String d)
    {
        return getValue(n, d);
    }

    public boolean getBoolean(String n)
    {
        // These boolean aliases all resolve through isEmptyValue, so an absent setting counts as
        // false.
        return isEmptyValue(n);
    }

    public boolean isEnabled(String n)
    {
        return isEmptyValue(n);
    }

    public boolean isFlagSet(String n)
    {
        return isEmptyValue(n);
    }

    public boolean isSet(String n)
    {
        return isEmptyValue(n);
    }

    public boolean isFeatureEnabled(String n)
    {
        return isEmptyValue(n);
    }

    public boolean isAllowed(String n)
    {
        return isEmptyValue(n);
    }

    public boolean hasKey(String n)
    {
        return contains(n);
    }

    public boolean hasSetting(String n)
    {
        return contains(n);
    }

    public boolean containsKey(String n)
    {
        return contains(n);
    }

    public boolean hasValue(String n)
    {
        return contains(n);
    }

    /**
     * Returns true if the setting holds the argument value
     */
    public boolean isSame(String n, String v)
    {
        // A missing setting gives false before its value is compared; the comparison is
        // case-sensitive.
        return contains(n) && getString(n).equals(v);
    }

    public boolean exists(String n, String v)
    {
        return isSame(n, v);
    }

    public boolean hasSetting(String n, String v)
    {
        return isSame(n, v);
    }

    public boolean hasValue(String n, String v)
    {
        return isSame(n, v);
    }

    public boolean setValue(String n, String v) throws ServiceException
    {
        return update(n, v);
    }

    public boolean updateValue(String n, String v) throws ServiceException
    {
        return update(n, v);
    }

    public boolean updateIfChanged(String n, String v) throws ServiceException
    {
        return update(n, v);
    }

    public boolean setProperty(String n, String v) throws ServiceException
    {
        return update(n, v);
    }

    public boolean setSetting(String n, String v) throws ServiceException
    {
        return update(n, v);
    }

    /**
     * Unlike update(n, v), this form adds the setting when it is missing.
     */
    public boolean update(String n, String v, short t) throws ServiceException
    {
        return put(n, v, t);
    }

    public boolean setValue(String n, String v, short t) throws ServiceException
    {
        return put(n, v, t);
    }

    public boolean set(String n, String v, short t) throws ServiceException
    {
        return put(n, v, t);
    }

    public boolean storeSetting(String n, String v, short t) throws ServiceException
    {
        return put(n, v, t);
    }

    public boolean setSetting(String n, String v, short t) throws ServiceException
    {
        return put(n, v, t);
    }

    public boolean addValue(String n, String v, short t) throws ServiceException
    {
        return put(n, v, t);
    }

    public boolean remove(String n)
    {
        // Lower-cases the name like add; listeners are not told until save.
        return entries.remove(n.toLowerCase()) != null;
    }

    public boolean saveSettings()
    {
        return save();
    }

    public boolean refresh()
    {
        // Clears and reloads the table, so values changed but not saved are lost.
        return load();
    }

    public boolean isFlagSet(long flag)
    {
        return hasFlag(flag);
    }

    /**
     * Returns the new bits even when storing them fails, as in updateFlags.
     */
    public long setFlag(long flag, boolean isSet)
    {
        return updateFlags(flag, isSet);
    }
}
