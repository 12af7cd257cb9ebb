package com.velronia.wefmanager.cache;

import com.velronia.util.FileRotator;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.FilenameFilter;

import unnamed.StringDecoder;

/**
 * Lists files in the data directory by their name endings
 */
public class LogFileLister extends FileRotator {

	@Override
	protected FilenameFilter getFileFilter() {
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.endsWith(StringDecoder.decode(""))) {
					return true;
				} else if (name.endsWith(StringDecoder.decode(""))) {
					return true;
				} else if (name.endsWith(StringDecoder.decode(""))) {
					return true;
				} else if (name.endsWith(StringDecoder.decode(""))) {
					return true;
				} else if (name.endsWith(StringDecoder.decode(""))) {
					return true;
				} else {
					return false;
				}
			}
		};
		return filter;
	}

	@Override
	protected File getBaseDir() {
		return new File(AppConfig.getInstance().getDataDir());
	}
}
