package lorratec.db;

/**
 * Denotes that the SQL query has been cancelled so that the returned data can be ignored.
 */
public class TmSqlQueryCancelledException extends Exception {
	/**
	 * Carries no data; the exception type itself is the signal.
	 */
	public TmSqlQueryCancelledException() {
		super();
	}
	
	TmSqlQueryCancelledException(String message) {
		super(message);
	}
}
