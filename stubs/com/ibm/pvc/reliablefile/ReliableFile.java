/*
 * Stand-in for the device's reliable files: a file written whole or not at all. A write goes to
 * name.tmp and replaces name when it is closed, keeping the last good copy as name.bak until then.
 */
package com.ibm.pvc.reliablefile;

import java.io.File;

public class ReliableFile {
	/**
	 * Deletes the file and what a write of it left behind.
	 */
	public static boolean delete(File file) {
		new File(file.getPath() + ".tmp").delete(); //$NON-NLS-1$
		new File(file.getPath() + ".bak").delete(); //$NON-NLS-1$
		return file.delete();
	}
}
