/*
 * Writes a 1x1 ARGB image with an oval drawn on it to the given stream; an IOException is
 * swallowed, so the caller gets no sign of failure.
 */
package com.velronia.piechart;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import unnamed.StringDecoder;

public class EmptyImage {

	/**
	 * Writes a 1x1 image to the stream
	 * 
	 * @param out
	 */
	public static void writeEmptyImage(OutputStream out) {
		BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();
		try {
			g2.drawOval(0, 0, 1, 1);
			ImageIO.write(bi, StringDecoder.decode(""), out);
		} catch (IOException e) {
		}
	}
}
