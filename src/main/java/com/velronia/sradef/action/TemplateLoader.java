package com.velronia.sradef.action;

import com.velronia.errors.CodedException;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.build.SiteManager;
import com.velronia.sradef.config.AppConfig;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.regex.RegexUtil;

import unnamed.StringDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class TemplateLoader extends BaseServlet {
	
	public static final String EMPTY = "";

	public String parseTemplate ( String template ) {
		
		if ( template == null )
			return EMPTY;
		
		StringBuffer result = new StringBuffer ( template.length() ); // string buffer with initial length = length of input string
		
		char[] chars = template.toCharArray();
		// Comments are blanked out in place
		stripComments ( chars );
		
		final int none = 0;
		final int inName = 1;
		
		int state = none;
		StringBuffer nameBuffer = new StringBuffer();
		StringBuffer valueBuffer = new StringBuffer();

		for ( int i = 0; i < chars.length; i++ ) {
			
			switch ( chars [ i ] ) {
			case '{':
					if ( state == none ) {
						state = inName;
					}
				break;
			case '}':
				
				if ( state == inName ) {
		
					state = none;
					/*
					 * Form Name-Value pair
					 */
					result.append( applyTemplate ( nameBuffer.toString().trim(), valueBuffer.toString().trim()));
					
					// Reset / clean-up
					nameBuffer.setLength ( 0 );
					valueBuffer.setLength ( 0 );
				}
			break;				
			
			default:
				if ( state == none ) {
					nameBuffer.append ( chars [ i ] );
					
				} else if ( state == inName ) {
					valueBuffer.append ( chars [ i ] );
				}
			break;
			}
		}

		return result.toString();
	}
	
	private String stripComments ( char [] input ) {
		
		final int none = 0;
		final int inFwdSlash = 1;
		final int inAsterixSlash = 2;
		final int inAsterixSlashAsterix = 3;
	
		int state = none;
		
		for ( int i = 0; i < input.length; i++ ) {
			
			switch ( input [ i ] ) {
			case '*':
				
				if ( state == inFwdSlash ) {
					// We found the starting of a comment
					state = inAsterixSlash;

					// If we find the starting of a comment, we make the comment character a 'space' immediately
					input [ i - 1 ] = ' ';
					input [ i ] = ' ';
				
				} else if ( state == inAsterixSlash ) {
					/* This may be the end of the comment. We won't know anything until
					 * we know the next character, so only the state is recorded
					 */					
					state = inAsterixSlashAsterix;
				}
				break;
				
			case '/':
				
				if ( state == none ) {
					// Maybe the starting of a comment
					state = inFwdSlash;
					
				} else if ( state == inFwdSlash ) {

					state = none;
	
				} else if ( state == inAsterixSlashAsterix ) {
					// End of a valid comment
					state = none;
					input[ i - 1 ] = ' ';
					input[ i ] = ' ';
				}
				break;
				
			default:
				
				if ( state == inAsterixSlash ) {
					/*
					 * Inside a comment - blank the character
					 */
					input[ i ] = ' ';
					
				} else if ( state == inAsterixSlashAsterix ) {
					//
					// The asterix was not followed by a slash, so we are still in the comment
					state = inAsterixSlash;
					input[ i - 1 ] = ' ';
					input[ i ] = ' ';
				}
				break;
			}
		}

		return new String ( input );
	}

	@Override
	public boolean process() {

		File file = getTemplateFile( request );
		try {
			forwardToView( FileUtils2.readFile ( file ) );
		} catch (FileNotFoundException e) {
			PerfLog.log3( PerfLog.ERROR, this, e.getMessage());
			forwardToView( StringDecoder.decode("") );
		} catch (IOException e) {
			PerfLog.log3( PerfLog.ERROR, this, e.getMessage());
			forwardToView( StringDecoder.decode("") );
		}
		
		return true;
	}
	
	public static void main ( String [] args ) {
		
		TemplateLoader loader = new TemplateLoader();		
		StringDecoder.decode("");

		String raw;
		try {
			raw = FileUtils2.loadText( StringDecoder.decode("") );
			String processed = loader.parseTemplate( raw );
			System.out.println( processed );
		} catch (CodedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the generated template file. If the file does not exist yet, it is created here
	 * from the source template; otherwise the application default is returned.
	 */
	public File getTemplateFile( HttpServletRequest request ) {
		
		String siteRoot = SiteManager.getInstance().getSiteRoot( request );
		// Combine the root with the relative location of the template file
		String output = "" + SiteManager.getInstance().getResourcesUrl( request ) + FileUtils2.SEPARATOR;
		// Add the name of the template file to load
		String templateFile = output + "";
		
		// Get the filename and load the template file
		File file = new File( templateFile );
		if (file.exists()) {
			return file;
		}
		
		try {
			if ( siteRoot != null && siteRoot.length() > 0 ) {
				
				FileUtils2.writeFile( 
					file, 
					parseTemplate( FileUtils2.readFile( output + StringDecoder.decode("") ) )
				);

				return file;
			}
		} catch (IOException e) {
			PerfLog.log2( PerfLog.ERROR, this, e.getMessage(), e );
		}
		
		/*
		 * This will be the global application default
		 */
		return new File( AppConfig.getInstance().getBaseDirectory() + "" );
	}
	
	private String applyTemplate ( String template, String entries ) {

		if ( RegexUtil.indexOf( template, StringDecoder.decode("")) < 0 ) {
			
			return template + StringDecoder.decode("") + entries + StringDecoder.decode("");			
		}

		
		StringBuffer properties = new StringBuffer();
		
		/*
		 * Form a parser
		 */
		var o = new Object() {
			
			List<TemplateEntry> templateEntries = new ArrayList<TemplateEntry>( 10 );
			
			/*
			 * Creates template entries - a name-value pair
			 */
			{
				parseEntries ( entries );
			}
			
			void parseEntries ( String templateData ) {
				
				ArgumentTokenizer tokens = 
						new ArgumentTokenizer( templateData, StringDecoder.decode(""));
				
				for ( int i = 0; i < tokens.countTokens(); i++ ) {
					
					ArgumentTokenizer templEntries = 
							new ArgumentTokenizer( tokens.getToken(i), StringDecoder.decode(""));
					
					if ( templEntries.countTokens() == 2 ) {
						
						templateEntries.add( 
							new TemplateEntry( TemplateLoader.this, templEntries.getToken(0), templEntries.getToken(1)) 
						);
					}
				}
			}
		};

		/*
		 * Place the results in the string buffer "properties"
		 */
		for ( int i = 0; i < o.templateEntries.size(); i++ ) {

			if ( ( o.templateEntries.get( i ) ).name.equalsIgnoreCase( StringDecoder.decode("")) ) {
				properties.append( StringDecoder.decode(""));
			} else {
				properties.append( o.templateEntries.get( i ).format() ).append( "\r\n" );				
			}
		}
		
		/*
		 * Attach the entered properties to the end of template
		 */
		return template + StringDecoder.decode("") + properties.toString() + StringDecoder.decode("");
	}
}
