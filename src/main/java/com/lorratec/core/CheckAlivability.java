package com.lorratec.core;

/**
 * Something (a service, a client of a service) that can tell whether it is alive.
 */
public interface CheckAlivability {

	/**
	 * @return true when the service answers.
	 */
	boolean isAlive();
}
