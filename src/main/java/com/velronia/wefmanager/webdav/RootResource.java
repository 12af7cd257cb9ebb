package com.velronia.wefmanager.webdav;

import com.velronia.common.audit.ResourceRootBase;
import com.velronia.common.util.log.FileLogTarget;
import com.velronia.common.util.log.LogTarget;

import java.io.File;

/**
 * Resource root backed by a folder taken from a system property, with a file log store inside it.
 */
public class RootResource extends ResourceRootBase {

	File rootDir = new File(System.getProperty("", unnamed.A.F("")));
	
	FileLogTarget rootStore = new FileLogTarget(rootDir, unnamed.A.F(""), null);

	public File getRootDir() {
		return rootDir;
	}

	@Override
	public String getName() {
		return unnamed.A.F("");
	}

	@Override
	protected LogTarget getStore() {
		return rootStore;
	}
	

}
