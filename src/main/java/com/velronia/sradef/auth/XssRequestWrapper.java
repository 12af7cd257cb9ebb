/*
 * Wraps a request so that values read through getParameter or getParameterValues have each '<' and
 * '>' replaced by decoded strings, unless the name is in an excluded set matched without regard to
 * case. Both getters check the exclusion first and then pass each value through sanitize, which
 * returns the value unchanged when containsMarkup finds no '<'.
 */
package com.velronia.sradef.auth;

import com.velronia.license.log.PerfLog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import unnamed.StringDecoder;

public class XssRequestWrapper extends HttpServletRequestWrapper
  {
	
    /**
     * Only '<' counts as markup. Null gives false, and so does "a>b", which passes through
     * sanitize untouched.
     */
    public boolean containsMarkup(String str)
    {
      if (str == null)
        return false;
      if (str.indexOf('<') == -1)
        return false;
      return true;
    }

    @Override
	public String getParameter(String name)
    {
      String str = super.getParameter(name);
      if (isExcludedParam (name) ) // If this is one of the excluded params, we don't perform XSS check on this
      	return str;
      return sanitize(str);
    }
    
    
    private boolean isExcludedParam (String name){
    	
    	// A match on any listed name makes both getters return the raw value.
    	if ( 	name.equalsIgnoreCase ("") 						|| 
    			name.equalsIgnoreCase ("") 						|| 
    			name.equalsIgnoreCase (StringDecoder.decode(""))	|| 
    			name.equalsIgnoreCase (StringDecoder.decode("")) 	|| 
    			name.equalsIgnoreCase (StringDecoder.decode("")) 	|| 
    			name.equalsIgnoreCase (StringDecoder.decode("")) 	|| 
    			name.equalsIgnoreCase (StringDecoder.decode(""))	|| 
    			name.equalsIgnoreCase (StringDecoder.decode("")) 	|| 
    			name.equalsIgnoreCase (StringDecoder.decode("")) 	|| 
    			name.equalsIgnoreCase (StringDecoder.decode("")) 	|| 
    			name.equalsIgnoreCase (StringDecoder.decode("")) 	|| 
    			name.equalsIgnoreCase ("") 						||
    			name.equalsIgnoreCase (StringDecoder.decode(""))	|| 
    			name.equalsIgnoreCase (StringDecoder.decode("")) 	|| 
    			name.equalsIgnoreCase (StringDecoder.decode(""))	|| 
    			name.equalsIgnoreCase (StringDecoder.decode(""))
    		)
    			return true;
    	return false;
    }
    
    public String sanitize(String str)
    {
      char[] chars;
      if (str == null)
        return null;
      if (!containsMarkup(str))
        return str;
      
      // The extra 20 chars only set the starting capacity; the buffer grows when replacements are
      // longer.
      StringBuffer sanitized = new StringBuffer(str.length() + 20);
      chars = str.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
        char c = chars[i];

        // Only the two angle brackets are replaced. For "<b>" the result is the two decoded
        // strings around "b".
        switch (c) {
        
        case '<': 	sanitized.append(StringDecoder.decode("")); break;
    	case '>': 	sanitized.append(StringDecoder.decode("")); break;
    	default: 	sanitized.append(chars[i]);
        
        }
      }
      // Logs the original and sanitized value at WARN each time markup is replaced.
      PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + str + StringDecoder.decode("") + sanitized.toString());
      return sanitized.toString();
    }

    public XssRequestWrapper(HttpServletRequest request)
    {
      super(request);
    }

	@Override
	public String[] getParameterValues (String name){
		String values[] = super.getParameterValues(name);
		
		if (isExcludedParam(name)) // If this is one of the excluded params, we don't perform XSS check on this
			return values;
		
		// Absent parameters have no values to sanitize
		if (values == null)
			return null;
		
		// Each element is sanitized separately; a null element comes back null from sanitize.
		for (int i = 0; i < values.length; i++)
			values[i] = sanitize(values[i]);
		return values;
	}
  }
