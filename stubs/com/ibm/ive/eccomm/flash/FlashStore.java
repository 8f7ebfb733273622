/*
 * Stand-in for the device's flash store, kept in the simulated flash file that FlashTools chose,
 * so that a restart on the same file finds the same elements. Layout: an int, the last element id
 * given out; then the elements one after another, each a header (a state byte, an int id, an int
 * length, an int count of attributes and their names and values) and its bytes. A state byte of
 * 0 marks the free space after the last element, the largest free block.
 */
package com.ibm.ive.eccomm.flash;

import com.ibm.ive.eccomm.flashtools.FlashTools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FlashStore {
	static final int FREE = 0;
	static final int WRITING = 1;
	static final int LIVE = 2;
	static final int DELETED = 3;
	static final int FIRST_ELEMENT = 4;

	File file;

	/**
	 * A store over the flash file; FlashTools makes one to compact the file.
	 */
	public FlashStore(File file) {
		this.file = file;
	}

	/**
	 * The store of the chosen flash file, or null while none is chosen.
	 */
	public static FlashStore getCurrent() {
		try {
			String name = FlashTools.getFlashFile();
			if (name != null && name.length() > 0) {
				return new FlashStore(new File(name));
			}
		} catch (IOException ignore) {
		}
		return null;
	}

	/**
	 * The elements written and closed, in the order of the flash.
	 */
	public FlashElement[] listElements() throws IOException {
		Vector elements = readElements();
		Vector live = new Vector();
		for (int i = 0; i < elements.size(); i++) {
			FlashElement element = (FlashElement) elements.elementAt(i);
			if (element.state == LIVE) {
				live.addElement(element);
			}
		}
		FlashElement[] list = new FlashElement[live.size()];
		live.copyInto(list);
		return list;
	}

	/**
	 * A new element at the end of the flash. It is listed once its output stream is closed.
	 */
	public FlashElement createElement(int length, Hashtable attributes) throws IOException {
		RandomAccessFile flash = new RandomAccessFile(file, "rw");
		try {
			long offset = end(readElements(flash));
			flash.seek(0);
			int id = flash.readInt() + 1;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream header = new DataOutputStream(bytes);
			header.writeByte(WRITING);
			header.writeInt(id);
			header.writeInt(length);
			header.writeInt(attributes.size());
			Enumeration keys = attributes.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				header.writeUTF(key);
				header.writeUTF((String) attributes.get(key));
			}
			header.close();
			long pointer = offset + bytes.size();
			if (pointer + length > flash.length()) {
				throw new IOException("Flash full: no room for " + length + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			flash.seek(0);
			flash.writeInt(id);
			flash.seek(offset);
			flash.write(bytes.toByteArray());
			return new FlashElement(this, WRITING, id, offset, pointer, length, attributes);
		} finally {
			flash.close();
		}
	}

	public void deleteElement(FlashElement element) throws IOException {
		deleteElementID(element.getID());
	}

	/**
	 * Marks the element deleted; an id that is gone already is left as it is.
	 */
	public void deleteElementID(String id) throws IOException {
		Vector elements = readElements();
		for (int i = 0; i < elements.size(); i++) {
			FlashElement element = (FlashElement) elements.elementAt(i);
			if (element.state != DELETED && element.getID().equals(id)) {
				setState(element.offset, DELETED);
			}
		}
	}

	public int getLargestFreeBlock() throws IOException {
		RandomAccessFile flash = new RandomAccessFile(file, "r");
		try {
			return (int) Math.min(Integer.MAX_VALUE, flash.length() - end(readElements(flash)));
		} finally {
			flash.close();
		}
	}

	/**
	 * The largest free block and the room of the elements that are not listed, which compacting
	 * frees.
	 */
	public long getTotalFreeSpace() throws IOException {
		RandomAccessFile flash = new RandomAccessFile(file, "r");
		try {
			Vector elements = readElements(flash);
			long free = flash.length() - end(elements);
			for (int i = 0; i < elements.size(); i++) {
				FlashElement element = (FlashElement) elements.elementAt(i);
				if (element.state != LIVE) {
					free += element.end() - element.offset;
				}
			}
			return free;
		} finally {
			flash.close();
		}
	}

	/**
	 * Moves the listed elements together at the start of the flash and erases the rest.
	 */
	public void compact() throws IOException {
		RandomAccessFile flash = new RandomAccessFile(file, "rw");
		try {
			Vector elements = readElements(flash);
			byte[] buffer = new byte[4096];
			long to = FIRST_ELEMENT;
			for (int i = 0; i < elements.size(); i++) {
				FlashElement element = (FlashElement) elements.elementAt(i);
				long size = element.end() - element.offset;
				if (element.state == LIVE) {
					for (long done = 0; to != element.offset && done < size;) {
						int count = (int) Math.min(buffer.length, size - done);
						flash.seek(element.offset + done);
						flash.readFully(buffer, 0, count);
						flash.seek(to + done);
						flash.write(buffer, 0, count);
						done += count;
					}
					to += size;
				}
			}
			buffer = new byte[buffer.length];
			for (long end = end(elements); to < end;) {
				int count = (int) Math.min(buffer.length, end - to);
				flash.seek(to);
				flash.write(buffer, 0, count);
				to += count;
			}
		} finally {
			flash.close();
		}
	}

	void setState(long offset, int state) throws IOException {
		RandomAccessFile flash = new RandomAccessFile(file, "rw");
		try {
			flash.seek(offset);
			flash.writeByte(state);
		} finally {
			flash.close();
		}
	}

	Vector readElements() throws IOException {
		RandomAccessFile flash = new RandomAccessFile(file, "r");
		try {
			return readElements(flash);
		} finally {
			flash.close();
		}
	}

	/**
	 * Every element in the flash, whatever its state.
	 */
	Vector readElements(RandomAccessFile flash) throws IOException {
		Vector elements = new Vector();
		long offset = FIRST_ELEMENT;
		while (offset < flash.length()) {
			flash.seek(offset);
			int state = flash.readByte();
			if (state == FREE) {
				break;
			}
			int id = flash.readInt();
			int length = flash.readInt();
			Hashtable attributes = new Hashtable();
			for (int count = flash.readInt(); count > 0; count--) {
				String key = flash.readUTF();
				attributes.put(key, flash.readUTF());
			}
			FlashElement element = new FlashElement(this, state, id, offset, flash.getFilePointer(), length, attributes);
			elements.addElement(element);
			offset = element.end();
		}
		return elements;
	}

	static long end(Vector elements) {
		if (elements.size() == 0) {
			return FIRST_ELEMENT;
		}
		return ((FlashElement) elements.lastElement()).end();
	}
}
