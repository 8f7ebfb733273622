/*
 * Stand-in for the device's flash tools: chooses, creates, erases and compacts the file that
 * simulates the flash (its layout: see FlashStore).
 */
package com.ibm.ive.eccomm.flashtools;

import com.ibm.ive.eccomm.flash.FlashStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FlashTools {
	private static String flashFile = "";

	/**
	 * The chosen flash file, "" while none is chosen.
	 */
	public static String getFlashFile() throws IOException {
		return flashFile;
	}

	public static void setFlashFile(String name) {
		flashFile = name;
	}

	/**
	 * Makes an erased flash file of sizeMB megabytes and chooses it.
	 */
	public static void createFlashFile(int sizeMB, String name) throws IOException {
		erase(new File(name), sizeMB * 1024L * 1024L);
		setFlashFile(name);
	}

	public static void resetFlashFile() throws IOException {
		File file = new File(flashFile);
		erase(file, file.length());
	}

	public static void compactFlashFile() throws IOException {
		new FlashStore(new File(flashFile)).compact();
	}

	static void erase(File file, long size) throws IOException {
		RandomAccessFile flash = new RandomAccessFile(file, "rw");
		try {
			flash.setLength(0);
			flash.setLength(size);
		} finally {
			flash.close();
		}
	}
}
