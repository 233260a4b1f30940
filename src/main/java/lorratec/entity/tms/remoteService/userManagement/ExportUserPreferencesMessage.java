/*
 * Carries a user login out and, in datas, the exported preferences back as raw bytes; login is
 * written first, datas second.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;

/**
 * Asks the preferences of a user as a zip file.
 */
public class ExportUserPreferencesMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private String userLogin;
	/**
	 * It has a setter but no getter here, so on the receiving side it gets its value only from
	 * readData.
	 */
	private byte[] datas;

	public String getUserLogin() {
		return userLogin;
	}

	public void setDatas(byte[] datas) {
		this.datas = datas;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(userLogin);
		oos.writeObject(datas);
	}

	@Override
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		userLogin = (String) TMSerialiser.getNextObject(ois, serialTag);
		datas = (byte[]) TMSerialiser.getNextObject(ois, serialTag);
	}
}
