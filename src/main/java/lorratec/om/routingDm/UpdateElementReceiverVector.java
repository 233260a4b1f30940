/*
 * Queues an UpdateElementInfo for delivery to a list of destination servers and persists it
 * through the base class. The base class drives the steps: saveToDisk and readFromFile store and
 * restore the info in its text form, performRemotely hands it to the remote side, and
 * performLocally only logs it.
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

public class UpdateElementReceiverVector extends AbstractReceiverVector {

	public static String serialType = "UpdateElement";

	private UpdateElementInfo info = null;

	private boolean fromStorer = false;

	/**
	 * Assigns info before calling saveToDisk so the entry is persisted with its content at
	 * construction.
	 */
	public UpdateElementReceiverVector(UpdateElementInfo info, List<String> destinationServers, boolean fromStorer) {
		super(destinationServers);
		this.info = info;
		this.fromStorer = fromStorer;

		saveToDisk();
	}

	public UpdateElementReceiverVector() {
	}

	protected String getSerialType() {
		return serialType;
	}

	@Override
	public String getName() {
		// Spaces in the patient name become underscores: "DOE JOHN" gives
		// "UpdateElement_DOE_JOHN".
		return "UpdateElement_" + StringUtilities.replace(info.getPatientName(), " ", "_");
	}

	@Override
	public dm getDm() throws DocDeletedException {
		return null; // pas de report
	}

	@Override
	public String getDmId() {
		return null; // pas de report
	}

	@Override
	public boolean performLocally(LorratecSQL lorratecSql, receiverArray rcvArray) throws Exception {
		System_Out_Display.addSaveMsg("lorratecSql.updateMMel(" + info + ")");
		return true;
	}

	@Override
	public boolean performRemotely(
	    LorratecSQL lorratecSql, RemoteServer remoteServer, receiverArray rcvArray, momo currentMomo,
	    entityProfile destProfile) throws Exception { // demande de mise à jour
		// The call's own outcome is not inspected; success is reported once it returns, and any
		// exception propagates.
		currentMomo.updateElement(info, null, false);
		return true;
	}

	@Override
	protected void readFromFile(BufferedReader refFile, int fileVersion) throws Exception {
		// Builds a fresh info; since its readObject logs rather than throws, it replaces the old
		// one even when reading failed, possibly with null elIds.
		UpdateElementInfo newInfo = new UpdateElementInfo();
		newInfo.readObject(refFile);
		this.info = newInfo;
	}

	@Override
	protected void saveToDisk(DataOutputStream refFile) throws Exception {
		info.writeObject(refFile);
	}

	@Override
	protected void traceNotDelivered(String address) {
		System_Out_Display.addSaveError("Failed " + address + " : " + info);
	}

	@Override
	public Patient getPatient() {
		return new Patient(info.getPatientName(), new PersonIdentifier(info.getPatientId()), null);
	}

}
