package com.velronia.ajaxfe.client;

import unnamed.StringDecoder;

/**
 * A Base64 encoder/decoder that is GWT safe.
 */
public class Base64Codec
{

    private static byte [] decodeTable = new byte[256];
    private static char [] encodeTable = StringDecoder.decode("").toCharArray();
    
    static {
        int i;
        for (i=0; i<256; ++i)
            decodeTable[i] = -1;
        for (i='A'; i<='Z'; ++i)
            decodeTable[i] = (byte)(i - 'A');
        for (i='a'; i<='z'; ++i)
            decodeTable[i] = (byte)(26 + i - 'a');
        for (i='0'; i<='9'; ++i)
            decodeTable[i] = (byte)(52 + i - '0');
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;
    }
    
    /**
     * Decodes a Base-64 encoded character array.
     * @param base64 a char array with the Base64 values to decode
     * @return the decoded byte array
     */
    public static byte[] decode( final char[] base64 )
    {
        // Find out the length of the base64 data without padding and newlines
        int count = base64.length;
        for (int i=0; i<base64.length; ++i)
        {
            // if we found a new line or an invalid character, count is smaller
            if (base64[i] > 255 || decodeTable[base64[i]] < 0)
                --count;
        }
        // find out how big the decoded array is
        int decodedlength = (count/4)*3;
        if (count%4 == 3) decodedlength += 2;
        if (count%4 == 2) decodedlength += 1;
        // And decode
        byte [] decoded = new byte[decodedlength];
        int outposition = 0;
        int data = 0;
        int bits = 0;
        byte next;
        for (int i=0; i<base64.length; ++i)
        {
            if (base64[i] > 255)
                next = -1;
            else
                next = decodeTable[base64[i]];
            if (next >= 0)
            {
                data = (data << 6) | next;
                bits += 6;
                if (bits >= 8)
                {
                    bits -= 8;
                    decoded[outposition++] = (byte)((data >> bits) & 0xff);
                }
            }
        }
        // check that everything went ok
        if (outposition != decoded.length)
            throw new Error(StringDecoder.decode("")+outposition+StringDecoder.decode("")+decoded.length+StringDecoder.decode(""));
        return decoded;
    }

    /**
     * Encodes a byte array into Base-64 encoding
     * @param data a byte array to encode
     * @return a char array containing the Base64 encoded data
     */
    public static char[] encode( final byte[] data )
    {
        char [] out = new char[((data.length+2)/3)*4];
        //
        // 3 bytes encode to 4 chars.  Output is always a
        // multiple of 4 characters.
        //
        for (int i=0,index=0; i<data.length; i+=3,index+=4)
        {
            boolean quad = false;
            boolean trip = false;
            int val = (0xFF & (int) data[i]);
            val <<= 8;
            if ((i+1) < data.length)
            {
                val |= (0xFF & (int) data[i+1]);
                trip = true;
            }
            val <<= 8;
            if ((i+2) < data.length)
            {
                val |= (0xFF & (int) data[i+2]);
                quad = true;
            }
            out[index+3] = encodeTable[(quad? (val & 0x3F): 64)];
            val >>= 6;
            out[index+2] = encodeTable[(trip? (val & 0x3F): 64)];
            val >>= 6;
            out[index+1] = encodeTable[val & 0x3F];
            val >>= 6;
            out[index+0] = encodeTable[val & 0x3F];
        }
        return out;
    }
}
