/*
 * Carries a user instance to save, along with a password, two key flags, the connected user and a
 * site. writeData puts the six values on the stream and readData reads them back in that same
 * order. No field has a setter or constructor here, so the getters are the only way the values
 * leave the message.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.UserInstance;

/**
 * Saves a user instance, with its password, and generates or deletes its keys.
 */
public class SaveUserInfoMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private UserInstance userInstance;
	private String password;
	/**
	 * Both key flags are primitives that stay false until readData fills them.
	 */
	private boolean deleteKeys;
	private boolean generateKeys;
	private UserInstance connectedUser;
	private String site;

	public UserInstance getUserInstance() {
		return userInstance;
	}

	public String getPassword() {
		return password;
	}

	public boolean isDeleteKeys() {
		return deleteKeys;
	}

	public boolean isGenerateKeys() {
		return generateKeys;
	}

	public UserInstance getConnectedUser() {
		return connectedUser;
	}

	public String getSite() {
		return site;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(userInstance);
		oos.writeObject(password);
		oos.writeObject(deleteKeys);
		oos.writeObject(generateKeys);
		oos.writeObject(connectedUser);
		oos.writeObject(site);
	}

	@Override
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		userInstance = (UserInstance) TMSerialiser.getNextObject(ois, serialTag);
		password = (String) TMSerialiser.getNextObject(ois, serialTag);
		// The two flags travel as boxed Booleans, deleteKeys first. Reading them in another order
		// would swap their meaning without any cast failing.
		deleteKeys = (Boolean) TMSerialiser.getNextObject(ois, serialTag);
		generateKeys = (Boolean) TMSerialiser.getNextObject(ois, serialTag);
		connectedUser = (UserInstance) TMSerialiser.getNextObject(ois, serialTag);
		site = (String) TMSerialiser.getNextObject(ois, serialTag);
	}
}
