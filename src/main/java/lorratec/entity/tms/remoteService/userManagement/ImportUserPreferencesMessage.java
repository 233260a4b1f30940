/*
 * Carries a user login and zip content as bytes out and a UserPreferences back, streamed in that
 * order.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.UserPreferences;

/**
 * Stores the preferences of a user given as a zip file.
 */
public class ImportUserPreferencesMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private String userLogin;
	private byte[] datas;
	private UserPreferences userpreferences;

	public String getUserLogin() {
		return userLogin;
	}

	public byte[] getDatas() {
		return datas;
	}

	public void setUserpreferences(UserPreferences userpreferences) {
		this.userpreferences = userpreferences;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(userLogin);
		oos.writeObject(datas);
		// userpreferences is last, so a peer that knows only login and datas skips it by seeking
		// the end TAG.
		oos.writeObject(userpreferences);
	}

	@Override
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		userLogin = (String) TMSerialiser.getNextObject(ois, serialTag);
		// A null datas written by the peer reads back as null, since the cast to byte[] accepts
		// null.
		datas = (byte[]) TMSerialiser.getNextObject(ois, serialTag);
		userpreferences = (UserPreferences) TMSerialiser.getNextObject(ois, serialTag);
	}
}
