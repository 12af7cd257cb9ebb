package com.velronia.util;

/**
 * The speaker that AudioPlayer plays a sound on.
 */
public enum PanSide {
	/**
	 * Reordering these constants changes their ordinal() values.
	 */
	LEFT, RIGHT, CENTER
}
