/*
 * A checked exception for a failed upgrade, with or without a cause. Its constructors are
 * protected, so only this package and subclasses can create it.
 */
package lorratec.upgrade;

public class UpgradeFailedException extends Exception {
	protected UpgradeFailedException(String message, Throwable origin) {
		super(message, origin);
	}

	protected UpgradeFailedException(String message) {
		super(message);
	}
}
