/*
 * Stand-in for the device's flash output stream: writes an element's bytes into the simulated
 * flash file (see FlashStore).
 */
package com.ibm.ive.eccomm.flash;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FlashOutputStream extends OutputStream {
	private FlashElement element;
	private RandomAccessFile flash;
	private long written;

	FlashOutputStream(FlashElement element) throws IOException {
		this.element = element;
		flash = new RandomAccessFile(element.store.file, "rw");
		flash.seek(element.pointer);
	}

	public void write(int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (written + len > element.length) {
			throw new IOException("Write past the end of flash element " + element.getID()); //$NON-NLS-1$
		}
		flash.write(b, off, len);
		written += len;
	}

	/**
	 * Ends the writing: the element is listed from now on.
	 */
	public void close() throws IOException {
		flash.close();
		element.store.setState(element.offset, FlashStore.LIVE);
	}

	/**
	 * Ends the writing and drops the element, written or not.
	 */
	public void closeDelete() throws IOException {
		flash.close();
		element.store.setState(element.offset, FlashStore.DELETED);
	}
}
