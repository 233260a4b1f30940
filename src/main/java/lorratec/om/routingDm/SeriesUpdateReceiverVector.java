/*
 * Queues a SeriesUpdateObject to apply to the local database or forward to remote servers.
 * Persistence is left to the object's own save and read methods, and the constructor saves at
 * once. Locally, the result of treatLocalDB decides success, with an optional export. Remotely,
 * the object is wrapped in a one-element list for the momo seriesUpdate call.
 */
package lorratec.om.routingDm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.util.List;
import java.util.Vector;

import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.entity.tms.RemoteServer;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.patientModifications.SeriesUpdateObject;
import lorratec.profile.entityProfile;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;

public class SeriesUpdateReceiverVector extends AbstractReceiverVector {
	public static String serialType = "SeriesUpdate";
	private SeriesUpdateObject suo; //data

	public SeriesUpdateReceiverVector(SeriesUpdateObject suo, List<String> destinationServers) {
		super(destinationServers);
		this.suo = suo;
		saveToDisk();
	}
	/** Empty constructor, the data is read back from file. */
	public SeriesUpdateReceiverVector() {}

	@Override
	protected void readFromFile(BufferedReader refFile, int fileVersion) throws Exception {
		SeriesUpdateObject newInfo = new SeriesUpdateObject();
		newInfo.readFromFile(refFile);
		this.suo = newInfo;
	}

	@Override
	protected void saveToDisk(DataOutputStream refFile) throws Exception {
		this.suo.saveToDisk(refFile);
	}

	@Override
	protected String getSerialType() {
		return this.serialType;
	}

	@Override
	public String getName() {
    	// Uses the series IUID when present, otherwise the element id.
    	return "seriesUpdate_" + ((this.suo.getSeriesIUID() != null) ? this.suo.getSeriesIUID() : this.suo.getElId());
    }

	@Override
	public Patient getPatient() {
		return this.suo.getNewPatient();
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
	public boolean performLocally(LorratecSQL lorratecSql, receiverArray rcvArray) throws Exception {
		// Any result other than 1 (for example 0 or 2) counts as success; 1 returns false without
		// exporting.
		if (this.suo.treatLocalDB(lorratecSql) != 1) {
			// Export only when the dicomCopyToArchive property is true; it defaults to false.
			if (thisLorratecApplication.getBooleanProperty("dicomCopyToArchive", false)) {
				this.suo.export();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean performRemotely(LorratecSQL lorratecSql, RemoteServer remoteServer, receiverArray rcvArray, momo currentMomo, entityProfile destProfile) throws Exception {
		List<SeriesUpdateObject> suos = new Vector<SeriesUpdateObject>();
		suos.add(this.suo);
		// Exceptions from seriesUpdate propagate; if it returns, delivery counts as done.
		currentMomo.seriesUpdate(suos,false);
		return true;
	}

	@Override
	protected void traceNotDelivered(String address) {
		System_Out_Display.addSaveError("Failed " + address + " : " + this.suo);
	}

}
