/*
 * Stand-in for the resource manager's memory space adapter: tracks whose memory space is current.
 */
package com.ibm.pvc.resman;

public class MemorySpaceAdapter {
	private MemorySpaceReference current = new MemorySpaceReference(null);

	/**
	 * Makes owner's memory space current and returns the one that was.
	 */
	public synchronized MemorySpaceReference selectMemorySpaceOf(Object owner) {
		MemorySpaceReference previous = current;
		current = new MemorySpaceReference(owner);
		return previous;
	}

	public synchronized void setCurrentMemorySpace(MemorySpaceReference reference) {
		current = reference;
	}
}
