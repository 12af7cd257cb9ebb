package com.velronia.wefmanager.cli;

import com.velronia.codec.HttpClient;
import com.velronia.license.log.PerfLog;
import com.velronia.wefmanager.gui.ResponseParser;
import com.velronia.wefmanager.gui.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * The command line client of the file manager: logs in, creates folders and uploads files over the same
 * requests as the desktop client ({@link FileUploader}). Each call returns 0 on success.
 */
public class CliClient implements CancelableTask
{
	private final ServerConfig settings = new ServerConfig();
	private final FileUploader uploader = new FileUploader();
	private String currentFolder = "";

	/**
	 * Logs in. Messages of a failure are added to the list.
	 */
	public int connect(String server, String user, String password, List<String> messages)
	{
		try
		{
			settings.setBaseUrl(new URL(server));
		}
		catch (MalformedURLException e)
		{
			messages.add(e.getMessage());
			return -1;
		}
		settings.setUserId(user);
		settings.setPassword(password);
		// Status 3 or 2 is the only success, and both set the logged-in flag.
		ResponseParser reply = post(uploader.buildParams(3, true, settings), messages);
		if (reply == null)
		{
			return -1;
		}
		if (reply.getStatusCode() == 3 || reply.getStatusCode() == 2)
		{
			settings.setLoggedIn(true);
			return 0;
		}
		messages.add(reply.getMessage());
		// A failure status is returned as it is; status 0 becomes -1 so that it is never read as
		// success.
		return reply.getStatusCode() == 0 ? -1 : reply.getStatusCode();
	}

	public void setCurrentFolder(String folder)
	{
		// Null is kept as the empty string, so remote paths start with '/'.
		currentFolder = folder == null ? "" : folder;
	}

	/**
	 * Creates the folder in the current folder of the site.
	 */
	public int createFolder(String site, String name, boolean activeLogin)
	{
		Map<String, String> params = uploader.buildParams(7, activeLogin, settings);
		params.put(StringDecoder.decode(""), site + StringDecoder.decode(""));
		params.put(StringDecoder.decode(""), currentFolder);
		params.put(StringDecoder.decode(""), name);
		// No message list, so a failed request here is only logged. Only status 7 is a success.
		ResponseParser reply = post(params, null);
		return reply != null && reply.getStatusCode() == 7 ? 0 : -1;
	}

	/**
	 * Uploads the local file into the current folder of the site, in chunks, with checksums when asked.
	 */
	public int uploadFile(String localPath, String site, boolean checksum)
	{
		File file = new File(localPath);
		// A directory or missing file fails at once, with no request.
		if (!file.isFile())
		{
			return -1;
		}
		StringBuffer skipped = new StringBuffer();
		// With no current folder this is "/" plus the file name, e.g. "/report.pdf".
		String folder = settings.toRemotePath(currentFolder + "/" + file.getName());
		boolean ok = uploader.uploadInChunks(this, file, settings.getUrl(true), folder, 0, skipped, site, checksum);
		// Any file the uploader reports as skipped fails the whole call.
		return ok && skipped.length() == 0 ? 0 : -1;
	}

	private ResponseParser post(Map<String, String> params, List<String> messages)
	{
		try
		{
			// On failure the error is logged and added to messages when a list is given; the
			// caller gets null.
			String reply = new HttpClient().postFormTextWithCharset(settings.getUrl(true), params, "");
			return new ResponseParser(reply);
		}
		catch (IOException e)
		{
			PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
			if (messages != null)
			{
				messages.add(e.getMessage());
			}
			return null;
		}
	}

	/**
	 * The command line cannot cancel, and every chunk is accepted.
	 */
	@Override
	public boolean isCancelled()
	{
		return false;
	}

	@Override
	public boolean accept(File f, long total, long done, int chunk, boolean success)
	{
		return true;
	}
}
