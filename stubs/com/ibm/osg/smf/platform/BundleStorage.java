/*
 * Stand-in for the framework's platform API: one install, update or uninstall of a bundle, made
 * in two steps (modify, then commit) and taken back by undo.
 */
package com.ibm.osg.smf.platform;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public interface BundleStorage {
	Bundle modify() throws BundleException;

	void commit(boolean lazy) throws BundleException;

	void undo() throws BundleException;
}
