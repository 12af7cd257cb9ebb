/*
 * Converts between hex strings and java.awt.Color, and derives new colors from them.
 * adjustHexColor parses its input with parseHexColor and passes the result to adjustColor, and
 * toHex turns a color back into text. The methods keep no state.
 */
package com.velronia.k.color;

import com.velronia.util.FileUtils2;
import com.velronia.license.log.PerfLog;

import java.awt.Color;

import unnamed.StringDecoder;

public class ColorUtil {
		
	public Color adjustHexColor(String hex, float percent, boolean lighten) { 
		Color c = parseHexColor(hex);
		if ( c == null)
			return null;
		return adjustColor(c, percent, lighten);
	}
	/**
	 * Lightening moves each channel toward 255 by (1 - percent) of the gap and truncates, so with
	 * percent 0.5, red 100 becomes 100 + (int) 77.5 = 177. Darkening scales each channel by
	 * percent and rounds, so red 100 becomes 50. The caps at 255 and the floor at 0 only act when
	 * percent is negative. Darkening with a percent above 1 can give channels over 255, which the
	 * Color constructor rejects. Alpha is carried over.
	 */
	public Color adjustColor(Color input, float percent, boolean lighten) { 
		int r = input.getRed(); 
		int g = input.getGreen(); 
		int b = input.getBlue(); 
		if (lighten) { 
			percent = 1 - percent; 
			r = r + (int) (( 255 - r) * percent); 
			g = g + (int) (( 255 - g) * percent); 
			b = b + (int) (( 255 - b) * percent); 
			if (r > 255) { 
				r = 255; 
			} 
			if (g > 255) { 
				g = 255; 
			} 
			if ( b > 255) { 
				b = 255; 
			} 
		} else { 
			r = Math.round(Math.max(0, r * percent)); 
			g = Math.round(Math.max(0, g * percent)); 
			b = Math.round(Math.max(0, b * percent)); 
		} 
		return new Color(r, g, b, input.getAlpha()); 
	}
	public Color invertColor(Color c){
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		int R = 255 - r;
		int G = 255 - g;
		int B = 255 - b;
		// Each channel is mirrored around 255, and the result is opaque whatever the input's
		// alpha.
		return new Color(R, G, B);
	}
	public boolean isDark(Color c){
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		// The channel sum runs from 0 to 765: gray 127 sums to 381 and counts as dark, while gray
		// 128 sums to 384 and does not.
		return r + g + b < 382;
	}
	public Color parseHexColor(String hex){
		if( hex==null || hex.trim().length() == 0)
			return null;
		hex = hex.trim();
		if ( hex.startsWith(StringDecoder.decode("")) )
			hex = hex.substring(1);
		try{
			// The text is read as base 16 and rewritten in decimal because Color.decode reads
			// unprefixed digits as decimal; ff0000 becomes 16711680, which gives red. Color.decode
			// keeps only the low 24 bits, and values above 7fffffff already fail in parseInt.
			Integer x = new Integer(Integer.parseInt(hex,16));
			return java.awt.Color.decode(x.toString().toLowerCase());			
		}catch(Throwable t){
			// A parse failure is logged at INFO level with the trimmed input and the exception
			// message, and the method returns null instead of throwing.
			PerfLog.log3(PerfLog.INFO, this, new StringBuilder(StringDecoder.decode("")).append(hex).append(StringDecoder.decode("")).append(t.getMessage()).toString());
			return null;
		}
	}
	public String toHex(Color c){
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		// Each channel is written in lowercase base 16 and padded by FileUtils2.pad to width 2
		// with '0'; alpha is not written.
		return new StringBuilder(StringDecoder.decode("")).append(FileUtils2.pad(Integer.toHexString(r), 2, '0')).append(FileUtils2.pad(Integer.toHexString(g), 2, '0')).append(FileUtils2.pad(Integer.toHexString(b), 2, '0')).toString();
	}
}
