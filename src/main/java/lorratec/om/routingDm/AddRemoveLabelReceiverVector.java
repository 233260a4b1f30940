/*
 * Routing message that asks each destination server to add some labels to, and remove others from,
 * a list of documents. The add list, remove list and document id list are saved to disk as soon as
 * the message is built, and readFromFile rebuilds them from the same line format. Labels are
 * stored by id and resolved again through ServerLabelManager when read back. Delivery is purely
 * remote through momo.addOrRemoveLabel, and the message does not stand for any single document or
 * patient.
 */
package lorratec.om.routingDm;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.entity.tms.RemoteServer;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.ServerLabelManager;
import lorratec.profile.entityProfile;
import lorratec.service.interfaces.DmIdentificationList;
import lorratec.util.FileUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.receiverArray;

public class AddRemoveLabelReceiverVector extends AbstractReceiverVector {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	/**
     * Lorratec serialization 
     */
    public static String serialType = "AddRemoveLabel";
	
	/**
	 * the labels to add.
	 */
	private List<Label> labelsToAdd;

	/**
	 * the labels to remove.
	 */
	private List<Label> labelsToRemove;

	/**
	 * the documents involved.
	 */
	private List<String> documentIds;

	public AddRemoveLabelReceiverVector(List<Label> add, List<Label> remove, List<String> docIds,
			Vector destinations) {
		// The fields are assigned before saveToDisk so that the saved file holds the lists; the
		// given lists are stored as references, not copied.
		super(destinations);
		labelsToAdd = add;
		labelsToRemove = remove;
		documentIds = docIds;
		saveToDisk();
	}

	/**
	 * Leaves all three lists null until readFromFile fills them.
	 */
	public AddRemoveLabelReceiverVector() {

	}

	/**
	 * The message concerns several documents at once, so getDm, getDmId and getPatient all return
	 * null.
	 */
	@Override
	public dm getDm() {
		return null;
	}

	@Override
	public String getDmId() {
		return null;
	}

	@Override
	public String getName() {
		return "addOrRemoveLabel";
	}

	@Override
	public Patient getPatient() {
		return null;
	}

	@Override
	protected String getSerialType() {
		return serialType;
	}

	@Override
	public boolean performLocally(LorratecSQL remoteLorratecSQL, receiverArray remoteReceiverArray)
			throws NoDBconnectionException, Exception {
		// Never done locally; true is returned so the job is treated as delivered instead of retried.
		return true;
	}

	@Override
	public boolean performRemotely(LorratecSQL remoteLorratecSQL, RemoteServer remoteServer,
			receiverArray remoteReceiverArray, momo remoteMomo, entityProfile sourceServerProfile)
					throws RemoteException, Exception {

		// Only the label and document lists travel; document ids are tied to the remote server's
		// Lorratec name.
		return remoteMomo.addOrRemoveLabel(new LabelList(labelsToAdd), new LabelList(labelsToRemove),
				new DmIdentificationList(documentIds, remoteServer.getLorratecName()), false);

	}

	@Override
	protected void readFromFile(BufferedReader refFile, int version) throws Exception {

		// Each of the three sections is a count line followed by that many lines, in the order add
		// labels, remove labels, document ids; a count that is not a number makes parseInt throw
		// out of this method.
		int n = Integer.parseInt(refFile.readLine());
		labelsToAdd = new ArrayList<Label>();
		for (int i = 0; i < n; i++) {
			String lId = refFile.readLine();
			Label l = ServerLabelManager.getInstance().getLabelList().getLabelFromId(lId);
			// An id with no matching label is logged and dropped, so the list can end up shorter
			// than the count read.
			if (l != null)
				labelsToAdd.add(l);
			else {
				LOGGER.error("Impossible to find label with id " + lId);
			}
		}

		n = Integer.parseInt(refFile.readLine());
		labelsToRemove = new ArrayList<Label>();
		for (int i = 0; i < n; i++) {
			String lId = refFile.readLine();
			Label l = ServerLabelManager.getInstance().getLabelList().getLabelFromId(lId);
			if (l != null)
				labelsToRemove.add(l);
			else {
				LOGGER.error("Impossible to find label with id " + lId);
			}
		}

		n = Integer.parseInt(refFile.readLine());
		// Document ids are kept exactly as read, with no lookup.
		documentIds = new Vector<String>();
		for (int i = 0; i < n; i++) {
			String docId = refFile.readLine();
			documentIds.add(docId);
		}

	}

	@Override
	protected void saveToDisk(DataOutputStream refFile) throws Exception {

		refFile.writeBytes(labelsToAdd.size() + FileUtilities.lineSeparator);
		for (Label lb : labelsToAdd) {
			refFile.writeBytes(lb.getId() + FileUtilities.lineSeparator);
		}

		refFile.writeBytes(labelsToRemove.size() + FileUtilities.lineSeparator);
		for (Label lb : labelsToRemove) {
			refFile.writeBytes(lb.getId() + FileUtilities.lineSeparator);
		}

		refFile.writeBytes(documentIds.size() + FileUtilities.lineSeparator);
		for (String docId : documentIds) {
			refFile.writeBytes(docId + FileUtilities.lineSeparator);
		}

	}

	@Override
	protected void traceNotDelivered(String serverName) {
		LOGGER.error("Failed " + serverName + " : add/remove labels for docs"
				+ StringUtilities.concatenateStrings(documentIds, ","));
	}

	/**
	 * Fixed at 5, whatever was saved.
	 */
	@Override
	public float getReloadPriority() {
		return 5;
	}
}
