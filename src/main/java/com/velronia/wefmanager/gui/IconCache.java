package com.velronia.wefmanager.gui;

import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * The icons of the desktop client, fetched once from the server and kept by the last part of their URL.
 */
public class IconCache
{
	private static IconCache instance;

	/**
	 * A Hashtable, since preload fills it from background threads.
	 */
	private final Map<String, ImageIcon> icons = new Hashtable<String, ImageIcon>();

	public static synchronized IconCache getInstance()
	{
		if (instance == null) { instance = new IconCache(); }
		return instance;
	}

	/** Fetches the icon at the URL now, unless it is cached already. */
	public void load(URL url)
	{
		String key = keyOf(url);
		if (icons.containsKey(key)) { return; }
		ImageIcon icon = new ImageIcon(url);
		// A failed fetch gives a width of -1 and is not cached, so a later load tries again.
		if (icon.getIconWidth() > 0) { icons.put(key, icon); }
	}

	/** Fetches the icon at the URL in the background. */
	public void preload(final URL url)
	{
		Thread t = new Thread(new Runnable() { public void run() { load(url); } });
		// Daemon, so a slow fetch does not keep the client running at exit.
		t.setDaemon(true);
		t.start();
	}

	/** The cached icon of that name (or of the URL that ends with it), or null. */
	public ImageIcon getIcon(String name)
	{
		if (name == null) { return null; }
		// Only the part after the last '/': "img/folder.png" and "folder.png" find the same icon.
		String key = name.substring(name.lastIndexOf('/') + 1);
		return icons.get(key);
	}

	public ImageIcon iconFor(String name) { return getIcon(name); }

	private static String keyOf(URL url)
	{
		String s = url.getPath();
		return s.substring(s.lastIndexOf('/') + 1);
	}
}
