/*
 * Runs an external scanner as scannerPath, then the configured arguments, then the file's absolute
 * path. It judges the file infected only when the result pattern is found somewhere in the
 * combined output, so the exit code plays no part. The saved settings keep the arguments one per
 * line, and setArgumentsFromString splits them again when they are loaded.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.lookup.XmlBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Scans files with a command line scanner: runs it with its arguments and the file, and takes the file as
 * infected when the scanner's output matches the result pattern.
 */
public class CommandLineProvider extends ProviderBase implements ScanService
{
	private static final String VENDOR_KEY = "vendorName";
	private static final String PATH_KEY = "scannerPath";
	private static final String REGEX_KEY = "resultRegex";
	private static final String ARGS_KEY = "arguments";

	private String vendorName;
	private String scannerPath;
	private String resultRegex;
	private List<String> arguments = new ArrayList<String>();

	public CommandLineProvider(String vendorName, String scannerPath, String resultRegex)
	{
		this.name = vendorName;
		this.vendorName = vendorName;
		this.scannerPath = scannerPath;
		this.resultRegex = resultRegex;
	}


	public String getVendorName() { return vendorName; }
	public void setVendorName(String vendorName) { this.vendorName = vendorName; }
	public String getScannerPath() { return scannerPath; }
	public void setScannerPath(String scannerPath) { this.scannerPath = scannerPath; }
	public String getResultRegex() { return resultRegex; }
	public void setResultRegex(String resultRegex) { this.resultRegex = resultRegex; }
	public List<String> getArguments() { return arguments; }

	/** One argument a line. */
	public void setArgumentsFromString(String text)
	{
		// Replaces the list rather than adding to it, and null leaves it empty. Lines split on LF
		// or CRLF are trimmed and blank ones dropped, so "-r\r\n\n --quiet " gives [-r, --quiet].
		arguments = new ArrayList<String>();
		if (text == null)
			return;
		for (String line : text.split("\r?\n"))
		{
			if (line.trim().length() > 0)
				arguments.add(line.trim());
		}
	}

	@Override
	public int getType() { return 3; }

	@Override
	public ScanResult scan(File file)
	{
		ScanResult result = new ScanResult();
		List<String> command = new ArrayList<String>();
		command.add(scannerPath);
		command.addAll(arguments);
		command.add(file.getAbsolutePath());
		try
		{
			// Standard error is merged into the output so the pattern sees both streams.
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = p.getInputStream())
			{
				// The output is read to its end before waiting, so the scanner cannot block on a
				// full pipe.
				in.transferTo(out);
			}
			p.waitFor();
			String text = out.toString(StandardCharsets.UTF_8.name());
			result.setOutput(text);
			// A null or empty pattern means never infected. find() matches anywhere, so a pattern
			// like FOUND hits any output containing it.
			result.setInfected(resultRegex != null && resultRegex.length() > 0 && Pattern.compile(resultRegex).matcher(text).find());
		}
		catch (IOException e)
		{
			result.setError(e.getMessage());
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is set again so callers can still see it.
			Thread.currentThread().interrupt();
			result.setError(e.getMessage());
		}
		return result;
	}

	@Override
	public void writeConfig(Document doc, Element element, String prefix)
	{
		XmlBuilder xb = new XmlBuilder(doc, element, prefix);
		xb.addTextElement(VENDOR_KEY, vendorName);
		xb.addTextElement(PATH_KEY, scannerPath);
		xb.addTextElement(REGEX_KEY, resultRegex);
		// Joined with newlines so that setArgumentsFromString restores the same list.
		xb.addTextElement(ARGS_KEY, String.join("\n", arguments));
	}
}
