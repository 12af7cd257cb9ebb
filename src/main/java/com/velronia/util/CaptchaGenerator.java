package com.velronia.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Vector;

import unnamed.StringDecoder;

public class CaptchaGenerator {
	// Source for the digits of the challenge text
	private static final SecureRandom RANDOM = new SecureRandom();

	private String text;
	
	public void setText(String text){
		this.text = text;
	}
	
	/**
	 * Draws rotated string
	 * @param text
	 * 		String to draw
	 * @param g
	 * 		Graphics to use for rendering
	 * @param x
	 * 		x-coordinate of string start
	 * @param y
	 * 		y-coordinate of string start
	 * @param ang
	 * 		Angle of tilt
	 */
	private void drawRotatedString(String text, Graphics2D g, float x, float y, double ang) {
		// Store original matrix
		AffineTransform original = g.getTransform();
		// Get transform matrix for rotation about point (x,y)
		AffineTransform at = AffineTransform.getRotateInstance(ang, x, y);
		// Concatenate previous matrix and rotation matrix
		g.transform(at);
		// Render the text with new transform
		g.drawString(text, x, y);
		// Restore previous transforms from saved matrix
		g.setTransform(original);
	}
	
	public String randomDigit(){
		return String.valueOf(Math.round(RANDOM.nextDouble()*9));
	}
	
	public int randomAngle(){
		return (int)Math.abs(Math.round(Math.random() * 30));
	}
	
	public BufferedImage createImage(){
		BufferedImage bImage = new BufferedImage(100, 30, BufferedImage.TYPE_INT_RGB);
		StringBuffer sb = new StringBuffer(10);
		
		int xPos = 0;
		String digit;
		
		Graphics2D g = bImage.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 100, 30);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// Draw noise
		for (int i = 1; i < 5; i++) {
			drawNoise(g);
		}
				
		// Draw digits
		for (int i = 1; i <= 5; i++) {
			digit = randomDigit();
			g.setColor(Color.black);
			g.setFont(randomFont());
			FontMetrics fm = g.getFontMetrics();
			int width = fm.stringWidth(digit);
	        
			int randomRotate = (int)Math.round(Math.random() * 1);
			if (randomRotate == 1) {
				drawRotatedString(digit, g, xPos + 10 - width/2, 20, Math.toRadians(-randomAngle()));
			} else {
				g.drawString(digit, xPos, 20);
			}
			sb.append(digit);
			xPos = xPos + 20;
		}
		
		this.text = sb.toString();
		return bImage;
	}
	
	public String getText(){
		return text;
	}
	
	public Font randomFont(){
		Vector v = new Vector(10);
		v.add(new Font(StringDecoder.decode(""), Font.BOLD, 20));
		v.add(new Font(StringDecoder.decode(""), Font.BOLD, 16));
		v.add(new Font(StringDecoder.decode(""), Font.BOLD, 16));
		v.add(new Font(StringDecoder.decode(""), Font.BOLD, 16));
		v.add(new Font(StringDecoder.decode(""), Font.BOLD | Font.ITALIC, 18));
		v.add(new Font(StringDecoder.decode(""), Font.BOLD, 20));
		v.add(new Font(StringDecoder.decode(""), Font.ITALIC, 16));
		v.add(new Font(StringDecoder.decode(""), Font.BOLD, 18));
		v.add(new Font(StringDecoder.decode(""), Font.BOLD | Font.ITALIC, 18));
		v.add(new Font(StringDecoder.decode(""), Font.ITALIC, 20));
		return (Font)(v.get((int)Math.round(Math.random() * (v.size() - 1))));
	}
	
	
	
	public void drawNoise(Graphics2D g){
		int[] x = new int[10];
		int[] y = new int[x.length];
		for (int i = 0; i < x.length; i++) {
			x[i] = (int)Math.round(Math.random() * 100);
			y[i] = (int)Math.round(Math.random() * 30);
		} 
		
		BasicStroke bs = new BasicStroke(1.0f);
		g.setStroke(bs);
		g.setColor(Color.lightGray);
		g.drawPolyline(x, y, 10);
	}

}
