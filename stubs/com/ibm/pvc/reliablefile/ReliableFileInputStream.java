/*
 * Stand-in for the device's reliable files: reads a file, or its last good copy name.bak when a
 * write of it was cut short (see ReliableFile).
 */
package com.ibm.pvc.reliablefile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ReliableFileInputStream extends FileInputStream {
	public ReliableFileInputStream(File file) throws FileNotFoundException {
		super(file.exists() ? file : new File(file.getPath() + ".bak")); //$NON-NLS-1$
	}
}
