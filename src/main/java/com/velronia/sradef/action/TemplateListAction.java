/*
 * Lists the files in a folder named by a request parameter. The parameter is resolved to a disk
 * path by FileUploadAction.resolveFolder with true. Each direct child is wrapped in a
 * MediaFileInfo whose note is the resolveFolder result with false plus the file name. The list and
 * folder name are then set as attributes before forwarding.
 */
package com.velronia.sradef.action;

import com.velronia.sradef.api.StaticResourceNames;
import com.velronia.sradef.auth.BaseServlet;
import com.velronia.sradef.model.MediaFileInfo;

import unnamed.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TemplateListAction extends BaseServlet implements StaticResourceNames {

	@Override
	public boolean process () {

		String themeFolder = request.getParameter( StringDecoder.decode(""));
		if ( themeFolder == null ) { 
			forwardError( StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}

		String fullThemeFolderName = new FileUploadAction().resolveFolder( themeFolder, true, request );
		
		List files = new ArrayList(10);
		File folder = new File ( fullThemeFolderName );
		if ( !folder.exists() ) {
			forwardError( StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		// File.listFiles gives no guaranteed order, so entries appear in whatever order the file
		// system returns.
		File [] children = folder.listFiles();
		for ( int i = 0; i < children.length; i++ ) {
			
			File f = children[ i ];
			MediaFileInfo mfi = new MediaFileInfo( f.getAbsolutePath());

			mfi.setNote( new FileUploadAction().resolveFolder( themeFolder, false, request) + f.getName());
			
			files.add( mfi );
		}
		
		request.setAttribute( StringDecoder.decode(""), files );
		request.setAttribute( StringDecoder.decode(""), themeFolder );
		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("") );
		
		forward( StringDecoder.decode("") );
		
		return true;
	}	
}
