package com.lorratec.core.utils;

/**
 * Information about the running process.
 */
public final class ProcessUtils {

	private ProcessUtils() {
	}

	/**
	 * @return the id of this process, as text.
	 */
	public static String getPID() {
		// ProcessHandle gives the operating system id of this JVM process.
		return Long.toString(ProcessHandle.current().pid());
	}
}
