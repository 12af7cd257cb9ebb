/*
 * Standalone entry point that starts an EmbeddedServer from a fixed inline configuration: port
 * 53222, timeout 0, no filter, no default web.xml, disabled flag false, empty base directory and
 * two application descriptors. After setting the application base it starts the server and blocks
 * in awaitShutdown.
 */
package com.velronia.server;

import com.velronia.errors.CodedException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

import unnamed.StringDecoder;

public class ServerLauncher2 {
	
	public static void main ( String[] argv ){
		
		ServerConfig config = new ServerConfig(){

			public Filter getFilter() {return null;}
			public int getTimeout() {return 0;}
			public int getPort() {return 53222;}

			public List<AppDescriptor> getAppDescriptors() {
				// A new list with two descriptors is built on every call.
				List<AppDescriptor> list = new ArrayList<AppDescriptor>();
				
				list.add(new AppDescriptor(){
					public String getName(){ return StringDecoder.decode("");}
					public String getPath() {return StringDecoder.decode("");}
					public String getDocBase() {return StringDecoder.decode("");}
					public String getDescription() {return StringDecoder.decode("");}
					public String getEncoding() {return "";}
				});
				
				list.add(new AppDescriptor(){
					public String getName(){ return StringDecoder.decode("");}
					public String getPath() {return StringDecoder.decode("");}
					public String getDocBase() {return StringDecoder.decode("");}
					public String getDescription() {return StringDecoder.decode("");}
					public String getEncoding() {return "";}
				});
				return list;
			}
			
			public String getDefaultWebXml() {
				return null;
			}
			
			@Override
			public boolean isEnabled() {
				return false;
			}

			@Override
			public String getBaseDir() {
				return "";
			}
		};
		
		EmbeddedServer h = new EmbeddedServer(config); 
		
		h.setAppBase(StringDecoder.decode(""));
		
		// A CodedException from start or awaitShutdown is printed and main then returns.
		try{
			h.start(null, 9999, 9998, 9997);
			System.out.println(StringDecoder.decode(""));
			
			// Blocks the main thread until the server shuts down.
			h.awaitShutdown();
		} catch(CodedException e) {
			e.printStackTrace();
		}
	}
	

}
