/*
 * Stand-in for the host application's memory monitor: a plain check of the JVM heap.
 */
package com.semarchy.xdi.designer.core.utils;

public class MemoryMonitor {

	/**
	 * @return true when less than the given percentage of the maximum heap is still available
	 */
	public static boolean isMemoryLow(int percent) {
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		long available = rt.maxMemory() - used;
		return available * 100 < (long) percent * rt.maxMemory();
	}

	private MemoryMonitor() {
	}
}
