/*
 * Configuration-backed filter that decides whether a name is accepted. It builds on ConfigBase,
 * supplying a config file under the relative config directory, a header and default content.
 * accept first applies an extra prefix rule controlled by the hide.dot.files.in.access.log system
 * property, logging and rejecting matches, and otherwise defers to the ConfigBase check.
 */
package com.velronia.sradef.resource;

import com.velronia.util.ConfigBase;
import com.velronia.license.log.PerfLog;

import java.io.File;

import unnamed.StringDecoder;

public class IgnoredFileFilter extends ConfigBase{

	private static IgnoredFileFilter instance = null;
	private final static String logTag			= "IngoredFiles";


	@Override
	protected File getConfigFile(){
		return new File("config", StringDecoder.decode(""));
	}
	public static IgnoredFileFilter getInstance(){
		if(instance == null){
			instance = new IgnoredFileFilter();
		}
		return instance;
	}
	public IgnoredFileFilter(){
		super(false, false, true);
	}
	@Override
	public boolean accept(String string){
		// The property is read on every call, so a runtime change takes effect at once. A null
		// name skips the prefix rule and goes straight to the base check.
		if( System.getProperty("hide.dot.files.in.access.log", StringDecoder.decode("")).equals(StringDecoder.decode("")) ){
			if(string != null && string.startsWith(StringDecoder.decode(""))){
				PerfLog.log3( PerfLog.DEBUG, logTag, StringDecoder.decode("") + string  );
				return false;
			}
		}
		return super.accept( string );
	}
	@Override
	protected String getHeader(){
		return StringDecoder.decode("") + "\r\n" + StringDecoder.decode("") ;
	}
	@Override
	protected String defaultContent(){
		return StringDecoder.decode("");
	}
}
