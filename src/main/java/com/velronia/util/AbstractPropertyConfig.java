package com.velronia.util;

import com.velronia.license.log.PerfLog;

import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

abstract public class AbstractPropertyConfig extends ConfigBase{
	protected Properties properties; 

    public String lookupProperty (String name) {
    	if (needsReload()) {
    		loadProperties (); 
    	}
    	if (properties != null) {
    		return properties.getProperty(name);
    	}
    	return null;  
    }
    
    /**
     * 
     * @param trackChanges true when the underlying file can be re-read automatically when updated 
     * @param usesProperties true when there is at least one entry that looks like a property
     */
    public AbstractPropertyConfig (boolean trackChanges, boolean usesProperties) {
		super(trackChanges, true, usesProperties);		
		loadProperties(); 
    }
    
    /**
     * If the property does not exist, return the default value
     * @param property the name of the property
     * @param def the default value
     * @return the result
     */
    public String getPropertyOrDefault (String property, String def) {
    	String out = lookupProperty (property);
    	return out == null ? def : out; 
    }    
    
    // Parse and load properties information from current content
    private void loadProperties () {
    	if (entries == null) {
    		return; 
    	}
        properties = new Properties(); 
        StringBuffer sb = new StringBuffer (); 
        for (String line: entries) {
        	sb.append(line).append(FileUtils2.LINE_SEPARATOR);
        }
        try {
			properties.load(FileUtils2.asStream(sb.toString()));
		} catch (IOException e) {
			PerfLog.log  (PerfLog.ERROR, this, StringDecoder.decode("") + getConfigName());
		}    		
    }            

}
