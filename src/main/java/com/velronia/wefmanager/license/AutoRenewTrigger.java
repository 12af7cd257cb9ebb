package com.velronia.wefmanager.license;

import com.velronia.license.log.PerfLog;
import com.velronia.tasks.Task;
import com.velronia.tasks.TaskScheduler;
import com.velronia.util.FileUtils2;

import unnamed.StringDecoder;

/**
 * Scheduled task that triggers the automatic license renewal, at most once a day.
 */
public class AutoRenewTrigger implements Task {
	
	private static final String triggerName = "AutoRenewTrigger";
	private static AutoRenewTrigger instance = null;
	
	/** 
	 * Time after which the next renewal may occur.
	 */
	long nextRenewTime;
	
	/**
	 * Singleton
	 */
	private AutoRenewTrigger() {
		TaskScheduler.getInstance().addTask(this);
	}
	
	@Override
	public String getName3() {
		return StringDecoder.decode("");
	}
	
	@Override
	public void execute(boolean serverIsStopping) {
		
		if ( serverIsStopping ) {
			return;
		}
		
		try {
			if ( System.currentTimeMillis() < nextRenewTime ) {
				PerfLog.log3(PerfLog.DEBUG, triggerName,  StringDecoder.decode(""));
				return;
			}
			
			LicenseManager manager = new LicenseManager();
			if ( manager.isPastDailyCutoff() == false ) {
				return;
			}
	
			PerfLog.log3(PerfLog.DEBUG, triggerName,  StringDecoder.decode(""));
			nextRenewTime = FileUtils2.truncateToDay( System.currentTimeMillis() + 86400000L);
			int rc = manager.refreshLicense();
			PerfLog.log3(PerfLog.DEBUG, triggerName,  StringDecoder.decode("") + rc);
		} catch (Throwable e ) {
			PerfLog.log3(PerfLog.ERROR, this,  StringDecoder.decode("") + e.getMessage());
		}
	}
	
	
	
	/**
	 * Singleton
	 * @return the one and only instance of this class.
	 */
	public static AutoRenewTrigger getInstance() {
		if (instance == null) {
			instance = new AutoRenewTrigger();
		}
		return instance;
	}

}
