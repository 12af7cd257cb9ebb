/*
 * Shows rows of cell values in a JTable whose DefaultTableModel is built on the same row and
 * column-name Vectors this class keeps as fields, so sorting and clearing work on the model's data
 * in place. The constructor runs initColumns; extra behavior is switched on afterwards by calling
 * stopEditingOnFocusLost, installHeaderSort, enableDoubleClickAction or setAddRowOnEdit. After
 * installHeaderSort, a double click on a header reorders the rows through columnComparator and
 * compareValues, then relabels the headers through markSortedHeader. The copy methods and
 * exportText turn cell values into text, and every copy goes to the system clipboard through
 * copyToClipboard.
 */
package com.velronia.printing;

import com.velronia.util.FileUtils2;
import static com.velronia.util.FileUtils2.LN;

import com.velronia.widgets.table.HighlightRenderer;
import com.velronia.license.log.PerfLog;
import unnamed.StringDecoder;

import java.awt.Color;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/*
 * This is a table with sorting capability. 
 */
public class SortableTable extends JTable
{
	
	protected boolean sorted;
	protected HashSet seenValues;
	protected Color headerColor;
	protected HighlightRenderer renderer;
	/**
	 * Used only when getCellRenderer has to create the renderer itself.
	 */
	protected Color highlightColor = new Color( 221,221,255);
	protected boolean highlightRows;
	protected Vector columnNames;
	protected Color background = Color.WHITE;
	/**
	 * Holds one Vector per row and is the data Vector the model was built on, so changing it
	 * changes what the table shows.
	 */
	protected Vector rows;
	
	protected DefaultTableModel model;
	protected boolean addRowOnEdit;	
	
	// ctor
	protected SortableTable()
	{
		// A null list leaves the table with an empty model and no columns.
		this( null);	
	}
		
	/**
	 * ctor
	 */
	protected SortableTable( ArrayList columnNames)	
	{
		headerColor = new Color( 170,170,225);	 
		addRowOnEdit = false;
		renderer = null;
		highlightRows = true;
		sorted = false;
		clickListener = null;	
		// Runs after the other fields are set; it creates the model and any columns.
		initColumns( columnNames);
	}

	// set renderer
	protected void setRenderer( HighlightRenderer r)
	{
		this.renderer = r;		
	}
	
	/**
	 * Stop editing when the focus is lost
	 */
	public void stopEditingOnFocusLost()
	{
		this.addFocusListener( new FocusListener()
		{
			public void focusGained(FocusEvent arg0) 
			{
			}

			public void focusLost(FocusEvent arg0) 
			{
				// Focus can be lost while no cell is being edited, and then there is no editor to
				// stop.
				if( getCellEditor() != null)
				{
					getCellEditor().stopCellEditing();
				}
			}			
		});
	}
	
	/**
	 * Creates an empty model and adds the given columns to it.
	 */
	protected void initColumns( ArrayList columnNames)
	{
		// New Vectors are made first so that the model created below is built on them and shares
		// them with the fields.
		rows = new Vector();
		this.columnNames = new Vector();
		
		this.seenValues = new HashSet( 11);
		
		model = new DefaultTableModel( rows, this.columnNames);
		setModel( model);
		
		// The return comes after setModel, so a null list still leaves the table with a working
		// empty model.
		if( columnNames == null) { return; }
		
		int i = 0;
		while( i < columnNames.size())
		{
			// Each name is cast to String, so a list element that is not a String throws
			// ClassCastException here.
			model.addColumn( (String)columnNames.get( i++));			
		}
	}
	public void addEmptyRow()
	{		
		// The array has one slot per column and every slot is null, so the new row starts with
		// empty cells.
		String[] emptyValues = new String[ getColumnCount()];
		model.addRow( emptyValues);
	}
	
	
    /**
     * @see javax.swing.JTable#isCellEditable(int,int)
     */
	public boolean isCellEditable(int row, int column)
	{
		// Returns false for every cell; subclasses override this to allow editing.
		return false;
	}

	// double click callback
	protected TableRowListener clickListener;
	
	public void clearRows()
	{
		// Empties the model's row data in place; invalidate marks the component for a new layout.
		rows.clear();
		this.invalidate();
	}
	
	public String[][] getData()
	{
		// The array's size comes from the table's counts, while the loops fill it from the row
		// Vectors, for example 2 rows of 3 values give data[2][3].
		String[][] data = new String[ this.getRowCount()][ this.getColumnCount()];
		
		for( int i = 0; i < rows.size(); i++)
		{
			Vector row = (Vector)rows.get( i);
			for( int j = 0; j < row.size(); j++)
			{
				data[ i][j] = row.get( j).toString();
			}
		}
		return data;
	}
	
	/**
	 * When editing stops on the last row, a new empty row is appended
	 * and selected.
	 */
	public void editingStopped( ChangeEvent e)
	{
		// The super call comes first so the edited value is stored before a row may be added.
		super.editingStopped( e);
		
		if( addRowOnEdit == false)
		{
			return;
		}
		
		int r = getSelectedRow();
		// Example: with 5 rows, finishing an edit in row 4 adds row 5 and selects it, so entry
		// goes on in a new line.
		if( r == getRowCount() - 1)
		{
			addEmptyRow();
			setRowSelectionInterval( r + 1, r + 1);
		}		
	}

	
	
	public void setAddRowOnEdit( boolean b)
	{
		this.addRowOnEdit = b;
	}
	
	/**
	 * Sets preferred widths column by column and stops at whichever runs out first, the columns or
	 * the array.
	 */
	protected void setColumnWidths( int[] colWidths, boolean insetsRemoved)
	{		
		TableColumn col = null;
		for( int i = 0; i < getColumnModel().getColumnCount(); i++)
		{			
			if( i >= colWidths.length)
			{
				return;
			}
			
			col = getColumnModel().getColumn( i);
			
			if( insetsRemoved)
			{
				// The widths are taken as percentages of the current table width. The
				// multiplication comes before the integer division, so 25 with a width of 800
				// gives 200, where 25 / 100 alone would give 0.
				col.setPreferredWidth( this.getWidth() * colWidths[ i] / 100);
			}
			else
			{
				col.setPreferredWidth( colWidths[ i]);
			}
		}
	}
	
	public final String emptyValue = "";
	/**
	 * Appended to the header label of the sorted column in markSortedHeader.
	 */
	public final String blankText = "";
	
	/**
	 * Returns the shared highlight renderer while row highlighting is on.
	 * 
	 * @see javax.swing.JTable#getCellRenderer(int, int)
	 */
	public TableCellRenderer getCellRenderer(int row, int column)
	{
		// A renderer given through setRenderer is kept, since a new one is built only when none
		// exists. The same instance then serves every cell.
		if( highlightRows)
		{
			if( renderer == null){
				renderer = new HighlightRenderer( highlightColor, Color.WHITE, headerColor);
			}
			return renderer;
		}
		return super.getCellRenderer( row, column);
	}
	
	/**
	 * Rows are Vectors, so two rows are compared by the element at the given model column. Plain
	 * Strings are compared directly, and any other pair counts as equal.
	 */
	protected Comparator columnComparator( final int column)
	{
		Comparator comp = new Comparator()
		{
			public int compare(Object arg1, Object arg2) 
			{
				if( (arg1 instanceof Vector) == false)
				{
					if( arg1 instanceof String && arg2 instanceof String)
					{
						return ((String)arg1).compareTo( (String)arg2);
					}
					// A result of 0 lets Arrays.sort, which is stable for objects, keep such
					// elements in their current order.
					return 0;
				}
				
				Object v1 = ((Vector) arg1).get( column); 
				Object v2 = ((Vector) arg2).get( column);
				
				return compareValues( v1, v2, column);
			}						
		};
		return comp;
	}
	
	/**
	 * Nulls sort after values: comparing null with "a" returns 1, so null cells end up last.
	 * Values that are not Strings throw ClassCastException, which is logged, and the pair then
	 * counts as equal.
	 */
	protected int compareValues( Object o1, Object o2, final int column)
	{
		try
		{
			if( o1 == null && o2 == null)
			{
				return 0;
			}
			else if( o1 == null) { return 1; }
			else if( o2 == null) { return -1; }
									
			return ((String) o1).compareTo( (String) o2 );
		}
		catch( ClassCastException ce)
		{
			PerfLog.log3( PerfLog.ERROR, this, StringDecoder.decode( ""));
		}
		return 0;
	}
	
	/****************************************************************************
	 * This class provides table sorting capability when the string	
	 *          columns in the table header are clicked 
	 */	
	
	public void copySelectedRow()
	{
		int r = getSelectedRow();
		// Only the first selected row is copied; nothing happens when no row is selected.
		if( r < 0) { return; }
		
		StringBuffer sb = new StringBuffer( 32000);
		Object o = null;
		
		for( int i = 0; i < getColumnCount(); i++)
		{
			o = getValueAt( r, i);
			if( o != null)
			{
				// Each non-null value is followed by the separator, and null cells add nothing, so
				// later values move one place left.
				sb.append( o).append( StringDecoder.decode( ""));
			}
		}
		
		copyToClipboard( sb.toString());		
	}
	
	public void copySelectedColumn()
	{
		int c = getSelectedColumn();
		if( c < 0) { return; }
		
		StringBuffer sb = new StringBuffer( 32000);
		Object o = null;
		
		for( int i = 0; i < getRowCount(); i++)
		{
			o = getValueAt( i, c);
			if( o != null)
			{
				// Each value goes on its own line, including a line break after the last one.
				sb.append( o).append( LN);
			}
		}
		
		copyToClipboard( sb.toString());
	}
	
	public void copyAllToClipboard()
	{			
		StringBuffer sb = new StringBuffer( 32000);
		int colsCount = getColumnCount();
		
		int i = 0;
		while( i < colsCount)
		{
			// Stops at the number of stored names, so getColumnCount never pushes get past the end
			// of columnNames.
			if( columnNames.size() <= i)
			{
				break;
			}
			
			sb.append( columnNames.get( i));
			if( i < colsCount - 1) // separator, except after the last column
			{
				sb.append( StringDecoder.decode( ""));
			}
			i++;
		}
		
		sb.append( LN);
		
		Object o = null;
		for( int r = 0; r < this.getRowCount(); r++)
		{
			for( int c = 0; c < getColumnCount(); c++)
			{
				o = getValueAt( r, c);
				// An empty cell adds no text, but the separator after it is still written, so the
				// columns stay lined up.
				if( o == null)
				{
					sb.append( "");
				}
				else
				{
					sb.append( o.toString());
				}
				if( c < colsCount - 1) // separator, except after the last column
				{
					sb.append( StringDecoder.decode( ""));
				}
			}
			sb.append( LN);
		}
		
		copyToClipboard( sb.toString());
	}
	
	
	public void copySelectedCell()
	{
		int r = getSelectedRow();
		int c = getSelectedColumn();
		// Needs both a selected row and a selected column.
		if( r < 0 || c < 0) { return; }
		Object o = getValueAt( r, c);
		
		if( o == null) { return; }
		
		copyToClipboard( o.toString());
	}
	
	protected void copyToClipboard( String s)
	{
		StringSelection ss = new StringSelection( s);
	    Clipboard clipboard = getToolkit().getSystemClipboard();
	    // The null owner means this table is not notified when other content replaces the
	    // clipboard.
	    clipboard.setContents( ss, null);
	}
	
	public void setRendererHighlight( int col, boolean b)
	{
		// Does nothing before a renderer exists; one is created on the first getCellRenderer call
		// while highlighting is on.
		if( renderer != null)
		{
			renderer.setRowMarked(col, b);
		}
	}
	
	protected void installHeaderSort()
	{
		MouseAdapter tableMouseListener = new MouseAdapter() 
		{
			public void mouseClicked(MouseEvent event)
			{
				// sort by the clicked column on double click
				TableColumnModel tcm = getColumnModel();
				// Returns -1 when the click lies to the right of the last column; that case is
				// rejected below.
				int viewColumn = tcm.getColumnIndexAtX( event.getX());
				int tableColumn = convertColumnIndexToModel( viewColumn);
				
				if( viewColumn <= -1)
				{
					return;
				}			
				
				// Only an exact double click sorts; single and triple clicks are ignored.
				if( event.getClickCount() != 2)
				{
					return;
				}
				
				if( tableColumn != -1) 
				{
					int shiftPressed = event.getModifiers() & InputEvent.SHIFT_MASK;
					boolean ascending = (shiftPressed == 0);
					// The rows are sorted in compareValues order, with null cells last.
					sortByColumn( tableColumn);
				}
			}
		};
		getTableHeader().addMouseListener( tableMouseListener);
	}
	
	protected void sortByColumn( int column)
	{
		// The rows are copied to an array, sorted there, and then put back into the same Vector so
		// the model sees the new order. The sort is stable, so rows with equal keys keep their
		// relative order.
		Object[] data = rows.toArray();
		Arrays.sort( data, this.columnComparator( column));
		
		rows.clear();
		rows.addAll( Arrays.asList( data));
		
		this.markSortedHeader( column);
		// Installs the UI delegate again, which redraws the table with the new row order.
		this.updateUI();
	}
	
	protected void markSortedHeader( final int tableColumn)
	{
		// Every header is first set back to the model's column name, so only one header carries
		// the marker at any time.
		String s = null;
		String t = null;
		for( int i = 0; i < this.getColumnCount(); i++)
		{
			t = model.getColumnName( i);
			if( i == tableColumn)
			{
				s = t + "";
				getColumnModel().getColumn( i).setHeaderValue( s + blankText);
			}
			else
			{
				getColumnModel().getColumn( i).setHeaderValue( t);
			}
		}
	}
	
	/**
	 * Returns the table contents as formatted text, optionally with a
	 * header row of column names.
	 * 
	 * @return the formatted table text
	 */
	public String exportText( boolean exportColumnNames)
	{		
		// The text is built from decoded fragments: one opening part, an optional block with one
		// line per column name, and then one block per row.
		StringBuffer sb = new StringBuffer( 4095);
		
		sb.append( StringDecoder.decode( "")).append( LN);			
		
		int rows = this.getRowCount();
		int cols = this.getColumnCount();
		
		if( exportColumnNames)
		{			 
			sb.append( StringDecoder.decode( ""));			
			int i = 0;
			while( i < cols)
			{				 
				sb.append( StringDecoder.decode( "")).append( this.getColumnName( i)).append( StringDecoder.decode( "")).append( LN);
				i++;
			}
			 
			sb.append( StringDecoder.decode( ""));
		}
		
		Object o = null;
		Color color = null;
		String style = null;
		for( int j = 0; j < rows; j++)
		{
			// Rows alternate between two openings: rows 0, 2, 4 use the first and rows 1, 3 use
			// the second.
			if( j % 2 == 0)
			{
				sb.append( LN).append( StringDecoder.decode( ""));
			}
			else
			{
				sb.append( LN).append( StringDecoder.decode( ""));
			}
			
			for( int i = 0; i < cols; i++)
			{
				o = this.getValueAt( j, i);				
				// Color cells are written as a fragment around FileUtils2.colorToString, not as
				// the cell's own text.
				if( o instanceof Color)
				{
					color = (Color) o;
					style = StringDecoder.decode( "") + FileUtils2.colorToString( color) + StringDecoder.decode( "");
					sb.append( style);
				}
				else
				{
					// A null value is written as the text "null" by StringBuffer.append(Object).
					sb.append( StringDecoder.decode( "")).append( this.getValueAt( j, i)).append( StringDecoder.decode( ""));
				}				
			}
			sb.append( LN).append( StringDecoder.decode( ""));
		}
		sb.append( StringDecoder.decode( ""));
		
		return sb.toString();
	}
	
	public void enableDoubleClickAction()
	{
		this.addMouseListener( new MouseAdapter()
		{
			public void mousePressed(MouseEvent e) 
			{
				// Only the second press of a double click reaches the listener.
				int numClicks = e.getClickCount();
				if( numClicks == 2)
				{
				  // get row and column of the cell in which the mouse was pressed
				  Point pt = e.getPoint();
				  // A press below the last row or beside the last column gives -1, which is passed
				  // on as it is.
				  int rowNum = rowAtPoint( pt);
				  int colNum = columnAtPoint( pt);
				  
				  fireCellDoubleClick( rowNum, colNum);
				}
			} 
		});
	}
	
	protected void fireCellDoubleClick( int row, int col)
	{
		if( clickListener != null)
		{
			// The table, row and column are handed to the listener's onRowMeasured method.
			clickListener.onRowMeasured( this, row, col);
		}
	}
	
	/**
	 * Returns true when every cell is null or a zero-length String; a table with no columns also
	 * gives true.
	 */
	public boolean isRowEmpty( int row)
	{
		String s = null;
		for( int i = 0; i < this.getColumnCount(); i++)
		{
			try
			{
				s = (String)this.getValueAt( row, i);
				if( s == null || s.length() <= 0) // empty cell
				{
					continue;
				}
				else
				{
					return false;
				}
			}
			catch( ClassCastException ce) // a non-string value counts as content
			{
				// The failed cast means the cell holds a non-String value, so the row counts as
				// filled.
				return false;
			}
		}
		return true;
	}
	
}
