/*
 * Carries a login, a password and a boolean result. writeData sends the three in that order and
 * readData reads them back the same way.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;

/**
 * Asks whether the password of a login is right; the password is cleared in the answer.
 */
public class VerifyUserPasswordMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private String login;
	private String password;
	private boolean result;

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Lets a handler replace the password before the message is written back, since writeData
	 * sends whatever the field holds at that moment.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(login);
		oos.writeObject(password);
		// writeObject boxes the primitive result into a Boolean, and readData unboxes it after the
		// cast.
		oos.writeObject(result);
	}

	@Override
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		login = (String) TMSerialiser.getNextObject(ois, serialTag);
		password = (String) TMSerialiser.getNextObject(ois, serialTag);
		result = (Boolean) TMSerialiser.getNextObject(ois, serialTag);
	}
}
