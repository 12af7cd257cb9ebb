/*
 * Holds a storage location in public fields. resolveBase sets resolvedPath from basePath, relative
 * to a root found in ItemRegistry, so basePath and rootType must be set first. getFullPath joins
 * resolvedPath with subPath and normalizes the result.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils2;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.catalog.TrackedItem;

import java.io.File;
import java.util.Iterator;

public class StoragePath
{
	public int mode;
	public int level;
	public String rootType;
	public String basePath;
	public String resolvedPath;
	public String subPath;
	
	public String getFullPath()
	{
		// Null parts become empty strings, and the separator is added only when both parts are
		// non-empty; for example "docs" and "a.txt" join as docs, separator, a.txt before
		// normalizing.
		if ( resolvedPath == null)
			resolvedPath = "";
		
		if ( subPath == null)
			subPath = "";
			
		String path;
		if (resolvedPath.isEmpty())
			path = subPath;
		else if (subPath.isEmpty())
			path = resolvedPath;
		else
			path = resolvedPath + FileUtils2.PATH_SEPARATOR + subPath;
		return FileUtils2.normalizePath( path, false);
	}
	
	public void resolveBase()
	{
		resolvedPath = basePath;

		if ( rootType.equals( "Home") || rootType.equals( "SYNAMAN_USER_HOME"))
		{
			// Remove the root home folder
			for ( Iterator iter = ItemRegistry.getInstance().getFolders().iterator(); iter.hasNext();)
			{
				CacheFolder folder = (CacheFolder) iter.next();
				String folderName = folder.getDir();
				
				if ( folderName!=null && folderName.trim().length()>0)
				{
					if ( basePath.startsWith( folder.getDir()))
					{
						// The first cached folder whose directory is a prefix of basePath is cut
						// off; for example base /home/u/docs with folder /home/u leaves /docs.
						// With no match, resolvedPath stays basePath.
						resolvedPath = basePath.substring( folderName.length());
						break;
					}
				}
			}
		}
		else
		{
			// For other root types the tracked item computes the relative path; an unknown root
			// type leaves basePath unchanged.
			TrackedItem item = ItemRegistry.getInstance().findItem( rootType);
			
			if ( item != null)
			{
				resolvedPath = item.relativePath( new File( basePath));
			}
		}
	}
}
