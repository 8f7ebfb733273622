/*
 * Stand-in for the resource manager's memory space: one JVM has one, so a reference only names
 * the owner it was selected for.
 */
package com.ibm.pvc.resman;

public class MemorySpaceReference {
	final Object owner;

	MemorySpaceReference(Object owner) {
		this.owner = owner;
	}
}
