package com.velronia.auth;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.velronia.core.util.cache2.codec.Codec;
import com.velronia.license.log.PerfLog;

import unnamed.StringDecoder;

/**
 * Client that authenticates with the server using one of the modes in {@link AuthMode}.
 */
public class DigestAuthenticator extends SmtpClient {
	private String password;			// Password for authentication
	private String userName;			// User name for authentication


	@Override
	protected boolean verifyResponse(StringBuffer cause){
		if(userName != null && !userName.isEmpty() && password != null){
			try{
				// Pick the authentication mode from the server capabilities
				if((this.capabilities & 8) == 8){
					boolean worked = verify(AuthMode.LOGIN, userName, password); 	// Perform user and password based authentication
					if(!worked){
						cause.append(getLastResponse());
						return false;
					}
					return true;

				}else if((this.capabilities & 0x10) == 16){
					boolean worked = verify(AuthMode.DIGEST, userName, password); 	// Perform user and password based authentication
					if(!worked){
						cause.append(getLastResponse());
						return false;
					}
					return true;

				}else if((this.capabilities & 0x20) == 32){
					boolean worked = verify(AuthMode.HMAC, userName, password); 		// Perform HMAC and password based authentication
					if(!worked){
						cause.append(getLastResponse());
						return false;
					}
				}
			}catch(Throwable t){
				PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(t.getMessage()).toString());
				return false;
			}
		}
		return true;
	}


	/**
	 * Parses the numbers at the start of the last response, after the 4 character code.
	 * @return the parsed numbers
	 */
	public int[] parseNumbers(){
		String t = getLastResponse().substring(4);
		t = t.substring(0, t.indexOf(' '));
		String[] list = t.split(StringDecoder.decode(""));  
		int[] got = new int[list.length];
		for(int i = 0; i < list.length; i++){
			got[i] = Integer.parseInt(list[i]);
		}
		return got;
	}

	/**
	 * Sends a lookup command for the given name and receives the response 
	 * @param userName
	 * @return response code
	 * @throws IOException
	 */
	@Override
	public int lookupCode(String userName) throws IOException{
		return exchange(16, userName);
	}


	/**
	 * Determines if the user name is valid (i.e. a user by that name exists).
	 * 
	 * @param userName
	 * @return true if valid, false is not.
	 * @throws IOException
	 */
	public boolean validateUser(String userName) throws IOException {
		int responseCode = lookupCode(userName);
		return ResultChecks.isSuccess(responseCode);
	}


	/**
	 * Authenticates a user with a password using the given mode.
	 * @param authMode
	 * @param userName
	 * @param password
	 * @return true if authentication is successful, false if it is not
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException 
	 * @throws InvalidKeySpecException 
	 */
	public boolean verify(AuthMode authMode, String userName, String password) 
			throws IOException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
		// Ask server if it is willing to accept the authentication mode
		int code = exchange(17, AuthMode.getKeyword(authMode));
		
		if(!ResultChecks.isValid(code)){
			return false;  // Server did not like the authentication keyword
		}

		if(authMode.equals(AuthMode.DIGEST)){
			String key = StringDecoder.decode("") + userName + StringDecoder.decode("") + password ;    
			code = encodeString(Codec.hash(key.getBytes(getCharsetName())));
			return ResultChecks.isSuccess(code);

		}else if(authMode.equals(AuthMode.HMAC)){
			byte[] response =  Codec.decode(getLastResponse().substring(4).trim());  // challenge sent by the server

			Mac mac = Mac.getInstance(StringDecoder.decode(""));
			mac.init(new SecretKeySpec(password.getBytes(getCharsetName()), StringDecoder.decode("")));  // password is the key

			byte[] temp = toHex(mac.doFinal(response)).getBytes(getCharsetName());  // digest in hex form

			byte[] username = userName.getBytes(getCharsetName());  // Convert user name to byte array

			byte[] output = new byte[username.length + 1 + temp.length];		

			System.arraycopy(username, 0, output, 0, username.length);   // Copy user name
			output[username.length] = ' ';                   // Space between name and digest
			System.arraycopy(temp, 0, output, username.length + 1, temp.length);  // Copy digest after the space

			code = encodeString(Codec.hash(output));
			return ResultChecks.isSuccess(code);

		}else if(authMode.equals(AuthMode.LOGIN)){
			code = encodeString(Codec.hash(userName.getBytes(getCharsetName())));
			
			if(!ResultChecks.isValid(code)){
				return false;
			}

			code = encodeString(Codec.hash(password.getBytes(getCharsetName())));
			return ResultChecks.isSuccess(code);

		}else if(authMode.equals(AuthMode.PLAIN)){
			code = encodeString(Codec.hash(userName.getBytes(getCharsetName())));
			
			return ResultChecks.isValid(code);
		}

		return false;  // None of the above modes
	}


	private String toHex(byte[] arr){
		StringBuilder hash= new StringBuilder(arr.length * 2);

		for(byte b: arr){
			if((b&0xFF) <=0x0F){
				hash.append("");
			}
			// Treat the byte as unsigned
			int intValue = b & 0xFF;
			hash.append(Integer.toHexString(intValue));
		}
		return hash.toString();
	}

	private String getCharsetName(){
		return("");
	}


	/**
	 * Checks whether the server accepts the host name of the local address.
	 *
	 * @return boolean indicating if the host name was verified
	 */
	public boolean checkHostName() throws IOException{
		String hostName = getLocalAddress().getHostName();   // Get the local host name
		if(hostName == null){
			return false;
		}
		int resultCode = lookupCode(hostName);
		return ResultChecks.isSuccess(resultCode);
	}


	public void setPassword(String password){
		this.password = password;
	}


	public String getPassword(){
		return password;
	}


	public void setUserName(String userName){
		this.userName = userName;
	}


	public String getUserName(){
		return userName;
	}
}
