/*
 * Lazily created singleton that runs the UDP file server. start reads the port setting (default
 * 21000) and does nothing when it is zero or less. Otherwise it starts a UdpServer with a
 * UdpFileSender, keeps it for stop, marks itself started and installs RemoteFileResolver as the
 * file cache storage. Errors are logged, not thrown.
 */
package com.velronia.wefmanager.remote;

import com.velronia.cache.FileCache;
import com.velronia.cache.UdpFileSender;
import com.velronia.cache.UdpServer;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.SettingsStore;

import java.io.IOException;

public class RemoteServer {

  private boolean                   started;
  private static RemoteServer       instance    = null;
  private UdpServer                 server;


  public void start() {

    try {
      int port;
      
      if ( ( port = SettingsStore.getInstance().getInt( "", 21000) ) <= 0 )
        return;
      
      UdpFileSender sender = new UdpFileSender();
      
      UdpServer  server = new UdpServer( port, sender );
      server.start( true );
      // The field is set only after server.start returns, so stop after a failed start finds null
      // and does nothing.
      this.server = server;
      
      started = true;
      // Storage is installed only once the server is running.
      FileCache.getInstance().setStorage( new RemoteFileResolver() );
      
      
    } catch( IOException ex ){
      PerfLog.log3( PerfLog.ERROR, this, unnamed.A.F("") + ex.getMessage() );
      started = false;
    } catch ( Throwable t ){
      PerfLog.log3( PerfLog.ERROR, this, unnamed.A.F("") + t.getClass().getName() + unnamed.A.F("") + t.getMessage() );
    }

  }

  
  private RemoteServer() {
  }

  
  public void stop() {
   if(  server != null )
     server.stop();
  }

  
  public boolean isStarted(){
    return started;
  }
  
  
  /**
   * The instance is created on the first call and reused afterwards.
   */
  public static RemoteServer getInstance(){
    if ( instance == null )
      instance = new RemoteServer();
    
    return instance;
  }
  

}
