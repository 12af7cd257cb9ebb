/*
 * Loads application settings once from a properties file under the configured config path and
 * exposes selected keys as string getters. The first getInstance call runs the private
 * constructor, which calls loadProperties; later calls return the same object, so edits to the
 * file afterwards are not seen. When the file exists, each field gets its key's value or "" if
 * absent. When the file is missing, an error is logged and every field stays null, while
 * getProperty still answers "" because the Properties table is created before the existence check.
 */
package com.velronia.sradef.build;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import com.velronia.license.log.PerfLog;

import unnamed.StringDecoder;

/**
 * This class contains configuration information for the application. It should be used as a singleton and not instantiated directly 
 */
public class AppConfig {

	/**
	 * Raw key/value table read from the file; empty when the file is missing or could not be read,
	 * and it backs getProperty.
	 */
	private Properties properties;
	/**
	 * Created on the first getInstance call.
	 */
	private static AppConfig instance = null;

	private String version;

	private String edition;

	private String region;

	private String locale;

	private String vendor;

	private String product;

	private String channel;

	private String brand;

	private String productName;
	
	private String title;

	private String supportUrl;

	private String supportEmail;

	private String homePage;

	private String copyright;

	private String contact;

	private String serialKey;

	private String serialSuffix;

	private String logo;

	private String build;
	
	
	
	public String getSerialKey() {
		return serialKey;
	}

	public String getProductName() {
		return productName;
	}

	public String getSerialSuffix() {
		return serialSuffix;
	}

	public String getLogo() {
		return logo;
	}

	public String getVendor() {
		return vendor;
	}

	public String getSupportEmail() {
		return supportEmail;
	}

	/**
	 * The first call performs the file read inside the constructor, so it can block on I/O; every
	 * later call reuses that result.
	 */
	public static AppConfig getInstance() {
		if(instance == null) instance = new AppConfig();
		return instance;
	}

	public String getHomePage() {
		return homePage;
	}

	public String getEdition() {
		return edition;
	}

	public String getBuild() {
		return build;
	}

	/**
	 * Missing keys give "" rather than null, including when no file was found.
	 */
	public String getProperty(String name) {
		return properties.getProperty(name, "");
	}

	public String getVersion() {
		return version;
	}

	public String getBrand() {
		return brand;
	}

	public String getCopyright() {
		return copyright;
	}

	public String getContact() {
		return contact;
	}

	public String getProduct() {
		return product;
	}
	
	public String getTitle() {
		return title;
	}

	public String getLocale() {
		return locale;
	}

	public String getSupportUrl() {
		return supportUrl;
	}

	public String getRegion() {
		return region;
	}

	public String getChannel() {
		return channel;
	}

	private void loadProperties() {
		
		// The config path and the decoded name are joined by plain concatenation with no separator
		// added here.
		File config = new File(com.velronia.sradef.config.AppConfig.getSettings().getConfigPath() + StringDecoder.decode(""));
		// Created before the exists check so getProperty never hits a null table.
		properties = new Properties();
		if(config.exists()) {
			// try-with-resources closes the reader whether or not load succeeds.
			try (FileReader fr = new FileReader(config)) {
				properties.load(fr);
			} catch (IOException e) {
				// A read failure is only logged, so the assignments below still run and fall back
				// to "" for any key not loaded.
				PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
			}
			// Each getProperty call supplies "" as its default, so these fields are non-null
			// whenever the file exists.
			build = properties.getProperty(StringDecoder.decode(""), "");
			copyright = properties.getProperty(StringDecoder.decode(""), "");
			contact = properties.getProperty(StringDecoder.decode(""), "");
			brand = properties.getProperty(StringDecoder.decode(""), "");
			logo = properties.getProperty(StringDecoder.decode(""), "");
			productName = properties.getProperty(StringDecoder.decode(""), "");
			supportUrl = properties.getProperty(StringDecoder.decode(""), "");
			edition = properties.getProperty(StringDecoder.decode(""), "");
			locale = properties.getProperty(StringDecoder.decode(""), "");
			vendor = properties.getProperty(StringDecoder.decode(""), "");
			version = properties.getProperty(StringDecoder.decode(""), "");
			supportEmail = properties.getProperty(StringDecoder.decode(""), "");
			serialSuffix = properties.getProperty(StringDecoder.decode(""), "");
			serialKey = properties.getProperty(StringDecoder.decode(""), "");
			product = properties.getProperty(StringDecoder.decode(""), "");
			channel = properties.getProperty(StringDecoder.decode(""), "");
			homePage = properties.getProperty(StringDecoder.decode(""), "");
			region = properties.getProperty(StringDecoder.decode(""), "");
			title = properties.getProperty(StringDecoder.decode(""), "");
		} else {
			// In this branch no field is assigned, so the plain getters return null.
			PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(""));
		}
		
	}

	/**
	 * Private so that instances come only through getInstance, which loads the file once.
	 */
	private AppConfig() {
		loadProperties();
	}

}
