package com.velronia.sradef.build;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the status messages shown to the user (from RemoteStatusFetcher) and the handler that runs
 * when the status server asks for it.
 */
public class StatusManager {

	/** What runs when the status server's answer asks the product to act on its statuses */
	public interface Handler {
		void handle();
	}

	private static StatusManager instance = null;

	private List<StatusHolder> statuses = null;

	/**
	 * The default handler only clears, so the next getStatuses() fetches again.
	 */
	private Handler handler = new Handler() {
		public void handle() {
			clear();
		}
	};

	public static synchronized StatusManager getInstance() {
		if (instance == null) {
			instance = new StatusManager();
		}
		return instance;
	}

	/**
	 * Same as getInstance().
	 */
	public static StatusManager instance() {
		return getInstance();
	}

	public Handler getHandler() {
		return handler;
	}

	/** The statuses to show; read from the fetcher once after each clear() */
	public synchronized List<StatusHolder> getStatuses() {
		if (statuses == null) {
			// A copy of the fetched list; the same list object is returned until clear() is
			// called.
			statuses = new ArrayList<StatusHolder>(RemoteStatusFetcher.getInstance().fetchStatuses());
		}
		return statuses;
	}

	public synchronized void clear() {
		statuses = null;
	}
}
