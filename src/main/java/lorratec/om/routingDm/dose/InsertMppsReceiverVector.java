/*
 * Routes an MPPS dose message. Run on this server, it inserts the dose information through
 * RadiationDoseStorerSql and then notifies dm's DB-aware listeners. Run on a remote server, it
 * passes the whole message to momo.insertMppsDoseMessage. Saving and loading go through the
 * message's own writeObject and readObject. The no-argument constructor creates an empty message
 * for readFromFile to fill. The two-argument constructor sets the message and then saves at once.
 */
package lorratec.om.routingDm.dose;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.rmi.RemoteException;
import java.util.Vector;

import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.db.dose.RadiationDoseStorerSql;
import lorratec.entity.tms.RemoteServer;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.om.routingDm.AbstractReceiverVector;
import lorratec.profile.entityProfile;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;

import telvetro.entity.tmaa.messages.MPPSDoseMessage;

public class InsertMppsReceiverVector extends AbstractReceiverVector {

	public static String SERIAL_TYPE = "InsertMPPS12b3";
	
	private MPPSDoseMessage mppsDoseMessage;
	
	public InsertMppsReceiverVector() {
		// readFromFile fills this existing message in place, so it must exist before loading.
		this.setMppsDoseMessage(MPPSDoseMessage.createEmptyMPPSDoseMessage());
	}
	
	public InsertMppsReceiverVector(MPPSDoseMessage mppsDoseMessage, Vector<String> destinationServers) {
		super(destinationServers);
		this.setMppsDoseMessage(mppsDoseMessage);
		// The message is set before the save, because saving writes the message's contents.
		this.saveToDisk();
	}

	@Override
	protected void readFromFile(BufferedReader refFile, int fileVersion) throws Exception {
		try {
			// Read errors are logged and then rethrown, so the caller still sees that loading
			// failed.
			this.getMppsDoseMessage().readObject(refFile);
		}
		catch (Exception e) {
			System_Out_Display.addSaveError(e, "InsertMppsReceiverVector.readFromFile - exception has occurred: " + 
					e.getMessage());
			throw e;
		}

	}

	@Override
	protected void saveToDisk(DataOutputStream refFile) throws Exception {
		try {
			this.getMppsDoseMessage().writeObject(refFile);
		}
		catch (Exception e) {
			System_Out_Display.addSaveError(e, "InsertMppsReceivorVector.saveToDisk - exception has occurred: " + 
					e.getMessage());
			throw e;
		}

	}

	@Override
	protected String getSerialType() {
		return SERIAL_TYPE;
	}

	@Override
	public String getName() {
		// The name is the serial type with the message's toString appended.
		return this.getSerialType().concat(getMppsDoseMessage().toString());
	}

	@Override
	public Patient getPatient() {
		return null;
	}

	@Override
	public dm getDm() {
		return null;
	}

	@Override
	public String getDmId() {
		return null;
	}

	@Override
	public boolean performLocally(LorratecSQL lorratecSql, receiverArray rcvArray) {
		try {
			// Listeners are notified only after the insert succeeds; if notifying fails, the
			// insert has already been made, yet the method still logs and returns false.
			RadiationDoseStorerSql.getInstance(lorratecSql).insertMPPSDose(this.mppsDoseMessage.getMppsDoseInformation());
			dm.notifyDBAwareListeners(lorratecSql, this.mppsDoseMessage);
			return true;
		} 
		catch (Exception e) {
			System_Out_Display.addSaveError(e, "InsertMppsReceiverVector.performLocally - unexpected exception: " + 
					e.getMessage());
			return false;
		}
	}

	@Override
	public boolean performRemotely(LorratecSQL lorratecSql, RemoteServer remoteServer, receiverArray rcvArray, momo currentMomo,
			entityProfile destProfile) 
			throws RemoteException, momo.momoInternalErrorException {
		try {
			// Unlike performLocally, these two exception types are logged and rethrown rather than
			// turned into false; other runtime exceptions pass through without being logged.
			currentMomo.insertMppsDoseMessage(this.getMppsDoseMessage());
			return true;
		} 
		catch (RemoteException e) {
			System_Out_Display.addSaveError(e, "InsertMppsReceiverVector.performRemotely - remote exception occurred: " + 
					e.getMessage());
			throw e;
		}
		catch (momo.momoInternalErrorException e) {
			System_Out_Display.addSaveError(e, "InsertMppsReceiverVector.performRemotely - momo internal error occurred: " + 
					e.getMessage());
			throw e;
		}
	}
	
	@Override
	protected void traceNotDelivered(String address) {
		// Only records the failed address in the error log.
		System_Out_Display.addSaveError("InsertMppsReceiverVector failed " + address);
	}

	private void setMppsDoseMessage(MPPSDoseMessage mppsDoseMessage) {
		this.mppsDoseMessage = mppsDoseMessage;
	}

	private MPPSDoseMessage getMppsDoseMessage() {
		return mppsDoseMessage;
	}
}
