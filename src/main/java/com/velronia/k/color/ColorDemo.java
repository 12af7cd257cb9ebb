/*
 * Opens a window that shows a parsed base color and two shades derived from it by ColorUtil as
 * three stacked horizontal bands. Each repaint also prints the three colors in hex to standard
 * output. The constructor only queues the window setup on the Swing event thread, so main returns
 * at once while the open frame keeps the program running. A separate static helper lightens a
 * color by adding a fixed fraction of 255 to each channel.
 */
package com.velronia.k.color;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import unnamed.StringDecoder;

public class ColorDemo {

	public ColorDemo() {
		// Swing components must be built and shown on the event dispatch thread, so the setup is
		// queued with invokeLater instead of running in the constructor.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// A failure to switch to the system look and feel is swallowed, and the default
				// look stays in place.
				try {
					UIManager.setLookAndFeel(
							UIManager.getSystemLookAndFeelClassName());
				} catch (Throwable t) {
				}

				JFrame frame = new JFrame(StringDecoder.decode(""));
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setLayout(new BorderLayout());
				frame.add(new JPanel() {
					@Override
					public Dimension getPreferredSize() {
						return new Dimension(200, 200);
					}

					@Override
					protected void paintComponent(Graphics g) {
						ColorUtil cu = new ColorUtil();
						super.paintComponent(g);
						// Drawing through a copy keeps the translate calls below from shifting the
						// Graphics that Swing passed in; the copy is disposed at the end.
						Graphics2D g2d = (Graphics2D) g.create();
						
						// Integer division: at the preferred height of 200, each band is 66
						// pixels, so the three bands cover 198 rows and the last 2 rows show the
						// background painted by super.paintComponent.
						int yPos = getHeight() / 3;
						float factor = 0.8f;
						Color baseColor = cu.parseHexColor(StringDecoder.decode(""));
						//shade lighter
						Color lighterColor = cu.adjustColor(baseColor, factor, true);
						// shade darker
						Color darkerColor = cu.adjustColor(baseColor, factor, false);
						// Print to console 
						System.out.println(cu.toHex(baseColor));
						System.out.println(cu.toHex(lighterColor));
						System.out.println(cu.toHex(darkerColor));
						// Draw three boxes
						
						Rectangle box = new Rectangle(0, 0, getWidth(), yPos);
						// sameBox and box are the same Rectangle object; only the translate calls
						// move each fill down by one band.
						Rectangle sameBox = box;
						g2d.setColor(baseColor);
						g2d.fill(sameBox);
						g2d.translate(0, yPos);
						g2d.setColor(lighterColor);
						g2d.fill(box);
						g2d.translate(0, yPos);
						g2d.setColor(darkerColor);
						g2d.fill(sameBox);
						g2d.dispose();
					}
				});
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}

	public static Color lighten(Color color, double fraction) {

		// Each channel gains 255 * fraction and is capped at 255, so red 100 with fraction 0.5
		// gives round(227.5) = 228; alpha is kept.
		int red = (int) Math.round(Math.min(255, color.getRed() + 255 * fraction));
		int green = (int) Math.round(Math.min(255, color.getGreen() + 255 * fraction));
		int blue = (int) Math.round(Math.min(255, color.getBlue() + 255 * fraction));

		int alpha = color.getAlpha();

		return new Color(red, green, blue, alpha);

	}
	public static void main(String[] args) {
		new ColorDemo();
	}

}
