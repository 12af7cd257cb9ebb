package com.velronia.wefmanager.web2;

import com.velronia.errors.ServiceException;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.catalog.TrackedItem;
import com.velronia.wefmanager.recyclebin.RecycleBin;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Fetches general configuration items and displays them to the user
 */
public class SettingsAction extends ActionBase {

	@Override
	public boolean process() {
		setResult(StringDecoder.decode(""));
		setTable(new String[][] { { "", StringDecoder.decode("") }, { StringDecoder.decode(""), response.encodeURL(StringDecoder.decode("")) }, { StringDecoder.decode(""), StringDecoder.decode("") } });

		super.process();

		String action = request.getParameter(StringDecoder.decode(""));
		if (action != null && action.equals(StringDecoder.decode(""))) { // Save the settings
			saveSettings();

		} else if (action != null && action.equals(StringDecoder.decode(""))) { // Set the shared flag on all folders
			enableAll();

		} else if (action != null && action.equals(StringDecoder.decode(""))) { // Set the active flag on all tracked items
			disableAll();

		} else {
			showSettings();
		}
		return true;
	}

	/**
	 * Set the shared flag on all folders
	 */
	private void enableAll() {
		List items = ItemRegistry.getRegistry().getFolders();
		for (Iterator itr = items.iterator(); itr.hasNext();) {
			((CacheFolder) itr.next()).setShared(true);
		}
		ItemRegistry.getRegistry().save();
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		showSettings();
	}

	/**
	 * Set the active flag on all tracked items
	 */
	private void disableAll() {
		List items = ItemRegistry.getRegistry().getTrackedItems();
		for (Iterator itr = items.iterator(); itr.hasNext();) {
			((TrackedItem) itr.next()).setActive(true);
		}
		ItemRegistry.getRegistry().save();
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		showSettings();
	}

	private void showSettings() {
		if (LicenseLimits.getInstance().getLicenseLevel() < 3) {
			forward(StringDecoder.decode(""));
			return;
		}

		/* ------****** Recycle Bin Settings ******------ */
		boolean enabled = SettingsStore.getInstance().isFlagSet("");
		request.setAttribute(StringDecoder.decode(""), RecycleBin.getInstance().getRetentionDays());
		request.setAttribute(StringDecoder.decode(""), RecycleBin.getRecyclingBinDir().getAbsolutePath());
		request.setAttribute(StringDecoder.decode(""), enabled ? StringDecoder.decode("") : "");

		/* ------****** Admin Settings ******------ */
		request.setAttribute(StringDecoder.decode(""), SettingsStore.getInstance().getSetting("", StringDecoder.decode("")));

		request.setAttribute(StringDecoder.decode(""), SettingsStore.getInstance().isFlagSet("") ? StringDecoder.decode("") : "");

		/* ------****** Information Retention Settings ******------ */
		ArrayList items = new ArrayList();
		ArrayList types = new ArrayList();
		RecycleBin.getInstance().groupItems(items, types);

		request.setAttribute(StringDecoder.decode(""), items);
		request.setAttribute(StringDecoder.decode(""), types);
		request.setAttribute(StringDecoder.decode(""), System.getProperty("", StringDecoder.decode("")));

		forward(StringDecoder.decode(""));
	}

	/**
	 * Store the config items to file so that we have persistence
	 */
	private void saveSettings() {

		int days;
		String msg = null;

		/*
		 * Check if admin entered valid numeric value
		 */
		days = FileUtils2.parseIntOrDefault(request.getParameter(StringDecoder.decode("")), 7);

		/*
		 * Get the directory where the files would be recycled
		 */
		File dir = new File(request.getParameter(StringDecoder.decode("")));

		/*
		 * Check if the recycling bin is enabled
		 */
		boolean enabled = request.getParameter(StringDecoder.decode("")) == null ? false : true;

		String email = request.getParameter(StringDecoder.decode(""));
		boolean useSSL = request.getParameter(StringDecoder.decode("")) == null ? false : true;

		if (email == null)
			email = StringDecoder.decode("");

		/*
		 * Now create the folders if they do not exist
		 */
		if (!dir.exists()) {
			if (dir.mkdirs()) {
				msg = StringDecoder.decode("") + dir.getAbsolutePath();
			}
		}

		/*
		 * If a negative number of days was entered, fall back to 7 days.
		 */
		if (days < 0) {
			msg = StringDecoder.decode("");
			days = 7;
		}

		try {
			/* ------****** Information Retention Settings ******------ */
			SettingsStore.getInstance().storeSetting("", dir.getAbsolutePath(), (short) 1);
			SettingsStore.getInstance().storeSetting("", Boolean.valueOf(enabled).toString(), (short) 4);
			SettingsStore.getInstance().storeSetting("", Integer.valueOf(days).toString(), (short) 2);

			/* ------****** Admin Settings ******------ */
			SettingsStore.getInstance().storeSetting("", email, (short) 1);
			SettingsStore.getInstance().storeSetting("", Boolean.valueOf(useSSL).toString(), (short) 4);

			/**
			 * -----#####** Save the changes ***------######
			 */
			SettingsStore.getInstance().save();

		} catch (ServiceException se) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + se.getMessage());
		}
		if (msg != null) {
			request.setAttribute("", msg);
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		showSettings();
	}
}
