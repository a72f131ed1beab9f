/*
 * Orders files by last-modified time, oldest first, returning -1, 0 or 1 from comparing their
 * timestamps.
 */
package com.zl.bulogame.ui;

import java.io.File;
import java.util.Comparator;

public class FileModifiedComparator implements Comparator<File>{
	
	@Override
	public int compare(File lhs, File rhs) {
		return lhs.lastModified() > rhs.lastModified() ? 1 :(lhs.lastModified() < rhs.lastModified() ? -1 : 0);
	}

}
