/*
 * JUnit tests for path parsing and for an upload round trip through a local UDP server.
 * testRemoteTransfer creates a source file if it is missing and installs RemoteFileResolver as the
 * file cache storage. It then starts a UdpServer on the configured port (default 21000), uploads
 * once and checks that the target exists. A second upload is expected to raise a ServerException.
 * The server is stopped in finally on every exit.
 */
package com.velronia.wefmanager.remote;

import com.velronia.cache.FileCache;
import com.velronia.cache.FileTransferClient;
import com.velronia.cache.ServerException;
import com.velronia.cache.UdpFileSender;
import com.velronia.cache.UdpServer;
import com.velronia.commons.app.ArbitraryFile;
import com.velronia.util.FileUtils2;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.gui.UploadCallback;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class RemoteFileTest {

  @Test
  public void testPathParsing() {
    File file = new File( unnamed.A.F("") );
    // Only the first path is asserted to have no parent; the following cases just print their
    // parent paths.
    Assert.assertNull( file.getParentFile() );

    file = new File( unnamed.A.F("") );
    System.out.println( unnamed.A.F("") + file.getParentFile().getPath() );

    file = new File( unnamed.A.F("") );
    System.out.println( unnamed.A.F("") + file.getParentFile().getPath() );

    file = new File( unnamed.A.F("") );
    System.out.println( unnamed.A.F("") + file.getParentFile().getPath() );

    System.out.println( FileUtils2.describe( unnamed.A.F("") ) );
  }

  
  @Test
  public void testRemoteTransfer() {
    System.setProperty( unnamed.A.F(""), unnamed.A.F("") );
    
    File file = new File( unnamed.A.F(""), unnamed.A.F("") );
    
    if ( !file.exists() )
      try {
        ArbitraryFile.createFile( file.getAbsolutePath(), 30.0, false );
      } catch (IOException e) {
        // A creation failure fails the test instead of running the upload without a source file.
        Assert.fail( unnamed.A.F("") );
      }
    
    FileCache.getInstance().setStorage( new RemoteFileResolver() );
    UdpServer server = new UdpServer( SettingsStore.getInstance().getInt( "", 21000 ), new UdpFileSender() );
    
    try {
      server.start( true );
      File file2;
      // The target is deleted first, so the exists check after the first upload reflects that
      // upload alone.
      if( ( file2 = new File( unnamed.A.F("") ) ).exists() )
         file2.delete();
      
      // The client reads the same setting and default as the server, so both use port 21000 unless
      // it is configured.
      FileTransferClient  client = new FileTransferClient( "", SettingsStore.getInstance().getInt( "", 21000 ) );
      
      client.upload( new UploadCallback(true, null, null, null), file, unnamed.A.F(""), "", unnamed.A.F("") );
      Assert.assertTrue( file2.exists() );
      // The second upload is expected to be rejected with a ServerException
      client.upload( new UploadCallback(true, null, null, null), file, unnamed.A.F(""), unnamed.A.F(""), unnamed.A.F("") );
      // This is reached only if the second upload returns normally. A ServerException instead
      // returns and passes the test, while an IOException is printed and also ends the test
      // without failing it.
      Assert.fail( unnamed.A.F("") );
      
    } catch ( IOException e  ) {
      e.printStackTrace();
    } catch ( ServerException f ) {
      return;
    } finally {
      server.stop();
    }
    
  }
}
