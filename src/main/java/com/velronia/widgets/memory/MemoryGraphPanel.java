/*
 * A fixed 135 by 80 panel that shows JVM heap use. It prints total and used heap in KB, draws a
 * ten-block bar, and draws a scrolling grid with a trace over time. start launches a low-priority
 * thread that waits until the panel is showing and has a nonzero width. Each refreshInterval
 * milliseconds, that thread rebuilds the off-screen buffer whenever the size has changed, then
 * requests a repaint. paint draws everything into the buffer and copies it to the screen. stop
 * clears refreshThread, which ends the loop at its next check.
 */
package com.velronia.widgets.memory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import unnamed.StringDecoder;

public class MemoryGraphPanel extends JPanel implements Runnable {
    private Font font = new Font(StringDecoder.decode(""), Font.PLAIN, 11);
    private BufferedImage buffer;
    private Graphics2D bufferGraphics;
    private int width;
    private int height;
    private int ascent;
    private int descent;
    /**
     * Also serves as the run flag: the loops keep going only while this field still refers to the
     * running thread.
     */
    public Thread refreshThread;
    public long refreshInterval = 1000;
    private Rectangle frameRect;
    private Rectangle2D usedBarRect;
    private Rectangle2D barRect;
    private Line2D gridLine;
    private Runtime runtime = Runtime.getRuntime();
    private Color frameColor;
    private Color usedColor;

    private String usageText;

    /**
     * Trace samples, stored as y pixel positions. The array length is kept equal to the frame
     * width fw.
     */
    private int[] history;
    /**
     * Pixel offset of the first vertical grid line from the frame's left edge. It drops by one on
     * each paint.
     */
    private int gridOffset;
    private int historyIndex;

    public void paint(Graphics g) {
        // There is nothing to draw until run has created the buffer for the current size.
        if (bufferGraphics == null)
            return;
        bufferGraphics.setBackground(getBackground());
        bufferGraphics.clearRect(0, 0, width, height);

        float freeMemory = runtime.freeMemory();
        float totalMemory = runtime.totalMemory();
        bufferGraphics.setColor(Color.green);
        // A baseline at the ascent puts the total at the very top. The used figure is drawn one
        // descent above the bottom edge.
        bufferGraphics.drawString(((int) (totalMemory / 1024)) + StringDecoder.decode(""), 4, ascent + 0.5f);
        usageText = ((int) ((totalMemory - freeMemory) / 1024)) + StringDecoder.decode("");
        bufferGraphics.drawString(usageText, 4, height - descent);

        // Example: height 80 with ascent 11 and descent 3 gives top 14, graphHeight 80 - 28 - 0.5
        // = 51.5, and blocks 5.15 pixels tall.
        float top = ascent + descent;
        float graphHeight = height - top * 2 - 0.5f;
        float blockHeight = graphHeight / 10.0f;
        float blockWidth = 20.0f;

        // Fill used and free blocks
        bufferGraphics.setColor(usedColor);
        // The blocks filled in usedColor, counted from the top, number free/total times ten,
        // rounded down; the remaining blocks are green. With 30 MB free of 64 MB, 4 blocks use
        // usedColor and 6 are green.
        int usedBlocks = (int) (freeMemory / totalMemory * 10);
        int i;
        for (i = 0; i < usedBlocks; i++) {
            usedBarRect.setRect(5, top + i * blockHeight, blockWidth, blockHeight - 1);
            bufferGraphics.fill(usedBarRect);
        }
        bufferGraphics.setColor(Color.green);
        while (i < 10) {
            barRect.setRect(5, top + i * blockHeight, blockWidth, blockHeight - 1);
            bufferGraphics.fill(barRect);
            i++;
        }
        bufferGraphics.setColor(frameColor);

        // The frame starts at x 30, just right of the 20-pixel bar drawn at x 5, and stops 5
        // pixels short of the right edge. A width of 135 gives fw 100.
        int fx = 30;
        int fy = (int) top;
        int fw = width - fx - 5;
        int fh = (int) graphHeight;
        frameRect.setRect(fx, fy, fw, fh);
        bufferGraphics.draw(frameRect);
        int sy = 10;
        // Horizontal lines are dy pixels apart, from the frame top down to its bottom. With fh 51,
        // dy is 5 and the lines fall at offsets 0, 5, …, 50.
        int dy = fh / sy;
        for (sy = fy, i = sy; i <= sy + fh; i += dy) {
            gridLine.setLine(fx, i, fx + fw, i);
            bufferGraphics.draw(gridLine);
        }
        sy = 15;
        // Vertical lines are fw/15 pixels apart (6 for fw 100). They start gridOffset pixels right
        // of the frame's left edge.
        int dx = fw / sy;
        if (gridOffset == 0)
            gridOffset = dx;
        for (sy = fx + gridOffset, i = sy; i < fx + fw; i += dx) {
            gridLine.setLine(i, fy, i, fy + fh);
            bufferGraphics.draw(gridLine);
        }
        // Each paint moves the vertical lines one pixel left. When the offset reaches zero, the
        // next paint resets it to dx, so the pattern repeats every dx paints.
        gridOffset--;

        // The first paint only allocates the trace. Sampling starts on the second paint.
        if (history == null) {
            history = new int[fw];
            historyIndex = 0;
        } else if (history.length == fw) {
            bufferGraphics.setColor(Color.yellow);
            int j = 0;
            // The free share maps to a y position: nothing free lands on the frame top fy, and all
            // free lands on fy + fh.
            history[historyIndex] = (int) (fy + fh * (freeMemory / totalMemory));
            // Samples before historyIndex are drawn right-aligned, sample j at x = fx + fw -
            // historyIndex + j. The newest of them ends at fx + fw - 1.
            int x = fx + fw - historyIndex;
            for (j = i = 0; i < historyIndex; i++, j++, x++) {
                // Neighbouring samples are joined by a line when they differ and drawn as one
                // pixel when they are equal. Sample 0 serves only as the start of the first
                // segment.
                if (j != 0) {
                    if (history[j] != history[j - 1])
                        bufferGraphics.drawLine(x - 1, history[j - 1], x, history[j]);
                    else
                        bufferGraphics.fillRect(x, history[j], 1, 1);
                }
            }
            // Once the index reaches length - 2, the samples before it shift one slot left and the
            // index steps back. Later samples then refill the same slot, so the trace scrolls and
            // does not grow.
            if (historyIndex + 2 == history.length) {
                for (i = 1; i < historyIndex; i++)
                    history[i - 1] = history[i];
                historyIndex--;
            } else
                historyIndex++;
        } else {
            // The width has changed, and this paint takes no sample. The trace is copied into a
            // new fw-sized array: the first historyIndex samples when they fit, otherwise the last
            // fw, with the index moved to fw - 2.
            int tmp[] = null;
            if (historyIndex < fw) {
                tmp = new int[historyIndex];
                System.arraycopy(history, 0, tmp, 0, tmp.length);
            } else {
                tmp = new int[fw];
                System.arraycopy(history, history.length - tmp.length, tmp, 0, tmp.length);
                historyIndex = tmp.length - 2;
            }
            history = new int[fw];
            System.arraycopy(tmp, 0, history, 0, tmp.length);
        }
        // The frame is built off screen and copied in one draw, so half-drawn frames do not show.
        g.drawImage(buffer, 0, 0, this);
    }

    public Dimension getPreferredSize() {
        return new Dimension(135, 80);
    }

    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public void start() {
        refreshThread = new Thread(this);
        refreshThread.setPriority(Thread.MIN_PRIORITY);
        refreshThread.setName(StringDecoder.decode(""));
        refreshThread.start();
    }

    public synchronized void stop() {
        // The field, not a signal, ends run. The loop exits once its current sleep finishes and it
        // sees that refreshThread has changed.
        refreshThread = null;
        notify();
    }

    public void run() {
        Thread t = Thread.currentThread();

        // Polls every 500 ms until the panel is showing and has a nonzero width.
        while (((refreshThread == t) && (isShowing() == false)) || ((getSize().width == 0))) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }

        while ((refreshThread == t) && (isShowing() == true)) {
            Dimension d = getSize();
            // Buffer and font metrics are rebuilt only on a size change. This includes the first
            // pass, when width and height are still 0.
            if (d.width != width || d.height != height) {
                width = d.width;
                height = d.height;
                buffer = (BufferedImage) createImage(width, height);
                bufferGraphics = buffer.createGraphics();
                bufferGraphics.setFont(font);
                FontMetrics f = bufferGraphics.getFontMetrics(font);
                ascent = f.getAscent();
                descent = f.getDescent();
            }
            repaint();
            try {
                t.sleep(refreshInterval);
            } catch (InterruptedException e) {
                // An interrupt ends the loop and also clears refreshThread.
                break;
            }
        }
        /*** Process stop requests */
        refreshThread = null;
    }

    public MemoryGraphPanel() {
        frameRect = new Rectangle();
        usedBarRect = new Rectangle2D.Float();
        barRect = new Rectangle2D.Float();
        gridLine = new Line2D.Float();
        frameColor = new Color(46, 139, 87);
        usedColor = new Color(0, 100, 0);
        setBackground(Color.black);
    }

}
