/*
 * Stand-in for the framework's platform API: a bundle source stream that knows its length.
 */
package com.ibm.osg.smf.platform;

public interface ContentLength {
	int getContentLength();
}
