/*
 * Prints text as a console banner. The text is drawn antialiased onto a 200x32 image with a black
 * background, and the image is written to a temp file that is deleted afterward. Each non-blank
 * pixel row then prints as one line, with one string for black, one for white and another for any
 * intermediate shade. main prints a banner of its first argument, or of a default text.
 */
package com.velronia.util;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import unnamed.StringDecoder;

public class TextBanner {

	public static void printBanner(String text) {
		try {
			int fontSize = 20;
			int width = 200;
			int height = 32;
			BufferedImage img = new BufferedImage(width, height,
					BufferedImage.TYPE_INT_RGB);
			Graphics fontGraphics = img.getGraphics();
			String fontFace = StringDecoder.decode(EMPTY);
			fontGraphics.setFont(new Font(fontFace, Font.PLAIN, fontSize));
			Graphics2D g2d = (Graphics2D) fontGraphics;
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			// With a 20-point font, a baseline at y=24 keeps most glyphs inside the 32-pixel
			// height; anything past 200 pixels wide is clipped.
			g2d.drawString(text, 6, 24);
			
			File temp = AppContext.getTempFileFactory().createTempFile();
			ImageIO.write(img, StringDecoder.decode(EMPTY), temp);

			for (int y = 0; y < height; y++) {
				StringBuilder sb = new StringBuilder();
				for (int x = 0; x < width; x++)
					sb.append(img.getRGB(x, y) == -16777216 ? StringDecoder.decode(EMPTY)
							: img.getRGB(x, y) == -1 ? StringDecoder.decode(EMPTY) : StringDecoder.decode(EMPTY));
				
				// Skip empty strings
				if (sb.toString().trim().isEmpty()) continue;
				
				String s = sb.toString();
				s = FileUtils2.toPrintable(s); // Convert to something suitable for the console
				System.out.println(s);
			}
			
			temp.delete();
			
		} catch (Throwable e) {
			// Any Throwable, errors included, is reduced to its message on stderr and the method
			// returns normally, so main's own handler never sees these failures.
			System.err.println(e.getMessage());
		}
		
	}

	private static final String EMPTY = "";

	public static void main(String[] args) {
		try {
			if (args.length > 0) {
				printBanner(args[0]);
				return;
			}
			printBanner(StringDecoder.decode(EMPTY));
		} catch (Throwable e) {
			System.out.println(new StringBuilder(StringDecoder.decode(EMPTY)).append(e.getMessage()).append(StringDecoder.decode(EMPTY)).append(e.getClass().getName()).toString());
		}
	}

}
