/*
 * Stand-in for the VM's JXE utilities: streams a bundle into flash. A jar needs no relocation,
 * so its bytes are copied as they are.
 */
package com.ibm.oti.vm;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JxeUtil {
	public static void relocateJxeStreaming(InputStream in, OutputStream out, int length, int bufferSize, long limit) throws IOException {
		byte[] buffer = new byte[bufferSize];
		int remaining = length;
		while (remaining > 0) {
			int count = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (count < 0) {
				throw new EOFException("Bundle ended " + remaining + " bytes early"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			out.write(buffer, 0, count);
			remaining -= count;
		}
	}
}
