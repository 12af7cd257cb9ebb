/*
 * Holds one shared list of AuthListener objects and passes each authentication result to them in
 * the order they were added; getInstance creates the single instance on its first call.
 */
package com.velronia.auth;

import java.util.ArrayList;
import java.util.List;

import com.velronia.license.log.PerfLog;

import unnamed.StringDecoder;

public class EventDispatcher {
    private List<AuthListener> listeners = new ArrayList<AuthListener>(); 
    private static EventDispatcher singleton = null;
    public static EventDispatcher getInstance() {
        if (singleton == null) {
            singleton = new EventDispatcher();
        }
        return singleton;
    }
    private EventDispatcher() {}
    
    public void removeListener(AuthListener listener) {
    	listeners.remove(listener);
    }
    public void addListener(AuthListener listener) {
        listeners.add(listener);
    }
	public void dispatch(String hostName, String status, TrustState trustState) {
		try{
	        // A throw from any listener ends the loop early, so the listeners after it miss this
	        // result and the error is only logged. This includes a ConcurrentModificationException
	        // raised when a listener changes the list during the loop.
	        for (AuthListener listener : listeners) {
	            listener.onAuthResult(hostName, status, trustState);
	        }
		
        }catch(Throwable t){
            PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(t.getMessage()).toString());
        }
	}
}
