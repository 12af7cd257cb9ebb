package com.velronia.fileops;

/** The application folders {@link FileLocator} finds. */
public enum FileLocation {
	/**
	 * One constant per folder that FileLocator finds.
	 */
	ALPHA, BETA, GAMMA, DELTA, EPSILON, BASE
}
