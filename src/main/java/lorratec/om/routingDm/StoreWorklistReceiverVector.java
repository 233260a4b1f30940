/*
 * Queues WorklistData to send to remote servers; local processing does nothing and reports
 * success. The header is a "description=" line, then a "worklistData=" marker followed by the
 * worklist's own stream format, read back in the same order. Remote delivery can first ping the
 * destination and pause when testingConnection is set. It then sends over the momo session.
 * Network exceptions return false and other momo exceptions propagate.
 */
package lorratec.om.routingDm;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.util.List;

import org.slf4j.Logger;

import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.entity.tms.RemoteServer;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.profile.entityProfile;
import lorratec.util.PingSimulator;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;
import lorratec.worklist.WorklistData;

public class StoreWorklistReceiverVector extends AbstractReceiverVector {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	public static String serialType = "storeworklist";

	// data to remember
	private WorklistData worklistData = null;

	/**
	 * Logged during sending and shown as the patient name in the table.
	 */
	private String description = null;

	public StoreWorklistReceiverVector() {
		// just so it can be created as a generic receiverVector
	}

	public StoreWorklistReceiverVector(List<String> destinationServers, WorklistData worklistData, String description) {
		super(destinationServers);
		this.worklistData = worklistData;
		this.description = description;
		saveToDisk();
	}

	/**
	 * read header
	 * @param refFile lecteur du fichier
	 * @throws Exception probleme de lecture.
	 */
	@Override
	protected void readFromFile(BufferedReader refFile, int version) throws Exception {
		String line = refFile.readLine();
		// 12 is the length of "description=", so the rest of the line is the description; without
		// that prefix it stays null.
		if (line.startsWith("description=")) {
			description = line.substring(12);
		}

		line = refFile.readLine();
		// Worklist lines are read only when the marker line is present.
		if (line.startsWith("worklistData=")) {
			worklistData = WorklistData.readFromString(refFile);
		}
	}

	/**
	 * save header
	 * @param refFile flux d'ecriture du fichier
	 * @throws Exception probleme d'ecriture.
	 */
	@Override
	protected void saveToDisk(DataOutputStream refFile) throws Exception {
		// Uses getBytes, which encodes with the platform default charset, unlike the writeBytes
		// calls that follow.
		refFile.write(("description=" + description + "\n").getBytes());

		// The marker line is written either way; worklist data follows only when present.
		if (worklistData == null) {
			refFile.writeBytes("worklistData=\n");
		} else {
			refFile.writeBytes("worklistData=\n");
			worklistData.saveToStream(refFile);
		}
	}

	/**
	 * Description usefull for debug/historic
	 */
	@Override
	protected String getSerialType() {
		return serialType;
	}

	/**
	 * Name of the entity
	 */
	@Override
	public String getName() {
		// Null when no worklist data is held.
		if (worklistData == null) {
			return null;
		}
		return serialType + "_" + worklistData.getFileName();
	}

	@Override
	public dm getDm() {
		return null;
	}

	@Override
	public String getDmId() {
		return null;
	}

	/**
	 * To use in the receivervector table
	 * @return patient built from the description (for display only)
	 */
	@Override
	public Patient getPatient() {
		// Builds a Patient from the description only for display.
		return new Patient(description, null);
	}

	@Override
	public boolean performLocally(LorratecSQL lorratecSql, receiverArray rcvArray) throws Exception {
		return true; // nothing to do
	}

	@Override
	public boolean performRemotely(LorratecSQL lorratecSql, RemoteServer remoteServer, receiverArray rcvArray, momo currentMomo, entityProfile destProfile) throws Exception {
		String address = rcvArray.getIp();
		log("rountingDm.executeReceiverVector: sending worklist " + description + " to other " + address + "(" + rcvArray.getDestination() + ")");

		// With testingConnection on, a ping failure is only logged, and the thread then sleeps
		// timeAfterPing seconds; for example, 5 gives 5000 ms.
		if (thisLorratecApplication.getBooleanProperty("testingConnection", false)) {
			try {
				PingSimulator.ping(destProfile.getIp());
			} catch (Throwable e) {
				System_Out_Display.addSaveError("routingDM.executeReceiverVector: error in ping command " + e.toString());
			}

			int pause = Integer.valueOf(thisLorratecApplication.getProperties("timeAfterPing")).intValue();
			try {
				Thread.sleep(1000 * pause);
			} catch (InterruptedException e) {
				// An interrupt during the pause returns false without sending.
				return false;
			}
		}
		try {
			boolean result = false;
			// With no session, result stays false.
			if (currentMomo != null) {
				result = currentMomo.sendWorklist(this.worklistData);
			}
			// The success message is logged only when debug logging is enabled.
			if (result && LOGGER.isDebugEnabled()) {
				System_Out_Display.addSaveMsg("routingDm.executeReceiverVector: worklist " + description + " successfully sent to other " + address + "(" + rcvArray.getDestination() + ")");
			}
			return result;
		} catch (momo.momoNetworkException e) {
			// Network errors return false; other momo exceptions reach the caller.
			return false;
		} catch (momo.momoException e) {
			throw e;
		}
	}

	@Override
	protected void traceNotDelivered(String ip) {
		// not needed
	}

}
