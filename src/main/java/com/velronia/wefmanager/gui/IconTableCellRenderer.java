/*
 * Renders table cells through the highlight base renderer. For column 0 it replaces the text with
 * a file name and adds an icon looked up by type in the shared IconCache. A value may be a
 * FileItem2, whose error state and flag bits set the text colour, or text of the form "type|name".
 */
package com.velronia.wefmanager.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;

import com.velronia.widgets.table.HighlightRenderer;

@SuppressWarnings("serial")
public class IconTableCellRenderer extends HighlightRenderer 
{
	public IconTableCellRenderer(){
		super(Color.WHITE, Color.WHITE, Color.DARK_GRAY);
	}

	
	
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column)
	{
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// One renderer component is reused for every cell, so the previous cell's icon must be
		// cleared.
		setIcon(null);
		
		if (isSelected){
			setForeground(Color.white);
		}else{
			setForeground(Color.black);
		}
		
		if (column == 0){ // the filename column
			String type = "";
			String filename = "";
			if (value instanceof FileItem2){
				FileItem2 item = (FileItem2)value;
				type = item.getType() + "";
				filename = item.getName();
				if (item.isError()) setForeground(Color.red);
				
				// Bit 1 takes precedence over bit 2: with flags 3 the text is red and the name is
				// left undecorated.
				if ((item.getFlags() & 1) == 1){
					setForeground(Color.red);
				}else if ((item.getFlags() & 2) == 2){
					setForeground(Color.lightGray); // render marked files differently
					filename = unnamed.A.F("") + filename + unnamed.A.F("");
				}
				
			}else{
				// Parses the text the base renderer set. For "doc|a.txt" iPos is 3, giving type
				// "doc" and filename "a.txt"; a leading "|" (iPos 0) or no separator leaves both
				// empty.
				int iPos = getText().indexOf('|'); 			
				if (iPos > 0){
					type = getText().substring(0, iPos) + "";
					filename = getText().substring(iPos + 1); // 1 later (to exclude the "|")
				}
			}
			
			ImageIcon icon = IconCache.getInstance().getIcon(type);
			// Without a cached icon the text stays as the base renderer set it, including any
			// "type|" prefix.
			if (icon != null){
				setText(filename);
				setIcon(icon);
			}

		}
		return c;
	}

}
