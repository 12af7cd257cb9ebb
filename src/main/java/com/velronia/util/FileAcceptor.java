package com.velronia.util;

import java.io.File;

public interface FileAcceptor {

	/**
	 * Returns true if the file is accepted
	 */
	public boolean accept(File file);
}
