/*
 * A label painted over a diagonal gradient, with a thin bar in the start color along its bottom
 * and white text at the top. The two colors are plain fields. The setters and swapColors change
 * them without repainting, so a change appears on the next paint.
 */
package com.velronia.widgets.gradient;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class GradientLabel extends JLabel {

   Color startColor, endColor;

   public GradientLabel() {
      startColor = new Color(0, 0, 128);
      endColor = getBackground();
      setForeground(Color.WHITE);
      setVerticalTextPosition(SwingConstants.TOP);
   }

   public void setStartColor(Color color) {
      startColor = color;
   }

   public void setEndColor(Color color) {
      endColor = color;
   }

   public void paint(Graphics g) {
      Graphics2D g2d = (Graphics2D) g;
      Rectangle bounds = getVisibleRect();

      // Gradient background
      Paint oldPaint = g2d.getPaint();
      // The gradient runs from the top-left corner of the visible area to the point (width,
      // height), so it reaches the end color at the bottom-right.
      g2d.setPaint(new GradientPaint(bounds.x, bounds.y, startColor,
            (int) bounds.getWidth(), (int) bounds.getHeight(), endColor));
      g2d.fill(bounds);
      g2d.setPaint(oldPaint);

      // Line
      Rectangle bounds2 = new Rectangle(bounds.x, (int) bounds.getHeight() - 2,
            (int) bounds.getWidth(), (int) bounds.getHeight());
      g.setColor(startColor);
      g2d.fill(bounds2);

      super.paint(g);
   }

   public void swapColors() {
      Color color = startColor;
      startColor = endColor;
      endColor = color;
   }
}
