package telvetro.entity.tmp;

/**
 * Checked exception for a document not found on the remote servers searched.
 */
public class RemotelySearchedDocNotFound  extends Exception{
	
	/**
	 * Default Constructor.
	 */
	public RemotelySearchedDocNotFound() {
		super();
	}

	/**
	 * Constructor for RemotelySearchedDocNotFound.
	 * @param s The exception message.
	 */
	public RemotelySearchedDocNotFound(String s) {
		super(s);
	}
}
