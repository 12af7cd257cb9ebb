package com.velronia.sradef.action;

import com.velronia.sradef.ServerLauncher;
import com.velronia.sradef.web.base.BaseHandler;

import unnamed.StringDecoder;

/**
 * RestartHandler shows a message and then starts the server launcher on a separate thread.
 */
public class RestartHandler extends BaseHandler {


/**
 * process - Shows the message and schedules the start.
 * 
 */
	@Override
	public boolean process() {
		String str = StringDecoder.decode("");
		
		forwardError(StringDecoder.decode(""), str);
		
		Runnable runner = new Runnable() {
		@Override
		public void run() {
	        try {
	            Thread.sleep(500);
	        } catch (InterruptedException iex) {
	        } 
	        ServerLauncher.getInstance().start();
	        try {
	            Thread.sleep(50000);
	        } catch (InterruptedException iex) {
	        } 
		}};
		
		new Thread(runner).start();
			
		
		return true;
	}
	
}
