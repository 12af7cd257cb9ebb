/*
 * Static pass-throughs that hand a byte count to FileUtils2's full or compact size formatter and
 * return its text unchanged.
 */
package com.velronia.sradef.model;

import com.velronia.util.FileUtils2;

/**
 * Formats file sizes.
 */
public class SizeFormats {

    public SizeFormats() {
        super();
    }

    public static String formatSize(final long value) {
        return FileUtils2.formatBytes(value);
    }

    public static String formatCompactSize(final long value) {
        return FileUtils2.formatBytesCompact(value);
    }

}
