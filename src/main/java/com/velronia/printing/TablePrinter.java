/*
 * Prints a JTable through the Java print API, splitting it into pages by rows and by columns.
 * configure stores fonts, texts and options and then opens the print dialog at once. The job then
 * calls print repeatedly, and the instance's counters carry the paging position from one call to
 * the next. Each drawn page runs print, drawPageHeader, drawColumnHeaders, drawRows and
 * drawWrappedCell, and yCursor tracks the vertical room left above pageBottom. Column widths come
 * from measuring the header and the first twenty rows, and row heights from wrapping each cell's
 * text at those widths.
 */
package com.velronia.printing;

import com.velronia.license.log.PerfLog;
import unnamed.StringDecoder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Hashtable;

import javax.swing.JTable;

/**
 * Prints a JTable
 */
public class TablePrinter implements Printable {
    
    private JTable table;
    
    /**
     * Column widths in pixels, including CELL_PADDING; filled on the first measurement and reused
     * for every later page.
     */
    private double[] columnWidths;
    
	private java.awt.Font titleFont, subtitleFont, footerFont, bodyFont;
    
	private String title, subtitle, footer;
    
	private boolean zebraStripes;
    
    public static final int PORTRAIT = 0;
    private int orientation = PORTRAIT;
    public static final int LANDSCAPE = 1;
    
    /**
     * Paging state: 0 makes the next print call return PAGE_EXISTS without drawing and switch to
     * PRINT_READY; PRINT_READY lets the next call draw; 2 marks that the last row and the last
     * column have both been drawn.
     */
    private int printState;

    private static final int CELL_PADDING = 5;
    private static final int PRINT_READY = 1;
    private boolean showSubtitle;
    
    /**
     * First column whose header is drawn on the next page; wraps back to 0 once the headers reach
     * the last column.
     */
    private int pageFirstColumn = 0;
    /**
     * Row-slice counter: starts at 1 and increments when a page draws through the last column but
     * rows remain.
     */
    private int columnGroup;
    private int columnEnd;
    /**
     * Last row drawn on the current page.
     */
    private int pageRow;
    /**
     * First row drawn on the next page.
     */
    private int startRow;
    /**
     * Last body column drawn on the current page.
     */
    private int lastColumn;
    /**
     * First body column drawn on the next page.
     */
    private int rowStartColumn;
    /**
     * Column-slice counter within the current rows: increments while columns remain and resets to
     * 1 when the rows advance.
     */
    private int pageRowGroup;
    private int[] rowHeights;
    /**
     * Vertical room left, measured up from pageBottom, so a drawing y is pageBottom - yCursor.
     */
    private double yCursor;
    /**
     * Room for body rows on pages where columnGroup is 1; set only while drawing the first page's
     * headers.
     */
    private double pageLimit;
    TableCallback listener;

    /**
     * Returns the font's full height, so the header step in drawColumnHeaders is two body lines.
     */
    private double lineSpacing(Graphics g, Font font) {
        return fontHeight(g, font);
    }
    
    public void configure(JTable table, Font titleFont,
            Font subtitleFont, Font footerFont, Font bodyFont,
			String title, String subtitle, String footer,
            boolean zebraStripes, boolean showSubtitle, int orientation) {
        this.table = table;
        this.titleFont = titleFont; 
        this.subtitleFont = subtitleFont; 
        this.footerFont = footerFont; 
        this.bodyFont = bodyFont;
        this.title = title;
        this.subtitle = subtitle;
        this.footer = footer;
        this.zebraStripes = zebraStripes;
        this.showSubtitle = showSubtitle;
        this.orientation = orientation;
        // The dialog opens at once, so every setting above must already be assigned.
        startPrintJob();
    }

    private void startPrintJob() {
        PrinterJob pj = PrinterJob.getPrinterJob();
        // listener gets refresh before the dialog and onDismiss only when the user confirms it.
        if(listener != null) listener.refresh();
        try {
            if (pj.printDialog()) {
                if(listener != null) listener.onDismiss();
                PageFormat pf = pj.defaultPage();
                // pf2 is the same object as pf, so the paper and orientation set on pf below also
                // apply to the format passed to setPrintable.
                PageFormat pf2 = pf;
                Paper paper = pf.getPaper();

                // Paper geometry is logged before and after the margin change.
                PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("")+paper.getImageableX());
                PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("")+paper.getImageableY());
                PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("")+paper.getImageableWidth());
                PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("")+paper.getImageableHeight());
                PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("")+paper.getWidth());
                PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("")+paper.getHeight());

                // Leaves 36 points on every side, half an inch at 72 points per inch. Example: a
                // 612 by 792 point sheet gets a 540 by 720 imageable area starting at (36, 36).
                paper.setImageableArea(36, 36, paper.getWidth()-72, paper.getHeight()-72);

                PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("")+paper.getImageableX());
                PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("")+paper.getImageableY());
                PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("")+paper.getImageableWidth());
                PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("")+paper.getImageableHeight());
                PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("")+paper.getWidth());
                PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("")+paper.getHeight());

                pf.setPaper(paper);
                pf.setOrientation(orientation == LANDSCAPE ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
                
                pj.setPrintable(this, pf2);
                // The job then calls this object's print method page by page.
                pj.print();
            }
        } catch (PrinterException e) {
        }
    }

   /**
    * Returns the display text of a table cell value; a null value gets a fixed text
    */
   private String cellText(Object o){
       if (o == null) return StringDecoder.decode("");
       // Non-null values are wrapped with a decoded prefix and suffix around toString.
       return StringDecoder.decode("")+o.toString()+StringDecoder.decode("");
   }

    /**
     * Starts paging at row 0 and column 0, with both slice counters at 1 and printState 0;
     * listener may be null, since every use checks it.
     */
    public TablePrinter(TableCallback listener) {
    	super();
        startRow = 0;
        rowStartColumn = 0;
        printState = 0;
        pageRow = 0;
        lastColumn = 0;
        columnEnd = 0;

        columnGroup = 1;
        pageRowGroup = 1;
        columnWidths = null;

        yCursor = 0;
        pageLimit = 0;
        
        this.listener = listener;
    }

    /**
     * Draws the column group and row group numbers centered below the page body
     */
    private void drawPageNumber(Graphics g, double pageBottom, int groupNum, 
            int numGroups, double pageWidth) {
        double textHeight = lineSpacing(g, bodyFont);
        // The text's left edge sits at half the page width; y is 5 pixels below pageBottom, which
        // print has already raised by one body line.
        g.drawString(StringDecoder.decode("")+groupNum+""+numGroups, (int)Math.round(pageWidth/2), (int)(pageBottom+5));
    }

    private double fontHeight(Graphics g, Font font) {
    	FontMetrics fm = g.getFontMetrics(font);
        return fm.getHeight();
    }

    private double fontAscent(Graphics g, Font font) {
    	FontMetrics fm = g.getFontMetrics(font);
        return fm.getAscent();
    }

    /**
     * Height of the first page's title area: two title-font lines, plus one subtitle line and one
     * footer-font line when showSubtitle is set, truncated to int.
     */
    private int headerHeight(Graphics g) {
        FontMetrics fm;
        double height = 0.0;

        fm = g.getFontMetrics(titleFont); height += fm.getHeight();
        fm = g.getFontMetrics(titleFont); height += fm.getHeight();
        if(showSubtitle) {
            fm = g.getFontMetrics(subtitleFont); height += fm.getHeight();
            fm = g.getFontMetrics(footerFont); height += fm.getHeight();
        }
        return (int) height;
    }

    /**
     * Measures the wrapped text height of every row
     */
    private void refreshRowHeights(Graphics g) {
    	// Widths are measured only once and then cached.
    	if(columnWidths == null ) {
            columnWidths = computeColumnWidths(20, bodyFont, g);
    	}
    	Hashtable map = new Hashtable();
    	map.put(TextAttribute.FONT, bodyFont);

		double totalHeight = 0;
		// A row's height is its tallest wrapped cell: each cell is broken into lines at its column
		// width and the line heights summed. Example: cells of 2 and 3 lines at 14 pixels give 42.
		for(int row=0; row < rowHeights.length; row++) {
			for(int col=0; col < columnWidths.length; col++) {
				Object value = table.getValueAt(row, col);
				String str = cellText(value);

				AttributedCharacterIterator paragraph = 
	                new AttributedString(str,map).getIterator();
				int paragraphStart = paragraph.getBeginIndex();
				int paragraphEnd = paragraph.getEndIndex();

				// Measures with an identity transform and without antialiasing or fractional
				// metrics, unlike the printer graphics' context used when drawing.
				FontRenderContext frc = new FontRenderContext(null, false, false);
				LineBreakMeasurer measurer = new LineBreakMeasurer(paragraph, frc);
				
				float wrappingWidth = new Dimension((int) columnWidths[col],0).width;

				measurer.setPosition(paragraphStart);
	
				while (measurer.getPosition() < paragraphEnd) {
					TextLayout layout = measurer.nextLayout(wrappingWidth);
					totalHeight += layout.getAscent();
					totalHeight += layout.getDescent() + layout.getLeading();
				}

				if(rowHeights[row] < totalHeight) {
		            rowHeights[row] = (int) Math.ceil(totalHeight);
				}
				// Reset per cell so each cell is measured on its own.
				totalHeight = 0;
			}
		}
    }


	/**
	 * Each width is the widest of the header text and the first numrows cell texts in bodyFont,
	 * plus CELL_PADDING; numrows is capped at the row count. Example: a 40-pixel header and a
	 * 62-pixel longest cell give 67.
	 */
	private double[] computeColumnWidths(int numrows, 
			Font font, Graphics g) {
		String str;
		FontMetrics fm;

	    int numCols = table.getColumnCount();
	    int maxRows = table.getRowCount();
		double widths[] = new double[numCols];

		if(maxRows < numrows) {
			numrows = maxRows;
		}

		fm = g.getFontMetrics(font);
		for(int col=0; col < numCols; col++) {
			str = "";
			// A null header value throws NullPointerException on toString; it is caught, and that
			// column's width then comes from its cells alone.
			try {
				str = table.getColumnModel().getColumn(col).getHeaderValue().toString();
				if(widths[col] < fm.stringWidth(str)) {
					widths[col] = fm.stringWidth(str);
				}
			} catch(NullPointerException e) {		
			}
		}

		for(int row=0; row < numrows; row++) {
			for(int col=0; col < numCols; col++) {
				str = cellText(table.getValueAt(row, col));
				if(widths[col] < fm.stringWidth(str)) {
				    widths[col] = fm.stringWidth(str);
				}
			}
		}

		for(int col=0; col < widths.length; col++) {
			widths[col] += CELL_PADDING;
            PerfLog.log(PerfLog.DEBUG, this, StringDecoder.decode("")+col+StringDecoder.decode("")+widths[col]);
		}

		return widths;
	}

    /**
     * Centers str horizontally with its baseline one line below the top, then leaves two line
     * heights used. Example: width 500, text 100, height 20 gives x 200, baseline 20 and yCursor
     * pageBottom - 40.
     */
    private void drawCenteredLine(Graphics g, Font font, double pageWidth, double pageBottom,
      java.lang.String str) {
        FontMetrics fm = g.getFontMetrics(font);
        double strWidth = fm.stringWidth(str);
        double strHeight = fm.getHeight();
        pageWidth = (pageWidth / 2) - (strWidth / 2);

        g.setFont(font);
        g.drawString(str, (int) pageWidth, (int) (strHeight));
        yCursor = pageBottom - (strHeight+strHeight);
        yCursor = (int) yCursor;
    }


    /**
     * Needs yCursor already set by drawCenteredLine; it moves yCursor down past the subtitle and
     * all footer lines. Example: a 16-pixel subtitle and 3 footer lines of 12 lower it by 52.
     */
    private void drawTitleBlock(Graphics g, Font font1, Font font2, String subTitle, 
            String footer, double pageBottom) {
        double strHeight1 = g.getFontMetrics(font1).getHeight();
        double strHeight2 = g.getFontMetrics(font2).getHeight();
	    int j = 0;
        String str;

        g.setFont(font1); 
        g.drawString(subTitle, 0, (int) (pageBottom - yCursor));
        yCursor -= strHeight1;
        yCursor = (int) yCursor;

        g.setFont(font2); 
        // Splits footer at line terminators; j counts the lines drawn, and an empty footer draws
        // none.
        LineNumberReader lnr = new LineNumberReader(new StringReader(footer));

        // a failed read is logged and reading goes on
        while(true) {
            try {
                if((str = lnr.readLine()) == null) {
                    break;
                }
                g.drawString(str, 0, (int) (pageBottom - yCursor + (j*strHeight2)) );
                j++;
            } catch(IOException ioe) {
                PerfLog.log(PerfLog.ERROR, this, ioe.getMessage());
            }
        }
        
        yCursor -= j * strHeight2;
        yCursor = (int) yCursor;
    }

    /**
     * The title, subtitle and footer appear only on the page where both counters are 1; every page
     * gets column headers and body rows.
     */
    private void drawPageHeader(Graphics g, double pageBottom, 
            double pageWidth, int numRows, int numColumns) {
        if(pageRowGroup == 1 && columnGroup == 1) {
            drawCenteredLine(g, titleFont, pageWidth, pageBottom, title);
            if(showSubtitle) {
                drawTitleBlock(g, subtitleFont, footerFont, subtitle, footer, pageBottom);
            }
        }
        drawRows(g, numRows, numColumns, pageWidth, pageBottom);
    }
    
    private void drawRows(Graphics g, int numRows, int numColumns, double pageWidth, double pageBottom) {
    	double strWidth;
    	double strHeight = fontHeight(g, bodyFont);

        // Headers are drawn first because they lower yCursor and, on the first page, set
        // pageLimit.
        drawColumnHeaders(g, numColumns, pageWidth, pageBottom);
        
        double yPos = pageBottom - yCursor;
        // vertical space still free on this page
        double spaceLeft = yCursor;
        // Pages where columnGroup is 1 reuse page one's pageLimit, so their rows line up with the
        // first page's body.
        if(columnGroup == 1) {
            spaceLeft = pageLimit;
            yPos = pageBottom - pageLimit;
        }

        g.setFont(bodyFont);

	    for(int row = startRow; row < numRows; row++) {
            spaceLeft -= rowHeights[row];
            strWidth = pageWidth;
            // A row is drawn only if more than one body line of room stays free after its height.
            // Example: 100 free with 15-pixel lines; a row of 80 leaves 20 and is drawn, a row of
            // 90 leaves 10 and ends the page.
            if(spaceLeft > 0 && spaceLeft > strHeight && spaceLeft > spaceLeft - lineSpacing(g, bodyFont)) {
		        pageRow = row;
	        	// Table row 0 on the first row slice moves down one extra line.
	        	if(columnGroup == 1 && row == 0) {
	        		yPos += fontHeight(g, bodyFont);
	        	}

        		double xPos = 0;
		        for(int col = rowStartColumn; col < numColumns; col++) {
                    Object value = table.getValueAt(row, col);
		            String str = cellText(value);
				    // Each column takes its width plus a 1-pixel gap; drawing stops at the first
				    // column that would reach the right edge.
				    strWidth -= columnWidths[col] + 1;
        			if(strWidth > 0) {
        			    drawWrappedCell(g, str, (int) columnWidths[col], 0, (int) yPos, (int) xPos, row);
            		    xPos = xPos + columnWidths[col] + 1;
        				lastColumn = col;
        			} else {
        				break;
        			}
				}
				yPos += rowHeights[row];
			} else {
				printState = 0;
				break;
			}
		}

        drawPageNumber(g, pageBottom, columnGroup, pageRowGroup, pageWidth);
            
        printState = 0;
        // Finished when the last row and column were drawn; after the last column, move to the
        // rows after pageRow at column 0; otherwise keep these rows and continue right of
        // lastColumn.
        if(lastColumn == numColumns - 1 && pageRow == numRows - 1) {
            printState = 2;
        } else if (lastColumn == numColumns - 1) {
            startRow = pageRow + 1;
            rowStartColumn = 0;
            columnGroup ++;
            pageRowGroup = 1;
        } else {
            pageRowGroup ++;
            rowStartColumn = lastColumn + 1;
        }
        // The next page starts with the whole height free, so its headers start at the top.
        yCursor = pageBottom;
    }
    
	private void drawColumnHeaders(Graphics g, int numColumns, double pageWidth, double pageBottom) {
		double xPos = 0;

		int col, colStart = pageFirstColumn;
        g.setFont(bodyFont);
        // Later pages of the first row slice skip the title but keep its height, so their headers
        // sit where page one's did.
        if(columnGroup == 1 && pageRowGroup > 1) {
            yCursor = pageBottom - headerHeight(g);
        }
        
		for(col = colStart; col < numColumns; col++) {
			pageWidth = pageWidth - (columnWidths[col] + 1);
			if(pageWidth > 0) {
				columnEnd = col;
			    g.setColor(Color.BLACK);
			    // Black bar one body line high behind the white header text.
			    g.fillRect( (int) xPos, (int) (pageBottom - yCursor + 
			    		fontHeight(g, bodyFont) - fontAscent(g, bodyFont)), 
			    	(int) columnWidths[col], (int) fontHeight(g, bodyFont));
		        g.setColor(Color.white);
		        String str = 
		            cellText(table.getColumnModel().getColumn(col).getHeaderValue());
				g.drawString(str, 
			    		(int) xPos, 
			    		(int) (pageBottom - yCursor + fontHeight(g, bodyFont)));
				xPos = xPos + columnWidths[col] + 1;
				g.setColor(Color.black);

				// pageLimit is set only on the first page, to yCursor at the header line minus one
				// line.
				if(pageRowGroup == 1 && columnGroup == 1 && col == numColumns-1) {
		        	pageLimit = yCursor - fontHeight(g, bodyFont);
		        }
			} else {
				if(pageRowGroup == 1 && columnGroup == 1) {
		        	pageLimit = yCursor - fontHeight(g, bodyFont);
		        }
				break;
			}
		}
		
		// Restarts at column 0 after a page whose headers reached the last column.
		if(columnEnd == numColumns-1) {
			pageFirstColumn = 0;
		} else {
			pageFirstColumn = columnEnd + 1;
		}
		
		// Moves down two body lines: the header line plus one gap.
		yCursor -= fontHeight(g, bodyFont) + lineSpacing(g, bodyFont);
    }
	

    /**
     * Fills the cell to the row's measured height, then draws the text wrapped at width, each
     * baseline one ascent below the previous line's bottom.
     */
    private void drawWrappedCell(Graphics g, String text, int width, int height,
            int y, int x, int row) {
    	Hashtable map = new Hashtable();
    	map.put(TextAttribute.FONT, bodyFont);

		if(text == null || text.length() == 0) text = StringDecoder.decode("");

		AttributedCharacterIterator paragraph = 
            new AttributedString(text,map).getIterator();
		int paragraphStart = paragraph.getBeginIndex();
		int paragraphEnd = paragraph.getEndIndex();

		// Uses the printer graphics' own render context for the lines actually drawn.
		FontRenderContext frc = ((Graphics2D)g).getFontRenderContext();
		LineBreakMeasurer measurer = new LineBreakMeasurer(paragraph, frc);
		
		float wrappingWidth = new Dimension(width,height).width;

		float drawPosY = y;
		measurer.setPosition(paragraphStart);

      	Color color = Color.WHITE;
      	// With zebraStripes, even rows (0, 2, 4...) are light gray and odd rows white.
      	if(zebraStripes) {
    		if(row == 0 || row % 2 == 0) {
    			color = Color.LIGHT_GRAY;
    		}
      	}

		g.setColor(color);
		g.fillRect(x, y, width, rowHeights[row]);
		g.setColor(Color.black);
		
		while (measurer.getPosition() < paragraphEnd) {
			TextLayout layout = measurer.nextLayout(wrappingWidth);
			drawPosY += layout.getAscent();
			layout.draw((Graphics2D)g, x, drawPosY);
			drawPosY += layout.getDescent() + layout.getLeading();
		}
    }

    @Override
    public int print(Graphics g, PageFormat pf, int pageIndex) {
        // Heights are rebuilt on each call from a zeroed array, since refreshRowHeights only ever
        // raises them.
        rowHeights = new int[table.getRowCount()];
        refreshRowHeights(g);
        Graphics2D g2D = (Graphics2D) g;
        g = g2D; 

        // Moves the origin to the imageable area's top-left, so all coordinates below are relative
        // to it.
        g2D.translate(pf.getImageableX(), pf.getImageableY());
        int numRows = table.getRowCount();
        int numColumns = table.getColumnCount();
        double pageBottom = pf.getImageableHeight();
        double pageWidth = pf.getImageableWidth();

        // The first call after a drawn page only reports PAGE_EXISTS and arms PRINT_READY; the
        // following call draws.
        if(printState == 0) {
            printState = PRINT_READY;
            return Printable.PAGE_EXISTS;
        } 
        
        // listener receives the product of the two slice counters.
        if(listener != null) listener.onColumnClick(pageRowGroup * columnGroup);
        
        // Keeps one body line free at the bottom for the page number.
        pageBottom -= lineSpacing(g, bodyFont);
        
        drawPageHeader(g, pageBottom, pageWidth, 
                numRows, numColumns);
        // Once the last cell is drawn, listener.copyAll runs and NO_SUCH_PAGE is returned.
        if(printState == 2) {
            if(listener != null) listener.copyAll();
            return Printable.NO_SUCH_PAGE;
        } else {
            return Printable.PAGE_EXISTS;
        }
    }

}
