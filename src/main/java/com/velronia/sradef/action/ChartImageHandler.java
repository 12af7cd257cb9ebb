/*
 * Builds a pie chart image from request parameters and streams it as the response body. process
 * reads a value list, an optional color list, a width and a height; with no value list it calls
 * writeBlankImage instead of drawing. Colors come either from one base color, with each later
 * slice derived from the one before, or from one parsed color per listed entry. Each value becomes
 * a PieSlice paired with the color at the same index, and PieChart writes the slices into a
 * rectangle sized from the width and height.
 */
package com.velronia.sradef.action;

import com.velronia.piechart.PieChart;
import com.velronia.piechart.PieSlice;
import com.velronia.k.color.ColorUtil;
import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.web.base.BaseHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import unnamed.StringDecoder;

/**
 * ChartImageHandler writes a pie chart image built from the values, colors and size given
 * as request parameters.
 */
public class ChartImageHandler extends BaseHandler {

	
	/**
	 * writeBlankImage - writes a blank image if there's a problem with the request
	 * 
	 */
	private void writeBlankImage() {
		
		Graphics2D g2;
		// A 1x1 ARGB image keeps the response a valid image even when no chart can be drawn.
		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		
		g2 = img.createGraphics();
		
		try {
			g2.drawLine(1, 1, 1, 1);
			OutputStream os = response.getOutputStream();
	        // An IOException here is only logged, and nothing else is written to the response.
	        ImageIO.write(img, StringDecoder.decode(""), os);
		} catch (java.io.IOException ioe) {
			PerfLog.log3( PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(ioe.getMessage()).toString() );
		}
		
		return;
	}
	

/*-------------------------------------------------------*/
/* Public Methods										 */
/*-------------------------------------------------------*/
/**
 * boolean process - Main method
 * 
 * @return
 */
	@Override
	public boolean process() {
		String valueLine;
		String colors;
		String width,height;
		
		PieChart chart;
		
		valueLine = request.getParameter("");
		colors = request.getParameter(StringDecoder.decode(""));
		width = request.getParameter(StringDecoder.decode(""));
		height = request.getParameter(StringDecoder.decode(""));
		
		// Without a value list there is nothing to chart; process still returns true, so the
		// request counts as handled.
		if (valueLine == null) {
			writeBlankImage();
			return true;
		}
		
		String[] values = valueLine.split(StringDecoder.decode(""));
		Color colorValue [];
		ColorUtil cu = new ColorUtil();
		// The single-color branch is taken when the color parameter is null, empty or has no
		// comma; a list with at least one comma goes to the else branch.
		if (colors == null || colors.isEmpty() || colors.indexOf(',') == -1) {
			// One base color; each further slice is derived from the previous one
			String theColor = StringDecoder.decode("");
			if (colors != null && !colors.isEmpty()) {
				theColor = colors; 
			}
			colorValue = new Color[values.length];
			// With three values and one base color, slice 0 gets the parsed base color, slice 1
			// gets adjustColor applied to slice 0 with factor 0.80, and slice 2 gets the same
			// applied to slice 1, so the colors form a chain.
			for (int i=0; i < values.length; i++) {
				if (i == 0) {
					colorValue[i] = cu.parseHexColor(theColor);
				} else {
					colorValue[i] = cu.adjustColor(colorValue[i-1], 0.80f, true);
				}
			}			
		} else {
			// In this branch the color array's length follows the number of color entries, not the
			// number of values.
			String[] colorArray = colors.split(StringDecoder.decode(""));
			colorValue = new Color[colorArray.length];
			for (int i = 0; i < colorArray.length; i++) {
				colorValue[i] = cu.parseHexColor(colorArray[i]);
			}
		}
		
		PieSlice[] ps = new PieSlice[values.length];
		// Each value is parsed with Double.parseDouble and paired with the color at the same
		// index.
		for (int i=0; i < values.length; i++) {
			String f = values[i];
			Color c = colorValue[i];
			PieSlice p = new PieSlice(Double.parseDouble(f), c);
			
			ps[i] = p;
		}

		// A missing width or height is replaced by a decoded default before it is parsed.
		if (width == null) {
			width = StringDecoder.decode("");
		}
		
		if (height == null) {
			height = StringDecoder.decode("");
		}
		
		chart = new PieChart(); 
		// 250 is passed to FileUtils2.parseInt as the fallback for each dimension.
		Rectangle rect = new Rectangle(
				FileUtils2.parseInt(width, 250), 
				FileUtils2.parseInt(height, 250));
		
		try {
			OutputStream os = response.getOutputStream();
			chart.writeImage(rect, ps, os);
			// Flushing pushes the image bytes out; an IOException is logged at INFO level rather
			// than as an error.
			os.flush();
		} catch (IOException ioe) {
			PerfLog.log3( PerfLog.INFO, this, new StringBuilder(StringDecoder.decode("")).append(ioe.getMessage()).toString());
		}
		
		return true;
	}
	
	
}
