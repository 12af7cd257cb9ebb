package com.velronia.wefmanager.gui;

import com.velronia.license.log.PerfLog;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import unnamed.StringDecoder;

/**
 * 
 * Tree cell renderer that sets a cached icon on every node.
 * 
 */
public class IconTreeCellRenderer extends DefaultTreeCellRenderer {

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value,
      boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

    super
        .getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    String filename = StringDecoder.decode("");
    ImageIcon ii    = IconCache.getInstance().getIcon(filename);
    if (ii != null) {
      setIcon(ii);
    }
    else {
      PerfLog.log3(PerfLog.ERROR, this,
          StringDecoder.decode(""));
    }

    return this;
  }

  /**
   * Loads the image from the URL into the icon cache
   * 
   * @param urlString
   *          URL string containing the icon location
   */

  private void preloadIcon(String urlString) {
    try {
      URL u1 = new URL(urlString);
      IconCache.getInstance().preload(u1);

    }
    catch (MalformedURLException e) {
      PerfLog.log3(PerfLog.ERROR, this, e.getMessage());
    }
    catch (Exception ee) {
      PerfLog.log3(PerfLog.ERROR, this, ee.getMessage());
    }
  }

  /**
   * Constructor that preloads the icon image from the URL
   * 
   * @param folderImageURL
   *          URL string from which the icon image can be loaded
   */
  public IconTreeCellRenderer(String folderImageURL) {
    preloadIcon(folderImageURL);
  }

}
