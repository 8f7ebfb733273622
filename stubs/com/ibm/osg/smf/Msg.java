/*
 * Stand-in for the framework's message catalog: the text for a message key.
 */
package com.ibm.osg.smf;

import java.util.Properties;

public class Msg {
	private static Properties messages = new Properties();

	static {
		messages.put("PLATFORM_STORAGE_EXCEPTION", "Platform storage error: "); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The message for key, or the key itself when the catalog has none.
	 */
	public static String getString(String key) {
		return messages.getProperty(key, key);
	}
}
