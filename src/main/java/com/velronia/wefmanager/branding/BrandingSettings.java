/*
 * Loads branding values (two text lines, a logo image and anchor, an explorer title and a custom
 * template URL) from a properties file under the data directory and turns them into a header
 * string. getInstance creates one shared object on first use. Its constructor runs loadHeader
 * once, which fills the fields and picks a default header, a two-line header or a logo header.
 * save writes new values to the same file but leaves the loaded fields and header unchanged, so
 * they take effect only after reset(true) replaces the shared object. backup copies selected files
 * of the branding folder to the backup directory.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.build.UpdateTask;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

public final class BrandingSettings
{ // This class cannot be subclassed.
	/**
	 * Source name given to PerfLog by the load and save error paths; backup passes the object
	 * itself instead.
	 */
	private static final String logSource = "com.velronia.wefmanager.c.M";

	private static final String line1Key = "Line1";
	private static final String line2Key = "Line2";
	private static final String logoImageKey = "LogoImage";
	private static final String logoAnchorKey = "LogoAnchor";
	
	/**
	 * Shared object returned by getInstance; null until first use and replaced by reset(true).
	 */
	private static BrandingSettings instance_ = null;
	private String header_ = null;
	private String subtitle_ = "";
	private String line2_ = "";
	private String explorerTitle_ = null;
	private String logoImage_ = "";
	private String line1_ = "";
	private String customTemplateUrl_ = "";
	/**
	 * Has no initializer, so it stays null when the settings file is missing, because loadHeader
	 * returns before assigning any field; getLogoAnchor maps that null to an empty string.
	 */
	private String logoAnchor_;
	private static final String customTemplateUrlKey = "CustomTemplateUrl";
	private static final String explorerTitleKey = "ExplorerTitle";
	
	/**
	 * The settings file sits directly inside getDataDir; loadHeader, save and writeEmptySettings
	 * all call this, so they use the same file.
	 */
	private File settingsFile()
	{
		return new File( getDataDir(), StringDecoder.decode(""));
	}
	
	/**
	 * Returns the field as is, unlike the other getters: it is null on an object after reset,
	 * because only the constructor builds a header.
	 */
	public String getHeader() 
	{ 
		return header_; 
	}
	
	public String getCustomTemplateUrl()
	{ 
		return customTemplateUrl_; 
	}
	
	public String getLogoImage() 
	{
		return logoImage_ == null ? "" : logoImage_; 
	}
	
	public String getLine1()
	{ 
		return line1_ == null ? "" : line1_; 
	}
	
	public String getLine2()
	{ 
		return line2_ == null ? "" : line2_; 
	}
	
	public String getExplorerTitle()
	{ 
		return explorerTitle_ == null ? "" : explorerTitle_; 
	}
	
	public String getSubtitle()
	{ 
		return subtitle_ == null ? "" : subtitle_; 
	}
	
	public String getLogoAnchor()
	{ 
		return logoAnchor_ == null ? "" : logoAnchor_; 
	}
	
	/**
	 * Clears the header of this object. With refresh true it also builds a new shared object,
	 * which rereads the settings file; callers must call getInstance again to see it, while the
	 * old reference keeps a null header.
	 */
	public void reset( boolean refresh)
	{
		header_ = null;
		if ( refresh)
			instance_ = new BrandingSettings();
	}
	
	/**
	 * Copies the image files of the branding folder to the backup folder. If the branding folder
	 * is missing or empty, it is created and a text file is written into it.
	 */
	public void backup()
	{
		// Only for license levels above 2
		if ( LicenseLimits.getInstance().getLicenseLevel() <=2 )
			return;
		
		File sourceFolder = new File( getDataDir(), StringDecoder.decode("")); 
		File backupFolder = new File(AppConfig.getInstance().getBackupDirectory( true));
		
		// listFiles returns null for a path that is not a readable directory, so that case also
		// takes the else branch that creates the folder.
		if ( sourceFolder.exists() && sourceFolder.listFiles()!=null && sourceFolder.listFiles().length !=0)
		{
			try
			{
				// Copies only entries whose lower-cased name ends with one of three suffixes; a
				// copy failure is logged and the method returns normally.
				FileUtils2.copyFiltered( sourceFolder,  backupFolder, new FileFilter()
				{
					@Override
					public boolean accept(File pathname)
					{
						// Recover these files
						String name;
						if ( (name = pathname.getName().toLowerCase()).endsWith( StringDecoder.decode(""))
							|| name.endsWith( StringDecoder.decode(""))
							|| name.endsWith( StringDecoder.decode("")) )
							return true;

						return false;
					}
				}, false);
			}
			catch ( IOException e)
			{
				PerfLog.log3( PerfLog.ERROR, this, StringDecoder.decode("") + e.getMessage());
			}
		}
		else
		{
			// If settings folder does not exist, create it and put a text file in it
			sourceFolder.mkdirs();
			
			String content = StringDecoder.decode("");
			
			FileUtils2.writeText( new File( sourceFolder, StringDecoder.decode("")), content);
		}
	}

	/**
	 * Save the settings to file 
	 */
	public void save( String line1, String line2, String logoRealPath, String logoAnchor, String logoImporter, String explorerTitle, String customTemplateUrl)
	{
		File settingsFile = settingsFile();
		Properties properties = new Properties();
		// Creates the data directory first so the FileWriter can open the file on the first save.
		settingsFile.getParentFile().mkdirs();
	
		// Properties rejects null values with a NullPointerException, so every value stored here
		// must be non-null.
		properties.setProperty( line1Key, line1 );                  
		properties.setProperty( line2Key, line2 );                  
		properties.setProperty( logoImageKey, logoRealPath);
		properties.setProperty( logoAnchorKey, logoAnchor);
		properties.setProperty( explorerTitleKey, explorerTitle);
		properties.setProperty( customTemplateUrlKey, customTemplateUrl);
	
		try
		{
			final FileWriter fileWriter = new FileWriter( settingsFile );
			properties.store( fileWriter,  StringDecoder.decode(""));
			fileWriter.close();
		} 
		catch (IOException e)
		{
			PerfLog.log3( PerfLog.ERROR, logSource, e.getMessage());
		}		
	}

	/**
	 * Built from the company and license key of UpdateTask; loadHeader falls back to it whenever
	 * no custom header can be shown.
	 */
	private String getDefaultHeader()
	{		
		String capt = UpdateTask.getInstance().getCompany() + StringDecoder.decode("");
		capt += UpdateTask.getInstance().getLicenseKey();

		return StringDecoder.decode("") + capt + StringDecoder.decode("");
	}

	public File getDataDir() 
	{ 
		// The suffix is joined by string concatenation, not as a child File, so no separator is
		// added between the two parts.
		return new File( AppConfig.getInstance().getDataDir() + StringDecoder.decode("")); 
	}

	public static BrandingSettings getInstance() 
	{
		// The first call creates the shared object, and through the constructor this reads the
		// settings file.
		if ( instance_ == null)
			instance_ = new BrandingSettings();
		
		return instance_; 
	}

	private BrandingSettings() 
	{
		// Load the settings file, and save the header
		header_ = loadHeader();
	}
	
	private String loadHeader() 
	{
		File settingsFile = settingsFile();
		Properties properties = new Properties();
		
		// On a first run this writes a file with every key empty and returns the default header
		// without assigning the fields, so they keep their initial values.
		if ( !settingsFile.exists())
		{
			writeEmptySettings( settingsFile, properties );
			return getDefaultHeader();
		}
	
		// Read the properties from settings
		try
		{
			// A read failure is only logged; the empty Properties then give empty strings for
			// every field, which leads to the default header below.
			final FileReader fileReader = new FileReader( settingsFile );
			properties.load( fileReader);
			fileReader.close();
		} 
		catch (IOException e)
		{
			PerfLog.log3( PerfLog.ERROR, logSource, e.getMessage());
		}
		
		logoImage_ = properties.getProperty( logoImageKey, "");
		line1_ = properties.getProperty( line1Key, "");
		line2_ = properties.getProperty( line2Key, "");
		logoAnchor_ = properties.getProperty( logoAnchorKey, "");
		explorerTitle_ = properties.getProperty( explorerTitleKey, "");
		customTemplateUrl_ = properties.getProperty( customTemplateUrlKey, "");
		
		// A non-blank logo wins; otherwise a non-blank line1 or line2 gives the line header;
		// otherwise the default header. For example, a blank LogoImage, Line1 "A" and a blank
		// Line2 give the line header with an empty second line.
		if ( logoImage_.trim().length() == 0)
		{
			if ( line1_.trim().length() == 0 && line2_.trim().length() == 0)
			{
				// There is no logo image and there is no line1 and line2. Display default.
				return getDefaultHeader(); 
			}
			else
			{
				// Display lines
				return StringDecoder.decode("") + line1_ + StringDecoder.decode("") + line2_ + StringDecoder.decode("");
			}
		}
		else
		{
			// Copy the image file to the working folder
			File sourceFile = new File( AppConfig.getInstance().getDataDir() + StringDecoder.decode("") + logoImage_ );
			File destinationFile = new File( StringDecoder.decode("") + logoImage_ );
			
			// A configured logo whose file is missing from the data directory falls back to the
			// default header, not to the lines.
			if ( !sourceFile.exists() )
			{
				PerfLog.log3( PerfLog.ERROR, logSource, StringDecoder.decode("") + sourceFile.getAbsolutePath() + StringDecoder.decode(""));
				return getDefaultHeader();
			}
			
			try
			{
				// The header refers to the logo only after the copy succeeds; a failed copy is
				// logged and gives the default header.
				FileUtils2.copyFile( sourceFile, destinationFile);
				
				// Image replaces lines
				if ( getLogoAnchor().trim().length() > 0)
					return StringDecoder.decode("") + logoAnchor_ + StringDecoder.decode("") + logoImage_ + StringDecoder.decode("");
				else
					return StringDecoder.decode("") + logoImage_ + StringDecoder.decode("");
			}
			catch ( IOException e)
			{
				PerfLog.log3( PerfLog.ERROR, logSource, StringDecoder.decode("") + e.getMessage());
				return getDefaultHeader();
			}				
		}
	}

	/**
	 * Writes all six keys with empty values, so later loads find every key present.
	 */
	private void writeEmptySettings(File settingsFile, Properties properties)
	{
		/*
		 * Settings file does not exist. Create it. 
		 */
		settingsFile.getParentFile().mkdirs();
	
		properties.setProperty( line1Key, "");                  
		properties.setProperty( line2Key, "");                  
		properties.setProperty( logoImageKey,"");
		properties.setProperty( logoAnchorKey,"");
		properties.setProperty( explorerTitleKey, "");
		properties.setProperty( customTemplateUrlKey, "");
	
		try
		{
			final FileWriter fileWriter = new FileWriter( settingsFile );
			properties.store( fileWriter,  StringDecoder.decode(""));
			fileWriter.close();
		} 
		catch (IOException e)
		{
			PerfLog.log3( PerfLog.ERROR, logSource, e.getMessage());
		}		
	}
}
