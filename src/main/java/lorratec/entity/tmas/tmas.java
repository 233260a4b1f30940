/*
 * Holds one static LocalDBServer reference, null at start, that getLocalDBServer returns and
 * setLocalDBServer replaces.
 */
package lorratec.entity.tmas;

public final class tmas {

	static LocalDBServer localDBServer = null;

	private tmas() {
		localDBServer = new LocalDBServer();
	}

	public static LocalDBServer getLocalDBServer() {
		return localDBServer;
	}

	public static void setLocalDBServer(LocalDBServer my) {
		localDBServer = my;
	}
}
