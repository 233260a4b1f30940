/*
 * Routes one UpdateReportStatusInfo to destination servers through AbstractReceiverVector, and
 * stores it by delegating to the info's line-based writeObject and readObject. performLocally
 * applies the status to the local database unless it was flagged as already done. When rows
 * changed and the change came from another server, it queues a remote update back to that server.
 * notifyTmrs hands the info to the report status listeners. performRemotely sends the info to a
 * remote momo under the user mapped for that server, then restores the original user.
 */
package lorratec.om.routingDm;

import lorratec.db.UserIdentification;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.util.List;

import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.entity.tms.RemoteServer;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.profile.entityProfile;
import lorratec.service.MomoRMIImpl;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.receiverArray;

public class UpdateReportStatusReceiverVector extends AbstractReceiverVector {
	
	/**
	 * Value returned by getSerialType.
	 */
	public static String serialType = "ReportStatus";
	private UpdateReportStatusInfo info;
	
	// true when the local database has already been updated
	private boolean dbAlreadyUpdated = false;
	
	
	
	public UpdateReportStatusReceiverVector(final UpdateReportStatusInfo info, List<String> destinationServers) {
		super(destinationServers);
		this.info = info;
		// info is assigned before saveToDisk() runs, so the saved entry holds it.
		saveToDisk();
	}
	
	public UpdateReportStatusReceiverVector(final UpdateReportStatusInfo info, List destinationServers, boolean dbAlreadyUpdated) {
		super(destinationServers);
		this.info = info;
		this.dbAlreadyUpdated = dbAlreadyUpdated;
		saveToDisk();
	}
	
	/*
	 * Empty constructor, used before reading the data from file.
	 */
	public UpdateReportStatusReceiverVector() {
	}
	
	@Override
	protected void readFromFile(final BufferedReader refFile, int fileVersion) throws Exception {
		UpdateReportStatusInfo newInfo = new UpdateReportStatusInfo();
		newInfo.readObject(refFile);
		// The new info replaces the field only after its read has returned.
		this.info = newInfo;
	}
	
	@Override
	protected void saveToDisk(final DataOutputStream refFile) throws Exception {
		info.writeObject(refFile);
	}
	
	@Override
	protected String getSerialType() {
		return serialType;
	}
	
	/**
	 * Name built from the patient name
	 */
	@Override
	public String getName() {
		// Spaces in the patient name become underscores; for example, the name "A B" gives
		// "reportStatus_A_B".
		return "reportStatus_" + StringUtilities.replace(info.getPatientName(), " ", "_");
	}
	
	@Override
	public Patient getPatient() {
		return info.getPatient();
	}
	
	@Override
	public dm getDm() {
		return null;
	}
	
	/*
	 * No dm are concerned.
	 */
	@Override
	public String getDmId() {
		return null;
	}
	
	@Override
	public boolean performLocally(final LorratecSQL lorratecSql, final receiverArray rcvArray) throws Exception {
		if(!dbAlreadyUpdated) {
			try {
				int modifiedElements = lorratecSql.updateReportStatus(info, false);
				String notifyServer = info.getOriginatingServer();
				// The notification goes out only when rows changed and the origin is some other
				// server. For example, with origin "srvB", local server "srvA" and 3 rows updated,
				// an update is queued for srvB; with origin "srvA", nothing is sent.
				if (modifiedElements > 0 && notifyServer != null && !notifyServer.equals(routingDm.getDefaultRoutingDm().getLocalServerName())) {
					/*
					status has changed, notify the originating server
					*/
					routingDm.getDefaultRoutingDm().updateReportStatusRemotely(info,
							VectorUtilities.newVector(notifyServer));
				}
			}
			catch(LorratecSQL.IllegalReportStatusException | LorratecSQL.DocumentTooOldException e) {
				// These two exceptions are logged by message and the step still returns true. Any
				// other exception propagates.
				System_Out_Display.addSaveMsg(e.getMessage());
			}
		}
		
		return true;
	}
	
	@Override
	public boolean notifyTmrs(final receiverArray rcvArray) {
		try {
			MomoRMIImpl.getReportStatusListenerList().notifyListeners(info);
		} catch (Throwable t) {
			// A listener failure is logged and true is still returned.
			System_Out_Display.addSaveError(t, t.getMessage());
		}
		return true;
	}
	
	@Override
	public boolean performRemotely(final LorratecSQL lorratecSql, final RemoteServer remoteServer, final receiverArray rcvArray, final momo currentMomo, final entityProfile destProfile) throws Exception {
		final UserIdentification originalUser = info.getUserIdentification();
		// The user is swapped only when a remote server is given. The finally block restores the
		// original user even if the call throws, so later servers and the stored info keep the
		// original user.
		if (remoteServer!=null)
			info.setUserIdentification(remoteServer.computeRemoteUser(originalUser));
		try {
			currentMomo.updateReportStatus(info, null, false, false);
		} finally {
			info.setUserIdentification(originalUser);
		}
		
		return true;
	}
	
	@Override
	protected void traceNotDelivered(final String address) {
		// Logs the address together with info's toString form.
		System_Out_Display.addSaveError("Failed " + address + " : " + info);
	}
	
}
