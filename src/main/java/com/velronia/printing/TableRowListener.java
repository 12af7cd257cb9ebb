/*
 * Declares one callback that receives a JTable with column and row indexes.
 */
package com.velronia.printing;

import javax.swing.JTable;

public interface TableRowListener {
	public void onRowMeasured(JTable table, int colIndex, int rowIndex);
}
