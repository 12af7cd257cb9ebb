package com.velronia.cache4;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves and removes files as one undoable run: a file that is replaced or removed is first renamed to a derived
 * name beside it, and when one step fails every earlier step of the run is undone.
 */
public class FileMover {

	private static final String MARK = ".moved-";

	/** The steps done: the target, its kept copy (or null) and where the moved file came from (or null) */
	private final List<File[]> steps = new ArrayList<File[]>();

	/**
	 * Moves the source file to the target; a target that exists is kept under a derived name.
	 * @return false when a step failed; the run is then undone
	 */
	public boolean move(final File target, final File source) {
		File kept = null;
		// An existing target is renamed aside first, so the source can take its name and the
		// target can be put back on undo.
		if (target.exists()) {
			kept = deriveName(target);
			if (!target.renameTo(kept)) {
				undo();
				return false;
			}
		}
		// A missing source is not a failure; the step is still recorded, with the old target kept
		// aside.
		if (source.exists() && !source.renameTo(target)) {
			if (kept != null) {
				// This step is not yet in the list, so its kept target is put back here before the
				// earlier steps are undone.
				kept.renameTo(target);
			}
			undo();
			return false;
		}
		steps.add(new File[] { target, kept, source });
		return true;
	}

	/**
	 * Removes the file by keeping it under a derived name.
	 * @return false when it could not be renamed; the run is then undone
	 */
	public boolean remove(final File file) {
		final File kept = deriveName(file);
		if (!file.renameTo(kept)) {
			undo();
			return false;
		}
		steps.add(new File[] { file, kept, null });
		return true;
	}

	/** The number of files kept under a derived name in this run */
	public int getCount() {
		int n = 0;
		for (File[] step : steps) {
			if (step[1] != null) {
				n++;
			}
		}
		return n;
	}

	/** A name beside the file, longer than its own, that {@link #restore(File)} turns back */
	public File deriveName(final File file) {
		// The hex nano time makes repeated derivations of one name differ, e.g.
		// "a.txt.moved-1f3a".
		return new File(file.getParentFile(), file.getName() + MARK + Long.toHexString(System.nanoTime()));
	}

	public File restore(final File derived) {
		final String name = derived.getName();
		// Only the last mark is cut; a name without the mark is returned as it is.
		final int i = name.lastIndexOf(MARK);
		return new File(derived.getParentFile(), i < 0 ? name : name.substring(0, i));
	}

	private void undo() {
		// Undone newest first, so a target replaced twice gets its first file back.
		for (int i = steps.size() - 1; i >= 0; i--) {
			final File[] step = steps.get(i);
			// The file goes back to its source only if it is still at the target.
			if (step[2] != null && step[0].exists()) {
				step[0].renameTo(step[2]);
			}
			if (step[1] != null) {
				step[1].renameTo(step[0]);
			}
		}
		// The run starts over empty; getCount is then 0.
		steps.clear();
	}
}
