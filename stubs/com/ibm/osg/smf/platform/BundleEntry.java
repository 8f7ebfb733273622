/*
 * Stand-in for the framework's platform API: one entry of a bundle file.
 */
package com.ibm.osg.smf.platform;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class BundleEntry {
	private byte[] content;

	BundleEntry(byte[] content) {
		this.content = content;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(content);
	}
}
