/*
 * Counts live and total HTTP sessions in static fields shared by every instance and changes them
 * under one lock. Each create or destroy event then goes, in list order, to the listeners held by
 * SessionListenerRegistry, and is logged last. Logging happens only when PerfLog enables the
 * tracker name.
 */
package com.velronia.sradef.build;

import com.velronia.license.log.PerfLog;

import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import unnamed.StringDecoder;

/**
 * Counts active and total HTTP sessions and passes session events on to the
 * registered listeners.
 */

public class SessionCounter implements HttpSessionListener {
	private static int activeSessions = 0;
	private static int totalSessions = 0;
	private static String lock = "Mutex";
	private static final String TRACKER_NAME = "SessionTracker";

	private void logSession(HttpSessionEvent se, boolean b) {
		if (!PerfLog.isEnabled(TRACKER_NAME)) {
			return;
		}

		HttpSession session = se.getSession();
		if (session == null) {
			return;
		}
		if (b) {
			PerfLog.log(PerfLog.DEBUG, TRACKER_NAME, session.getId()+ StringDecoder.decode(""));
		} else {
			long now = System.currentTimeMillis();
			long age = now - session.getCreationTime();
			// Measures the time from creation to last access, not the time since last access: a
			// session created at 1000 ms, last used at 4000 and destroyed at 9000 gives age 8000
			// and idle 3000.
			long idle = session.getLastAccessedTime() - session.getCreationTime();
			PerfLog.log(PerfLog.DEBUG, TRACKER_NAME, session.getId()+ StringDecoder.decode("") + age + StringDecoder.decode("")
					+ idle);
		}
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		synchronized (lock) {
			activeSessions--;
		}

		int i = 0;
		HttpSessionListener processor;
		List<HttpSessionListener> objects = SessionListenerRegistry.getInstance().getListeners();
		for (i = 0; i < objects.size(); i++) {
			processor = objects.get(i);
			processor.sessionDestroyed(se);
		}

		logSession(se, false);
	}

	@Override
	public void sessionCreated(HttpSessionEvent se) {
		synchronized (lock) {
			activeSessions++;
			totalSessions++;
		}
		int i = 0;
		HttpSessionListener processor;
		List<HttpSessionListener> objects = SessionListenerRegistry.getInstance().getListeners();
		for (i = 0; i < objects.size(); i++) {
			processor = objects.get(i);
			processor.sessionCreated(se);
		}
		logSession(se, true);
	}

	public static int getActiveSessions() {
		// More destroy events than create events drive the count below zero; for example, two
		// creates and then three destroys leave -1, which is stored and reported as 0.
		if (activeSessions < 0) {
			// resynchronize...
			synchronized (lock) {
				activeSessions = 0;
			}
		}
		return activeSessions;
	}

	public static int getTotalSessions() {
		return totalSessions;
	}

}
