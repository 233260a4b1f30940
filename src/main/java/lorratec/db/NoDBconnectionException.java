package lorratec.db;

/**Indicates that one or more DB connections is necessary to continue the entity process but we have no connections available*/
public class NoDBconnectionException extends Exception {
	public NoDBconnectionException() {
	}

	public NoDBconnectionException(final String msg, final Throwable t) {
		super(msg, t);
	}

	public NoDBconnectionException(final String msg) {
		super(msg);
	}
}
