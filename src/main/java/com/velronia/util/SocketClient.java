/*
 * Talks to one host and port, opening a new TCP socket for each call, with reads bounded by the
 * constructor's timeout (1000 ms by default). transfer carries the main protocol: exchange feeds
 * it a byte array, send adds logging and a success check on the reply, and probe sends
 * buildToken's result through send and maps the outcome to 0, 1 or 2. ping separately compares a
 * fixed-length reply with an expected acknowledgement.
 */
package com.velronia.util;

import com.velronia.errors.CodedException;
import com.velronia.errors.ConfigurationException;
import com.velronia.license.log.PerfLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import unnamed.StringDecoder;

public class SocketClient {

    /**
     * Read timeout for setSoTimeout; 0 lets reads wait without limit, and the constructor rejects
     * negative values.
     */
    private int timeoutMillis;
    private String host;
    private int port;
    private static final int BUFFER_SIZE = 2048;
    private static final String EMPTY = "";

    public SocketClient(String host, int port) {
        this(host, port, DEFAULT_TIMEOUT);
    }

    public SocketClient(String host, int port, int timeoutMillis) {
        if (timeoutMillis < 0) throw new IllegalArgumentException(StringDecoder.decode(EMPTY));
        this.host = host;
        this.port = port;
        this.timeoutMillis = timeoutMillis;
    }

    private static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
    
    /**
     * A reply beginning with the error prefix becomes a ConfigurationException quoting the whole
     * reply; any other reply is returned unchanged.
     */
    private byte[] checkError(byte[] result) {
    	String str = new String(result, StandardCharsets.US_ASCII);
    	
    	if (str.startsWith(StringDecoder.decode(EMPTY))) {
            throw new ConfigurationException(new StringBuilder(StringDecoder.decode(EMPTY)).append(str).toString());
    	}
    	return result;
    }

    /**
     * After the first blocking read, it keeps reading only while available() reports buffered
     * bytes, so it returns what has arrived without waiting for end of stream. An immediate end of
     * stream gives an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int n = 0;
        byte[] buf = new byte[2000];
        do {
            n = in.read(buf);
            if (n > 0) bos.write(buf, 0, n);
        } while (n > 0 && in.available() > 0);

        return bos.toByteArray();
    }

    public byte[] exchange(byte[] data) throws IOException {
        InputStream in = new ByteArrayInputStream(data);
        return transfer(in);
    }

    public static boolean isAck(byte[] data) {
        String str = new String(data, StandardCharsets.US_ASCII);

        return str.contains(EMPTY) && !str.contains(StringDecoder.decode(EMPTY));
    }


    /**
     * Sends a 'ping' to a remote host (hostName, port) to confirm connection.
     * 
     * {@code timeoutMillis} is used as the read timeout while waiting
     * for the acknowledgement.
     * 
     * @return
     * 		{@code true} if the expected acknowledgement was received or
     * 		{@code false} if there was a different response, a timeout or a
     * 		connection issue.
     * 		
     * @throws IOException
     * 		issue with socket.
     */
    public boolean ping() throws IOException {
        java.net.Socket s = null;
        OutputStream out = null;
        InputStream in = null;

        try {
            s = new java.net.Socket(host, port);
            out = s.getOutputStream();
            s.setSoTimeout(timeoutMillis);

            out.write(toBytes(StringDecoder.decode(EMPTY)));
            out.flush();

            // Read the success acknowledgement
            byte[] ack = new byte[ACK_LENGTH];
            int n = 0;
            int total = 0;
            in = s.getInputStream();

            do {
                // Fills ack from offset total until read returns 0 or -1; once ack is full, the
                // requested length is 0, so read returns 0. Example: a reply arriving as 3 bytes
                // then 1 byte gives total 3, then 4, then a zero-length read.
                n = in.read(ack, total, Math.max(ack.length - total, 0));
                total += n;
            } while (n > 0);

            out.close();
            in.close();
            s.close();

            // All ACK_LENGTH bytes are compared, including zero bytes left unfilled by a short
            // reply.
            return Arrays.equals(ack, toBytes(StringDecoder.decode(EMPTY)));

        } catch (Exception e) {
            // Any exception, including a refused connection or a read timeout, is logged and
            // reported as false; the finally block still closes whatever was opened.
            PerfLog.log3(PerfLog.ERROR, this, StringDecoder.decode(EMPTY));
            return false;
        } finally {
            if (out != null) out.close();
            if (in != null) in.close();
            if (s != null) s.close();
        }
    }

    public static String buildToken() {
        String t1 = StringDecoder.decode(EMPTY);
        String t2 = StringDecoder.decode(EMPTY);
        String t3 = StringDecoder.decode(EMPTY);
        String t4 = StringDecoder.decode(EMPTY);

        if (System.currentTimeMillis() < 0L) {
            t1 = StringDecoder.decode(EMPTY);
            t2 = StringDecoder.decode(EMPTY);
            t3 = StringDecoder.decode(EMPTY);
            t4 = StringDecoder.decode(EMPTY);
        }

        StringBuffer sb = new StringBuffer();
        sb.append(t4);
        sb.append(t2);
        sb.append(t1);
        sb.append(t3);
        return sb.toString();
    }

    /**
     * Sends a header, then each chunk as a 4-byte big-endian length plus its bytes, then four zero
     * bytes as a terminator, and only then reads the reply. Example: 5000 bytes from a
     * ByteArrayInputStream go out as frames of 2048, 2048 and 904 bytes.
     */
    public byte[] transfer(InputStream inputStream) throws IOException {
        java.net.Socket clientSocket = null;
        OutputStream outToServer = null;
        InputStream inFromServer = null;
        byte[] buff = new byte[BUFFER_SIZE];

        try {
            clientSocket = new java.net.Socket(host, port);
            outToServer = new BufferedOutputStream(clientSocket.getOutputStream());
            clientSocket.setSoTimeout(timeoutMillis);

            outToServer.write(toBytes(StringDecoder.decode(EMPTY)));
            outToServer.flush();

            inFromServer = clientSocket.getInputStream();

            int bytesRead = 0;
            while ((bytesRead = inputStream.read(buff)) >= 0) {
                outToServer.write(ByteBuffer.allocate(4).putInt(bytesRead).array());
                outToServer.write(buff, 0, bytesRead);

                // Any bytes arriving before the terminator end the upload: an error reply throws
                // ConfigurationException, and any other reply is thrown as an IOException carrying
                // its text.
                if (inFromServer.available() > 0) {
                	byte[] result = checkError(readAll(inFromServer));
                	
                    throw new IOException(new StringBuilder(StringDecoder.decode(EMPTY)).append(new String(result, StandardCharsets.US_ASCII)).toString());
                }
            }
            // All done - send a zero length as terminator
            outToServer.write(new byte[4]);
            outToServer.flush();

            byte[] result = readAll(inFromServer);
            return checkError(result);
            
        } finally {
            if (outToServer != null) outToServer.close();
            if (inFromServer != null) inFromServer.close();
            if (clientSocket != null) clientSocket.close();
        }
    }

    public boolean sendPlain(byte[] commandJson, StringBuffer buffer) throws CodedException {
        return send(commandJson, buffer, null);
    }

    /**
     * Text already in buffer becomes the log prefix and is cleared, so on return the buffer holds
     * just this reply. Returns false when the reply lacks the success marker; token appears only
     * in the log line.
     */
    public boolean send(byte[] commandJson, StringBuffer buffer, String token) throws CodedException {
        try {
            String prefix = EMPTY;
            if (buffer != null && buffer.length() > 0) {
                prefix = buffer.toString();
                buffer.setLength(0);
            }

            if (token != null && !token.isEmpty()) {
                PerfLog.log3(PerfLog.DEBUG, EMPTY, prefix + StringDecoder.decode(EMPTY) + commandJson.length + StringDecoder.decode(EMPTY) + token);
            } else {
                PerfLog.log3(PerfLog.DEBUG, EMPTY, prefix + StringDecoder.decode(EMPTY) + commandJson.length);
            }

            byte[] response = exchange(commandJson);
            String text = new String(response, StandardCharsets.US_ASCII);
            buffer.append(text);

            if (!text.contains(StringDecoder.decode(EMPTY))) return false;
            PerfLog.log3(PerfLog.DEBUG, EMPTY, prefix + EMPTY + text);

        } catch (UnknownHostException e) {
            // UnknownHostException extends IOException, so this clause must stay above the
            // IOException clause to be reachable.
            throw new CodedException(new StringBuilder(StringDecoder.decode(EMPTY)).append(e.getMessage()).toString(), e);
        } catch (IOException e) {
            throw new CodedException(new StringBuilder(StringDecoder.decode(EMPTY)).append(e.getMessage()).toString(), e);
        }
        return true;
    }

    /**
     * Returns 1 on an acknowledged token and 2 on a reply without the success marker. Returns 0
     * when sending fails, after appending the error message to buffer; the reply itself is
     * discarded.
     */
    public int probe(StringBuffer buffer) {
        StringBuffer sb = new StringBuffer();
        String probe = buildToken();

        try {
            boolean acknowledged = sendPlain(probe.getBytes(), sb);
            return acknowledged ? 1 : 2;
        } catch (CodedException e) {
            buffer.append(e.getMessage());
        }

        return 0;
    }

    /**
     * Exact number of reply bytes ping reads and compares.
     */
    private static final int ACK_LENGTH = 4;
    private static final int DEFAULT_TIMEOUT = 1_000;

}
