package com.velronia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that swallows output, a /dev/null 
 */
public class NullOutputStream extends OutputStream {
    public void write(byte[] data) 
    {}

    public void write(int data) throws IOException 
	{}

    public void write(byte[] data, int offset, int length) 
    {}
}
