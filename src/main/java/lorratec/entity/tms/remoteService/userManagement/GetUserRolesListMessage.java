/*
 * Carries back the list of user roles in a single field between the class's TAGs, so request and
 * answer share one layout.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.UserRole;

/**
 * Asks the list of the user roles.
 */
public class GetUserRolesListMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private List<UserRole> roles;

	/**
	 * The only way to set roles outside deserialisation; this class has no getter for it.
	 */
	public void setRoles(List<UserRole> roles) {
		this.roles = roles;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(roles);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		roles = (List<UserRole>) TMSerialiser.getNextObject(ois, serialTag);
	}
}
