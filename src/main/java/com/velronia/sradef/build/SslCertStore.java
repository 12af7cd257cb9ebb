package com.velronia.sradef.build;

import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlReader;
import com.velronia.server.AppDescriptor;
import com.velronia.sradef.config.AppConfig;
import com.velronia.util.FileNameFilter;
import com.velronia.util.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class SslCertStore extends XmlReader {
	public static final String certDirName = "htdocs/sslCert";

	private static final String passwordKey = "Password";

	private static final String hostNameKey = "HostName";
	private static final String ciphersKey = "Ciphers";
	private static final String fileNameKey = "FileName";
	private static final String certTypeKey = "CertType";
	private static final String issuedOnKey = "IssuedOn";

	private static final String sslCertsTag = "SSLCerts";
	private static final String certificatesTag = "Certificates";

	private static final String emptyString = "";
	private static SslCertStore instance = null;
	private List<LicenseInfo> certificates;
	
	private long lastLoadedTime = 0;
	
	public List<LicenseInfo> getCertificates() {
		return certificates;
	}

	public void saveCertificates() {
		this.document = newDocument();
		Node nCertificates = this.document.createElement(certificatesTag);
		document.appendChild(nCertificates);
		Node nSslCerts = this.document.createElement(sslCertsTag);

		for (Iterator iter = certificates.iterator(); iter.hasNext();) {
			LicenseInfo element = (LicenseInfo) iter.next();

			Element nItem = this.document.createElement(emptyString);

			addValue(nItem, hostNameKey, element.hostName);
			addValue(nItem, ciphersKey, element.ciphers);
			addValue(nItem, fileNameKey, element.fileName);
			addValue(nItem, certTypeKey, element.certType);
			addValue(nItem, issuedOnKey, element.issuedOn + "");
			
			addSecretValue(nItem, passwordKey, element.password);

			nSslCerts.appendChild(nItem);
		}
		nCertificates.appendChild(nSslCerts);

		saveTo(getCertFile());
	}

	public static File getCertFile() {
		return new File(AppConfig.getInstance().getConfigDir(), StringDecoder.decode(""));
	}

	public static SslCertStore getInstance() {
		if (instance == null) {
			instance = new SslCertStore();
		}
		return instance;
	}

	public void reloadCertificates() {
		certificates = new ArrayList<LicenseInfo>();
		loadCertificates();
	}

	public void addCertificate(String hostName, String ciphers, String fileName, String certType) {
		LicenseInfo certInfo = findByHost(hostName);
		if (certInfo == null) {
			certInfo = new LicenseInfo(hostName, ciphers, fileName, certType, System.currentTimeMillis());
			this.certificates.add(certInfo);
		} else {
			certInfo.issuedOn = System.currentTimeMillis();
		}
	}

	/**
	 * Renames the cert files accepted by the filter to their stored names.
	 */
	private void migrateCertFiles() {
		FileNameFilter filter = new FileNameFilter();
		filter.addIncludeSuffix(StringDecoder.decode(""));
		File[] files = new File(certDirName).listFiles(filter);
		if (files != null) {
			for (File file : files) {
				File newFile = new File(certDirName, toStoredName(file.getName()));
				if (newFile.equals(file)) {
					continue;	// already stored under its name
				}
				newFile.delete();
				file.renameTo(newFile);
			}
		}
	}

	private void loadCertificates() {
		File fileSettings = getCertFile();
		if (!fileSettings.exists()) {
			return;
		}
		boolean bOk = loadFrom(fileSettings);
		if (!bOk) {
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + fileSettings);
		} else {
			this.lastLoadedTime = fileSettings.lastModified();
			Node nSslCerts = findNode(sslCertsTag, 2);
			if (nSslCerts != null) {
				NodeList list = nSslCerts.getChildNodes();
				for (int ii = 0; ii < list.getLength(); ii++) {
					Node item = list.item(ii);
					if (item.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					LicenseInfo cert = new LicenseInfo();
					cert.hostName = getValue(item, hostNameKey);
					cert.certType = getValue(item, certTypeKey);
					cert.fileName = getValue(item, fileNameKey);
					cert.ciphers = getValue(item, ciphersKey);
					cert.password = getSecretValue(item, passwordKey);
					cert.issuedOn = getLongValue(item, issuedOnKey, 0);
					certificates.add(cert);
				}
			}
		}
	}

	public static String toStoredName(String fileName) {
		return FileUtils2.encodeFileName(fileName, 4);
	}

	private LicenseInfo findByHost(String host) {
		for (Iterator iter = this.certificates.iterator(); iter.hasNext();) {
			LicenseInfo element = (LicenseInfo) iter.next();
			if (element.hostName.equalsIgnoreCase(host)) {
				return element;
			}
		}
		return null;
	}

	public int exportTo(List<AppDescriptor> apps) {
		apps.addAll(this.certificates);
		return this.certificates.size();
	}

	private SslCertStore() {
		this.certificates = new ArrayList<LicenseInfo>();
		loadCertificates();

		migrateCertFiles();
	}

	/** Reload certificates from the disk if they have changed. */
	public void reloadIfModified() {
		File fileSettings = getCertFile();
		
		if (this.lastLoadedTime < fileSettings.lastModified()) {
			reloadCertificates();
		}
	}
}
