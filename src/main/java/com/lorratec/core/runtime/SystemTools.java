package com.lorratec.core.runtime;

/**
 * Information about the system the program runs on.
 */
public final class SystemTools {

	private SystemTools() {
	}

	/**
	 * @return the memory, in bytes, that this program may still use: the maximal heap minus the
	 *         part of it in use.
	 */
	public static long getUsableMemorySize() {
		final Runtime runtime = Runtime.getRuntime();
		// Example: with a maximum of 4096 MB, a total of 1024 MB and 256 MB free, 768 MB are in
		// use, giving 3328 MB.
		return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
	}
}
