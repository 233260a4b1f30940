package lorratec.entity.tms.remoteService.userManagement;

/**
 * Thrown when a user group is not found.
 */
public class UnknownUserGroupException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnknownUserGroupException(String group) {
		// The group is appended as given; a null prints as "null".
		super("Unknown user group: " + group);
	}
}
