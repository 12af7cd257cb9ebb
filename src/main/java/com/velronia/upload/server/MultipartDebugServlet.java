/*
 * Diagnostic servlet that prints an incoming request to standard output and answers with a fixed
 * single-line HTML body. GET and POST both run handleRequest, which may pause, lists every header
 * and parameter, then calls parseMultipart. parseMultipart walks a multipart body with
 * MultipartReader. Each part's raw header block becomes a lowercase-keyed map through
 * parseHeaders, and field and file names are read from its content-disposition value. Part bodies
 * are discarded, never stored, and nested multipart/mixed parts are walked by swapping the
 * reader's boundary and restoring it afterwards.
 */
package com.velronia.upload.server;

import com.velronia.license.log.PerfLog;
import com.velronia.common.upload.MultipartReader;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

public class MultipartDebugServlet extends HttpServlet {
	
    // Utility methods.

    /**
     * Parses a Map of headers to find the field name when uploading a file
     */
    protected String getFieldName(Map<String, String> pHeaders) {
        // Returns null when the header is absent, does not start with form-data, or lacks the
        // search token or a closing quote. Otherwise the name is the text from a fixed offset past
        // the token up to the next double quote.
        String name = null;
        String cd = getHeaderValue(pHeaders, "Content-disposition");

        if (cd != null && cd.startsWith("form-data")) {
            int start = cd.indexOf(unnamed.A.F(""));
            int end = cd.indexOf('"', start + 6);

            if (start != -1 && end != -1) {
                name = cd.substring(start + 6, end);
            }
        }

        return name;
    }

 
    protected String getFileName(Map<String, String> headers) {
        
    	String fileName = null;
        String cd = getHeaderValue(headers, "Content-disposition");

        PerfLog.log3(PerfLog.DEBUG, this, unnamed.A.F("") + cd);
        
        // Both form-data and attachment dispositions are accepted; any other value leaves the
        // result null.
        if (cd.startsWith("form-data") || cd.startsWith("attachment")) {
            int start = cd.indexOf(unnamed.A.F(""));
            int end = cd.indexOf('"', start + 10);

            if (start != -1 && end != -1) {
            	
            	// Retrieve the string
                fileName = cd.substring(start + 10, end).trim();

                if( fileName != null ){
	                // XML entities in the name are unescaped only while a particular system
	                // property is unset.
	                if( System.getProperty(unnamed.A.F("")) == null ) {
	                	fileName = StringEscapeUtils.unescapeXml(fileName);
	                }
                }
                
                if( fileName != null ){
	                // Strip any directory part from the file name
	                int slash = fileName.lastIndexOf( '/' );
	                // A forward slash is preferred, and backslashes are looked for only when the
	                // name has no '/'. For example, C:\docs\a.txt becomes a.txt, while a\b/c
	                // becomes c.
	                if( slash == -1 ){
	                	slash = fileName.lastIndexOf( '\\' );
	                }
	                if( slash >= 0 ){
	                	PerfLog.log3(PerfLog.DEBUG, this, unnamed.A.F("") + fileName);
	                    fileName = fileName.substring(slash + 1);
	                }
                }
                PerfLog.log3(PerfLog.DEBUG, this, unnamed.A.F("") + fileName);
            }
        }
        return fileName;
    }   	

    /**
     * Returns the value of the named Header.
     * 
     * @param pName
     *            Name of the header to be returned.
     * 
     * @return Value of the specified header.
     */
    protected final String getHeaderValue(Map<String, String> headers, String pName) {
        // Keys are looked up in lowercase, matching how parseHeaders stores them, so
        // "Content-disposition" finds a "content-disposition" entry.
        return headers.get(pName.toLowerCase());
    }    	
    
    /**
    * Parses a the input stream to read the header information
    */
    protected Map<String, String> parseHeaders(String headerPart) {
        // Each header line must fit in this 1024-char buffer; a longer line raises an index
        // exception that ends parsing with the headers gathered so far.
        char[] headerChars = new char[1024];
        Map<String, String> headers = new HashMap<String, String>();
        String header;
                
        int i = 0;
        boolean eof = false;

        // Running past the end of headerPart also throws and stops the loop, so input without a
        // final blank line still yields the headers read up to that point.
        try {
            while (!eof) {
                int ch;
                int counter = 0;

                // Characters are copied until the last two read are CR and LF; the line is then
                // taken without those two.
                while ((counter < 2)
                        || (headerChars[counter - 2] != '\r')
                        || (headerChars[counter - 1] != '\n')) {
                    ch = headerPart.charAt(i++);
                    headerChars[counter++] = (char) ch;
                }

                header = new String(headerChars, 0, counter - 2);

                // A blank line marks the end of the header block.
                if (header.equals("")) {
                    eof = true ;
                } else {
                    if (header.indexOf(':') != -1) {
                    	
                        String headerName = header.substring(0, header.indexOf(':')).trim().toLowerCase();
                        String headerValue = header.substring(header.indexOf(':') + 1).trim();
                        
                        // Repeated names are joined with commas, so "X: a" followed by "x: b"
                        // gives x=a,b. Lines without a colon are skipped.
                        if (getHeaderValue(headers, headerName) != null){
                            headers.put(headerName, getHeaderValue(headers, headerName) + ',' + headerValue);
                        }
                        else{
                            headers.put(headerName, headerValue);
                        }
                    }
                }
            }
        } catch( IndexOutOfBoundsException e ) {
        }
        return headers;        
    }    	

    private void parseMultipart(HttpServletRequest request){
    	
        // A null request is rejected with an explicit NullPointerException.
        if( request == null ){
            throw new NullPointerException(unnamed.A.F(""));
         }
      	
        String contentType = request.getHeader("Content-type");
        if( contentType != null && contentType.startsWith("multipart/") ){
	    	
	    	// A content length of -1 (unknown) makes the method print a notice and skip the body.
	    	if( request.getContentLength() == -1 ){
	    		System.out.println(unnamed.A.F(""));
	    	}
    		else{

        		try{
        			
        			// Determine the boundary line
        			int pos =  contentType.indexOf(unnamed.A.F(""));
        			if( pos < 0 ){
        				System.out.println(unnamed.A.F(""));
  						return;
        			}
    				// The boundary bytes are the rest of the content type from a fixed offset past
    				// the located token, encoded with the platform default charset.
    				byte[] boundary = contentType.substring(pos+9).getBytes();
            		ServletInputStream inputStream = request.getInputStream();

            		MultipartReader bmpr = new MultipartReader(inputStream, boundary);
            		bmpr.setHeaderEncoding("UTF-8");

            		// skipPreamble reports whether a first part follows, and each readBoundary
            		// call then reports whether another part follows; together they drive the
            		// loop.
            		boolean firstPart = bmpr.skipPreamble();
        			
                    // For every part we process here
        			while (firstPart) {

        				String headerString = bmpr.readHeaders();
        				Map<String, String> headers = parseHeaders(headerString);
        				String field = getFieldName(headers);
        				
        				// Parts without a field name are skipped by discarding their body.
        				if (field != null) {

        					// CODE TO HANDLE MULTIPART MIXED
        					String value = getHeaderValue(headers, "Content-type");
        					if (value != null && value.startsWith("multipart/mixed")) {
        						pos =  value.indexOf(unnamed.A.F(""));
        						byte[] mixedBoundary = value.substring(pos+9).getBytes();
        						// The reader switches to the nested boundary for the inner parts.
        						// Restoring the outer boundary afterwards lets the outer loop find
        						// the next outer part.
        						bmpr.setBoundary(mixedBoundary);
        						boolean firstPart2 = bmpr.skipPreamble();
        						while(firstPart2){
        	        				String headerString2 = bmpr.readHeaders();
        	        				Map<String, String> headers2 = parseHeaders(headerString2);
        	        				String name = getFileName(headers2);
        	        				if( name != null ){
        	        					System.out.println(unnamed.A.F("") + name);
        	        				}
        	        				bmpr.discardBodyData();
        	        				firstPart2 = bmpr.readBoundary();
       							}
        						
        						// Resume the parent part
        						bmpr.setBoundary(boundary);
        					}
        					
        					else{
	            				String name = getFileName(headers);
	            				if( name != null ){
	            					System.out.println(unnamed.A.F("") + name);
	            				}
	            				else{
	                				System.out.println(unnamed.A.F(""));
	            				}
	            				// The body is consumed and dropped; only the name is printed.
	            				bmpr.discardBodyData();
        					}

        				} else {
        					bmpr.discardBodyData();
        				}
        				
        				firstPart = bmpr.readBoundary();
        			}
        			
        			return ;

        		}catch( IOException e ){
        			// An I/O error ends parsing with its message printed; the request still
        			// receives its response.
        			System.out.println(unnamed.A.F("") + e.getMessage());
        		}
	            
        	}
        }
        else{
        	System.out.println(unnamed.A.F("") + contentType);
        }
        
		return ;
    }
      
    public void doGet(HttpServletRequest request, HttpServletResponse response)
	   throws ServletException, IOException
	{
		handleRequest( request, response );
	}
    
    private void handleRequest( HttpServletRequest request, HttpServletResponse response )
	throws IOException
	{
		// The encoding is set before any parameter is read, since the servlet API applies it only
		// then; parameters are therefore decoded as UTF-8.
		request.setCharacterEncoding( "UTF-8" );
		response.setContentType( "text/html" );
		
		// When a particular parameter has a particular value, the handler sleeps five seconds
		// before doing anything else, delaying the response.
		if( request.getParameter( unnamed.A.F("") ) != null && request.getParameter( unnamed.A.F("") ).equals(unnamed.A.F("")) ){
			
			System.out.println(unnamed.A.F(""));
			try {
				Thread.sleep( 5000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		Enumeration headerNames = request.getHeaderNames();
		
		// Print the Headers
		System.out.println(unnamed.A.F(""));
		// The loop variable and headerNames are the same Enumeration, so advancing either one
		// walks the same header list.
		for (Enumeration e = headerNames; e.hasMoreElements(); ) {
			String name = (String)headerNames.nextElement();
			System.out.println(name + unnamed.A.F("") + request.getHeader(name) + unnamed.A.F(""));
		}

		// Print all the Parameters
		System.out.println(unnamed.A.F(""));
		Enumeration e = request.getParameterNames();
		for (; e.hasMoreElements(); ) {
			String name = (String)e.nextElement();
			System.out.println(name + unnamed.A.F("") + request.getParameter(name) + unnamed.A.F(""));
		}

		// Headers and parameters are printed first, so they appear in the output even when
		// multipart parsing stops early.
		parseMultipart(request);
		

		// The response is always the same line, regardless of what was parsed.
		PrintWriter out = response.getWriter();
		out.println( unnamed.A.F("") );
	}

	
    public void doPost(HttpServletRequest request, HttpServletResponse response)
	   throws ServletException, IOException
	{
    	handleRequest( request, response );
	}
    
}
