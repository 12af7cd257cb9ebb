/*
 * A panel that fills its whole area with a vertical gradient, topColor at the top edge and
 * bottomColor at the bottom, painted after the default painting. setColors replaces both colors
 * without repainting, so the new pair appears on the next paint.
 */
package com.velronia.widgets.memory;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public class GradientPanel extends JPanel {
    private Color topColor = new Color(254, 255, 205);
    private Color bottomColor = new Color(255, 220, 175);

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2d = (Graphics2D) g;

        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        int w = getWidth();
        int h = getHeight();

        Paint paint = new GradientPaint(0.0f, 0.0f, topColor, 0.0f, h,
                bottomColor);
        g2d.setPaint(paint);
        g2d.fillRect(0, 0, w, h);
    }

    public void setColors(Color c1, Color c2) {
        topColor = c1;
        bottomColor = c2;
    }
}
