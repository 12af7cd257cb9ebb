/*
 * Holds the server's three scanners in a fixed order and loads their on/off state and settings
 * from the XML file once, when the single instance is built. It runs a file past the enabled
 * scanners. saveConfig writes the whole state back: root attributes for the shared settings, then
 * one Provider element per scanner, to which that scanner adds its own part. Unknown or missing
 * entries in the file leave the built-in defaults in place.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.AppConfig;
import com.velronia.util.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The virus scanners of the server: ClamAV (type 1), ICAP (type 2) and a command line scanner (type 3), each
 * switched on or off, with the largest file size to scan and what to do with an infected file. The settings are
 * kept in an XML file in the data directory, each provider writing its own part ({@link ScanService#writeConfig}).
 */
public class AntiVirusManager
{
	private static final String FILE_NAME = "AntiVirus.xml";
	private static final String ROOT_TAG = "AntiVirus";
	private static final String PROVIDER_TAG = "Provider";

	private static AntiVirusManager instance;

	private final File file;
	private final List<ScanService> providers = new ArrayList<ScanService>();
	private boolean deleteInfected;
	private String maxScanSize = "-1";

	/**
	 * The providers must be in the list before loadConfig runs, since it looks each stored entry
	 * up by type. List order is also the order in which scan tries them.
	 */
	AntiVirusManager(File file)
	{
		this.file = file;
		providers.add(new ClamAvProvider("localhost", 3310));
		providers.add(new IcapScanService("avscan", "localhost", 1344));
		providers.add(new CommandLineProvider("", "", ""));
		loadConfig();
	}

	public static synchronized AntiVirusManager getInstance()
	{
		if (instance == null)
		{
			// Built lazily under the class lock, so concurrent first callers still get one
			// instance and one read of the file.
			instance = new AntiVirusManager(new File(AppConfig.getInstance().getDataDir(), FILE_NAME));
		}
		return instance;
	}

	/** The provider of that type, or null. */
	public ScanService findProvider(int type)
	{
		for (ScanService s : providers)
		{
			if (s.getType() == type)
				return s;
		}
		return null;
	}

	/**
	 * Scans the file with each enabled provider. Returns the result of the first provider that finds it infected,
	 * or null when none does (or the file is larger than the scan limit).
	 */
	public ScanResult scan(File f)
	{
		// A limit of zero or less scans every file. With a limit of 1000, a 1500 byte file skips
		// all scanners and yields null, the same as a clean result.
		long max = FileUtils2.parseLong(maxScanSize);
		if (max > 0 && f.length() > max)
			return null;
		for (ScanService s : providers)
		{
			if (!s.isEnabled())
				continue;
			ScanResult r = s.scan(f);
			if (r.isInfected())
				return r;
			// A provider that fails is logged and the next one still runs, so an error never
			// counts as infected.
			if (r.getError() != null)
				PerfLog.log3(PerfLog.WARN, this, s.getDisplayName() + ": " + r.getError());
		}
		return null;
	}

	public void reportInfected(File f, HttpServletRequest request, ScanResult result, String user)
	{
		PerfLog.log3(PerfLog.WARN, this, f.getAbsolutePath() + " (" + user + ", "
				+ (request == null ? "" : request.getRemoteAddr()) + "): " + result.getOutput());
	}

	public boolean isDeleteInfected() { return deleteInfected; }
	public void setDeleteInfected(boolean deleteInfected) { this.deleteInfected = deleteInfected; }
	public String getMaxScanSize() { return maxScanSize; }
	public void setMaxScanSize(String maxScanSize) { this.maxScanSize = maxScanSize; }

	public synchronized boolean saveConfig()
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement(ROOT_TAG);
			root.setAttribute("deleteInfected", "" + deleteInfected);
			root.setAttribute("maxScanSize", maxScanSize);
			doc.appendChild(root);
			for (ScanService s : providers)
			{
				Element e = doc.createElement(PROVIDER_TAG);
				e.setAttribute("type", "" + s.getType());
				e.setAttribute("enabled", "" + s.isEnabled());
				root.appendChild(e);
				// Each provider adds its own settings to this element through writeConfig.
				s.writeConfig(doc, e, "Config");
			}
			// The data directory may not exist yet on the first save.
			file.getAbsoluteFile().getParentFile().mkdirs();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(file));
			return true;
		}
		catch (Exception ex)
		{
			// Any failure in building or writing the document is logged and reported as false
			// rather than thrown.
			PerfLog.log3(PerfLog.ERROR, this, ex.toString());
			return false;
		}
	}

	private void loadConfig()
	{
		// Without a file, the defaults set in the constructor stay.
		if (!file.exists())
			return;
		try
		{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			// A missing attribute reads as an empty string, so deleteInfected becomes false.
			deleteInfected = Boolean.parseBoolean(root.getAttribute("deleteInfected"));
			maxScanSize = root.getAttribute("maxScanSize");
			NodeList nl = root.getElementsByTagName(PROVIDER_TAG);
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element e = (Element) nl.item(i);
				// Entries whose type matches no provider are skipped. A type that is not a number
				// throws and ends the load, keeping whatever was read before it.
				ScanService s = findProvider(Integer.parseInt(e.getAttribute("type")));
				if (s == null)
					continue;
				((ProviderBase) s).setEnabled(Boolean.parseBoolean(e.getAttribute("enabled")));
				if (s instanceof ClamAvProvider)
				{
					((ClamAvProvider) s).setHostName(text(e, "hostName"));
					((ClamAvProvider) s).setPort(FileUtils2.parseInt(text(e, "port"), 3310));
				}
				else if (s instanceof IcapScanService)
				{
					((IcapScanService) s).setServiceName(text(e, "serviceName"));
					((IcapScanService) s).setServerHost(text(e, "serverHost"));
					((IcapScanService) s).setServerPort(FileUtils2.parseInt(text(e, "serverPort"), 0));
				}
				else if (s instanceof CommandLineProvider)
				{
					((CommandLineProvider) s).setVendorName(text(e, "vendorName"));
					((CommandLineProvider) s).setScannerPath(text(e, "scannerPath"));
					((CommandLineProvider) s).setResultRegex(text(e, "resultRegex"));
					((CommandLineProvider) s).setArgumentsFromString(text(e, "arguments"));
				}
			}
		}
		catch (Exception ex)
		{
			// Errors are only logged, and the manager then runs with the settings read so far.
			PerfLog.log3(PerfLog.ERROR, this, ex.toString());
		}
	}

	/**
	 * Text of the first descendant element with that tag, or an empty string when there is none.
	 */
	private static String text(Element e, String tag)
	{
		NodeList nl = e.getElementsByTagName(tag);
		Node n = nl.getLength() == 0 ? null : nl.item(0);
		return n == null ? "" : n.getTextContent();
	}
}
