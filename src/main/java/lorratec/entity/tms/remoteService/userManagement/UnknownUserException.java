/*
 * Its message names the missing user. The second constructor builds the text from the login and
 * the id, so login admin with id 7 gives "Unknown user: admin (7)".
 */
package lorratec.entity.tms.remoteService.userManagement;

import lorratec.generic.userPreferences.UserInstance;

/**
 * Thrown when a user instance is not found.
 */
public class UnknownUserException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnknownUserException(String userInstanceId) {
		super("Unknown user: " + userInstanceId);
	}

	public UnknownUserException(UserInstance userInstance) {
		this(userInstance.getLogin() + " (" + userInstance.getId() + ")");
	}
}
