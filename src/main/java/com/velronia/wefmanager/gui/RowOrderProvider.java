/*
 * Supplies an integer ordering position for a ServerConfig entry.
 */
package com.velronia.wefmanager.gui;

public interface RowOrderProvider {
  public int getOrder(ServerConfig cs);  
}
