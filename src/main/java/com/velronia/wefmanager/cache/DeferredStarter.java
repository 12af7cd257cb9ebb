package com.velronia.wefmanager.cache;

import com.velronia.cifs.CifsMountManager;
import com.velronia.license.log.PerfLog;
import com.velronia.tasks.Task;
import com.velronia.tasks.TaskScheduler;

import unnamed.StringDecoder;

/**
 * Deferred CIFS mount activities
 * 
 * Mounts CIFS devices in a background thread on a scheduled run after the initial one.
 */
public class DeferredStarter implements Task {

	@Override
	public void execute(boolean isInitial) {
		if (isInitial) { // Skip the initial run
			return;
		}

		int licStatus = new LicenseChecker().checkStatus(true);
		if (licStatus < 3) {
			return;
		}

		if (this.shouldRun()) {
			Runnable worker = new Runnable() {
				@Override
				public void run() {
					try {
						CifsMountManager.requireInstance().mountMissingHolders();
					} catch (Throwable t) {
						PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + t.getMessage());
					}
				}
			};
			new Thread(worker).start();
		}
	}

	public DeferredStarter() {
		if (this.shouldRun()) {
			TaskScheduler.getInstance().addTask(this);
		}
	}

	@Override
	public String getName3() {
		return StringDecoder.decode("");
	}

	private boolean shouldRun() {
		return (System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode("")));
	}

}
