/*
 * Renders slices in proportion to their values as filled arcs on an ARGB buffer sized to the
 * rectangle, then writes it to a stream. writeImage creates the image and calls paintSlices, which
 * turns each value into an angle and then calls the paintExtras hook for subclasses; bottomInset
 * and rightInset shrink the pie to leave room for such extras.
 */
package com.velronia.piechart;

import com.velronia.license.log.PerfLog;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import unnamed.StringDecoder;

/**
 * Creates a simple pie chart using Java2D and writes it as an image to the
 * stream.
 */
public class PieChart {

	private static final String SOURCE = "PieChart";

	protected int bottomInset = 0;
	protected int rightInset = 0;

	protected void paintExtras(Graphics2D g2, Rectangle rect) {
		// For subclasses
	}

	public boolean writeImage(Rectangle rect, PieSlice[] slices, OutputStream out) {
		BufferedImage bi = new BufferedImage(rect.width, rect.height,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();
		try {
			paintSlices(g2, rect, slices);
			ImageIO.write(bi, StringDecoder.decode(""), out);
			return true;
		} catch (IOException e) {
			// On an IOException the failure is only logged at debug level and false is returned.
			PerfLog.log3(PerfLog.DEBUG,
					SOURCE, StringDecoder.decode("") + e.getMessage());
		}
		return false;
	}

	protected void paintSlices(Graphics2D g2, Rectangle rect, PieSlice[] slices) {
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		double total = 0.0D;
		for (int i = 0; i < slices.length; i++) {
			total += slices[i].value;
		}

		double curValue = 0.0D;
		int startAngle = 0;
		for (int i = 0; i < slices.length; i++) {
			// Angles are truncated to whole degrees: values 1, 1 and 2 (total 4) give slices
			// starting at 0, 90 and 180 with arcs 90, 90 and 180.
			startAngle = (int) (curValue * 360.0D / total);
			int arcAngle = (int) (slices[i].value * 360.0D / total);
			g2.setColor(slices[i].color);
			g2.fillArc(rect.x, rect.y, rect.width - rightInset, rect.height
					- bottomInset, startAngle, arcAngle);
			curValue += slices[i].value;
		}

		paintExtras(g2, rect);
	}
}
