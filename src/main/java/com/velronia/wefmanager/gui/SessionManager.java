package com.velronia.wefmanager.gui;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The local session of the desktop client: a temporary folder that files opened from the server are downloaded
 * into, with a list of what came from where. The folder is removed when the client shuts down.
 */
public class SessionManager
{
	private static SessionManager instance;

	private File sessionDir;

	/**
	 * The owner is not used; the whole client shares one session.
	 */
	public static synchronized SessionManager getInstance(LoginDialog owner)
	{
		if (instance == null) { instance = new SessionManager(); }
		return instance;
	}

	public static SessionManager getInstanceFor(LoginDialog owner) { return getInstance(owner); }

	public synchronized void start()
	{
		// Made once; later calls keep the same folder.
		if (sessionDir != null) { return; }
		try
		{
			sessionDir = Files.createTempDirectory("session").toFile();
		}
		catch (IOException e)
		{
			// On failure the folder stays null, and the next call tries again.
			sessionDir = null;
		}
	}

	public synchronized File getSessionDir()
	{
		start();
		return sessionDir;
	}

	/** Notes that the local file is the download of the file of that site and folder. */
	public synchronized void recordDownload(File localFile, String site, String folder, String fileName)
	{
		File dir = getSessionDir();
		if (dir == null) { return; }
		// Appends one tab-separated line per download: local name, site, folder, remote name.
		try (FileWriter w = new FileWriter(new File(dir, "downloads.txt"), true))
		{
			w.write(localFile.getName() + "\t" + site + "\t" + folder + "\t" + fileName + System.lineSeparator());
		}
		catch (IOException e)
		{
			// the list is only a record
		}
	}

	/** Removes the session folder; with keepFiles, the downloaded files stay. */
	public synchronized void shutdown(boolean keepFiles)
	{
		// With keepFiles the folder and its list stay, and sessionDir still points at them.
		if (sessionDir == null || keepFiles) { return; }
		File[] files = sessionDir.listFiles();
		if (files != null)
		{
			// Only files directly in the folder are deleted; a subfolder that is not empty stays,
			// and then the folder cannot be deleted either.
			for (File f : files) { f.delete(); }
		}
		sessionDir.delete();
		sessionDir = null;
	}
}
