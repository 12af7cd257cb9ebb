/*
 * Serializable result of searchFiles holding a message, the query, a count and an array of
 * FileDetails; count is stored apart from the array, so nothing here keeps it equal to
 * items.length.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class SearchResult2 implements Serializable {

   private String message;
   private String query;
   private int count;
   private FileDetails[] items;

   public void setMessage(String message) {
      this.message = message;
   }

   public void setItems(FileDetails[] items) {
      this.items = items;
   }

   public String getMessage() {
      return message;
   }

   public void setCount(int count) {
      this.count = count;
   }

   public String getQuery() {
      return query;
   }

   public int getCount() {
      return count;
   }

   public void setQuery(String query) {
      this.query = query;
   }

   public FileDetails[] getItems() {
      return items;
   }
}
