/*
 * Queues an UpdateElementStatusInfo for delivery to destination servers and persists it at
 * construction through the base class. Locally it applies the change with
 * lorratecSql.updateElementStatus; remotely it forwards the info through the momo connection. Its
 * stored form is the info's own line format, written by saveToDisk and rebuilt by readFromFile.
 */
package lorratec.om.routingDm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.util.List;

import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.entity.tms.RemoteServer;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.profile.entityProfile;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;

public class UpdateElementStatusReceiverVector extends AbstractReceiverVector {

	public static String serialType = "ElementStatus";

	private UpdateElementStatusInfo info = null;

	private boolean fromScheduler = false;

	/**
	 * Both constructors store info before calling saveToDisk, so the entry is persisted with its
	 * content; this one leaves fromScheduler false.
	 */
	public UpdateElementStatusReceiverVector(UpdateElementStatusInfo info, List<String> destinationServers) {
		super(destinationServers);
		this.info = info;
		saveToDisk();
	}

	public UpdateElementStatusReceiverVector(UpdateElementStatusInfo info, List<String> destinationServers, boolean fromScheduler) {
		super(destinationServers);
		this.info = info;
		this.fromScheduler = fromScheduler;
		saveToDisk();
	}

	public UpdateElementStatusReceiverVector() {
	}

	protected void readFromFile(BufferedReader refFile, int fileVersion)
		throws Exception {
		// A fresh info is read and assigned even when its readObject logged a failure, in which
		// case its elIds is null.
		UpdateElementStatusInfo newInfo = new UpdateElementStatusInfo();
		newInfo.readObject(refFile);
		this.info = newInfo;
	}

	protected void saveToDisk(DataOutputStream refFile) throws Exception {
		info.writeObject(refFile);
	}

	protected String getSerialType() {
		return serialType;
	}

	@Override
	public String getName() {
		// Spaces become underscores: "DOE JOHN" yields "ElementStatus_DOE_JOHN".
		return "ElementStatus_" + StringUtilities.replace(info.getPatientName(), " ", "_");
	}

	@Override
	public Patient getPatient() {
		return new Patient(info.getPatientName(), new PersonIdentifier(info.getPatientId()), null);
	}

	@Override
	public dm getDm() {
		return null; // pas de report
	}

	@Override
	public String getDmId() {
		return null; // pas de report
	}

	/**
	 * Returns true once the update call returns; an exception from it propagates to the caller.
	 */
	public boolean performLocally(LorratecSQL lorratecSql, receiverArray rcvArray) throws Exception {
		lorratecSql.updateElementStatus(info);
		return true;
	}

	public boolean performRemotely(LorratecSQL lorratecSql, RemoteServer remoteServer, receiverArray rcvArray, momo currentMomo, entityProfile destProfile) throws Exception { // demande de mise à jour
		// The remote call's outcome is not inspected; success is reported as soon as it returns.
		currentMomo.updateElementStatus(info, null, false);
		return true;
	}

	@Override
	protected void traceNotDelivered(String address) {
		// Logs the failed address together with the info's text form.
		System_Out_Display.addSaveError("Failed " + address + " : " + info);
	}

}
