/*
 * Replaces Tomcat's detailed error page with a fixed body assembled from decoded strings. It then
 * logs the failure by type: an IllegalArgumentException is recorded in UsageCache against the
 * client address and logged at DEBUG with the request method, protocol and URI. Any other
 * throwable is logged at ERROR with its class name and message. Every throwable raised inside
 * report is caught and logged, so the valve itself never propagates one.
 */
package com.velronia.server;

import com.velronia.usage.UsageCache;
import com.velronia.license.log.PerfLog;

import java.io.Writer;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;

import unnamed.StringDecoder;

public class ReportingErrorValve extends ErrorReportValve {

    protected void report(Request request, Response response, Throwable throwable) {

        /*
         * Writes a fixed response instead of Tomcat's detailed error report
         * and logs the failure.
         */
        try{
            // Errors without a throwable return here, so they get no body from this valve.
            if (throwable == null) {
                return;
            }
    
            response.setContentType("");
            response.setCharacterEncoding("");
    
            StringBuffer sb = new StringBuffer();
    
            sb.append(StringDecoder.decode(""));
            sb.append(StringDecoder.decode(""));
            sb.append(StringDecoder.decode(""));
            sb.append(StringDecoder.decode(""));
            sb.append(StringDecoder.decode(""));
    
            // getReporter can return null; then no body is written, but the logging below still
            // runs.
            Writer writer = response.getReporter();
    
            if (writer != null) {
                writer.write(sb.toString());
                // finishResponse flushes and closes the response, so nothing can be added to the
                // body afterwards.
                response.finishResponse();
            }
    
            if (throwable instanceof IllegalArgumentException){
            	
            	UsageCache.getInstance().recordEntry(request.getRemoteAddr(), 6);
            	
            	String additionalInfo = "";
            	
            	// Request details are gathered in their own try, so a failure here drops only the
            	// extra information, not the log entry.
            	try{
            		additionalInfo += StringDecoder.decode("") + request.getMethod();
            		additionalInfo += StringDecoder.decode("") + request.getProtocol();
                	additionalInfo += StringDecoder.decode("") + request.getRequestURI();
            	}catch(Throwable th){
            		
            	}
            	
                PerfLog.log3(PerfLog.DEBUG, StringDecoder.decode(""), 
                		StringDecoder.decode("") + request.getRemoteAddr() + StringDecoder.decode("") + throwable.getMessage() + StringDecoder.decode("") + additionalInfo);
            }else{
                PerfLog.log3(PerfLog.ERROR, this, 
                        StringDecoder.decode("") + 
                        request.getRemoteAddr() + 
                        StringDecoder.decode("") + 
                        throwable.getClass().getName() + 
                        StringDecoder.decode("") + 
                        throwable.getMessage());
            }
        }catch(Throwable t){
            PerfLog.log3(PerfLog.ERROR, this, 
                    StringDecoder.decode("") + 
                    (request == null ? "" : request.getRemoteAddr()) + 
                    StringDecoder.decode("") + 
                    t.getMessage());
        }
    }
}
