package com.velronia.sradef.auth;

import com.velronia.util.ByteCodec;
import com.velronia.license.log.PerfLog;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * Returns a hashed string based on the KeyStore presented to the Java
 * runtime environment through system properties.
 */
public class KeyStoreFingerprint {
	
	private String fingerprint ;
	private static KeyStoreFingerprint instance = null ;
	private boolean loaded = false ;
	 
	/**
	 * Returns the only instance of KeyStoreFingerprint
	 * @return the shared instance
	 */
	public static KeyStoreFingerprint getInstance() {
		
		if( instance == null ) {
			instance = new KeyStoreFingerprint() ;
		}
		
		return instance ;
	}

	/**
	 * Returns the fingerprint based on the public keys of all certificates in
	 * the keystore. It is computed only once.
	 * 
	 * @return A string value that is computed based on the keystore loaded from
	 * 		system properties. Returns null if the keystore is not found or
	 * 		can not be loaded.
	 */
	public String getFingerprint() 
	{
		if( loaded ) {
			return fingerprint ;
		}
		
		loaded = true ;
		
		// keystore location, type and password come from system properties
		String propertyName = StringDecoder.decode( "" ) ;
		String propertyType = StringDecoder.decode( "" ) ;
		String propertyPass = StringDecoder.decode( "" ) ;
		
		String certLocation = System.getProperty( propertyName );
		String keyStoreType = System.getProperty( propertyType, StringDecoder.decode( "") );
		String systemDecryptPass = System.getProperty( propertyPass , "");   
		
		if( certLocation != null && systemDecryptPass != null ) {
			File defaultFile = new File( certLocation ) ;
			if( defaultFile.exists() ) {
				try {
					KeyStore ks = KeyStore.getInstance(keyStoreType);
					InputStream keystore = new FileInputStream( defaultFile );
					try { 
						ks.load( keystore, systemDecryptPass.toCharArray() );
					} 
					catch (Exception cee) {
						PerfLog.log3( PerfLog.WARN, this, StringDecoder.decode( "")+ cee.getMessage() );
						return null ;
					}
					finally {
						keystore.close();
					}
					
					StringBuffer stamp = new StringBuffer() ;
					for (Enumeration en = ks.aliases(); en.hasMoreElements() ; ) {
					    String alias = (String)en.nextElement();
					    Certificate certificate = ks.getCertificate(alias);
					    
					    MessageDigest digest = MessageDigest.getInstance( "" );
					    byte[] rawCertData = certificate.getPublicKey().getEncoded();
				        byte[] b2 = digest.digest( rawCertData );  // digest the public key
					    stamp.append( StringDecoder.decode( "") )
				        	 .append(new String( ByteCodec.encodeBase64(b2)) )
				        	 .append( StringDecoder.decode( "")  ) ;
					}
					stamp.append( StringDecoder.decode( "") + 86400) ;

					fingerprint =  stamp.toString() ;
				} catch (Exception e) {
					PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode( "")+e.getMessage() ); 
				}
			}
		}
		
		
		return fingerprint  ;
	}

	/**
	 * Constructor is hidden because this class is a singleton
	 */
	private KeyStoreFingerprint() {
		fingerprint = null ;
	}
}
