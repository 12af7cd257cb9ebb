/*
 * A list renderer that draws each item like the default renderer, then puts the same icon on every
 * row whenever that icon is not null.
 */
package com.velronia.widgets.table;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

public class IconListCellRenderer extends DefaultListCellRenderer {
   private ImageIcon icon = null;

   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

      if (icon != null)
         setIcon(icon);

      return this;
   }

   public IconListCellRenderer(ImageIcon icon) {
      this.icon = icon;
   }
}
