package com.velronia.sradef.template;

import com.velronia.util.FileUtils2;
import com.velronia.errors.CodedException;
import com.velronia.http.client.HttpClient;
import com.velronia.license.log.PerfLog;
import com.velronia.regex.RegexMatch;
import com.velronia.regex.RegexUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.sradef.export.ConfigSyncer;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Template implements Comparable < Template > {

    private File directory;
    private String templateName;
    private String mainCategory;
    private String subCategory;
    private String description;
    private String errorMessage;

    private boolean newTemplate;
    private boolean loaded = false;
    private boolean backupMode;
    private boolean initialized;

    public static final String MAIN_CATEGORY_KEY = "MainCategory";
    public static final String SUB_CATEGORY_KEY  = "SubCategory";
    public static final String DESCRIPTION_KEY   = "Description";
    public static final String TEMPLATE_NAME_KEY = "TemplateName";

    /**
     * Checks to see if the template is valid. This is done by checking the
     * existence of the "Template.meta" and the presence of <code>MainCategory</code>,
     * <code>SubCategory</code>, and the <code>Description</code> entries.
     * 
     * @param dir - Directory where the template is saved at
     * @param silent - <code>true</code> to delete the template when there is a 
     * error, <code>false</code> otherwise
     * @return <code>true</code> when the template is valid
     */
    public boolean load( File dir, boolean silent ) {

    	// Each template has a Template.meta in a sub directory
        File metaFile = new File( dir.getPath() + FileUtils2.SEPARATOR + "Template.meta" );
        if (  metaFile.exists() == false ) {
        	PerfLog.log( PerfLog.WARN, this, StringDecoder.decode("") + dir.getName() + StringDecoder.decode("") );
        	if ( silent == true ) {
        		FileUtils2.deleteFile( dir );
        	}
            return false;
        }
        Properties prop = new Properties();
        try {

            // Attempt to load the meta file
            FileReader fr = new FileReader( metaFile );
            prop.load( fr );
            fr.close();
            templateName  = prop.getProperty( TEMPLATE_NAME_KEY );
            mainCategory  = prop.getProperty( MAIN_CATEGORY_KEY );
            subCategory   = prop.getProperty( SUB_CATEGORY_KEY  );
            description   = prop.getProperty( DESCRIPTION_KEY   );
            directory     = dir;

            // Imp step, Make sure that all necessary fields are present
            if ( templateName == null || mainCategory == null || subCategory == null || description == null || 
            	 templateName.length() == 0 || mainCategory.length() == 0 || subCategory.length() == 0 || description.length() == 0 ) {
                PerfLog.log( PerfLog.WARN, this, StringDecoder.decode("") + dir.getName() + StringDecoder.decode("") );
                errorMessage = "Template.meta data file MUST contain TemplateName, MainCategory, SubCategory, Description fields and they should not be empty.";
            	if ( silent == true ) {
            		FileUtils2.deleteFile( dir );
            	}
                return false;
            }
            StringBuffer sb = new StringBuffer();
            if ( validateHeaderFooter( dir.getPath(), sb  ) == false ) {
                PerfLog.log( PerfLog.ERROR, this, StringDecoder.decode("") + dir.getPath() + StringDecoder.decode("") + sb.toString() );
                errorMessage = StringDecoder.decode("") + sb.toString();
                return false;
            }

            File header = new File( dir.getPath() + FileUtils2.SEPARATOR + "Header.jsp"     );
            File footer = new File( dir.getPath() + FileUtils2.SEPARATOR + "Footer.jsp"     );
            File center = new File( dir.getPath() + FileUtils2.SEPARATOR + "CenterBody.jsp" );
            if ( header.exists() == false || footer.exists() == false || center.exists() == false ) {
            	PerfLog.log( PerfLog.WARN, this, StringDecoder.decode("") + dir.getName() + StringDecoder.decode("") );
                errorMessage = StringDecoder.decode("") + dir.getName() + StringDecoder.decode("");
            	if ( silent == true ) {
            		FileUtils2.deleteFile( dir );
            	}
                return false;
            }

            sb = new StringBuffer();
            if ( checkMarkers(  header, sb  ) == false ) {
                PerfLog.log( PerfLog.WARN, this, StringDecoder.decode("") + dir.getPath() + StringDecoder.decode("") + header.getName() + StringDecoder.decode("") + sb.toString() );
                errorMessage = StringDecoder.decode("") + header.getName() + StringDecoder.decode("") + sb.toString();
            	if ( silent == true ) {
            		FileUtils2.deleteFile( dir );
            	}
                return false;
            }

            copyExtendedStyles();
        }
        catch ( IOException ie ) {
            PerfLog.logException( PerfLog.ERROR, this, StringDecoder.decode("") + dir.getName() + StringDecoder.decode("") + ie.getMessage(), ie );
            return false;
        }

        loaded = true;
        return true;
    }

	/**
	 * Makes sure that the extendedStyles.css is present in the "resources" sub-directory
	 * of the template. If not present, it is copied from the styles directory.
	 */
	private void copyExtendedStyles() {

		// "resources" directory contains files with name customize.css, extendedStyles.css, etc
		File dest = new File( directory.getPath() + FileUtils2.SEPARATOR + "resources/" + "extendedStyles.css" );
		if ( dest.exists() ) {
			// File exists. Nothing to do
			return;
		}
		
		// First get the extendedStyles.css from the Styles directory
		File src  = new File( AppConfig.getInstance().getStylesDirectory() + StringDecoder.decode("") + FileUtils2.SEPARATOR + "extendedStyles.css" );
		if ( src.exists() == false ) {
			// Styles directory does NOT contain extendedStyles.css. Nothing to copy
			PerfLog.log( PerfLog.ERROR, this, StringDecoder.decode("") );
			return;
		}
		try {
			// File does not exist in this resources directory. Copy the extendedStyles.css to this directory
			FileUtils2.copyFile( src, dest );
			PerfLog.log( PerfLog.INFO, this, StringDecoder.decode("") + directory.getPath() );
		}
		catch ( IOException ie ) {
			PerfLog.logException( PerfLog.ERROR, this, ie.getMessage(), ie );
		}
		
	}

	/**
	 * Returns the template directory
	 */
	public File getDirectory() {
		return directory;
	}

    /**
     * Renders the content of the file 'input'. All the SYN_VAR(..) entries are
     * replaced by the matching entries in <code>tags</code>.
     */
    public String render( File input, List < TemplateTag > tags, String category ) {

        StringBuffer page = new StringBuffer( 0x1000 );

        // Read the content of the file
        String content = null;
        try {
            content = FileUtils2.readFile( input );
        }
        catch ( IOException ie ) {
            PerfLog.logException( PerfLog.ERROR, this, StringDecoder.decode("") + input.getAbsolutePath() + StringDecoder.decode("") + ie.getMessage(), ie );
            return "";
        }

        // Replace ALL SYN_VAR(..) with ACTUAL values
        List < RegexMatch > list = new ArrayList < RegexMatch > ( 10 );
        RegexUtil.findAll( content, VARIABLE_PATTERN, list );
        int prev = 0;
		String context = AppConfig.getInstance().getTemplatesRoot();
        for ( int i = 0; i < list.size(); i++ ) {

            // Extract the value from the SYN_VAR(..)
            RegexMatch match = list.get( i );
            page.append( content.substring( prev, match.getStart() ) );

            TemplateTag tag = parseVariable( list.get( i ).getText() );
            if ( tag != null ) {
                tag = findMatchingTag( tag, tags );
            }

            if ( tag != null ) {

                // If Tooltip is specified, then use it. If not, then used the
                // href attribute
                String alternateText = null;
                if ( tag.getTooltip() == null || tag.getTooltip().trim().length() == 0 ) {
                    alternateText = tag.getHref();
                }
                else {
                    alternateText = tag.getTooltip();
                }
                String text = tag.getValue();
                if ( alternateText == null || alternateText.trim().length() == 0 ) {
                    alternateText = text;
                }

                // If user had specified it as an anchor, then show it as a
                // anchor
                if ( tag.getKind().equals( "Anchor" ) && alternateText.length() > 0 && text.length() > 0 ) {
                    String desc = tag.getDescription();
                    String titleAttribute;
                    if ( desc == null ) {
                        titleAttribute = "";
                    }
                    else {
                        titleAttribute = StringDecoder.decode("") + desc + StringDecoder.decode("");
                    }
                    if ( alternateText.toLowerCase().startsWith( StringDecoder.decode("") ) == true ) {
                        page.append( StringDecoder.decode("") + alternateText + "" + 
                                titleAttribute + StringDecoder.decode("") + alternateText + StringDecoder.decode("") );
                    }
                    else {
                        appendElement( page, context, alternateText, titleAttribute, tag.getDisplayText(), category );
                    }
                }
                else if ( tag.getKind().equals( "Image" ) && alternateText.length() > 0 ) {
                    page.append( StringDecoder.decode("") + alternateText + StringDecoder.decode("") );
                }
                else if ( tag.getKind().equals( "Text" ) && alternateText.length() > 0 ) {
                    page.append( alternateText );
                }
            }
            prev = match.getEnd() + 1;
        }
        page.append( content.substring( prev ) );
        return page.toString();
    }
    
    private boolean validateHeaderFooter( String dir, StringBuffer sb ) {

        File header = new File( dir + FileUtils2.SEPARATOR + "Header.jsp" );
        File footer = new File( dir + FileUtils2.SEPARATOR + "Footer.jsp" );
        checkVariableSyntax( header, sb );
        checkVariableSyntax( footer, sb );
        if (sb.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Makes sure that every pattern match in the file is followed by a "$".
     * 
     * @param input
     *            - File representing "Header.jsp" or "Footer.jsp"
     * @param errMsg
     *            - Contains the 'cause' when an error occurs
     * @return <code>true</code> when ok. <code>false</code> otherwise
     */
    private boolean checkVariableSyntax( File input, StringBuffer errMsg ) {

        try {
            String content = FileUtils2.readFile( input );
            String p = StringDecoder.decode("");
            List < RegexMatch > list = new ArrayList < RegexMatch > ();
            RegexUtil.findAll( content, p, list );
            for ( int i = 0; i < list.size(); i++ ) {
                RegexMatch match = list.get( i );
                int nextIndex = match.getEnd() + 1;
                if ( content.length() <= nextIndex  ||  content.charAt( nextIndex ) != '$' ) {
                    errMsg.append( match.getText() + StringDecoder.decode("") );
                    return false;
                }
            }
        }
        catch ( IOException ie ) {
        	errMsg.append( ie.getMessage() );
            return false;
        }
        return true;
    }

    /**
     * Returns the first instance of a tag from <code>tags</code> that matches
     * <code>orig</code>. The method compares two TemplateTag ( using equals(...)
     * method ) and return the first one that satisfies, return <code>null</code>
     * if a match could not be found.
     */
    private TemplateTag findMatchingTag( TemplateTag orig, List < TemplateTag > tags ) {

        if ( tags == null || tags.size() == 0 ) {
            return null;
        }

        for ( int i = 0; i < tags.size(); i++ ) {
            if ( tags.get(i).equals( orig ) == true ) {
                return tags.get( i );
            }
        }

        // Did NOT find a match
        return null;
    }

	/**
	 * Appends the anchor to the output. The markup depends on the display
	 * type of the tag and, for some types, on the category.
	 */
	private void appendElement(final StringBuffer buffer,
			final String context, final String text, final String alternateText,
			final String type, final String category) {

        String defaultCategory = category;
        if ( defaultCategory == null || defaultCategory.trim().length() == 0 ) {
            defaultCategory = "Other";
        }

		if (type
				.equalsIgnoreCase(StringDecoder.decode(""))) {

			buffer.append(StringDecoder.decode("") + alternateText
					+ StringDecoder.decode("") + text + StringDecoder.decode(""));

		} else if (type
				.equalsIgnoreCase(StringDecoder.decode(""))
				|| type
						.equalsIgnoreCase(StringDecoder.decode(""))) {

			buffer.append(StringDecoder.decode("") + alternateText
					+ StringDecoder.decode("") + text + StringDecoder.decode(""));

		} else if (type
				.equalsIgnoreCase(StringDecoder.decode(""))
				|| type
						.equalsIgnoreCase(StringDecoder.decode(""))
				|| type
						.equalsIgnoreCase(StringDecoder.decode(""))) {

			buffer.append(StringDecoder.decode("") + alternateText
					+ StringDecoder.decode("") + text + StringDecoder.decode(""));

		} else if (type.equalsIgnoreCase(StringDecoder.decode(""))) {

			buffer.append(StringDecoder.decode("") + alternateText
					+ StringDecoder.decode("") + text + StringDecoder.decode(""));

		} else if (type
				.equalsIgnoreCase(StringDecoder.decode(""))
				|| type
						.equalsIgnoreCase(StringDecoder.decode(""))) {

			buffer.append(StringDecoder.decode("") + alternateText
					+ StringDecoder.decode("") + text + StringDecoder.decode(""));

		} else if (type
				.equalsIgnoreCase(StringDecoder.decode(""))
				|| type
						.equalsIgnoreCase(StringDecoder.decode(""))) {

			buffer.append(StringDecoder.decode("") + alternateText
					+ StringDecoder.decode("") + text + StringDecoder.decode(""));

		} else if ((type
				.equalsIgnoreCase(StringDecoder.decode(""))
				|| type
						.equalsIgnoreCase(StringDecoder.decode("")))
				&& defaultCategory.equals("Restaurant")) {

			buffer.append(StringDecoder.decode("") + alternateText
					+ StringDecoder.decode("") + text + StringDecoder.decode(""));

		} else {

			if (SettingsStore.getInstance().hasSetting(StringDecoder.decode("")) == true) {

				buffer.append(StringDecoder.decode("") + type
						+ StringDecoder.decode("") + alternateText + StringDecoder.decode("")
						+ text + StringDecoder.decode(""));

			} else {

				buffer.append(StringDecoder.decode("") + context
						+ StringDecoder.decode("") + type + "" + alternateText
						+ StringDecoder.decode("") + text + StringDecoder.decode(""));
			}
		}
	}

    private static final String VARIABLE_PATTERN = "\\$SYN_VAR\\([^\\)][^\\$]*";

    /**
     * Parses a variable $SYN_VAR(...) and returns the tag described by the
     * value present within the parenthesis
     */
    private TemplateTag parseVariable( String variable ) {
        if ( variable == null || variable.length() <= 11 ) {
            return null;
        }

        // Strip off the leading '$SYN_VAR(' and the last character
        variable = variable.substring( 9, variable.length() - 1 );

        // Parse the contents of 'variable'
        TemplateTag tag = null;
        tag = new TemplateTag();
        if ( tag.parse( variable ) == true ) {
            return tag;
        }

        // In case user had specified a incorrect $SYN_VAR
        PerfLog.log( PerfLog.ERROR, this, StringDecoder.decode("") + directory.getName() + StringDecoder.decode("") + variable );

        return null;
    }

    /**
     * Makes sure the file contains all the required markers. If not,
     * return false.
     */
    private boolean checkMarkers( File file, StringBuffer sb ) {

        String t1 = StringDecoder.decode("");
        String t2 = StringDecoder.decode("");
        String t3 = StringDecoder.decode("");
        String t4 = StringDecoder.decode("");
        boolean rc = true;
        try {
            String content = FileUtils2.readFile( file );
            int index = content.indexOf( t1 );
            if ( index < 0 ) {
                sb.append( StringDecoder.decode("") + t1 + StringDecoder.decode("") );
                rc = false;
            }

            index = content.indexOf( t2 );
            if ( index < 0 ) {
                sb.append( StringDecoder.decode("") + t2 + StringDecoder.decode("") );
                rc = false;
            }

           
            index = content.indexOf( t3 );
            if ( index < 0 ) {
                sb.append( StringDecoder.decode("") + t3 + StringDecoder.decode("") );
                rc = false;
            }
            
            index = content.indexOf( t4 );
            if ( index < 0 ) {
                sb.append( StringDecoder.decode("") + t4 + StringDecoder.decode("") );
                rc = false;
            }
        }
        catch ( IOException ie ) {
            PerfLog.logException( PerfLog.ERROR, this, ie.getMessage(), ie );
            sb.append( ie.getMessage() );
            rc = false;
        }
        return rc;
    }

    /**
     * Restores the template files from the Header.bak, Footer.bak and
     * CenterBody.bak copies
     */
    public boolean restoreBackup( String dir ) {

        File fd = new File( dir );
        File f1 = new File( dir + FileUtils2.SEPARATOR + "Header.bak"     );
        File f2 = new File( dir + FileUtils2.SEPARATOR + "Footer.bak"     );
        File f3 = new File( dir + FileUtils2.SEPARATOR + "CenterBody.bak" );
        if ( f1.exists() == false || f2.exists() == false || f3.exists() == false ) {
            errorMessage = "Necessary backup files does not exist. Cannot load the backup template. Contact support if the problem persists.";
            return false;
        }

        directory     = fd;
        try {
            FileUtils2.copyFile( f1, new File( dir + FileUtils2.SEPARATOR + "Header.jsp"     ) );
            FileUtils2.copyFile( f2, new File( dir + FileUtils2.SEPARATOR + "Footer.jsp"     ) );
            FileUtils2.copyFile( f3, new File( dir + FileUtils2.SEPARATOR + "CenterBody.jsp" ) );
        }
        catch ( IOException ie ) {
            PerfLog.logException( PerfLog.ERROR, this, ie.getMessage(), ie );
        }
        loaded = true;
        return true;
    }

    public File getHeaderFile() {

    	if ( newTemplate == false ) {
			// Extract the template into its working directory
			initialize();
    	}

        if ( backupMode == false ) {
            return new File( directory.getPath() + FileUtils2.SEPARATOR + "Header.jsp" );
        }
        return new File( directory.getPath() + FileUtils2.SEPARATOR + "Header.bak" );
    }

    public File getFooterFile() {

    	if ( newTemplate == false ) {
			// Extract the template into its working directory
			initialize();
    	}

        if ( backupMode == false ) {
            return new File( directory.getPath() + FileUtils2.SEPARATOR + "Footer.jsp" );
        }
        return new File( directory.getPath() + FileUtils2.SEPARATOR + "Footer.bak" );
    }

    public File getCenterBodyFile() {

    	if ( newTemplate == false ) {
			// Extract the template into its working directory
			initialize();
    	}

        if ( backupMode == false ) {
            return new File( directory.getPath() + FileUtils2.SEPARATOR + "CenterBody.jsp" );
        }
        return new File( directory.getPath() + FileUtils2.SEPARATOR + "CenterBody.bak" );
    }

    public String getMainCategory() {
        return mainCategory;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public String getDescription() {
        return description;
    }

    public String getTemplateName() {
        return templateName;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isNewTemplate() {
        return newTemplate;
    }

    public void setNewTemplate( boolean newTemplate ) {
        this.newTemplate = newTemplate;
        if ( newTemplate == false ) {
        	// This is the one that exist. There is no reason to load it
        	loaded = true;
        }
    }

    public void setDirectory( File directory ) {
        this.directory = directory;
    }

    public File getMetaFile() {

    	if ( newTemplate == false ) {
			// Extract the template into its working directory
			initialize();
    	}

	    return new File( directory.getPath() + FileUtils2.SEPARATOR + "Template.meta" );
    }
    
    public File getResourcesDir() {
    	if ( newTemplate == false ) {
			// Extract the template into its working directory
			initialize();
    	}
	    return new File( directory.getPath() + FileUtils2.SEPARATOR + "resources/" );
    }

    public void setMainCategory( String mainCategory ) {
        this.mainCategory = mainCategory;
    }

    public void setSubCategory( String subCategory ) {
        this.subCategory = subCategory;
    }

    public void setTemplateName( String templateName ) {
        this.templateName = templateName;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * Returns <code>true</code> when the template is loaded in the backup
     * mode. In this mode Header / Footer / Center body resolve to
     * Header.bak, Footer.bak, and CenterBody.bak
     */
    public boolean isBackupMode() {
        return backupMode;
    }

    public Template() {
        super();
        newTemplate = true;
        backupMode  = false;
        initialized = false;
    }

    /**
     * Enables the backup mode. Header, footer and center body resolve to
     * Header.bak, Footer.bak, and CenterBody.bak instead of Header.jsp,
     * Footer.jsp, and CenterBody.jsp.
     */
    public void enableBackupMode() {
        this.backupMode = true;
    }

    /**
     * Returns the distinct variables used in the header, center body and
     * footer, or <code>null</code> when the template is not loaded or cannot
     * be read.
     */
    public List < TemplateTag > getVariables() {

        if ( loaded == false ) {
			return null;
        }

        try {
            String content = FileUtils2.readFile( getHeaderFile() ) + StringDecoder.decode("") + FileUtils2.readFile( getCenterBodyFile() ) + StringDecoder.decode("") + FileUtils2.readFile( getFooterFile() );
            List < RegexMatch > list = new ArrayList < RegexMatch > ( 10 );
            RegexUtil.findAll( content, VARIABLE_PATTERN, list );

            List < TemplateTag > result = new ArrayList < TemplateTag > ( 10 );
            for ( int i = 0; i < list.size(); i++ ) {
                TemplateTag tag = parseVariable( list.get( i ).getText() );
                if ( tag != null ) {
                    if ( result.contains( tag ) == false ) {
                        result.add( tag );
                    }
                }
            }
            return result;
        }
        catch ( IOException ie ) {
            PerfLog.logException( PerfLog.ERROR, this, ie.getMessage(), ie );
        }
        return null;
    }

    /**
     * Returns the error message generated by the last <code>load(...)</code>
     * call.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public String getDeployedLocation() {
        if ( newTemplate == true ) {
            return AppConfig.getInstance().getTemplatesRoot() + StringDecoder.decode("") +  getDirectory().getName();
        }
        return ConfigSyncer.getBaseDirectory() + AppConfig.getInstance().getTemplatesRoot() + StringDecoder.decode("") + getDirectory().getName();    	
    }

	/**
	 * Returns the path of the deployed location.
	 */
    public String getDeployedPath() {
    	
        if ( newTemplate == true ) {
            return AppConfig.getInstance().getTemplatesRoot() + StringDecoder.decode("") +  getDirectory().getName();
        }
        return ConfigSyncer.getBaseDirectory() + AppConfig.getInstance().getTemplatesRoot() + StringDecoder.decode("") + getDirectory().getName();
    }

    /**
     * This is a convenience method. It checked the ordering of the template
     * based on the version number mentioned at the end of the template name.
     * 
     * For e.g. if we have marketing_6 and marketing_7. Then marketing_7 is the
     * latest.
     * 
     * If the version is not a number, then the modification time of the
     * directories is used to asses the latest version.
     */
    @Override
    public int compareTo( Template arg ) {

        // Intialization
        String s1 = directory.getName();
        String s2 = arg.directory.getName();
        int i1 = s1.indexOf( '_' );
        int i2 = s2.indexOf( '_' );
        if ( i1 == -1 && i2 == -1 ) {
            return 0; // We cant conclude anything
        }
        else if ( i1 == -1 ) {
            return 1; // s1 does not have a version. Hence it follows s2
        }
        else if ( i2 == -1 ) {
            return -1; // s2 does not have a version. Hence it follows s1
        }

        // Both versions present. Sort based on it
        try {
            if ( Integer.parseInt( s1.substring( i1 + 1 ) ) > Integer.parseInt( s2.substring( i2 + 1 ) ) ) {
                return -1;
            }
            return 1;
        }
        catch ( Exception e ) {
            // Version is not a number. Use the modification time instead
            if ( directory != null && arg.directory != null ) {
                if ( directory.lastModified() > arg.directory.lastModified() ) {
                    return -1;
                }
                return 1;
            }
            return 0; // We cant conclude anything
        }
    }


	/**
	 * Lazily extracts the deployed template into a local working directory: the
	 * header, footer, center body, meta data and the resources. Any call to
	 * getHeaderFile(), getFooterFile(), getCenterBodyFile(), getMetaFile() and
	 * getResourcesDir() on a template that is not new triggers this process.
	 */
	private void initialize() {

		if ( initialized == true ) {
			return;
		}
		
		// Location where all these template files have to be saved at
		this.directory = new File( System.getProperty( StringDecoder.decode(""), "" ) + FileUtils2.SEPARATOR + StringDecoder.decode("") + FileUtils2.SEPARATOR + directory.getName() );
		if ( directory.exists() == false ) {
			directory.mkdirs();
		}

		String deployedPath = ConfigSyncer.getBaseDirectory() + AppConfig.getInstance().getTemplatesRoot() + StringDecoder.decode("") + directory.getName();
		try {
			String content = FileUtils2.readFileAsText( deployedPath );

			List < String > resources = new ArrayList < String > (20);
            StringBuffer header     = new StringBuffer();
            StringBuffer footer     = new StringBuffer();
            StringBuffer centerBody = new StringBuffer();
			StringBuffer metaData   = new StringBuffer();
			new ConfigSyncer().loadSectionNames( content, header, footer, centerBody, metaData, resources );

            FileUtils2.writeFile( new File( directory.getPath() + FileUtils2.SEPARATOR + "Header.jsp"     ), header.toString()     );
            FileUtils2.writeFile( new File( directory.getPath() + FileUtils2.SEPARATOR + "Footer.jsp"     ), footer.toString()     );
            FileUtils2.writeFile( new File( directory.getPath() + FileUtils2.SEPARATOR + "CenterBody.jsp" ), centerBody.toString() );
            FileUtils2.writeFile( new File( directory.getPath() + FileUtils2.SEPARATOR + "Template.meta" ), metaData.toString()   );

            // Save away the resources
            File resFile = new File( directory.getPath() + FileUtils2.SEPARATOR + "resources/" );
            if ( resFile.exists() == false ) {
            	resFile.mkdirs();
            }
            int ancor = '=';
			for( int i = 0; i < resources.size(); i++ ) {
				String aSrc = ConfigSyncer.getBaseDirectory() + resources.get( i );
				String s    = aSrc.substring( aSrc.lastIndexOf( ancor ) + 1 );
				String aTgt = directory.getPath() + FileUtils2.SEPARATOR + "resources/" + s;
				if ( isWithinDirectory( resFile, new File( aTgt ) ) == false ) {
					PerfLog.log( PerfLog.ERROR, this, "Skipping resource outside of the resources directory: " + s );
					continue;
				}
				HttpClient.downloadFileAt( aTgt, aSrc );
			}

		} catch ( CodedException ce ) {
			PerfLog.logException( PerfLog.ERROR, this, ce.getMessage(), ce );
		}
	
		initialized = true;
	}

	/**
	 * Returns <code>true</code> when <code>target</code> resolves to a location
	 * inside <code>base</code>.
	 */
	private static boolean isWithinDirectory( File base, File target ) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith( basePath );
		}
		catch ( IOException ie ) {
			return false;
		}
	}
}
