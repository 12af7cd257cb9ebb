/*
 * Runs the shared manager against the configuration file at the default path. It expects a holder
 * already configured there, then adds another, changes it, saves and reloads, runs its mount
 * command and removes it. The outcome depends on that file's contents and on the machine's
 * operating system, and the test starts a real process.
 */
package com.velronia.cifs;

import com.velronia.util.FileUtils2;

import junit.framework.TestCase;

public class CifsMountManagerTest extends TestCase {

	public void testHolderLifecycle() {
		
		// Null selects the default path; if the singleton was created earlier with another path,
		// that path is used instead.
		CifsMountManager.getInstance(null);

		CifsHolder holder= CifsMountManager.requireInstance().findHolderByName( unnamed.A.F("") );
		assertNotNull( holder );

		assertEquals( holder.getActualCommand(), unnamed.A.F("") );
		assertEquals( holder.getFriendlyName(), unnamed.A.F("") );
		assertEquals( holder.getHostName(), unnamed.A.F("") );
		assertEquals( holder.getMountToPath(), unnamed.A.F("") );
		assertEquals( holder.getUserId(), unnamed.A.F("") );
		// The password is read through getAttributeValue and is expected to be the empty string
		// here.
		assertEquals( holder.getPassword(), "");

		// Test resolveMountArgs
		
		String[] args;		
		assertNotNull( args= CifsMountManager.requireInstance().resolveMountArgs( unnamed.A.F("") ) );		
		// Every built argument list has three to seven elements, so only a tokenized actual
		// command can give exactly two.
		assertEquals( 2, args.length );
		assertEquals( unnamed.A.F(""), args[0] );
		assertEquals( unnamed.A.F(""), args[1] );		
		
		/**** addHolder */
		
		CifsMountManager.requireInstance().addOrUpdateHolder( unnamed.A.F(""), unnamed.A.F(""), unnamed.A.F(""),
				unnamed.A.F(""), unnamed.A.F("") );		

		/**** getOneHolder. Modify it, then save */
		
		holder= CifsMountManager.requireInstance().findHolderByName( unnamed.A.F("") );
		assertNotNull( holder );
		holder.setFileSystemType( unnamed.A.F("") );
		
		// Save and reload file from disk. 
		CifsMountManager.requireInstance().save();
		// After reload the local holder still refers to the object fetched before it, so the
		// checks below read that object, not the reloaded copy.
		CifsMountManager.requireInstance().reload();
		
		assertEquals( holder.getFriendlyName(), unnamed.A.F("") );
		assertEquals( holder.getHostName(), unnamed.A.F("") );
		assertEquals( holder.getMountToPath(), unnamed.A.F("") );
		assertEquals( holder.getUserId(), unnamed.A.F("") );
		assertEquals( holder.getPassword(), unnamed.A.F(""));
		assertEquals( holder.getFileSystemType(), unnamed.A.F("") );
		
		
		String command= FileUtils2.join( CifsMountManager.requireInstance().resolveMountArgs( unnamed.A.F("") ), unnamed.A.F("") );		
		// The expected string depends on which builder the operating system selects, unless the
		// holder has an actual command.
		assertEquals( unnamed.A.F(""), command );				
		
		StringBuffer result= new StringBuffer();
		StringBuffer error= new StringBuffer();
		StringBuffer cmd= new StringBuffer();
		// Starts a real process; the exit code and text are only printed, never asserted.
		int rc= CifsMountManager.requireInstance().runMountCommand( unnamed.A.F(""), result, error, cmd );
		
		System.out.println( unnamed.A.F("") + rc );
		System.out.println( unnamed.A.F("") + result.toString() );
		System.out.println( unnamed.A.F("") + error.toString() );
		
		
		/**** Remove the added holder */

		assertTrue( CifsMountManager.requireInstance().removeHolder( unnamed.A.F(""), false ) );
		// Removal with false runs no command, and a lookup afterwards must return null.
		assertNull( holder= CifsMountManager.requireInstance().findHolderByName( unnamed.A.F("") ) );
		
		
		
	}
		
	@Override
	protected void tearDown() throws Exception {

		super.tearDown();
	}

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {

		super.setUp();
	}


}
