package com.velronia.wefmanager.servlets;

import com.velronia.util.FileUtils2;
import com.velronia.sradef.model.RequestState;
import com.velronia.sradef.auth.PageDispatcher;

import unnamed.StringDecoder;

/**
 * Registers the servlets of this package with the page dispatcher.
 * 
 */
public class ServletRegistrar {

	
	public void registerServlets() {
		RequestState	req = null;
		
		req = new RequestState();
		req.setName	 ( FileUtils2.translate(StringDecoder.decode(""))  );
		req.setCount ( 0 );
		req.setCaption( new  FileBrowser().getClass().getName() );
		PageDispatcher.getInstance().register( req );
		
		req = new RequestState();
		req.setName	 (FileUtils2.translate(StringDecoder.decode("")));
		req.setCount ( 0 );
		req.setCaption( new ServiceCommand().getClass().getName() );
		PageDispatcher.getInstance().register( req );
		
		req = new RequestState();
		req.setName	 ( FileUtils2.translate(StringDecoder.decode(""))  );
		req.setCount ( 0 );
		req.setCaption( new ServerControl().getClass().getName() );
		PageDispatcher.getInstance().register( req );
		
		req = new RequestState();
		req.setName	 ( FileUtils2.translate(StringDecoder.decode("")) );
		req.setCount ( 0 );
		req.setCaption( new FileImporter().getClass().getName() );
		PageDispatcher.getInstance().register( req );
		
		
		req = new RequestState();
		req.setName	 ( StringDecoder.decode("") );
		req.setCount ( 0 );
		req.setCaption( new StatusReporter().getClass().getName() );
		PageDispatcher.getInstance().register( req );
		
		req = new RequestState();
		req.setName	 ( FileUtils2.translate(StringDecoder.decode("")) );		
		req.setCount ( 0 );
		req.setCaption( new FileOperation().getClass().getName() );
		PageDispatcher.getInstance().register( req );

		// For Accelerated File Transfer Protocol
		req = new RequestState();
		req.setName	 ( StringDecoder.decode("") );		
		req.setCount ( 0 );
		req.setCaption( new AcceleratedProtocolServlet().getClass().getName() );
		PageDispatcher.getInstance().register( req );
	}

}
