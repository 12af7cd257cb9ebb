package com.velronia.sradef.action;

import com.velronia.util.FileUtils2;

import unnamed.StringDecoder;

import java.io.File;

public class TemplateImageAction extends TemplateFileAction {

	@Override
	public boolean process() {

		String imageType = request.getParameter( StringDecoder.decode("") );
		String name = request.getParameter( StringDecoder.decode("") );

		File theFile = null;
		
		if ( imageType == null || imageType.trim().length() == 0) {
			/*
			 * If the image type is not specified
			 */			
			forwardError( StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
			
		} else if ( name == null || name.trim().length() == 0) {
			/*
			 * If the name is not specified
			 */			
			forwardError( StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
			
		} else if ( imageType.equals( StringDecoder.decode("")) ) { // If we are looking for the thumbnail
			
			theFile = new File( "templates" + FileUtils2.SEPARATOR + name + FileUtils2.SEPARATOR + "TemplateImageTB.jpg" );
			
		} else if ( imageType.equals( StringDecoder.decode("")) ) { // If we are looking for default theme image

			theFile = new File( "templates" + FileUtils2.SEPARATOR + name + FileUtils2.SEPARATOR + "TemplateImage.jpg" );
			
		} else if ( imageType.equals( StringDecoder.decode("")) ) { // If we are looking for theme image we'll need to know theme name
			
			// Get the theme name
			String theme = request.getParameter( StringDecoder.decode("") );
			
			if ( theme == null || theme.trim().length() == 0 ) {
				/*
				 * If the theme name is not specified
				 */			
				forwardError( StringDecoder.decode(""), StringDecoder.decode(""));
				return true;				
			}
						
			theFile = new File( "templates" + FileUtils2.SEPARATOR + theme + FileUtils2.SEPARATOR + "resources/" + name );
			
		} else {
			/*
			 * If unrecognized image type
			 */
			forwardError( StringDecoder.decode(""), StringDecoder.decode(""));
			return true;			
		}
		
		/*
		 * Send the file, if it lies in the templates folder
		 */
		if ( !FileUtils2.isInside( new File( "templates" ), theFile ) ) {
			sendNotFound();
			return true;
		}
		sendFileDefault( theFile, false);
		
		return true;
	}

}
