/*
 * Stand-in for the device's reliable files: writes name.tmp, which replaces the file when the
 * stream is closed (see ReliableFile).
 */
package com.ibm.pvc.reliablefile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReliableFileOutputStream extends FileOutputStream {
	private File file;

	public ReliableFileOutputStream(File file) throws IOException {
		super(new File(file.getPath() + ".tmp")); //$NON-NLS-1$
		this.file = file;
	}

	public void close() throws IOException {
		super.close();
		File backup = new File(file.getPath() + ".bak"); //$NON-NLS-1$
		if (file.exists() && !file.renameTo(backup)) {
			throw new IOException("Cannot keep " + file + " as " + backup); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!new File(file.getPath() + ".tmp").renameTo(file)) { //$NON-NLS-1$
			throw new IOException("Cannot replace " + file); //$NON-NLS-1$
		}
		backup.delete();
	}
}
