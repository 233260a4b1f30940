package lorratec.db;

/**Indicate an invalid URL, just a specific exception class*/
public class NoUrlException extends Exception {
	public NoUrlException() {
	}

	public NoUrlException(String msg) {
		super(msg);
	}
}
