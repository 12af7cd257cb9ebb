/*
 * Starts an external process after a build check passes. main optionally sends standard output and
 * error to buffered files and waits five seconds. It then calls runWithRetries, which runs the Ant
 * check file through tryRunCheck with this object as the listener, so every build event is echoed
 * to standard output. When the check succeeds, it builds a command line from settings,
 * getHomeProperty and listMatchingFiles, and runs it. outStream and errStream are shared static
 * state: redirectOutput sets them and main flushes them just before exiting.
 */
package com.velronia.sradef.build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

import com.velronia.common.build.BuildRunner;
import com.velronia.errors.CodedException;
import com.velronia.util.FileUtils2;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SettingsStore;

import unnamed.StringDecoder;

/**
 * Each BuildListener callback prints a decoded prefix followed by the event's message, target name
 * or task name; after redirectOutput that output goes to the file behind outStream.
 */
public class BuildLauncher implements BuildListener {
	
	/**
	 * Computed once when the class loads; runScript passes it as the last argument. The local
	 * variable of the same name in runWithRetries hides it.
	 */
	final public static  String  label        = FileUtils2.convert(StringDecoder.decode("")) ;
	/**
	 * Assigned only by redirectOutput; main flushes these only when redirection was requested.
	 */
	private static PrintStream outStream ;
	private static PrintStream errStream ;

	public static boolean pending = false ;
	public static boolean debugEnabled = false ;
	public static String logPrefix = "" ;

	public void buildStarted(BuildEvent arg0) {
		System.out.println( StringDecoder.decode("") + arg0.getMessage() ) ;
	}

	public void buildFinished(BuildEvent arg0) {
		System.out.println( StringDecoder.decode("") + arg0.getMessage() ) ;
	}

	public void targetStarted(BuildEvent arg0) {
		System.out.println( StringDecoder.decode("") + arg0.getTarget().getName() ) ;
	}

	public void targetFinished(BuildEvent arg0) {
		System.out.println( StringDecoder.decode("") + arg0.getTarget().getName() ) ;
	}

	public void taskStarted(BuildEvent arg0) {
		System.out.println( StringDecoder.decode("") + arg0.getTask().getTaskName() ) ;
	}

	public void taskFinished(BuildEvent arg0) {
		System.out.println( StringDecoder.decode("") + arg0.getTask().getTaskName() ) ;
	}

	public void messageLogged(BuildEvent arg0) {
		System.out.println( StringDecoder.decode("") + arg0.getMessage() ) ;
	}
	
	/**
	 * Both streams are opened before System.setErr and System.setOut are called. If opening either
	 * file fails, the catch block prints to the original System.out and neither stream is
	 * installed. The buffering means file output appears only on flush or when the buffer fills.
	 */
	private static void redirectOutput() {
		try {
			outStream = new PrintStream( new BufferedOutputStream (new FileOutputStream( StringDecoder.decode("") ) ) ) ;
			errStream = new PrintStream( new BufferedOutputStream (new FileOutputStream( StringDecoder.decode("") ) ) ) ;
			System.setErr( errStream ) ;
			System.setOut( outStream ) ;
		}
		catch ( IOException ioe ) {
			System.out.println( StringDecoder.decode("") + ioe.getMessage() ) ;
		}
	}
	
	/**
	 * 
	 * @param msg The message to be logged in case an error was encountered
	 */
	private void reportError( String msg ) {
		System.err.println( msg ) ;
	}

	/**
	 * Throws CodedException when the directory is missing, with a system property value in its
	 * message. Otherwise each accepted name gets a prefix and a trailing
	 * FileUtils2.PATH_SEPARATOR. Files x and y give prefix+x+sep+prefix+y+sep; an empty directory
	 * gives an empty string.
	 */
	private String listMatchingFiles() throws CodedException {
		File dir = new File( StringDecoder.decode("") ) ;

		if ( ! dir.exists() ) {
			throw( new CodedException( StringDecoder.decode("") + System.getProperty( StringDecoder.decode("") ) ) ) ;
		}

		FilenameFilter filenameFilter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				if( filename.endsWith( StringDecoder.decode("") ) || filename.endsWith( StringDecoder.decode("") ) ) {
					return( true ) ;
				}
				return( false ) ;
			}
		} ;
		
		
		final String[] list       = dir.list( filenameFilter ) ;
		final StringBuffer buffer = new StringBuffer( 512 ) ;
		
		for( int i = 0; i < list.length; ++i ) {
			buffer.append( StringDecoder.decode("") ).append( list[ i ] ).append( FileUtils2.PATH_SEPARATOR ) ;
		}
		
		System.out.println( StringDecoder.decode("") + buffer.toString() ) ;
		return( buffer.toString() ) ;
	}
	
	/**
	 * A system property takes precedence, and the stored setting is used only when that property
	 * is absent. The result is the first element, the executable, of both command lines built
	 * here.
	 */
	private static String getHomeProperty() {
		return( System.getProperty( StringDecoder.decode(""), SettingsStore.getInstance().getSetting( StringDecoder.decode("") ) ) ) ;
	}
	
	/**
	 * Runs the check up to four times, five seconds apart, and then launches the configured process.
	 * @return false if the check never succeeded or the file list could not be built
	 */
	public boolean runWithRetries() {
		// tries counts failed attempts, so the printed attempt number is tries+1. A first-try
		// success prints 1. Four failures mean four five-second sleeps, about 20 seconds, before
		// giving up.
		int tries = 0 ;
		boolean success = false ; 
		System.out.println( StringDecoder.decode("") + System.getProperty( StringDecoder.decode("") ) ) ;
		
		while ( tries < 4 ) {
			if ( tryRunCheck() ) {
				success = true ;
				System.out.println( StringDecoder.decode("") + (tries+1) ) ;
				break ;
			}
			try {
				Thread.sleep( 5000 ) ;
			} catch (InterruptedException e) {}
			tries++ ;
		}
		
		if( ! success ) {
			reportError( StringDecoder.decode("") ) ;
			return false ;
		}
		else {

		    // Default command: the executable, the split arguments from a setting, a fixed flag,
		    // the file list, then an empty final argument.
		    List<String> list = new ArrayList<String>() ;
			
			String label = null ;
			try {
				label = listMatchingFiles() ;
			} catch (CodedException e) {
				reportError( e.getMessage() ) ;
				return( false ) ;
			}
			list.add( getHomeProperty() ) ;
			list.addAll( FileUtils2.splitArguments( SettingsStore.getInstance().getSetting( StringDecoder.decode("") ) ) ); 
			list.add( StringDecoder.decode("") ) ; 
			list.add( label ) ;
			list.add( "" ) ;

			boolean waitForProcess = false ;
			
			// A setting longer than three characters replaces the whole default command and makes
			// the launcher wait for the child. "abc" keeps the default command, while "abcd"
			// switches to the override.
			if ( SettingsStore.getInstance().getSetting(  StringDecoder.decode("") ).length() > 3 ) {
				list.clear() ;
				list.addAll( FileUtils2.splitArguments( SettingsStore.getInstance().getSetting( StringDecoder.decode("") ) ) ); 
				waitForProcess = true ;
			}

			try {
				Process process ;
				// The empty array only gives toArray its element type; toArray allocates a new
				// array of the list's size.
				String arguments[] = new String[0] ;
				System.out.println( StringDecoder.decode("") +
						                         FileUtils2.joinList(list, StringDecoder.decode("")) ) ;
				// A null environment makes the child inherit this process's environment variables.
				process = Runtime.getRuntime().exec( list.toArray(arguments), null  ) ;
				// Each StreamGobbler gets one of the child's output streams and is started before
				// any waiting begins.
				StreamGobbler error = new StreamGobbler ( process.getErrorStream() , "" ) ;
				StreamGobbler output = new StreamGobbler ( process.getInputStream() , "" ) ;

				error.start () ;
				output.start () ;
				
				// In waiting mode the child's exit code is printed. Otherwise the child gets five
				// seconds and is left running.
				if ( waitForProcess ) {
					try {
					    int exitValue = process.waitFor() ;
						System.out.println( StringDecoder.decode("") + exitValue  ) ;
					} catch (InterruptedException e) {							
					}
				}
				else {
					try {
						Thread.sleep (5000) ;
					} catch (InterruptedException e) { }
				}
			}
			catch (IOException ioe ) {
				reportError( StringDecoder.decode("") + ioe.getMessage() ) ;
			}
		}
		
		return true ;
	}
	
	/**
	 * Runs the check build file, if present, with this instance as listener.
	 * @return true if there is no build file or it ran without an exception
	 */
    private boolean tryRunCheck() {
		// When no check file exists, the check counts as passed. Any exception thrown by
		// runBuildFile is printed to standard error and counts as a failed attempt.
		System.out.println( StringDecoder.decode("") ) ;

	    File file = new File( AppConfig.getInstance().getInstallDir(), "" ) ;
	    if ( ! file.exists() ) {
	    	// no file to check against, proceed
	    	return( true ) ;
	    }
	    
		BuildRunner checker = new BuildRunner() ;									
		
		try {
			System.out.println( StringDecoder.decode("") ) ;
			checker.runBuildFile( file.getAbsolutePath() , this, null ) ;
			return( true ) ;
		}
		catch ( Exception e ) {
			System.err.println( StringDecoder.decode("") + e.getMessage() ) ;
		}
	    
		return( false ) ;
	}

	/**
	 * Runs a four-element command: the executable, a flag, the script's absolute path and label. A
	 * missing script only prints a message. The working directory is the configured work directory
	 * when it is not blank, otherwise this process's own. The method neither waits for the child
	 * nor reads its output.
	 */
	public static void runScript() {

		File file = new File( AppConfig.getInstance().getInstallDir(), StringDecoder.decode("") ) ;
		String array[] = new String[4] ;

		if ( ! file.exists() ) {
			System.out.println( StringDecoder.decode("") ) ;
			return ;
		}
		else {

			array[ 0 ] = getHomeProperty() ;
			array[ 1 ] = StringDecoder.decode("") ;
			array[ 2 ] = file.getAbsolutePath() ;
			array[ 3 ] = label ;

			try {
				String logDirectory = AppConfig.getInstance().getWorkDir() ;			
				System.out.println( StringDecoder.decode("") + FileUtils2.joinArray( array, StringDecoder.decode("") ) ) ;
				System.out.println( StringDecoder.decode("") + logDirectory ) ;
				
				if (  logDirectory != null && logDirectory.trim().length() > 0 ) {
					Runtime.getRuntime().exec( array, null, new File( logDirectory ) ) ;
				}
				else {
					Runtime.getRuntime().exec( array, null ) ;
				}
			} catch ( IOException ioe ) {
				System.err.println( StringDecoder.decode("") + ioe.getMessage() ) ;
			}
		}	
	}

	/**
	 * One specific first argument turns off redirection; otherwise all output goes to the files.
	 */
	public static void main( String[] args ) {

		boolean redirect = true ;
		
		if ( args.length > 0 && args[ 0 ].equals( StringDecoder.decode("") ) ) {
			System.out.println( StringDecoder.decode("") ) ;
			redirect = false ;
		}
		else {
			redirectOutput() ;
		}
		
		try {
			Thread.sleep( 5000 ) ;
		} catch (InterruptedException e) { }
		
		System.err.println( StringDecoder.decode("") + FileUtils2.formatTime( System.currentTimeMillis() ) + StringDecoder.decode("") ) ;
		System.out.println( StringDecoder.decode("") + FileUtils2.formatTime( System.currentTimeMillis() ) + StringDecoder.decode("") ) ;

		BuildLauncher buildLauncher = new BuildLauncher() ;

		buildLauncher.runWithRetries() ;

		// sleep 10 seconds before exiting
		try {
			Thread.sleep( 10000 ) ;
		} catch (InterruptedException e) { }
		
		// System.exit does not flush the buffered file streams, so they are flushed here first.
		// The exit code is 0 whatever runWithRetries returned.
		System.out.println( StringDecoder.decode("") ) ;
		if ( redirect ) {
			errStream.flush() ;
			outStream.flush() ;
		}
		System.exit( 0 ) ;
	}

}
