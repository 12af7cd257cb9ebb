package com.velronia.common.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** Reads an image from a stream to learn whether it is one and, if so, its size */
public class ImageProbe {

	private BufferedImage image;

	public void load(InputStream in) throws IOException {
		// ImageIO.read returns null when no reader knows the stream, which isValid then reports.
		image = ImageIO.read(in);
	}

	public boolean isValid() {
		return image != null;
	}

	public int getWidth() {
		// -1 when no image was read.
		return image == null ? -1 : image.getWidth();
	}

	public int getHeight() {
		return image == null ? -1 : image.getHeight();
	}
}
