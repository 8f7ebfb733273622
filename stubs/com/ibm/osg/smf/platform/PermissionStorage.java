/*
 * Stand-in for the framework's platform API: the stored permission sets, one per bundle location
 * and a default one under the null location.
 */
package com.ibm.osg.smf.platform;

import java.io.IOException;

public interface PermissionStorage {
	String[] getLocations() throws IOException;

	String[] getPermissionData(String location) throws IOException;

	void setPermissionData(String location, String[] permissionSet) throws IOException;
}
