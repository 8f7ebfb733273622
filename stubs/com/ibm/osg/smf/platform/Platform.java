/*
 * Stand-in for the framework's platform API: what the host calls on its storage platform.
 */
package com.ibm.osg.smf.platform;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public interface Platform {
	void initialize(Framework framework);

	void initializeStorage();

	Vector getInstalledBundles();

	URLConnection mapLocationToURLConnection(String location) throws BundleException;

	BundleStorage installBundle(String location, URLConnection source) throws BundleException;

	BundleStorage updateBundle(Bundle bundle, URLConnection source) throws BundleException;

	BundleStorage uninstallBundle(Bundle bundle) throws BundleException;

	void compactStorage();

	int getStatus(Bundle bundle) throws BundleException;

	void setStatus(Bundle bundle, int status) throws BundleException;

	String getMetadata(Bundle bundle) throws BundleException;

	void setMetadata(Bundle bundle, String metadata) throws BundleException;

	File getDataFile(Bundle b, String filename);

	String findLibrary(Bundle b, String name);

	PermissionStorage getPermissionStorage() throws IOException;

	long getTotalFreeSpace() throws IOException;

	Properties getProperties();
}
