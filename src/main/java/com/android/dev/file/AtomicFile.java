/*
 * Keeps a file and its .bak sibling so that a crash partway through a rewrite leaves the previous
 * content recoverable. A writer calls startWrite, writes, then finishWrite. A reader goes through
 * openRead, so a leftover backup wins over a half-written base.
 */
package com.android.dev.file;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file rewritten whole, safely: startWrite moves the current content aside to a backup file,
 * finishWrite syncs the new content and drops the backup. If a write never finishes, the backup
 * still holds the old content and openRead restores it.
 */
public class AtomicFile {

	private final File baseName;
	private final File backupName;

	public AtomicFile(File baseName) {
		this.baseName = baseName;
		this.backupName = new File(baseName.getPath() + ".bak");
	}

	/**
	 * Opens the file for reading, first restoring the old content if a write never finished.
	 * Throws FileNotFoundException when there is no file.
	 */
	public RandomAccessFile openRead() throws IOException {
		if (backupName.exists()) {
			// Any base file present now comes from an interrupted write, so it is thrown away
			// before the backup replaces it.
			baseName.delete();
			backupName.renameTo(baseName);
		}
		return new RandomAccessFile(baseName, "r");
	}

	/**
	 * Opens the file, emptied, for writing. The old content stays in the backup until finishWrite.
	 */
	public RandomAccessFile startWrite() throws IOException {
		if (baseName.exists()) {
			if (!backupName.exists()) {
				if (!baseName.renameTo(backupName)) {
					throw new IOException("Couldn't rename " + baseName + " to " + backupName);
				}
			} else {
				// The backup is from an unfinished write, so it holds the last good content.
				baseName.delete();
			}
		}
		RandomAccessFile file = new RandomAccessFile(baseName, "rw");
		// Truncates anything left in the base, so new content never mixes with old bytes.
		file.setLength(0);
		return file;
	}

	public void finishWrite(RandomAccessFile file) throws IOException {
		// Syncing before the backup is deleted keeps a power loss from leaving only an unsynced
		// copy.
		file.getFD().sync();
		file.close();
		backupName.delete();
	}
}
