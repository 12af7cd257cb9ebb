package com.velronia.wefmanager.antivirus;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface ScanService {
		/**
		 * Returns an integer value indicating the scan service type
		 * @return An integer value indicating the scan service type
		 */
		public int getType();
		
		/**
		 * Returns the name of the provider
		 * @return The name of the provider
		 */
		public String getDisplayName();
		
		/**
		 * Used to determine if the scanner is enabled
		 * @return A boolean value indicating whether the scanner is enabled
		 */
		public boolean isEnabled();
		
		/**
		 * Scans the given file
		 * @param file The file to be scanned
		 * @return Result of the scan operation
		 */
		public ScanResult scan(File file);
		
		public void writeConfig(Document doc, Element element, String prefix);
		
}
