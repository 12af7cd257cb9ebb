package com.velronia.wefmanager.servlets;

import com.velronia.util.FileUtils2;
import com.velronia.cache.FileCache;
import com.velronia.license.log.PerfLog;
import com.velronia.lookup.XmlBuilder;
import com.velronia.sradef.config.SettingsStore;
import com.velronia.wefmanager.web2.ActionBase;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import unnamed.StringDecoder;

public class AcceleratedProtocolServlet extends ActionBase {

	private static final String ACCELERATED_PROTOCOL_INFO = "AcceleratedProtocolInfo";
	private static final String PORT = "Port";
	private static final String USE_UDP = "UseUdp";     
	private static final String SLEEP_TIME = "SleepTime";
	private static final String SLEEP_ITERATION = "SleepIteration";  
	private static final String ENCRYPT = "Encrypt";   

	/**
	 * Sends the accelerated protocol settings to the caller as an AcceleratedProtocolInfo
	 * XML document with the elements Port, UseUdp, SleepTime, SleepIteration and Encrypt.
	 */
	@Override
	public boolean process() {
		super.process();

		// Form response
		XmlBuilder xml = new XmlBuilder( ACCELERATED_PROTOCOL_INFO );
		xml.addLongElement( PORT, SettingsStore.getInstance().getInt("", 21000) );	
		xml.addBooleanElement( USE_UDP, SettingsStore.getInstance().isFlagSet( 2048L ) );
		xml.addLongElement( SLEEP_TIME, FileUtils2.parseInt( System.getProperty("udp.packet.sleep.time", StringDecoder.decode("")), 1 ) );
		xml.addLongElement( SLEEP_ITERATION, FileUtils2.parseInt( System.getProperty("udp.packet.sleep.iteration", "1"), 1 ) );
		xml.addBooleanElement( ENCRYPT, SettingsStore.getInstance().isFlagSet( 1024L ) );

		// Set a flag in the cache
		FileCache.getInstance().setEnabled( SettingsStore.getInstance().isFlagSet( 2048L ) );

		// Send to caller
		response.setContentType( StringDecoder.decode("") );

		ServletOutputStream sout = null;
		try {
			String res = xml.toXml();
			sout = response.getOutputStream();
			sout.write( res.getBytes() );
			sout.flush();
			sout.close();
		}catch( IOException ioe ) {
			PerfLog.log3( PerfLog.ERROR, this, StringDecoder.decode("") );
		}

		return true;
	}
}
