/*
 * Shows files and folders in a four-column sortable table (name, size, modified date, type) and
 * accepts file lists dropped onto it. The name column holds FileItem2 objects, and the row helpers
 * read and change their integer flags and checked state in place. Size and type are read back as
 * displayed text. Each dropped file list goes to the FileDropListener given to the constructor,
 * with one call per file. The table registers itself as both drop target and drag-gesture
 * listener, so AWT invokes the DnD callbacks below, not other callers.
 */
package com.velronia.wefmanager.gui;

import com.velronia.widgets.FileDropListener;
import com.velronia.printing.SortableTable;
import com.velronia.util.BitOps;
import com.velronia.license.log.PerfLog;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.StringDecoder;

public class FileTable extends SortableTable implements
    java.awt.dnd.DropTargetListener, java.awt.dnd.DragGestureListener {

  private static final long serialVersionUID = 1L;

  public static final String nameHeader     = "File/Folder";
  public static final String sizeHeader     = "Size (bytes)";
  public static final String modifiedHeader = "Last modified on";
  public static final String typeHeader     = "Type";

  public static final int NAME_COLUMN_INDEX     = 0;
  public static final int SIZE_COLUMN_INDEX     = 1;
  public static final int MODIFIED_COLUMN_INDEX = 2;
  public static final int TYPE_COLUMN_INDEX     = 3;

  /**
   * Created during field initialization, so the table is already a drop target, with itself as
   * listener, before the constructor body runs.
   */
  protected DropTarget   dropTarget             = new DropTarget(this, this);
  protected DragSource   dragSource;

  protected FileDropListener dropHandler;

  public FileTable(FileDropListener dropTargetHandler) {
    super(new ArrayList(5));
    dragSource = DragSource.getDefaultDragSource();
    setRowHeight(getRowHeight() + 10);

    model.addColumn(nameHeader);
    model.addColumn(sizeHeader);
    model.addColumn(modifiedHeader);
    model.addColumn(typeHeader);

    int[] colWidths = { 160, 120, 120, 50, 0 };
    setColumnWidths(colWidths, false);

    setRenderer(new IconTableCellRenderer());
    installHeaderSort();

    dropHandler = dropTargetHandler;

    // Registers this table as the listener for drag gestures made on itself; dragGestureRecognized
    // receives them.
    dragSource.createDefaultDragGestureRecognizer(this,
        DnDConstants.ACTION_COPY_OR_MOVE, this);

  }

  @Override
  public void dropActionChanged(java.awt.dnd.DropTargetDragEvent arg0) {
  }

  /**
   * Returns the row's FileItem2 flags, or 0 when the name column holds anything else, including
   * null.
   */
  public int getRowFlags(int rowIndex) {

    Object val = getValueAt(rowIndex, 0);
    int flags = 0;
    if (val instanceof FileItem2) {
      flags = ((FileItem2) val).getFlags();
    }

    return flags;

  }

  /**
   * Parses the displayed size text into bytes. Null or empty text gives 0. The cell must hold a
   * String, or the cast throws ClassCastException. Text that cannot be parsed is logged and gives
   * -1.
   */
  public long getSizeBytes(int rowIndex) {
    String val = (String) getValueAt(rowIndex, SIZE_COLUMN_INDEX);
    if(val==null || val.equalsIgnoreCase(StringDecoder.decode("")) || val.equals(""))
      return 0;
    
    int p1;
    // Text with a '(' after its first character is cut to what lies between that '(' and the last
    // character. For example, '1.2 MB (1,234,567)' becomes '1,234,567' and parses to 1234567 with
    // the default-locale NumberFormat. A '(' at index 0 is left in place because the test is > 0.
    if ((p1 = val.indexOf('(')) > 0) {
      val = val.substring(p1 + 1, val.length() - 1);
    }
    long ret = -1;
    try {
      ret = NumberFormat.getInstance().parse(val).longValue();
    }
    catch (ParseException pe) {
      PerfLog.log3(PerfLog.ERROR, this, new StringBuilder(StringDecoder.decode("")).append(val).toString());
    }

    return ret;

  }

  /**
   * Sets or clears the given flag bits on the row's FileItem2 through BitOps and stores the result
   * back. Rows whose name cell is not a FileItem2 are left alone.
   */
  public void setRowFlag(int rowIndex, int flag, boolean enabled) {

    Object val = getValueAt(rowIndex, 0);
    if (val instanceof FileItem2) {
      FileItem2 fi2 = (FileItem2) val;
      int flags = fi2.getFlags();
      int i = 0;
      if (enabled)
        i = BitOps.setIntBits(flags, flag);
      else
        i = BitOps.clearIntBits(flags, flag);

      fi2.setFlags(i);

    }

  }

  /**
   * Unlike getRowFlags, this cast is unchecked, so the name cell must hold a FileItem2 or null.
   * Null rows are skipped.
   */
  public void setRowChecked(int rowIndex, boolean bool) {
    FileItem2 fi2 = (FileItem2) getValueAt(rowIndex, NAME_COLUMN_INDEX);
    if (fi2 != null) {
      fi2.setChecked(bool);
    }

  }

  @Override
  public void dragEnter(java.awt.dnd.DropTargetDragEvent event) {
    // Every drag is accepted here, whatever it carries; drop checks the data flavor and rejects
    // anything that is not a file list.
    event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
  }

  @Override
  public void dragOver(DropTargetDragEvent arg0) {
  }

  /**
   * Searches all rows for a case-insensitive name match whose flags include the value 2. A
   * same-named row without that bit does not end the search. For example, flags 3 match (3 & 2 ==
   * 2) and flags 1 do not.
   */
  public boolean isFolderNamed(String fld) {
    int rows = getRowCount();
    for (int i = 0; i < rows; i++) {
      Object val = getValueAt(i, NAME_COLUMN_INDEX);
      if (val instanceof FileItem2) {
        FileItem2 fi = (FileItem2) val;
        if (fld.equalsIgnoreCase(fi.getName())) {
          // flag bit 2 marks a folder
          if ((fi.getFlags() & 2) == 2) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Override
  public void dragGestureRecognized(DragGestureEvent arg0) {
  }

  @Override
  public void dragExit(DropTargetEvent arg0) {
  }

  /**
   * Decides from the Type column's text, which must equal 'Folder' exactly, rather than from the
   * flag bits that isFolderNamed uses.
   */
  public boolean isFolderAt(int rowIndex) {
    Object val = getValueAt(rowIndex, TYPE_COLUMN_INDEX);
    if (val != null && val.toString().equals("Folder")) {
      return true;
    }
    return false;
  }

  /**
   * Returns an empty string for an empty name cell; a value that is not a FileItem2 throws
   * ClassCastException.
   */
  public String getNameAt(int rowIndex) {
    FileItem2 fi = (FileItem2) getValueAt(rowIndex, NAME_COLUMN_INDEX);
    if (fi == null) {
      return "";
    }
    return fi.getName();
  }

  @Override
  public void drop(DropTargetDropEvent dtde) {
    try {
      Transferable tr = dtde.getTransferable();
      if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

        java.util.List fileList = (java.util.List) tr.getTransferData(DataFlavor.javaFileListFlavor);

        Iterator iterator = fileList.iterator();
        // Each file is passed with the list size and a 1-based position. Three dropped files
        // produce the calls (first, 3, 1), (second, 3, 2) and (third, 3, 3).
        int i = 1;
        while (iterator.hasNext()) {
          dropHandler.onFilesDropped(this, (File) iterator.next(), fileList
              .size(),i++);
        }

        // Completion is reported only after the handler has received every file.
        dtde.getDropTargetContext().dropComplete(true);

      }
      else {
        dtde.rejectDrop();
      }
    }
    catch (IOException io) {
      // An IOException or UnsupportedFlavorException while reading the list prints its stack trace
      // and rejects the drop.
      io.printStackTrace();
      dtde.rejectDrop();
    }
    catch (UnsupportedFlavorException ufe) {
      ufe.printStackTrace();
      dtde.rejectDrop();
    }

  }

}
