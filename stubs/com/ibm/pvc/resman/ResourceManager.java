/*
 * Stand-in for the resource manager: one memory space adapter for the JVM.
 */
package com.ibm.pvc.resman;

public class ResourceManager {
	private static MemorySpaceAdapter adapter = new MemorySpaceAdapter();

	public static MemorySpaceAdapter getMemorySpaceAdapter() {
		return adapter;
	}
}
