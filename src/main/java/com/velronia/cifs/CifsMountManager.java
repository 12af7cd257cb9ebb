/*
 * Holds named CIFS mappings in memory, loads them from one XML configuration file and writes them
 * back, and turns a mapping into an argument array that a ProcessRunner executes. getInstance
 * creates the single shared instance, and its constructor loads the file; every other call works
 * on the cached holders list. Lookup goes by friendly name and ignores case, and addOrUpdateHolder
 * and removeHolder rewrite the whole file through save. resolveMountArgs picks a builder per
 * operating system and feeds runMountCommand and the mount methods, while resolveMountArgsLegacy
 * feeds runMount, which removeHolder calls when asked.
 */
package com.velronia.cifs;

import com.velronia.errors.ConfigurationException;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlReader;
import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.FileUtils2;
import com.velronia.util.OperatingSystem;
import com.velronia.util.ProcessRunner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the configured CIFS mappings, saves them to an XML configuration file
 * and runs the commands that mount and unmount them.
 */
public class CifsMountManager extends XmlReader {

	/** The one instance of this class */
	private static CifsMountManager instance = null;

	/** Cached list of all CIFS Holders */
	private List<CifsHolder> holders;

	/** We're just using one configuration file */
	private String configPath = "config/CifsMappings.xml";

	/** Constants */
	private static final String CIFS_DATA_TAG = "CifsData";
	private static final String CIFS_HOLDERS_TAG = "cifsHolders";
	private static final String CIFS_HOLDER_TAG = "cifsHolder";

	/* Getter */
		
	public List<CifsHolder> getHolders() {
		// Returns the live list itself, so changes a caller makes affect later lookups and what
		// save writes.
		return holders;
	}

	/**
	 * Called by getInstance()
	 * 
	 * @param configPath
	 */
	private CifsMountManager(String configPath) {

		// The list is created before loading, so it is empty rather than null when the file is
		// missing or unreadable.
		holders = new ArrayList<CifsHolder>();

		// A null or empty argument keeps the default relative path, which is resolved against the
		// working directory.
		if (configPath != null && !configPath.isEmpty()) {
			this.configPath = configPath;
		}

		// The boolean result is ignored, so a failed load just leaves the list empty.
		this.loadConfig();

	}

	/**
	 * 
	 * @return
	 */
	private boolean loadConfig() {

		File file = new File(configPath);

		// A missing file is not treated as an error: nothing is logged and the list stays as it
		// is.
		if (!file.exists()) {
			return false;
		}

		try {

			InputStream inputStream = new BufferedInputStream(new FileInputStream(file));

			// Load XML & parse it
			if (!loadXmlData(inputStream)) {
				PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F(""));
				return false;
			}

			// If the holders container element is absent, the file yields no holders but the load
			// still returns true.
			Node cifsHoldersNode = findNodeByName(CIFS_HOLDERS_TAG, 2);

			if (cifsHoldersNode != null) {

				NodeList cifsHolderList = cifsHoldersNode.getChildNodes();

				for (int i = 0; i < cifsHolderList.getLength(); ++i) {

					Node cifsHolderNode = cifsHolderList.item(i);

					// Whitespace text and comments between elements are child nodes too, so only
					// element nodes become holders.
					if (cifsHolderNode.getNodeType() == Node.ELEMENT_NODE) {

						CifsHolder holder = new CifsHolder();

						// Missing attributes default to the empty string, so later isEmpty and
						// length checks on these fields do not meet null.
						holder.setActualCommand(getAttribute(cifsHolderNode, CifsHolder.ACTUAL_COMMAND_KEY, ""));
						holder.setFriendlyName(getAttribute(cifsHolderNode, CifsHolder.FRIENDLY_NAME_KEY, ""));
						holder.setFileSystemType(getAttribute(cifsHolderNode, CifsHolder.FILE_SYSTEM_TYPE_KEY, ""));
						holder.setHostName(getAttribute(cifsHolderNode, CifsHolder.HOST_NAME_KEY, ""));
						holder.setMountToPath(getAttribute(cifsHolderNode, CifsHolder.MOUNT_TO_PATH_KEY, ""));
						holder.setMountOptions(getAttribute(cifsHolderNode, CifsHolder.MOUNT_OPTIONS_KEY, ""));
						holder.setUserId(getAttribute(cifsHolderNode, CifsHolder.USER_ID_KEY, ""));
						// Only the password is read through getAttributeValue without a default,
						// which pairs with the addPasswordAttribute call in save.
						holder.setPassword(getAttributeValue(cifsHolderNode, CifsHolder.PASSWORD_KEY ));

						// Entries without a friendly name are dropped, because lookup, removal and
						// updates all find holders by that name.
						if (!holder.getFriendlyName().isEmpty()) {
							holders.add(holder);
						}
					}

				}

			}

			inputStream.close();
			return true;

		} catch (IOException e) {

			// A read error is logged with the path and returns false, and any holders parsed
			// before the error stay in the list.
			PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") + configPath + unnamed.A.F("") + e.getMessage() );
			return false;

		}

	}

	/**
	 * Builds the arguments with resolveMountArgs and puts them, joined, into command for the
	 * caller. It returns ProcessRunner's exit code, and the process output and error text go into
	 * result and errors.
	 */
	public int runMountCommand( String uniqueName , StringBuffer result, StringBuffer errors, StringBuffer command ) {

		String[] args = resolveMountArgs( uniqueName );

		// An unknown name or an unsupported operating system gives null args; a message goes to
		// result and -1 is returned without starting a process.
		if (args == null) {
			result.append( unnamed.A.F("") );
			return -1;
		}

		command.append( FileUtils2.join( args, unnamed.A.F("") ) );
		
		ProcessRunner runner = new ProcessRunner();

		return runner.run(args, result, errors);
	}

	/**
	 * Runs the command built by resolveMountArgsLegacy() for the named holder.
	 */
	public int runMount( String uniqueName , StringBuffer result, StringBuffer errors, StringBuffer command ) {

		// Follows the same flow as runMountCommand but uses the legacy argument set.
		String[] args = resolveMountArgsLegacy( uniqueName );

		if (args == null) {
			result.append( unnamed.A.F("") );
			return -1;
		}

		command.append( FileUtils2.join( args, unnamed.A.F("") ) );
		
		ProcessRunner runner = new ProcessRunner();

		return runner.run(args, result, errors);
	}

	/**
	 * Returns the one instance of this class, creating it on first use.
	 * 
	 * @param filePath
	 * @return
	 */
	public static CifsMountManager getInstance(String filePath) {

		// Only the first call's path counts; later calls return the existing instance whatever
		// path they pass.
		if (instance == null) {

			instance = new CifsMountManager(filePath);

		}

		return instance;

	}

	/**
	 * Returns the instance created by getInstance(String); fails if none was created yet.
	 * 
	 * @return
	 */
	public static CifsMountManager requireInstance() {

		if (instance == null) {
			throw new ConfigurationException( unnamed.A.F("") );
		}

		return instance;

	}

	/**
	 * Find and return the CIFS Holder whose friendly name matches
	 * 
	 * @param name
	 * @return
	 */
	public CifsHolder findHolderByName(String name) {

		for (CifsHolder holder : holders) {

			// The first match in list order wins, and a null name matches nothing, so the method
			// then returns null.
			if (holder.getFriendlyName().equalsIgnoreCase(name)) {
				return holder;
			}

		}

		return null;

	}

	/**
	 * Remove the CIFS Holder from the list and update the configuration file. If
	 * the second argument is set, the command from runMount() is run first.
	 * 
	 * @param name
	 * @param forgetToo
	 * @return
	 */
	public boolean removeHolder(String name, boolean forgetToo) {

		// Find it by name
		CifsHolder holder = findHolderByName(name);

		// The command runs before the name is checked, so an unknown name makes runMount return -1
		// and a warning is logged.
		if (forgetToo) {
			StringBuffer result = new StringBuffer();
			StringBuffer errors= new StringBuffer();
			StringBuffer cmd = new StringBuffer();
			
			int rc = runMount( name, result, errors, cmd);
			
			// Exit code zero logs the command, output and errors at info level; any other code
			// logs them as a warning together with the code.
			if (rc == 0) {				
				
				PerfLog.log3(PerfLog.INFO, this, unnamed.A.F("") + cmd.toString() 
						+ unnamed.A.F("") + result.toString() 
						 + unnamed.A.F("") + errors.toString()
						);
			} else {
				PerfLog.log3(PerfLog.WARN, this, unnamed.A.F("") + rc
						+ unnamed.A.F("") + cmd.toString()
						+ unnamed.A.F("") + result.toString() 
						+ unnamed.A.F("") + errors.toString()
						);
			}
		}

		// Now remove it
		if (holders.remove(holder)) {
			// The file is rewritten only when a holder was actually removed; for an unknown name
			// remove(null) returns false and nothing is saved.
			save();
			return true;
		}

		return false;

	}

	/**
	 * Writes all holders to the configuration file.
	 * 
	 * @return
	 */
	public boolean save() {

		// Each call builds a fresh document and replaces the inherited document field, so the file
		// holds exactly the current list: CifsData, then cifsHolders, then one cifsHolder per
		// entry.
		document = createDocument();
		
		Node configNode = document.createElement(CIFS_DATA_TAG);
		document.appendChild(configNode);

		Node cifsHoldersNode = document.createElement(CIFS_HOLDERS_TAG);

		Iterator<CifsHolder> iterator = holders.iterator();

		while (iterator.hasNext()) {

			CifsHolder holder = iterator.next();

			Element cifsHolderNode = document.createElement(CIFS_HOLDER_TAG);

			// The actual command is written only when it is non-empty; loadConfig reads a missing
			// attribute back as an empty string, so both forms load the same way.
			if( holder.getActualCommand() != null && holder.getActualCommand().length() > 0 )
				addAttribute(cifsHolderNode, CifsHolder.ACTUAL_COMMAND_KEY, holder.getActualCommand());

			addAttribute(cifsHolderNode, CifsHolder.FRIENDLY_NAME_KEY, holder.getFriendlyName());
			addAttribute(cifsHolderNode, CifsHolder.FILE_SYSTEM_TYPE_KEY, holder.getFileSystemType());
			addAttribute(cifsHolderNode, CifsHolder.HOST_NAME_KEY, holder.getHostName());
			addAttribute(cifsHolderNode, CifsHolder.MOUNT_TO_PATH_KEY, holder.getMountToPath());
			addAttribute(cifsHolderNode, CifsHolder.MOUNT_OPTIONS_KEY, holder.getMountOptions());
			addPasswordAttribute(cifsHolderNode, CifsHolder.PASSWORD_KEY, holder.getPassword());
			addAttribute(cifsHolderNode, CifsHolder.USER_ID_KEY, holder.getUserId());

			cifsHoldersNode.appendChild(cifsHolderNode);

		}

		configNode.appendChild(cifsHoldersNode);

		// Returns the result of saveToFile; the in-memory list stays the same whether or not the
		// write succeeds.
		return saveToFile( new File(configPath) );

	}

	/**
	 * @param holder
	 * @return
	 */
	private String[] buildMountArgs( CifsHolder holder ) {
	
		// The mount directory is created before the arguments are built; a failure there is only
		// logged and building goes on.
		ensureMountPointExists(holder);
		
		List<String> list = new ArrayList<String>();
		
		list.add( unnamed.A.F("") );
		list.add( unnamed.A.F("") );
		// The positions are fixed: two fixed tokens, then file system type, host and mount path,
		// one more fixed token, and the option string last.
		list.add(holder.getFileSystemType());
		list.add( holder.getHostName() );
		list.add( holder.getMountToPath() );
		list.add( unnamed.A.F("") );
		
		String mountOptions = holder.getMountOptions();
		
		// The user id and password are appended unless the options already contain them
		if( mountOptions != null && !mountOptions.isEmpty() ) {	
			
			// Each marker is searched for in a lower-cased copy, so its presence in any letter
			// case stops that credential from being appended a second time.
			if( mountOptions.toLowerCase().indexOf( unnamed.A.F("") ) == -1 ) {			
				mountOptions += ( unnamed.A.F("") + holder.getUserId() );
			}
			
			if( mountOptions.toLowerCase().indexOf( unnamed.A.F("") ) == -1 ) {
				mountOptions += ( unnamed.A.F("") + holder.getPassword() );
			}
		
		} else {
			
			// When no options are configured, the option string is made from the user id and
			// password alone.
			mountOptions = unnamed.A.F("") + holder.getUserId() + unnamed.A.F("") + holder.getPassword();
		}
		
		list.add( mountOptions );
		// The list has more than one element, so toArray allocates a new array of exact size; the
		// one-element array only supplies the type.
		return list.toArray( new String[1] );

	}
	
	
	/**
	 * @param uniqueName
	 */
	public String[] resolveMountArgs( String uniqueName ) {		
	
		CifsHolder holder = findHolderByName( uniqueName );

		if (holder == null) {
			return null;
		}

		// A configured actual command takes precedence over the built arguments
		if ( holder.getActualCommand() != null && holder.getActualCommand().length() > 0 ) {
			// The stored command string is split into arguments with the double quote as the
			// quoting character, and no per-platform building takes place.
			return (new ArgumentTokenizer( holder.getActualCommand(), unnamed.A.F(""), '"', false) ).tokenize();
		} 
		
		// The checks run in order and the first true one picks the builder: Windows, then Linux or
		// Unix, then Mac; any other system logs a warning and returns null.
		if( OperatingSystem.isWindows() ) {
			
			return buildCommandArgs( holder );
			
		} else if( OperatingSystem.isLinux() || OperatingSystem.isUnix()) {			

			return buildMountArgs( holder ); 
			
		} else if ( OperatingSystem.isMac() ) {
			
			return buildCombinedMountArgs( holder );		
		
		} else {
			
			PerfLog.log3( PerfLog.WARN, this, unnamed.A.F("") );
			
			return null;
		}
		
	}
	
	/**
	 * @param holder
	 * @return
	 */
	private String[] buildCommandArgs( CifsHolder holder ) {
		
		// Builds seven elements: two fixed tokens, mount path, host, a fixed token, the user id
		// after a fixed prefix, and the password as its own last element. No mount directory is
		// created here.
		List<String> list = new ArrayList<String>();
		
		list.add( unnamed.A.F("") );
		list.add( unnamed.A.F("") );
		list.add( holder.getMountToPath() );
		list.add( holder.getHostName() );
		list.add( unnamed.A.F("") );
		list.add( unnamed.A.F("") + holder.getUserId() );
		list.add( holder.getPassword() );		
				
		return list.toArray( new String[1] );
		
	}
	
	
	private String[] buildMountPointArgs( CifsHolder holder ) {
		
		List<String> args = new ArrayList<String>();
		
		// Builds only two elements: a fixed token and the mount path.
		args.add( unnamed.A.F("") );
		args.add( holder.getMountToPath() );
		return args.toArray( new String[1] );
		
	}
	
	
	/**
	 * @param uniqueName
	 */
	public String[] resolveMountArgsLegacy( String uniqueName ) {		
	
		CifsHolder holder = findHolderByName( uniqueName );

		if (holder == null) {
			return null;
		}

		// A configured actual command takes precedence over the built arguments
		if ( holder.getActualCommand() != null && holder.getActualCommand().length() > 0 ) {
			return (new ArgumentTokenizer( holder.getActualCommand(), unnamed.A.F(""), '"', false) ).tokenize();
		} 
		
		// Uses the same lookup and gives the actual command the same precedence as
		// resolveMountArgs, but these builders use only the mount path, never the host or
		// credentials, and create no directory.
		if( OperatingSystem.isWindows() ) {
			
			return buildMountArgsWithoutOptions( holder );
			
		} else if( OperatingSystem.isLinux() || OperatingSystem.isUnix()) {			

			return buildMountPointArgsFallback( holder );	
			
		} else if ( OperatingSystem.isMac() ) {
			
			return buildMountPointArgs( holder );		
		
		} else {
			
			PerfLog.log3( PerfLog.WARN, this, unnamed.A.F("") );
			
			return null;
		}
		
	}
	
	private String[] buildMountArgsWithoutOptions( CifsHolder holder) {
		List<String> list = new ArrayList<String>();

		// Builds four elements: two fixed tokens, the mount path and a closing fixed token.
		list.add( unnamed.A.F("") );
		list.add( unnamed.A.F("") );
		list.add( holder.getMountToPath() );
		list.add( unnamed.A.F("") );
				
		return list.toArray( new String[1] );
	}
	
	private String[] buildMountPointArgsFallback(CifsHolder holder) {
		// Linux and Unix share the Mac argument list through this delegate.
		return buildMountPointArgs( holder );
	}
	
	public void reload() {
		
		// Clearing first makes holders that were dropped from the file disappear; CifsHolder
		// objects that callers already hold are detached and not refreshed.
		this.holders.clear();
		this.loadConfig();
		
	}
	
	/**
	 * @param userFriendlyName
	 * @param hostName
	 * @param userId
	 * @param password
	 * @param mountToPath
	 * @return
	 */
	public CifsHolder addOrUpdateHolder(
			String userFriendlyName, 
			String hostName, 
			String userId,
			String password, 
			String mountToPath
			) {
		
		// The name is matched ignoring case. An existing holder keeps its stored name casing, file
		// system type, mount options and actual command; only the four passed fields change.
		CifsHolder holder=findHolderByName(userFriendlyName);
		
		if (holder== null) {
			
			holder = new CifsHolder(userFriendlyName, hostName, mountToPath, userId, password);
			this.holders.add( holder );
			
		} else {
		
			holder.setHostName(hostName);
			holder.setUserId(userId);
			holder.setPassword(password);
			holder.setMountToPath(mountToPath);
		}		
			
		// The file is rewritten on both paths, even when no value changed.
		save();
		
		return holder;
		
	}

	/**
	 * <p>Iterate through all available Holders and mount them using the latest configuration</p>
	 */
	public List<MountResult> mountAllHolders() {
				
		List<MountResult> results= new ArrayList<MountResult>();
		
		Iterator<CifsHolder> iterator= holders.iterator();
		
		while( iterator.hasNext() ) {
			CifsHolder holder= iterator.next();			
			
			MountResult result= mountHolder( holder );
			
			// Holders skipped because their path was already populated are left out, so the list
			// holds only attempted mounts.
			if( result.getResultCode() != MountResult.SKIPPED_CODE ) {
				results.add( result );
			} 
		}
			
		return results;
	}		
		
	/**
	 * <p>Mount the holders whose mount path is not populated</p>
	 */
	public List<MountResult> mountMissingHolders() {
		
		List<MountResult> results= new ArrayList<MountResult>();		
		Iterator<CifsHolder> iterator= holders.iterator();
		
		while( iterator.hasNext() ) {
			
			CifsHolder holder= iterator.next();				
			
			// Only holders whose mount path is missing or cannot be listed are mounted, on every
			// operating system.
			if( ! holder.isMountPathPopulated() ) {
				
				String message= unnamed.A.F("") + holder.getFriendlyName();
				
				PerfLog.log3( PerfLog.INFO, this, message );
				
				MountResult result= this.mountHolder( holder );
				
				if( result.getResultCode() != MountResult.SKIPPED_CODE ) {
					results.add( result );
				} 
						
				// Error text and output are logged separately, each only when it is non-empty.
				if( result.getErrorMessage() != null && result.getErrorMessage().length() > 0 ) {
					
					PerfLog.log3( PerfLog.ERROR, this, unnamed.A.F("") + holder.getFriendlyName() + unnamed.A.F("") + result.getErrorMessage() );
					
				}
				
				if( result.getOutput() != null && result.getOutput().length() > 0 ) {
					
					PerfLog.log3( PerfLog.INFO, this, unnamed.A.F("") + holder.getFriendlyName() + unnamed.A.F("") + result.getOutput() );
					
				}
			}						
		}
			
		return results;	
	}

	/**
	 * 
	 * @param holder
	 * @return
	 */
	public MountResult mountHolder( CifsHolder holder ) {			

		MountResult result= new MountResult( holder.getFriendlyName() );
		
		// Skipping happens only on Windows; on other systems the command runs even when the path
		// already lists files.
		if( OperatingSystem.isWindows() && holder.isMountPathPopulated() ) {			

			result.setResultCode( MountResult.SKIPPED_CODE );
			result.setOutput( unnamed.A.F("") );
			holder.setStatus( 1 );
			return result;			
		}
		
		StringBuffer output= new StringBuffer();
		StringBuffer error= new StringBuffer();		
		// The joined command goes into a throwaway buffer, so it is not reported.
		int rc= this.runMountCommand( holder.getFriendlyName(), output, error, new StringBuffer() );				
	
		// Status becomes 1 for exit code zero and 2 for any other code, including the -1 returned
		// when no arguments could be resolved.
		holder.setStatus( rc== 0? 1: 2 );
		
		result.setResultCode( rc );		
		result.setErrorMessage( error.toString() );
		result.setOutput( output.toString() );
		
		return result;
	}

	/**
	 * Returns the letters A to Z that are not used by any file system root.
	 * 
	 * @return
	 */
	public List<String> listAvailableDriveLetters() {
		
		List<String> list= new ArrayList<String>();
		
		// A letter counts as used when any root's absolute path starts with it after upper-casing.
		// With roots C:\ and D:\ the list is A, B and E to Z; a single root / matches no letter,
		// so all 26 letters are returned.
		File[] paths = File.listRoots();
		
		for( char c= 'A'; c<= 'Z'; c++ ) {
			
			boolean isReserved= false;
			
			for (File path:paths)
			{
				if( path.getAbsolutePath().toUpperCase().charAt( 0 ) ==c ) {
					isReserved= true;
				}
				
			}			
			
			if( !isReserved ) {
				list.add( c + "" );
			}
		}
		
		return list;
	}
	
	/**
	 * Used only when mounting on Mac
	 *  
	 * @param holder
	 * @return
	 */
	private String[] buildCombinedMountArgs( CifsHolder holder ) {	
		
		
		List<String> args= new ArrayList<String>();
					
		ensureMountPointExists( holder );
		
		args.add( unnamed.A.F("") );

		// The option flag and its value are added as a pair, and only when options are set.
		if (holder.getMountOptions() != null && holder.getMountOptions().length() > 0)
		{
			args.add( unnamed.A.F("") );
			args.add(holder.getMountOptions());
		}
		
		// User id, password and host are joined with fixed separators into one argument, and the
		// mount path follows as the last element.
		args.add( holder.getUserId() + unnamed.A.F("")  + holder.getPassword() + unnamed.A.F("") + holder.getHostName() );
		
		args.add( holder.getMountToPath() );
		
				
		return args.toArray( new String[1] );
	}

	
	/**
	 * @param holder2
	 */
	private void ensureMountPointExists(CifsHolder holder2) {
		
		File file= new File( holder2.getMountToPath() );
		
		if( !file.exists() ) {
			
			// mkdirs also creates missing parent directories; a false result is logged but the
			// caller is not told.
			boolean created= file.mkdirs();
			
			if( !created ) {
				
				PerfLog.log3( PerfLog.ERROR, this, unnamed.A.F("") + holder2.getMountToPath() );
				
			}
		}
	}
	
}
