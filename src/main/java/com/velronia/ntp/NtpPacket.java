package com.velronia.ntp;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.StringDecoder;

/**
 * This class is used to read and write NTP packets.
 */
public class NtpPacket {

    public byte leapIndicator = 0;
    public byte version       = 3;
    public byte mode          = 0;
    public byte precision     = 0;

    public short stratum = 0;
    public byte  poll    = 0;

    public double rootDelay      = 0;
    public double rootDispersion = 0;
    public byte[] referenceId = new byte[4];

    public double referenceTimestamp = 0;
    public double originateTimestamp = 0;
    public double receiveTimestamp  = 0;
    public double transmitTimestamp = 0;

    public NtpPacket () {
        // Construct a default packet for a client request.
        this.mode = 3;
        // 2208988800 seconds lie between January 1, 1900 and January 1, 1970
        this.transmitTimestamp = (System.currentTimeMillis()/1000.0) + 2.2089888E09;
    }

    /** 
     * Construct from input buffer.
     * @param buf the bytes of a packet
     */
    public NtpPacket (byte[] buf) {

        int start = 0;

        leapIndicator = (byte) ((buf[0] >> 6) & 3);
        version       = (byte) ((buf[0] >> 3) & 7);
        mode          = (byte) (buf[0] & 7);

        stratum   = toUnsigned(buf[1]);
        poll      = buf[2];
        precision = buf[3];

        start = 4;
        rootDelay = buf[start] * 256.0 +
            toUnsigned(buf[start+1]) +
            toUnsigned(buf[start+2]) / 256.0 +
            toUnsigned(buf[start+3]) / 65536.0;

        rootDispersion = toUnsigned(buf[start+4]) * 256.0 +
            toUnsigned(buf[start+5]) +
            toUnsigned(buf[start+6]) / 256.0 +
            toUnsigned(buf[start+7]) / 65536.0;

        referenceId[0] = buf[start + 8];
        referenceId[1] = buf[start + 9];
        referenceId[2] = buf[start + 10];
        referenceId[3] = buf[start + 11];  // The last and the fourth byte.

        referenceTimestamp = readTimestamp(buf, 16);
        originateTimestamp = readTimestamp(buf, 24);
        receiveTimestamp   = readTimestamp(buf, 32);
        transmitTimestamp  = readTimestamp(buf, 40);
        
    }

    /**
     * Set or write data to a byte array
     * @return the 48 bytes of the packet
     */
    public byte[] toBytes() {
        byte[] buf = new byte[48];

        int tmpinttoByte ;
        long tmpLongtoByte;

        buf[0] = (byte) (((this.leapIndicator << 6) | (this.version << 3) | this.mode));
        buf[1] = (byte) this.stratum;
        buf[2] = this.poll;
        buf[3] = this.precision;

        tmpinttoByte = (int) (this.rootDelay * 65536);
        buf[4] = (byte) ((tmpinttoByte >> 24) & 0xFF);
        buf[5] = (byte) ((tmpinttoByte >> 16) & 0xFF);
        buf[6] = (byte) ((tmpinttoByte >> 8) & 0xFF);
        buf[7] = (byte) ((tmpinttoByte) & 0xFF);

        tmpLongtoByte = (long) (this.rootDispersion * 65536);
        buf[8]  = (byte) ((tmpLongtoByte >> 24) & 0xFF);
        buf[9]  = (byte) ((tmpLongtoByte >> 16) & 0xFF);
        buf[10] = (byte) ((tmpLongtoByte >> 8) & 0xFF);
        buf[11] = (byte) ((tmpLongtoByte) & 0xFF);

        buf[12] = this.referenceId[0];
        buf[13] = this.referenceId[1];
        buf[14] = this.referenceId[2];
        buf[15] = this.referenceId[3];

        writeTimestamp(buf, 16, this.referenceTimestamp);
        writeTimestamp(buf, 24, this.originateTimestamp);
        writeTimestamp(buf, 32, this.receiveTimestamp);
        writeTimestamp(buf, 40, this.transmitTimestamp);

        return buf;
        
    }

    /**
     * Returns the time in terms of time elapsed since January 1, 1970.
     * @return time in milliseconds relative to January 1, 1970
     */
    public long getTransmitMillis() {
        if (this.transmitTimestamp == 0) {
            return 0;
        }
        else {
            return (long) ( (this.transmitTimestamp - 2.2089888E09) * 1000 );
        }
    }

    @Override
    public String toString() {

        DecimalFormat decFormat = new DecimalFormat( StringDecoder.decode("") );
        String precisionStr;
        //decimal value of the precision
        precisionStr = decFormat.format( Math.pow( 2, this.precision ) );

        String newLine = "\n";

        StringBuilder output = new StringBuilder()
            .append( StringDecoder.decode("") + this.leapIndicator ).append(newLine)
            .append( StringDecoder.decode("") + this.version ).append(newLine)
            .append( StringDecoder.decode("") + this.mode ).append(newLine)
            .append( StringDecoder.decode("") + this.stratum ).append(newLine)
            .append( StringDecoder.decode("") + this.poll ).append(newLine)
            .append( StringDecoder.decode("") + this.precision + StringDecoder.decode("") + precisionStr + StringDecoder.decode("") )
            .append( StringDecoder.decode("") ).append( new DecimalFormat( StringDecoder.decode("") ).format( this.rootDelay * 1000 ) ).append( StringDecoder.decode("") )
            .append( StringDecoder.decode("") ).append( new DecimalFormat( StringDecoder.decode("") ).format( this.rootDispersion * 1000 ) ).append( StringDecoder.decode("") )
            .append( StringDecoder.decode("") + formatReferenceId( this.referenceId, this.stratum, this.version ) ).append( newLine )
            .append( StringDecoder.decode("") + formatTimestamp( this.referenceTimestamp ) ).append( newLine )
            .append( StringDecoder.decode("") + formatTimestamp( this.originateTimestamp ) ).append( newLine )
            .append( StringDecoder.decode("")   + formatTimestamp( this.receiveTimestamp )   ).append( newLine )
            .append( StringDecoder.decode("")  + formatTimestamp( this.transmitTimestamp ) )
            ;

		return output.toString();
    }

    /**
     * Reads an 8-byte timestamp as seconds since January 1, 1900.
     * 
     * @param buffer the packet bytes
     * @param pointer the index of the first byte of the timestamp
     * @return the seconds since January 1, 1900
     */
    public static double readTimestamp (byte[] buffer, int pointer) {
        double seconds = 0.0;
        int i;
        for (i = 0; i < 8; i++) {
            seconds += toUnsigned(buffer[pointer+i]) * Math.pow(2, ((3-i) * 8));
        }
        return seconds;
    }

    public static void writeTimestamp (byte[] buf, int start, double time) {

        for (int i = 0; i < 8; i++) {
            double base = Math.pow( 2, ( (3-i) * 8) );
            buf[start + i] = (byte) (time / base);
            time -= toUnsigned(buf[start + i] ) * base;
        }

        buf[start + 7] = (byte) ( Math.random() * 255.0 );

    }

    /**
     * Represent 32-bit structure.
     * <br>If stratum is 0 or 1 the bytes are shown as ASCII text.
     * <br>Else if version is 3 the bytes are shown as a dotted address.
     * <br>Else if version is 4 the bytes are shown as a binary fraction.
     * <br>Otherwise an empty string is returned.
     * @param bytes the four reference bytes
     * @return the formatted reference
     */
    public static String formatReferenceId(byte[] bytes, short stratum, byte version) {

        String formatted = "";
        StringBuilder output = new StringBuilder(); 

        if ((stratum == 0) || (stratum == 1)) {
            formatted = new String(bytes);
        } else if (version == 3) {
            output.append( toUnsigned(bytes[0]) ).append( StringDecoder.decode("") ).append( toUnsigned(bytes[1]) )
                .append( StringDecoder.decode("") ).append( toUnsigned(bytes[2]) ).append( StringDecoder.decode("") ).append( toUnsigned(bytes[3]) )
                ;
            formatted = output.toString();
        } else if (version == 4) {
            double fraction = toUnsigned(bytes[0]) / ((double) (1L << 8))
                + toUnsigned(bytes[1]) / ((double) (1L << 16))
                + toUnsigned(bytes[2]) / ((double) (1L << 24))
                + toUnsigned(bytes[3]) / ((double) (1L << 32));
            formatted = "" + fraction;
        }

        // Output the result
        return formatted;

    }

    /**
     * Convert a byte to its unsigned value
     *
     * @param  b a byte.
     * @return a short
     */
    public static short toUnsigned (byte b) {
        return (b & 0x80) == 0x80 ? (short) (128 + (b & 0x7f)) : (short) b;
    }

    public static String formatTimestamp (double timestamp) {
        if (timestamp == 0) {
            return "";
        } else {
            Date initialTime =  new Date( (long) ( (timestamp - 2.2089888E09) * 1000 ) );
            String time1 = new SimpleDateFormat( StringDecoder.decode("") ).format(initialTime);

            String format2 = StringDecoder.decode("");
            DecimalFormat df = new DecimalFormat( format2 );
            //get the fractional value
            String time2 = df.format( timestamp - ( (long) timestamp ) );

            // Prepare the result
            return time1 + time2;

        }
    }

}
