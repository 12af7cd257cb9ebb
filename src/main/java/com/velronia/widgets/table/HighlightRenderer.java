package com.velronia.widgets.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.HashSet;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class HighlightRenderer extends DefaultTableCellRenderer {
   protected Color evenColor;
   protected Color oddColor;
   protected Color selectedColor;
   protected HashSet<Integer> markedRows; // Set of rows to be marked

   protected boolean marked; // Allow a row to be rendered with an underline

   public void setRowMarked(int row, boolean marked) {
      if (marked)
         markedRows.add(new Integer(row));
      else
         markedRows.remove(new Integer(row));
   }

   /** Specify the color for the even and odd rows */
   public HighlightRenderer(Color evenColor, Color oddColor, Color selectedColor) {
      this.evenColor = evenColor;
      this.oddColor = oddColor;
      this.selectedColor = selectedColor;
      markedRows = new HashSet<Integer>();
   }

   public void paintComponent(Graphics g) {
      super.paintComponent(g); // Let parent paint the cell first

      if (!marked)
         return;

      String displayText;
      if ((displayText = getText()).length() > 0) {
         FontMetrics metrics = g.getFontMetrics();
         Rectangle bounds = getBounds();
         Insets insets = getInsets();

         // Draw an under-line under the display text for a marked row
         g.drawLine(insets.left, 8, Math.min(metrics.stringWidth(displayText),
               bounds.width - insets.right), 8);
      }
   }

   private boolean isRowMarked(int row) {
      return markedRows.contains(new Integer(row));
   }

   public Component getTableCellRendererComponent(JTable table, Object value,
         boolean isSelected, boolean hasFocus, int row, int column) {
      // Does not change the rendering logic if we've got a component object to
      // be rendered
      if (value instanceof Component)
         return (Component) value;

      Component component = super.getTableCellRendererComponent(table, value,
            isSelected, hasFocus, row, column);

      // Icon
      if (value instanceof Icon) {
         ((JLabel) component).setIcon((Icon) value);
         ((JLabel) component).setText("");
      } else
         ((JLabel) component).setIcon(null);

      marked = isRowMarked(row);

      // Set the background depending on the row number or whether the row is
      // selected or not
      if (!isSelected) {
         if (row % 2 == 0)
            component.setBackground(evenColor);
         else
            component.setBackground(oddColor);
      } else
         component.setBackground(selectedColor);

      return component;
   }
}
