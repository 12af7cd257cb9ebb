/*
 * Runs a blocking TCP listener that writes every text line a client sends to standard output. main
 * picks the port and serve loops forever, handling one connection at a time, until an I/O error
 * ends it.
 */
package com.velronia.util;

import com.velronia.license.log.PerfLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import unnamed.StringDecoder;

public class EchoServer {

    public static void main(String args[]) {
        EchoServer echoServer = new EchoServer();
        
        int port = 0;
        // With no arguments two messages are printed and port 80 is used; otherwise the first
        // argument is parsed, so a non-numeric value throws NumberFormatException before any
        // socket opens.
        if (args.length < 1) {
            System.out.println(StringDecoder.decode(""));
            System.out.println(StringDecoder.decode(""));
            port = 80;
        } else {
            port = Integer.parseInt(args[0]);
        }
        
        echoServer.serve(port);
    }
    
    /*
     * Continually prints every line received on each incoming connection...
     */
    private void serve(int port) {
        try {
            ServerSocket serverSocket = new ServerSocket(port);
            while (true) {
                Socket clientSocket = serverSocket.accept();
                InputStream inStream = clientSocket.getInputStream();
                BufferedReader clientInput =  new BufferedReader(new InputStreamReader(inStream));
                String request;
                // The next accept waits until this client closes its side and readLine returns
                // null.
                while ((request = clientInput.readLine()) != null) {
                    System.out.println(request);
                }
                inStream.close();
            }
        } catch (IOException e) {
            PerfLog.log2(PerfLog.ERROR, this, e.getMessage(), e);
        }
    }
}
