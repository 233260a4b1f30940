package lorratec.entity.tms.remoteService.userManagement;

/**
 * Thrown when a login is already used by another user instance.
 */
public class UserLoginAlreadyUsedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked: code saving a user must catch or declare it.
	 */
	public UserLoginAlreadyUsedException(String login) {
		super("User login already used: " + login);
	}
}
