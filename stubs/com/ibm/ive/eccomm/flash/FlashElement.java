/*
 * Stand-in for the device's flash element: one element of the simulated flash file (see
 * FlashStore), its attributes and its bytes.
 */
package com.ibm.ive.eccomm.flash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class FlashElement {
	FlashStore store;
	int state;
	int id;
	long offset;
	long pointer;
	int length;
	Hashtable attributes;

	FlashElement(FlashStore store, int state, int id, long offset, long pointer, int length, Hashtable attributes) {
		this.store = store;
		this.state = state;
		this.id = id;
		this.offset = offset;
		this.pointer = pointer;
		this.length = length;
		this.attributes = attributes;
	}

	public String getID() {
		return String.valueOf(id);
	}

	public Hashtable getAttributes() {
		return attributes;
	}

	/**
	 * Where the element's bytes start in the flash.
	 */
	public long getPointer() {
		return pointer;
	}

	/**
	 * Where the element ends in the flash: the next element starts there.
	 */
	long end() {
		return pointer + length;
	}

	public FlashOutputStream getOutputStream() throws IOException {
		return new FlashOutputStream(this);
	}

	public Address getAddress() {
		return new Address(store.file, pointer, length);
	}

	/**
	 * The place of an element's bytes in the flash.
	 */
	public static class Address {
		private File file;
		private long start;
		private long end;

		Address(File file, long start, int length) {
			this.file = file;
			this.start = start;
			this.end = start + length;
		}

		public InputStream getInputStream() {
			return new InputStream() {
				private long position = start;

				public int read() throws IOException {
					byte[] b = new byte[1];
					if (read(b, 0, 1) < 0) {
						return -1;
					}
					return b[0] & 0xff;
				}

				public int read(byte[] b, int off, int len) throws IOException {
					if (position >= end) {
						return -1;
					}
					len = (int) Math.min(len, end - position);
					RandomAccessFile flash = new RandomAccessFile(file, "r");
					try {
						flash.seek(position);
						flash.readFully(b, off, len);
					} finally {
						flash.close();
					}
					position += len;
					return len;
				}
			};
		}
	}
}
