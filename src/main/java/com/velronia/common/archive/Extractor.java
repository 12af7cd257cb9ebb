package com.velronia.common.archive;

import java.io.File;

import com.velronia.util.ZipUtil;
import com.velronia.errors.CodedException;

/** Unpacks a downloaded archive (UpdateTask); without a target folder it unpacks next to the archive */
public class Extractor {

	public int extract(String archivePath, Object targetDir, Object entry) throws CodedException {
		String target = targetDir != null ? targetDir.toString() : new File(archivePath).getAbsoluteFile().getParent();
		if (entry != null) {
			return ZipUtil.extractEntry(archivePath, target, entry.toString());
		}
		return ZipUtil.extractAll(archivePath, target);
	}
}
