/*
 * Sends a usage alert mail and sets an encrypted cookie when the auth filter's access level is 2,
 * and forwards the request when it is authenticated. The cookie value is built in layers: a map
 * holding the user and the current time in milliseconds is turned into a document string,
 * encrypted with SECRET_KEY, then encoded through its UTF-8 bytes with ByteCodec.
 * readLoginAlertCookie undoes these layers in reverse order. A stored timestamp that
 * FileUtils2.isRecent accepts suppresses the next alert, unless the system property
 * send.login.alerts.for.every.attempt says to alert on every attempt.
 */
package com.velronia.wefmanager.cache;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.api.AccessChecker;
import com.velronia.sradef.auth.AuthFilter;
import com.velronia.errors.CodedException;
import com.velronia.util.ByteCodec;
import com.velronia.util.FileCipher;
import com.velronia.util.RequestUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import json.DocumentParser;
import unnamed.StringDecoder;

/**
 * Handler to Alert Site Visit
 */
public class LoginAlertFilter implements AccessChecker
{
    /**
     * This is used for encryption/decryption of the alert cookie,
     * so folks can't manipulate it. 
     */
    private static final String SECRET_KEY = "CHANGE-ME-16-KEY";
    private static final String LOGIN_ALERT_COOKIE = "synaman-lalt";
    
    /**
     * Read the LoginAlert cookie. 
     * 
     * The cookie holds an encrypted document with the user id and
     * the time the cookie was created.
     * 
     * @return the timestamp stored for the given user, or null
     */
    private String readLoginAlertCookie( String user, HttpServletRequest request )
    {
        // Returns the timestamp from the first cookie with a matching name whose stored user
        // matches, ignoring case.
        String timestamp = null;
        Cookie cookies[] = request.getCookies();
        if( cookies != null && cookies.length > 0 )
        {
            for( int i = 0; i < cookies.length; i++ )
            {
                Cookie cookie = cookies[ i ];
                // The cookie name is compared ignoring case, so several cookies may be examined. A
                // cookie that fails to decode or parse is logged and skipped.
                if( cookie.getName().equalsIgnoreCase(LOGIN_ALERT_COOKIE) )
                {
                    String data;
                    try
                    {
                        data = cookie.getValue();
                        // Reverses the creation steps: ByteCodec decode, a UTF-8 string,
                        // decryption with SECRET_KEY, then parsing into a document.
                        data = FileCipher.decryptString( new String(ByteCodec.decode(data.toCharArray()), "UTF-8"), SECRET_KEY );
                        DocumentParser doc = new DocumentParser(data);
                        String userFromCookie = doc.getString( StringDecoder.decode("") );
                        String timestampFromCookie = doc.getString( StringDecoder.decode("") );
                        if( userFromCookie.equalsIgnoreCase(user) )
                        {
                            timestamp = timestampFromCookie;
                            break;
                        }
                    }
                    catch( Exception e )
                    {
                        PerfLog.log3( PerfLog.INFO, this,  StringDecoder.decode("")+e.getMessage() );
                    }
                }
            }
            return timestamp;
        }
        else
        {
            return null;
        }
    }
    
    private String createLoginAlertCookie( String user )
    {
        // The current time in milliseconds is stored as a decimal string, which
        // readLoginAlertCookie later returns for FileUtils2.isRecent.
        String data = ""+System.currentTimeMillis();
        Map<String,String> map = new HashMap<String, String>();
        map.put( StringDecoder.decode(""), user );
        map.put( StringDecoder.decode(""), data );
        DocumentParser doc = new DocumentParser( map );
        String content = doc.toString();
        try
        {
            content = FileCipher.encryptText( content, SECRET_KEY);
            content = new String(ByteCodec.encode(content.getBytes("UTF-8")));
            
            return content;
        }
        catch( CodedException eve )
        {
            PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + eve.getMessage() );
            // On any failure this returns null instead of a cookie value.
            return null;
        }
        catch( Exception eve )
        {
            PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode("") + eve.getClass().getName()+StringDecoder.decode("")+eve.getMessage() );
            return null;
        }
    }
    

    
    @Override
    public boolean allow( AuthFilter authFilter, HttpServletRequest request, HttpServletResponse response )
    {
        // The alert logic runs only for access level 2. The authentication check below runs for
        // every level.
        if( authFilter.getAccessLevel() == 2 )
        {
            // First check if we recently sent a alert.
            String timestampFromCookie = readLoginAlertCookie( authFilter.getLoginPage(), request );
            boolean newAlert = true;
            // When the property matches a fixed value, newAlert stays true and every attempt sends
            // an alert. Otherwise the cookie decides.
            if( System.getProperty("send.login.alerts.for.every.attempt", "false").equals(StringDecoder.decode("")) )
            {
                // NO-OP
            }
            else
            {
                if( timestampFromCookie == null )
                {
                    // At this point, it means, we had never seen this user. Create a cookie
                }
                else if( FileUtils2.isRecent(timestampFromCookie) )
                {
                    // At this point it means, we saw this user before... and the cookie is still valid. 
                    // We will NOT send another alert
                    
                    PerfLog.log3(PerfLog.INFO, this, StringDecoder.decode("")+FileUtils2.formatTime(FileUtils2.toLong(timestampFromCookie,0)));
                    // The cookie is still recent, so no mail is sent and no new cookie is set.
                    newAlert = false;
                }
            }
            if( newAlert )
            {
                // A new alert also writes a new cookie with a fresh timestamp, which restarts the
                // suppression window.
                String encryptedLoginAlertCookie = createLoginAlertCookie( authFilter.getLoginPage() );
                Cookie cookie = new Cookie(LOGIN_ALERT_COOKIE, encryptedLoginAlertCookie );
                // The cookie is HttpOnly, so page scripts cannot read it.
                cookie.setHttpOnly(true);
                cookie.setMaxAge(12*60*60*1000);
                response.addCookie(cookie);

                // The alert carries the remote address, the login key and one request header.
                ReportMailer.getInstance().sendUsageMail( RequestUtils.getRemoteAddress(request), authFilter.getLoginPage(), request.getHeader(StringDecoder.decode("")) );
            }
        }

        // Authenticated requests are forwarded with an attribute and reported as allowed. All
        // others return false.
        if( authFilter.isAuthenticated(request) )
        {
            authFilter.forwardWithAttribute(StringDecoder.decode(""), request, response);
            return true;
        }
        return false;
    }

}
