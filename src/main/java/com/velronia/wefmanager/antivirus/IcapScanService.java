/*
 * Scans files for malware by sending them to an ICAP server, using a server host, port and ICAP
 * service name. These settings come either from the first constructor or from an XML configuration
 * string, and writeConfig writes them back as XML elements. scan opens the file, sends it in
 * REQMOD mode and turns the client's outcome into a ScanResult. A normal return means clean, a
 * ContentBlockedException means infected with text taken from the response headers, and an
 * IOException means an error.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.errors.ServiceException;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlBuilder;
import com.velronia.lookup.XmlDocument;
import com.github.toolarium.icap.client.ICAPClient;
import com.github.toolarium.icap.client.ICAPClientFactory;
import com.github.toolarium.icap.client.dto.ICAPHeaderInformation;
import com.github.toolarium.icap.client.dto.ICAPMode;
import com.github.toolarium.icap.client.dto.ICAPResource;
import com.github.toolarium.icap.client.exception.ContentBlockedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.StringDecoder;

public class IcapScanService extends ProviderBase implements ScanService 
{
	private static final String SERVICE_NAME_KEY = "serviceName";
	private static final String SERVER_HOST_KEY = "serverHost";
	private static final String SERVER_PORT_KEY = "serverPort";
	/**
	 * These fields are package-visible, set by the constructors and setters, and read by scan and
	 * writeConfig.
	 */
	String serverHost;
	String serviceName;
	int serverPort;
	
	@Override
	public void writeConfig(Document doc, Element element, String prefix) 
	{
		XmlBuilder xb = new XmlBuilder(doc, element, prefix);
		xb.addTextElement(SERVICE_NAME_KEY, serviceName);
		xb.addTextElement(SERVER_HOST_KEY, serverHost);
		// The port is written as decimal text so that the configuration constructor can parse it
		// back with FileUtils2.parseInt.
		xb.addTextElement(SERVER_PORT_KEY, String.valueOf(serverPort));		
	}

	public void setServiceName(String serviceName) 
	{
		this.serviceName = serviceName;
	}

	public void setServerPort(int serverPort) 
	{
		this.serverPort = serverPort;
	}

	public String getServerHost() 
	{		
		return this.serverHost;
	}

	public String getServiceName() 
	{
		return this.serviceName;
	}

	/**
	 * Creates a new scan service  from some key parameters
	 * 
	 * @param serviceName Name of the service, eg: avscan
	 * @param serverHost Name of the server or the IP address
	 * @param serverPort Port on which new server is listening
	 */
	public IcapScanService(String serviceName, String serverHost, int serverPort)
	{
		// Only this constructor fixes the inherited display name, and it leaves the enabled flag
		// untouched.
		this.name = "ICAP Server";
		this.serverHost = serverHost;		
		this.serviceName = serviceName;
		this.serverPort = serverPort;
	}	

	public void setServerHost(String serverHost) 
	{
		this.serverHost = serverHost;
	}

	public int getServerPort() 
	{
		return this.serverPort;
	}
		
	/**
	 * Creates a new service from a configuration string returned by the remote server
	 * 
	 * @param config
	 * @throws ServiceException 
	 */
	public IcapScanService(String config, String name, boolean active) throws ServiceException
	{
		XmlDocument content = new XmlDocument(config);
		// If the XML cannot be loaded, the constructor throws before any field is assigned.
		if (!content.isLoaded())
			throw new ServiceException(StringDecoder.decode(""));		

		this.serviceName = content.queryText(SERVICE_NAME_KEY);
		this.serverHost = content.queryText(SERVER_HOST_KEY);
		this.serverPort = FileUtils2.parseInt(content.queryText(SERVER_PORT_KEY), 0);
		this.name = name;
		this.enabled = active;
	}

	/* (non-Javadoc)
	 * @see com.velronia.wefmanager.antivirus.ScanService#scan(java.io.File)
	 */
	@Override
	public ScanResult scan(File file) 
	{
		ScanResult result = new ScanResult();

		InputStream content = null;

		try 
		{			
			// A new client is requested on every scan, and the service name is trimmed, so stored
			// surrounding whitespace does not reach the server.
			ICAPClient client = ICAPClientFactory.getInstance().getICAPClient(serverHost, serverPort, serviceName.trim());			

			content = new FileInputStream(file);

			// The declared length comes from file.length(), read when the resource is built.
			ICAPResource resource = new ICAPResource(file.getName(), content, file.length());

			client.validateResource(ICAPMode.REQMOD, resource);

			// This line is reached only when validateResource returns without throwing, so the
			// file counts as clean.
			result.setInfected(false);
		} 
		catch (IOException e) 
		{
			// Any I/O failure, including a missing file, records an error and does not set the
			// infected flag here.
			result.setError(StringDecoder.decode("") + e.getMessage());
		} 
		catch (ContentBlockedException e) 
		{
			ICAPHeaderInformation icapHeaderInfo = e.getICAPHeaderInformation();						
			List warningMessages = icapHeaderInfo.getHeaderValues(StringDecoder.decode(""));		
			List statusMessages = icapHeaderInfo.getHeaderValues(StringDecoder.decode(""));
			
			// Recreate a meaningful text by concatenating the elements
			
			StringBuffer buffer = new StringBuffer();
			
			// Status header values are appended first, then warning values, with each value
			// followed by the same decoded separator.
			if (statusMessages != null)
			{				
				for (Object o: statusMessages)
				{
					String msg = (String) o;
					buffer.append(msg).append(StringDecoder.decode(""));
				}
			}

			if (warningMessages != null)
			{				
				for (Object o: warningMessages)
				{
					String msg = (String) o;
					buffer.append(msg).append(StringDecoder.decode(""));
				}
			}
			
			// When neither header has values, the exception's own message becomes the scan output
			// instead.
			if (buffer.length() == 0)
				result.setOutput(e.getMessage());
			else
				result.setOutput(buffer.toString());		
			
			result.setInfected(true);
		} 
		finally
		{
			// The stream is closed on every path, and a failure to close is only logged as a
			// warning, leaving the result unchanged.
			if (content != null)
			{
				try 
				{
					content.close();
				}
				catch (IOException e) 
				{					
					PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + e.getMessage());
				}
			}
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.velronia.wefmanager.antivirus.ScanService#getType()
	 */
	@Override
	public int getType() 
	{
		return 2;
	}	
	
	
	
}
