package lorratec.entity.tms.remoteService.userManagement;

/**
 * Thrown when a user login is not valid.
 */
public class InvalidUserLoginException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidUserLoginException(String login) {
		super("Invalid user login: " + login);
	}
}
