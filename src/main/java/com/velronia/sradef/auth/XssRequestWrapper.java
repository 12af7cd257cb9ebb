package com.velronia.sradef.auth;

import com.velronia.license.log.PerfLog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import unnamed.StringDecoder;

public class XssRequestWrapper extends HttpServletRequestWrapper
  {
	
    public boolean containsMarkup(String str)
    {
      if (str == null)
        return false;
      if (str.indexOf('<') == -1)
        return false;
      return true;
    }

    @Override
	public String getParameter(String paramString)
    {
      String str = super.getParameter(paramString);
      if (isExcludedParam (paramString) ) // If this is one of the excluded params, we don't perform XSS check on this
      	return str;
      return sanitize(str);
    }
    
    
    private boolean isExcludedParam (String paramString){
    	
    	if ( 	paramString.equalsIgnoreCase ("") 						|| 
    			paramString.equalsIgnoreCase ("") 						|| 
    			paramString.equalsIgnoreCase (StringDecoder.decode(""))	|| 
    			paramString.equalsIgnoreCase (StringDecoder.decode("")) 	|| 
    			paramString.equalsIgnoreCase (StringDecoder.decode("")) 	|| 
    			paramString.equalsIgnoreCase (StringDecoder.decode("")) 	|| 
    			paramString.equalsIgnoreCase (StringDecoder.decode(""))	|| 
    			paramString.equalsIgnoreCase (StringDecoder.decode("")) 	|| 
    			paramString.equalsIgnoreCase (StringDecoder.decode("")) 	|| 
    			paramString.equalsIgnoreCase (StringDecoder.decode("")) 	|| 
    			paramString.equalsIgnoreCase (StringDecoder.decode("")) 	|| 
    			paramString.equalsIgnoreCase ("") 						||
    			paramString.equalsIgnoreCase (StringDecoder.decode(""))	|| 
    			paramString.equalsIgnoreCase (StringDecoder.decode("")) 	|| 
    			paramString.equalsIgnoreCase (StringDecoder.decode(""))	|| 
    			paramString.equalsIgnoreCase (StringDecoder.decode(""))
    		)
    			return true;
    	return false;
    }
    
    public String sanitize(String str)
    {
      char[] arrayOfChar;
      if (str == null)
        return null;
      if (!containsMarkup(str))
        return str;
      
      StringBuffer localStringBuffer = new StringBuffer(str.length() + 20);
      arrayOfChar = str.toCharArray();
      for (int i = 0; i < arrayOfChar.length; i++)
      {
        char c = arrayOfChar[i];

        switch (c) {
        
        case '<': 	localStringBuffer.append(StringDecoder.decode("")); break;
    	case '>': 	localStringBuffer.append(StringDecoder.decode("")); break;
    	default: 	localStringBuffer.append(arrayOfChar[i]);
        
        }
      }
      PerfLog.log3(PerfLog.WARN, this, StringDecoder.decode("") + str + StringDecoder.decode("") + localStringBuffer.toString());
      return localStringBuffer.toString();
    }

    public XssRequestWrapper(HttpServletRequest paramHttpServletRequest)
    {
      super(paramHttpServletRequest);
    }

	@Override
	public String[] getParameterValues (String paramString){
		String arrayOfString[] = super.getParameterValues(paramString);
		
		if (isExcludedParam(paramString)) // If this is one of the excluded params, we don't perform XSS check on this
			return arrayOfString;
		
		// Absent parameters have no values to sanitize
		if (arrayOfString == null)
			return null;
		
		for (int i = 0; i < arrayOfString.length; i++)
			arrayOfString[i] = sanitize(arrayOfString[i]);
		return arrayOfString;
	}
  }
