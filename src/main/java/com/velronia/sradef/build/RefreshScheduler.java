package com.velronia.sradef.build;

import com.velronia.license.log.PerfLog;
import com.velronia.util.FileUtils2;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class RefreshScheduler {
	private List<Notifier> tasks;
	private static RefreshScheduler instance = null;

	private RefreshScheduler() {
		this.tasks = new ArrayList<Notifier>();

		startWatcher();
	}

	private void runAllTasks() {
		PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("") + this.tasks.size());

		for (int ii = 0; ii < this.tasks.size(); ii++) {
			try {
				Notifier task = this.tasks.get(ii);
				PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("") + task.getLabel());

				task.onTrigger();
			} catch (Throwable e) {
				PerfLog.log2(PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage(), e);
			}
		}
	}

	public void addTask(Notifier task) {
		this.tasks.add(task);
	}

	public void runNow() {
		runAllTasks();
	}

	private void startWatcher() {
		Runnable runnable = new Runnable() {
			public void run() {
				while (true) {
					String hashCode = FileUtils2.currentSignature();
					try {
						// Sleep 10 min
						Thread.sleep(10 * 60 * 1000);

						String hashCode2 = FileUtils2.currentSignature();

						if (!hashCode.equals(hashCode2)) {
							runAllTasks();
						}

					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};

		Thread thread = new Thread(runnable);
		thread.start();
	}

	public static RefreshScheduler getInstance() {
		if (instance == null) {
			instance = new RefreshScheduler();
		}
		return instance;
	}

}
