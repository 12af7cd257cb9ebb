/*
 * GWT ClientBundle whose INSTANCE is generated at compile time by GWT.create, exposing two GIF
 * images whose source paths resolve relative to this package.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface ImageBundle extends ClientBundle {
   public static final ImageBundle INSTANCE = GWT.create(ImageBundle.class);
   
   @Source("searchResults.gif")
   public ImageResource getSearchResultsIcon();
   
   @Source("folder.gif")
   public ImageResource getFolderIcon();

}
