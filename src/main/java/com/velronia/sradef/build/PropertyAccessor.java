/*
 * Reads a named simple property from the object it is called on through bean reflection, logging
 * and returning a decoded fallback string when the lookup fails.
 */
package com.velronia.sradef.build;

import java.lang.reflect.InvocationTargetException;

import com.velronia.license.log.PerfLog;

import org.apache.commons.beanutils.PropertyUtils;

import unnamed.StringDecoder;

public class PropertyAccessor {
	
	public  Object getProperty(String name) {
		try {
			return PropertyUtils.getSimpleProperty(this, name);			
		} catch (IllegalAccessException e) {				
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		} catch (InvocationTargetException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		} catch (NoSuchMethodException e) {
			PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
		}		
		// Reached only after one of the three reflection failures has been logged, so callers get
		// this fallback instead of an exception.
		return StringDecoder.decode("");
	}

}
