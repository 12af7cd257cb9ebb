package com.velronia.common.archive;

import java.io.File;

import org.apache.commons.compress.archivers.examples.Expander;

import com.velronia.errors.CodedException;

/**
 * Unpacks a downloaded archive (UpdateTask) with commons-compress; without a target folder it
 * unpacks next to the archive. The third argument (null at the one caller) is not used.
 */
public class Extractor {

	public void extract(String archivePath, Object targetDir, Object unused) throws CodedException {
		// Made absolute so getParentFile is not null for a bare file name.
		File archive = new File(archivePath).getAbsoluteFile();
		File target = targetDir != null ? new File(targetDir.toString()) : archive.getParentFile();
		try {
			new Expander().expand(archive, target);
		} catch (Exception e) {
			// Any failure of the expansion becomes a CodedException with its message.
			throw new CodedException(e.getMessage(), e);
		}
	}
}
