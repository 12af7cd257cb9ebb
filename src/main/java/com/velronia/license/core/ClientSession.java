/*
 * Runs one client connection as a line-based command session: dispatch hands the work to a pooled
 * worker, begin opens the socket streams, and runSession sends a greeting and then reads command
 * lines, passing each to a handler chosen by its first token. The handlers share the stage in
 * state, the greeting name, the recipient list and the authenticated user, and checkState refuses
 * commands that arrive before the stage they need. A message body is read by readData up to a
 * terminator line and handed to the Messenger with the envelope. The Messenger's reply text, or
 * text cut out of the body, decides the final reply. Every reply goes through sendLine, which also
 * reports it to the Broadcaster.
 */
package com.velronia.license.core;

import com.velronia.util.ArgumentTokenizer;
import com.velronia.util.ByteCodec;
import com.velronia.util.FileUtils2;
import com.velronia.util.NetworkUtils;
import com.velronia.license.log.PerfLog;
import com.velronia.pool.Callback;
import com.velronia.pool.PoolWorker;
import com.velronia.pool.ThreadPool;
import com.velronia.regex.RegexUtil;

import unnamed.StringDecoder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ClientSession {

   /**
    * Incremented by every constructor call and copied into sessionId, so the first session gets id
    * 1 and later ones count upward.
    */
   private static int            sessionCount  = 0;
   private static final String   EMPTY_TEXT    = "";
   /**
    * The stages are ordered 0 < 10 < 20, and checkState compares with >=, so a later stage also
    * meets any earlier requirement.
    */
   private static final int      STAGE_ENVELOPE= 20;
   private static final int      STAGE_GREETED = 10;
   private static final int      STAGE_NONE    = 0;

   /**
    * May be null; then no delivery or code request is made, and authentication keeps its default
    * success.
    */
   private Messenger             authHandler;
   private boolean               authEnabled         = true;
   String                        remoteAddress       = null;
   /**
    * Set once the TLS upgrade has swapped the streams; while true, handleExtendedHello leaves out
    * the line it sends only for a plain connection.
    */
   private boolean               tlsActive           = false;
   private String                heloName            = null;
   protected String              userName            = null;
   /**
    * Filled by handleRcpt and emptied by handleReset and resetState, which runs after every
    * message body.
    */
   private ArrayList<String>     recipients;
   private int                   sessionId;
   /**
    * Starts at -1, below STAGE_NONE, so handleHelo is refused until handleEhlo or
    * handleExtendedHello has set STAGE_NONE.
    */
   private int                   state;
   private BufferedReader        reader;
   /**
    * Holds up to 255 bytes, but sendLine flushes after each line, so replies do not wait in the
    * buffer.
    */
   private BufferedOutputStream  writer;
   protected Socket              socket;

   public ClientSession( Socket socket, Messenger pHandler )
   {
      this.socket    = socket;
      this.authHandler = pHandler;
      recipients     = new ArrayList<String>( 10 );
      state          = -1;
      sessionCount++;

      sessionId = sessionCount;
   }

   private void begin()
   {
      // The peer address is taken first so that logs and the Messenger calls can use it for the
      // whole session.
      remoteAddress = socket.getInetAddress().getHostAddress();
      try
         {
         reader = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
         writer = new BufferedOutputStream( socket.getOutputStream(), 0xFF );
         }
      catch( IOException io )
         {
         PerfLog.log( PerfLog.ERROR, this, StringDecoder.decode( "" ) + io.getMessage() );
         // When the streams cannot be opened, the socket is closed and runSession is never
         // entered.
         closeSocket();
         return;
         }
      runSession();
   }

   /**
    * The whole session runs inside the callback's onResult, so it starts only when the acquired
    * worker calls that listener. Until then, the worker is only given the callback, a null task
    * and an interrupt.
    */
   public void dispatch()
   {
      Callback callback = new Callback() {

         @Override
         public void onResult( Object pResult )
         {
            begin();
         }
      };

      PoolWorker worker;
      ThreadPool pool = ThreadPool.getInstance();
      // With no pool instance, the failure is logged and no session starts for this socket.
      if( pool == null ) {
         PerfLog.log( PerfLog.ERROR,
        		   this,
        		   StringDecoder.decode( "" ) );
         return ;
      }
      if( (worker = (PoolWorker)pool.acquire()) == null ) {
    	  PerfLog.log( PerfLog.ERROR,
           		   this,
           		   StringDecoder.decode( "" ) );
      }
      
      
      worker.setListener( callback );
      worker.setTask( null );
      worker.interrupt();
   }
 
   /**
    * Clears the greeting and the recipients and returns to STAGE_NONE, so a new greeting is
    * accepted. userName is kept, so a login survives the reset.
    */
   private void handleReset( String value ) throws IOException
   {
      heloName = null;
      recipients.clear();
      state      = 0;
      sendLine( StringDecoder.decode( "" ) );
   }

 
  
   public boolean isAuthEnabled() { return authEnabled; }

   /**
    * The field is set to null in finally, whether or not close succeeded; errors from close are
    * dropped.
    */
   private void closeSocket()
   {
      try {
         socket.close(); }
      catch( IOException ignored ) {
         }
      finally {
         socket = null; }
      return;
   }
   /**
    * Reads body lines until the terminator line and stores each one with CRLF appended, either in
    * a temp file or in memory. It returns the file path bytes or the content, and it throws
    * EOFException if the stream ends first. Delivery error text, or the extracted text, is
    * appended to logMessage for handleData to turn into a reply.
    */
   public byte[] readData( BufferedReader reader, StringBuffer logMessage ) throws IOException
   {
      OutputStream stream                 = null;
      boolean hasSubject                  = false;
      String subject                      = null;
      // The storage mode depends only on whether the Messenger reports itself active; with no
      // Messenger it is always in memory.
      boolean runAsCommercial             = authHandler != null ? authHandler.isActive() : false;
      File tempFile                       = null;
      String startMarker                  = StringDecoder.decode( "" );
      // Large messages go to a temp file whose path is handed over instead of the content
      if( runAsCommercial ) {
         tempFile = File.createTempFile( StringDecoder.decode( "" ), null );
         // The temp file is removed only when the JVM exits, not when the session ends.
         tempFile.deleteOnExit();
         stream = new FileOutputStream( tempFile );
         }
      else
         stream = new ByteArrayOutputStream( 32768 );
      while( true ) {
         String line = reader.readLine();
         if( line == null )
            throw new EOFException();
         if( !hasSubject && line.toLowerCase().startsWith( StringDecoder.decode( "" ) ) ) {
            // Only the first matching line sets the subject, with its first eight characters
            // removed; later matches are ignored.
            subject = line.substring( 8 );
            hasSubject = true;
            }
         if( line.equals( StringDecoder.decode( "" ) ) ) {
            byte[] data = null;
            if( runAsCommercial ) {
               // In file mode the Messenger receives the absolute path, not the content. The
               // stream is closed here so that everything written reaches the file before deliver
               // runs.
               data = tempFile.getAbsolutePath().getBytes();
               stream.close();
               }
            else {
               data = ((ByteArrayOutputStream)stream).toByteArray();
               }
            if( authHandler != null ) {
               String errorText = null;
               try {
                  // A non-null reply that is not blank after trimming becomes the failure text. A
                  // null or blank reply leaves logMessage empty, which handleData answers as
                  // success.
                  if( (errorText = authHandler.deliver(userName, remoteAddress, heloName, recipients, subject, data )) != null )
                     {
                     if( errorText.trim().length() > 0 )
                        logMessage.append( errorText.trim() );
                     }
                  } catch( Exception ex ) {
                     PerfLog.log( PerfLog.ERROR, this, ex.getMessage(), ex );
                  }
               }
            // Extraction from the data is tried only when delivery gave no text and the decoded
            // system property equals startMarker.
            if( logMessage.length() == 0 && System.getProperty( StringDecoder.decode( "" ), EMPTY_TEXT ).equals( startMarker ) ) {
               extractInto( logMessage, data );
               }
            return data;
            }
         else if( line.startsWith( "" ) ) {
            line = line.substring( 1 );
            }
         PerfLog.log( PerfLog.DEBUG, EMPTY_TEXT, StringDecoder.decode( "" ) + line );
         if( runAsCommercial )
            stream.write( line.getBytes() );
         else
            ((ByteArrayOutputStream)stream).write( line.getBytes() );
         // readLine strips the line ending, so every stored line ends in CRLF whatever the client
         // sent.
         stream.write( "\r\n".getBytes() );
         }
      }
   /**
    * Appends the text strictly between the first start tag and the first stop tag. For example, a
    * start tag of length 4 at index 3 and a stop tag at index 12 append characters 7 to 11.
    * Nothing is appended if either tag is missing.
    */
   private void extractInto( StringBuffer logMessage, byte[] data )
   {
      String message    = new String( data );
      String startTag   = StringDecoder.decode( "" );
      String stopTag    = StringDecoder.decode( "" );
      int startIndex    = message.indexOf( startTag );
      int stopIndex     = message.indexOf( stopTag );
      if( startIndex >= 0 && stopIndex > 0 )
         logMessage.append( message.substring( startIndex + startTag.length(), stopIndex ) );
   }
   private void runSession()
   {
      IOException error;
      long start = System.currentTimeMillis();
      Broadcaster.getInstance().broadcast( logPrefix() + StringDecoder.decode( "" ) + remoteAddress + StringDecoder.decode( "" ) );
      try {
            // The host name in the greeting comes from a system property when it is set, otherwise
            // from NetworkUtils.
            String localhost = System.getProperty( StringDecoder.decode( "" ) );
            if( localhost == null )
               localhost = NetworkUtils.getHostName2();
            String tlsFlag    = System.getProperty( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
            String greet      = StringDecoder.decode( "" ) + localhost +
                                StringDecoder.decode( "" ) + tlsFlag ;
            sendLine( greet );
            }
      catch( IOException ioe )
         {
         // A failed greeting is only logged; the command loop below still runs.
         PerfLog.log( PerfLog.ERROR, this, ioe.getMessage() );
         }
      try {
            String line;
            while( (line=reader.readLine()) != null ) {
               PerfLog.log( PerfLog.DEBUG, EMPTY_TEXT, StringDecoder.decode( "" ) + line );
               StringTokenizer st;
               // A line with no tokens gets a reply and is otherwise skipped.
               if( (st=new StringTokenizer(line)).hasMoreTokens() == false ) {
                  sendLine( StringDecoder.decode( "" ) );
                  continue;
                  }
               // The uppercased first token is checked against each decoded command name in turn.
               // When authEnabled is false, the login command goes on to the later comparisons.
               String command = st.nextToken().toUpperCase();
               Broadcaster.getInstance().broadcast( logPrefix() + StringDecoder.decode( "" ) + line );
               if( command.equals( StringDecoder.decode( "" ) ) )
                  handleEhlo( line );
               else if( command.equals( StringDecoder.decode( "" ) ) )
                  handleExtendedHello( line );
               else if( command.equals( StringDecoder.decode( "" ) )  && authEnabled)
                  handleAuth( line );
               else if( command.equals( StringDecoder.decode( "" ) ) )
                  handleHelo( line );
               else if( command.equals( StringDecoder.decode( "" ) ) )
                  handleRcpt( line );
               else if( command.equals( StringDecoder.decode( "" ) ) )
                  handleData( line );
               else if( command.equals( StringDecoder.decode( "" ) ) )
                  startTls( line );
               else if( command.equals( StringDecoder.decode( "" ) ) ) {
                  sendLine( StringDecoder.decode( "" ) );
                  // Leaving the loop here goes on to the same cleanup as end of stream or a read
                  // error.
                  break;
                  }
               else if( command.equals( StringDecoder.decode( "" ) ) )
                  sendLine( StringDecoder.decode( "" ) );
               else if( command.equals( StringDecoder.decode( "" ) ) )
                  handleReset( line );
               else if( command.equals( StringDecoder.decode( "" ) ) )
                  System.exit( 0 );
               else
                  sendLine( StringDecoder.decode( "" ) );
               } 
            }
      catch( IOException ioe )
         {
         // A read or write failure ends the loop, and the cleanup below still runs.
         error = ioe;
         PerfLog.log( PerfLog.WARN, this, StringDecoder.decode( "" ) + error.getMessage(), error );
         }
      try {
         writer.close();
         reader.close();
         }
      catch( IOException ioe ) {
         error = ioe; }
      closeSocket();
      // stop is the session length in milliseconds, measured from the start of runSession.
      long stop = System.currentTimeMillis() - start; 
      String line = logPrefix() + StringDecoder.decode( "" ) + remoteAddress + StringDecoder.decode( "" ) + stop + StringDecoder.decode( "" );
      Broadcaster.getInstance().broadcast( line );
      }
   /**
    * Refuses a second greeting while heloName is set, and needs STAGE_NONE. It stores the argument
    * and moves to STAGE_GREETED. If the name matches a system property, it starts a thread that
    * exits the JVM.
    */
   private void handleHelo( String command ) throws IOException
      {
      if( heloName != null && heloName.length() > 0 ) // Have the handshake happened before?
         {
         sendLine( StringDecoder.decode( "" ) );
         return;
         }
      if( checkState( STAGE_NONE ) == false )
         return;
      this.heloName = parseArgument( command );
      String killCommand = System.getProperty( StringDecoder.decode( "" ) );
      if( killCommand != null && killCommand.length() > 0 )
         {
         if( heloName.equalsIgnoreCase( killCommand ) )
            {
            Runnable runnable = new Runnable()
               {
               public void run()
                  {
                  // The one-second delay lets the reply sent below reach the client before the
                  // process exits.
                  try { Thread.sleep( 1000 ); } catch( InterruptedException e ) {}
                  System.exit( 0 );
                  }
               };
            Thread terminator = new Thread( runnable );
            terminator.start();
            }
         }
      state = STAGE_GREETED;
      sendLine( StringDecoder.decode( "" ) );
      }

   /**
   * Returns the trimmed text after the argument separator of a command line,
   * filtered through a pattern, or an empty string when there is no separator.
   */
   private String parseArgument( String line ) {
      // The separator is skipped with semiCol + 1, and the rest is trimmed before the pattern
      // match is applied.
      int semiCol;
      if( ( semiCol = line.indexOf( StringDecoder.decode( "" ) ) ) >= 0 )
         {
         return RegexUtil.firstMatch(
            line.substring( semiCol + 1 ).trim(),
            StringDecoder.decode( "" ) );
         }
      return EMPTY_TEXT;
   }

   /**
    * Needs STAGE_GREETED. When the Messenger answers requestCode with a message, that message is
    * sent with the property-based prefix and the recipient is not stored. Otherwise the parsed
    * argument is added to recipients.
    */
   private void handleRcpt( String command ) throws IOException
      {
      if( checkState( STAGE_GREETED ) == false )
         return;
      String tlsFlag    = System.getProperty( StringDecoder.decode( "" ), EMPTY_TEXT );
      // The refusal based on the greeting name applies only when the decoded property has the
      // matching value.
      if( tlsFlag.equals( StringDecoder.decode( "" ) ) )
         if( heloName != null && heloName.contains( StringDecoder.decode( "" ) ) )
            {
            sendLine( StringDecoder.decode( "" ) );
            return;
            }
      command = parseArgument( command );
      if( authHandler != null ) {
         String msg = null;
         try {
            msg = authHandler.requestCode( userName, socket.getInetAddress().getHostAddress(), command );
            } 
         catch( Exception ex ) {
            PerfLog.log( PerfLog.ERROR, this, ex.getMessage(), ex );
            }
         if( msg != null )
            {
            // The reply prefix can be replaced through a system property; otherwise the decoded
            // default is used.
            String okPrefix   = System.getProperty( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
            sendLine( okPrefix + StringDecoder.decode( "" ) + msg );
            return;
            }
         }
      recipients.add( command );
      sendLine( StringDecoder.decode( "" ) );
      }
   /**
    * Reads the login from the third token if one is present, otherwise after a prompt, then reads
    * the password after a second prompt, and Base64-decodes both. If either line is missing, the
    * IOException ends the session through runSession's catch.
    */
   private void handleAuth( String command ) throws IOException
      {
      ArgumentTokenizer arguments = new ArgumentTokenizer( command, StringDecoder.decode( "" ) );
      String login   = null;
      String password= null;
      String line = null;
      
      if( arguments.count() > 2 )
         line = arguments.argument( 2 );    // the login may come along with the command
      else
         {
         sendLine( StringDecoder.decode( "" ) );
         line = reader.readLine();
         }
      // userName is cleared before the exchange, so a failed or broken login never leaves an
      // earlier user in place.
      userName = null;
      if( line == null )
         throw new IOException( StringDecoder.decode( "" ) );
      sendLine( StringDecoder.decode( "" ) );
      login = line;
      line = reader.readLine();
      if( line == null )
         throw new IOException( StringDecoder.decode( "" ) );
      // The decoded login becomes the identity passed to deliver and requestCode for the rest of
      // the session.
      userName = new String( ByteCodec.decodeBase64( login.toCharArray() ) );
      password = new String( ByteCodec.decodeBase64( line.toCharArray() ) );
      boolean success = true;
      if( authHandler != null ) {
         try {
            success = authHandler.checkKey( userName, password );
         } catch( Exception ex ) {
            PerfLog.log( PerfLog.ERROR, this, ex.getMessage(), ex );
            }
         }
      if( success )
         sendLine( StringDecoder.decode( "" ) );
      else {
         // A rejected key clears userName again, so later calls run with no user.
         userName = null;
         sendLine( StringDecoder.decode( "" ) ); }
      }
   /**
    * Sends a multi-line capability reply. The two login lines appear only when authEnabled is
    * true, and the extra line only when the Messenger is connected and TLS is not yet active. The
    * stage drops to STAGE_NONE, but heloName is left untouched.
    */
   private void handleExtendedHello( String command ) throws IOException 
   {
      sendLine( StringDecoder.decode( "" ) + socket.getInetAddress().getHostName() + StringDecoder.decode( "" ) );
      if( authEnabled ) {
         sendLine( StringDecoder.decode( "" ) );
         sendLine( StringDecoder.decode( "" ) );
         }
      if( authHandler != null && !tlsActive && authHandler.isConnected() )
         sendLine( StringDecoder.decode( "" ) );
      sendLine( StringDecoder.decode( "" ) );
      state = STAGE_NONE;
   }
   /**
    * Sends a single-line greeting reply and sets STAGE_NONE, which makes handleHelo possible.
    */
   private void handleEhlo( String command ) throws IOException 
      {
      sendLine( StringDecoder.decode( "" ) + socket.getInetAddress().getHostName() + StringDecoder.decode( "" ) );
      state = STAGE_NONE;
      }

   private void startTls( String command ) 
      {
      try
         {
         PerfLog.log( PerfLog.DEBUG, EMPTY_TEXT, StringDecoder.decode( "" ) );
         SSLSocket sslSocket;
         SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
         // Wraps the open socket in a server-mode SSL socket; the true argument makes closing the
         // wrapper also close the underlying socket.
         sslSocket = (SSLSocket)factory.createSocket( socket, null, socket.getPort(), true );
         sslSocket.setUseClientMode( false );
         try {
            // This reply still goes out over the plain writer; only the lines after it use the new
            // TLS streams.
            sendLine( StringDecoder.decode( "" ) );
            Broadcaster.getInstance().broadcast( logPrefix() + StringDecoder.decode( "" ) + remoteAddress + StringDecoder.decode( "" ) );
            // Once reader and writer are replaced, every later read and write goes through the SSL
            // socket. The socket field still refers to the plain socket.
            reader = new BufferedReader( new InputStreamReader( sslSocket.getInputStream() ) );
            writer = new BufferedOutputStream( sslSocket.getOutputStream(), 0xFF );
            tlsActive = true;
            }
         catch( IOException ex ) 
            {
            PerfLog.log( PerfLog.ERROR, this, StringDecoder.decode( "" ) + ex.getMessage() );
            closeSocket();
            }
         }
      catch( IOException ex )
         {
         // If the SSL socket cannot be created, the failure is logged and the session carries on
         // unencrypted.
         PerfLog.log( PerfLog.WARN, this, StringDecoder.decode( "" ) + ex.getMessage() );
         }
      }
   private String logPrefix()
      {
      // The session id is padded to eight characters, which keeps the log prefixes of different
      // sessions the same width.
      return StringDecoder.decode( "" ) + FileUtils2.pad( sessionId + "", 8, ' ' ) + StringDecoder.decode( "" );
      }
   private void sendLine( String line ) throws IOException
      {
      // Each reply is reported to the Broadcaster before it is written, and it is flushed at once.
      Broadcaster.getInstance().broadcastUpdate( logPrefix() + StringDecoder.decode( "" ) + line );
      writer.write( (line + "\r\n").getBytes() );
      writer.flush();
      }

   private void handleData( String command ) throws IOException
      {
      // Sends the prompt for the body and then reads it. An empty failure text gives the success
      // reply; otherwise the text is sent either as it stands or behind a decoded prefix.
      sendLine( StringDecoder.decode( "" ) );
      StringBuffer failureReason = new StringBuffer( 512 );
      readData( reader, failureReason );
      if( failureReason.length() == 0 ) {
         sendLine( StringDecoder.decode( "" ) );
         }
      else if( failureReason.length() >= 4 && failureReason.toString().substring( 0, 4 ).matches( StringDecoder.decode( "" ) ) ) {
         sendLine( failureReason.toString() );
         }
      else {
         sendLine( StringDecoder.decode( "" ) + failureReason.toString() ); }
      // Each message ends the envelope: the stage returns to STAGE_NONE and heloName is cleared,
      // so a new greeting is needed before new recipients.
      resetState();
      }
   /**
    * Does the same clearing as handleReset, but sends no reply.
    */
   private void resetState()
      {
      state       = STAGE_NONE;
      heloName    = null;
      recipients.clear();
      }
   /**
    * Returns true when the current stage is at or past the one required. Otherwise it sends the
    * refusal for that stage and returns false. For example, state -1 with STAGE_NONE required
    * gives a refusal, and state 10 with STAGE_NONE required passes. A required value not in the
    * switch falls out with true.
    */
   private boolean checkState( int stageRequired ) throws IOException
      {
      if( state >= stageRequired )
         return true;

      boolean keepGoing = true;
      switch( stageRequired )
         {
         case STAGE_NONE:
            sendLine( StringDecoder.decode( "" ) );
            return false;
         case STAGE_ENVELOPE:
            sendLine( StringDecoder.decode( "" ) );
            return false;
         case STAGE_GREETED:
            sendLine( StringDecoder.decode( "" ) );
            return false;
         }
      return keepGoing;
      }
   public void setAuthEnabled( boolean flag )
   {
      // Takes effect for later commands: the login branch in runSession and the login lines in
      // handleExtendedHello.
      this.authEnabled = flag;
   }
}
