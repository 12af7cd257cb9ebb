package com.velronia.ntp;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import unnamed.StringDecoder;

/**
 * This class is used to read time from a time server over UDP port 123.
 */
public class NtpClient {

    /**
     * Queries the time server and returns the current local time minus the time returned by
     * {@link #queryServerTime()}, after printing both.
     * 
     * <pre>
     * public static void main (String[] args) {
     *     NtpClient client = new NtpClient();
     *     System.out.println( client.getClockOffset() );
     * }
     * </pre>
     * @return the difference in milliseconds, or 0 if the query failed.
     */
    public long getClockOffset() {

        long clientTime = queryServerTime();
        long clientDestTime = System.currentTimeMillis();

        if (clientTime <= 0) {
            return 0;
        } else{

        	System.out.println(new StringBuilder(StringDecoder.decode(""))
      			.append( FileUtils2.formatTime(clientDestTime) ).append( StringDecoder.decode("") )
      			.append(clientDestTime).append(StringDecoder.decode("")).toString());

        	System.out.println(new StringBuilder(StringDecoder.decode(""))
      			.append( FileUtils2.formatTime(clientTime) ).append( StringDecoder.decode("") )
      			.append(clientTime).append(StringDecoder.decode("")).toString());
        	
            return clientDestTime - clientTime;
        }
    }

    /**
     * Sends a request packet to the time server, waits for the answer and returns the transmit
     * timestamp of the server's answer.
     * @return the time in ms from January 01, 1970. Return -1 in case of error.
     */
    public long queryServerTime () {

        long initialTimestamp = 0;

        try {

            // Send request
            DatagramSocket socket = new DatagramSocket();
            socket.setSoTimeout(3000);
            InetAddress.getByName(StringDecoder.decode(""));                                        
            // Get the address of the server
            InetAddress address = InetAddress.getByName(StringDecoder.decode(""));            

            NtpPacket server;
            byte[] request = (server = new NtpPacket()).toBytes();

            DatagramPacket msgPacket = new DatagramPacket(
        	request,
        	request.length, address, 123);

            socket.send(msgPacket);

            // Get response
            socket.receive(msgPacket); 

            // Record the server's transmit time
            initialTimestamp = new NtpPacket(msgPacket.getData()).getTransmitMillis();
    
            socket.close();
            
        } catch(Throwable exception){
        	String details = StringDecoder.decode("");
        	PerfLog.log3(PerfLog.WARN, this, details);
        	initialTimestamp = -1;
        }  

        return initialTimestamp;

    }

}
