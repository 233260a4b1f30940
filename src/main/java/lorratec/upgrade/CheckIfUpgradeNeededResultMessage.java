/*
 * A reply message that carries a single flag saying whether the client needs an upgrade; it is
 * serialized as one boxed Boolean.
 */
package lorratec.upgrade;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.entity.tms.remoteService.userManagement.AbstractRemoteServiceMessage;

public class CheckIfUpgradeNeededResultMessage extends AbstractRemoteServiceMessage  {
	private static final long serialVersionUID = -1506570237777912126L;

	private boolean upgradeIsNeeded = false;

	public CheckIfUpgradeNeededResultMessage(boolean isUpgradeNeeded) {
		super();
		this.upgradeIsNeeded = isUpgradeNeeded;
	}

	public boolean isUpgradeNeeded() {
		return upgradeIsNeeded;
	}

	/**
	 * Reads back the one Boolean written by writeData and unboxes it.
	 */
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		upgradeIsNeeded = ((Boolean)TMSerialiser.getNextObject(ois, serialTag)).booleanValue();
	}

	protected void writeData( ObjectOutputStream oos ) throws IOException {
		oos.writeObject(upgradeIsNeeded);
	}
}
