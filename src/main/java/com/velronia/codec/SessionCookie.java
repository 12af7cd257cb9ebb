/*
 * Stores a user id, a security level and an extra string in one browser cookie and reads them
 * back. writeCookie serializes the three fields with DocumentParser, encrypts the text with
 * FileCipher under SECRET_KEY, Base64-encodes it and adds an HttpOnly cookie. readCookie undoes
 * these steps in reverse order and fills buffers that the caller supplies. clearCookie expires
 * cookies by name. The field-name constants are shared by both sides, so changing one makes
 * cookies that were already written unreadable.
 */
package com.velronia.codec;

import com.velronia.license.log.PerfLog;
import com.velronia.errors.CodedException;
import com.velronia.util.ByteCodec;
import com.velronia.util.FileCipher;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import json.DocumentParser;
import unnamed.StringDecoder;

public class SessionCookie
{
	/**
	 * Both encryptText and decryptString use this key. Changing it makes every cookie already
	 * issued fail to decrypt, which readCookie logs and treats as no match.
	 */
	private static final String SECRET_KEY = "ChangeMeSecret16";
	
	private static final String UID_FIELD = "euUid";
	private static final String SEC_LEVEL_FIELD = "euSecLevel";
	private static final String EXTRA_FIELD = "euExtra";

	/**
	 * The buffers are appended to, not cleared, so pass empty ones. They are touched only on the
	 * path that returns true.
	 */
	public boolean readCookie(HttpServletRequest req, String cookieName, StringBuffer uid, StringBuffer extra, StringBuffer secLevel)
	{
		Cookie cookies[] = req.getCookies(); 

		// A cookie exists on the browser
		if (cookies != null)
		{
			if (cookies.length > 0)
			{
				for (int i = 0; i < cookies.length; i++)
				{
					// Names match ignoring case here, while clearCookie matches them exactly.
					if ( cookies[i].getName().equalsIgnoreCase(cookieName))
					{
						try
						{
							// Decode and decrypt the cookie value
							
							String value = cookies[i].getValue();
							String encryptedString = new String(ByteCodec.decodeBase64(value.toCharArray()),"UTF-8");
							String json = FileCipher.decryptString(encryptedString, SECRET_KEY);

							DocumentParser parser = new DocumentParser(json);
							String userId = parser.getValue(UID_FIELD);
							String userLevel = parser.getValue(SEC_LEVEL_FIELD);
							String other = parser.getValue(EXTRA_FIELD);
							
							// A cookie that lacks the id or the level, or that has no extra field
							// at all, is skipped, and the loop moves on to the next cookie with
							// the same name.
							if ( userId != null && userId.length() > 0 && userLevel != null && userLevel.length() > 0 && other != null )
							{
								uid.append( userId );
								secLevel.append( userLevel );
								extra.append( other );
							}
							else
							{
								continue;
							}
							
							return true;
						}
						catch (Exception e)
						{
							// A failed decode, decryption or parse is only logged. The loop goes
							// on, and the method ends with false if no later cookie matches.
							PerfLog.log(PerfLog.INFO, this, StringDecoder.decode("") + e.getMessage());	
						}
					}
				}
				return false;
			}
			else
			{
				return false;
			}
		}
		
		return false;
	}
	
	public void clearCookie(HttpServletRequest req, HttpServletResponse response, String cookieName)
	{
        Cookie cookies[] = req.getCookies();
        if (null != cookies)
        {
            int len = cookies.length;

            for (int i = 0; i < len; i++)
            {
                Cookie cookie = null;

                if ((cookie = cookies[i]).getName().equals(cookieName))
                {
                    cookie.setMaxAge(0);
                    response.addCookie(cookie);
                }
            }
        }
	}
	
	public boolean writeCookie(HttpServletResponse response, String cookieName, String userId, String extra, int securityLevel, int daysToExpire)
	{
		Map<String,String> sectionMap = new HashMap<String,String>();
		sectionMap.put(UID_FIELD, userId);
		sectionMap.put(SEC_LEVEL_FIELD, ""+securityLevel);
		// A null extra is stored as an empty string, so readCookie, which rejects a null extra,
		// still accepts the cookie.
		sectionMap.put(EXTRA_FIELD, extra == null ? "" : extra);
		
		DocumentParser parser = new DocumentParser(sectionMap);

		String cookieValue = parser.toString();
		
		String encryptedString = null;
		
		try
		{
			encryptedString = FileCipher.encryptText(cookieValue, SECRET_KEY);
			cookieValue = new String(ByteCodec.encodeBase64(encryptedString.getBytes("UTF-8")));
			Cookie loginCookie = new Cookie(cookieName, cookieValue);
			loginCookie.setHttpOnly(true);

			// A max age of zero makes the browser delete the cookie at once. For example, 30 days
			// gives 30*24*60*60 = 2592000 seconds.
			if (daysToExpire==0)
			{
				loginCookie.setMaxAge(0);
			}
			else
			{
				loginCookie.setMaxAge(daysToExpire*24*60*60);
			}

			response.addCookie(loginCookie);
			
			return true;
		}
		catch (CodedException ce)
		{
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + ce.getMessage());
		}
		catch (Exception e)
		{
			PerfLog.log(PerfLog.ERROR, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
		}
		
		return false;
	}
}
