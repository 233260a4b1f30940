/*
 * Collects the live threads by climbing to the root thread group and enumerating it, with its
 * subgroups, into a growing array.
 */
package lorratec.util;

/**
 * Helpers on threads.
 */
public class ThreadUtilities {

	private ThreadUtilities() {
	}

	/**
	 * @return every live thread of the virtual machine
	 */
	public static Thread[] getAllThreads() {
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		while (root.getParent() != null) {
			root = root.getParent();
		}
		Thread[] threads = new Thread[root.activeCount() + 16];
		int count = root.enumerate(threads, true);
		// A filled array may have cut threads off, so it doubles and retries.
		while (count == threads.length) {
			threads = new Thread[threads.length * 2];
			count = root.enumerate(threads, true);
		}
		Thread[] result = new Thread[count];
		System.arraycopy(threads, 0, result, 0, count);
		return result;
	}
}
