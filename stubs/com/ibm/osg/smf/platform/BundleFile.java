/*
 * Stand-in for the framework's platform API: a bundle's jar, read entry by entry.
 */
package com.ibm.osg.smf.platform;

import com.ibm.ive.eccomm.flash.FlashElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class BundleFile {
	/**
	 * The entry at path, or null when the bundle has none.
	 */
	public abstract BundleEntry getEntry(String path);

	/**
	 * A bundle file over the bytes of a flash element.
	 */
	public static class OSMemory extends BundleFile {
		private byte[] bytes;

		public OSMemory(FlashElement.Address address, String location) throws IOException {
			InputStream in = address.getInputStream();
			try {
				bytes = in.readAllBytes();
			} finally {
				in.close();
			}
		}

		public BundleEntry getEntry(String path) {
			try {
				ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes));
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					if (entry.getName().equals(path)) {
						return new BundleEntry(zip.readAllBytes());
					}
				}
			} catch (IOException e) {
				// not a readable jar: it has no entries
			}
			return null;
		}
	}
}
