/*
 * Resolves files for remote transfer requests after checking the caller's login. findFile and
 * resolveFile follow one path: lookupMount checks the credentials and returns the user's folder,
 * TrackedItem splits the path into an item path and a suffix, and the folder must grant read
 * access for findFile or download access for resolveFile. The suffix is then placed under the
 * item's root and refused by isWithin if it leaves that root. resolveFile also copies files of
 * recursive items into the temp directory, and makeFile only logs an error and returns null.
 */
package com.velronia.wefmanager.remote;

import com.velronia.cache.FileResolver;
import com.velronia.util.AppContext;
import com.velronia.license.log.PerfLog;
import com.velronia.sradef.config.UserManager;
import com.velronia.sradef.resource.AccessMode;
import com.velronia.wefmanager.catalog.CacheFolder;
import com.velronia.wefmanager.catalog.ItemRegistry;
import com.velronia.wefmanager.catalog.TrackedItem;
import com.velronia.wefmanager.web.RequestHandler;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class RemoteFileResolver implements FileResolver {


  /**
   * Returns null when checkLogin gives a level of zero or less. Otherwise it returns the registry
   * folder looked up by the same identity.
   */
  private CacheFolder lookupMount( String identity, String password ) {
    
    int userLevel;
    
    if ( ( userLevel = UserManager.getInstance().checkLogin( identity, password, (HttpServletRequest) null ) ) <= 0 )
      return null;
    
    return ItemRegistry.getInstance().findFolder( identity );
    
  }


  /**
   * Canonical paths resolve ".." segments and symbolic links before the prefix test. The appended
   * separator stops base "/data/a" from accepting "/data/ab/x". Any IOException counts as outside.
   */
  private static boolean isWithin( File base, File file ) {
    try {
      String basePath = base.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
      return filePath.equals( basePath ) || filePath.startsWith( prefix );
    } catch ( IOException e ) {
      return false;
    }
  }


  @Override
  public File findFile( String identity, String password, String path ) {
    CacheFolder folder;
    
    if ( ( folder = lookupMount( identity , password ) ) == null )
      return null;

    // Now find the item requested
    
     String innerPath = TrackedItem.stripSuffix( path );
     TrackedItem tm;
     // hasPermission is checked first, and findItem runs only when read access is granted.
     if( folder.hasPermission( innerPath,  AccessMode.READ ) && (tm = ItemRegistry.getInstance().findItem( innerPath, folder ) )!= null  ){
      // The user has permission to read the file; build it under the item's root

      String remainder = TrackedItem.extractSuffix( path );
      File file = null;
      file = new File( tm.getRootPath(), remainder);
      // Example: root "/data/a" with remainder "../b" canonicalises to "/data/b", which lacks the
      // prefix "/data/a/", so the result is null.
      if ( !isWithin( new File( tm.getRootPath(), "" ), file ) )
        return null;
      return file;
    }
    else 
     return null;
     
  }


  @Override
  public File makeFile( int fileID, long lastModified, String remark ) {
    PerfLog.log3(PerfLog.ERROR, this, unnamed.A.F("") );
    return null;
  }


  @Override
  public File resolveFile( String identity, String password, String path ) {

    CacheFolder folder;
    
    if ( ( folder = lookupMount( identity , password ) ) == null )
      return null;

    String serverInnerPath = TrackedItem.stripSuffix( path );

    TrackedItem item;
    
    if( folder.hasPermission( serverInnerPath,  AccessMode.DOWNLOAD ) && ( item = ItemRegistry.getInstance().findItem( serverInnerPath, folder )) != null ){
      // The user has permission to download the file; build it under the item's root

      String remainder = TrackedItem.extractSuffix( path );
      File file = new File( item.getRootPath(), remainder);
      if ( !isWithin( new File( item.getRootPath(), "" ), file ) )
        return null;
      // A missing file is logged with the path and identity and then falls through to null.
      if( file.exists() ){
        if( item.isRecursive() ){

          // For recursive items the file is copied through a new RequestHandler into the temp
          // directory under its own name, and that copy is returned. deleteOnExit removes it only
          // when the JVM exits.
          File tempDir = AppContext.getInstance().getTempDir();
          File tempFile = new File( tempDir, file.getName() );
          RequestHandler handler = new RequestHandler();
          handler.copyFile( serverInnerPath, file, tempFile );
          tempFile.deleteOnExit();
          return tempFile;
        }
        else
          return file; 
      }
      else
        PerfLog.log3(PerfLog.ERROR, this,
                unnamed.A.F("") + path + 
                unnamed.A.F("") + identity
            + unnamed.A.F("") );
    }

    return null;
    
  }

}
