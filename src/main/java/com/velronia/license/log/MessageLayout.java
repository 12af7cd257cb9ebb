package com.velronia.license.log;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

import unnamed.StringDecoder;

public class MessageLayout extends PatternLayout {

	private static final String recordSuffix  = System.getProperty(StringDecoder.decode(""));
	
	public String format(LoggingEvent event) {

		String str;
		
		str = super.format(event);
		
		if (event.getMessage() instanceof PerfEvent) { // instanceof on null won't throw exception at run-time + the compiler will tell you about invalid 
													// checks at compile time.
			PerfEvent pe = (PerfEvent) event.getMessage();
			str = str + StringDecoder.decode("") + pe.getLabel() + recordSuffix;
		} else {
			str = str + event.toString() + recordSuffix;
		}
		
		return str;
	}
	
	public MessageLayout() {
		super(StringDecoder.decode(""));	
	}

}
