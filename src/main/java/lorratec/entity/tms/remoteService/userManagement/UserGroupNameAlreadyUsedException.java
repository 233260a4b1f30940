package lorratec.entity.tms.remoteService.userManagement;

/**
 * Thrown when a user role name is already used by another role.
 */
public class UserGroupNameAlreadyUsedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, unlike the other exceptions of this package, so callers need not declare it.
	 */
	public UserGroupNameAlreadyUsedException(String name) {
		super("User group name already used: " + name);
	}
}
