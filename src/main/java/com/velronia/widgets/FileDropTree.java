/*
 * A JTree that is its own drop target: it takes drops of platform file lists and passes each file
 * to a single FileDropListener. The DropTarget field registers the tree as both the component and
 * the listener, so drag-and-drop events over the tree reach the methods below. The drop method
 * reads the file list and calls the listener once per file, with the list size and a 1-based
 * position. It then reports success. Drags that carry any other kind of data are rejected.
 */
package com.velronia.widgets;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class FileDropTree extends JTree implements DropTargetListener, DragGestureListener
{
   FileDropListener listener;

   /**
    * Passing this as both the component and the listener routes every drag-and-drop event over the
    * tree to this class.
    */
   DropTarget dropTarget = new DropTarget(this, this);
   DragSource dragSource = DragSource.getDefaultDragSource();

   public FileDropTree(TreeModel treeModel, FileDropListener listener)
   {
      super (treeModel);
      this.listener = listener;

      dragSource.createDefaultDragGestureRecognizer(
            this,
            DnDConstants.ACTION_COPY_OR_MOVE,
            this);
   }

   @Override
   public void dragGestureRecognized(DragGestureEvent dragGestureEvent)
   {
   }

   @Override
   public void dragEnter(DropTargetDragEvent dropTargetDragEvent)
   {
      // Accepting copy-or-move when the drag enters shows the drop as allowed; the data flavor is
      // not checked until drop.
      dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
   }

   @Override
   public void dragOver(DropTargetDragEvent dropTargetDragEvent)
   {
   }

   @Override
   public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent)
   {
   }

   @Override
   public void dragExit(DropTargetEvent dropTargetEvent)
   {
   }

   @Override
   public void drop(DropTargetDropEvent dropTargetDropEvent)
   {
      try {
         Transferable tr = dropTargetDropEvent.getTransferable();

         // Only the platform file-list flavor is handled; any other drop is rejected and the
         // listener is never called.
         if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
         {
            // The drop has to be accepted before getTransferData is called, or the data may not be
            // readable.
            dropTargetDropEvent.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

            @SuppressWarnings("unchecked")
            List<File> fileList = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
            Iterator<File> iterator = fileList.iterator();

            // Positions start at 1. With three files, the listener gets (file, 3, 1), then (file,
            // 3, 2), then (file, 3, 3).
            int index = 1;
            while (iterator.hasNext())
            {
               File file = iterator.next();
               listener.onFilesDropped(this, file, fileList.size(), index++);
            }
            // Success is reported only after every callback has returned. An unchecked exception
            // thrown by the listener skips this line and propagates out of drop.
            dropTargetDropEvent.getDropTargetContext().dropComplete(true);
         }
         else
            dropTargetDropEvent.rejectDrop();
      }
      catch (IOException ex)
      {
         // The file list fails to read before any listener call, so rejecting the drop here leaves
         // the listener untouched.
         ex.printStackTrace();
         dropTargetDropEvent.rejectDrop();
      }
      catch (UnsupportedFlavorException ufe)
      {
         ufe.printStackTrace();
         dropTargetDropEvent.rejectDrop();
      }
   }

}
