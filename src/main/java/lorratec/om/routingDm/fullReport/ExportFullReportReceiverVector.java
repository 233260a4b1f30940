/*
 * Holds one queued full-report export job: a document id and its patient, taken from a DocMM at
 * construction or read back from a key=value file. saveToDisk writes docId, patientName and
 * patientId lines, then the patient's identifiers, and readFromFile parses those three keys back
 * and rebuilds the Patient. export hands docId and a LorratecSQL to the FullReportExporter
 * singleton, while performLocally and performRemotely just return false. The file name comes from
 * getName plus the first free numeric index.
 */
package lorratec.om.routingDm.fullReport;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.rmi.RemoteException;
import java.util.List;
import java.util.StringTokenizer;

import lorratec.db.DocMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.entity.tms.RemoteServer;
import lorratec.fullReport.export.FullReportExporter;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.om.routingDm.AbstractReceiverVector;
import lorratec.profile.entityProfile;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;

public class ExportFullReportReceiverVector extends AbstractReceiverVector {
	public static String serialType = ExportFullReportReceiverVector.class.getName();
	private String docId = null;
	private Patient docPatient = null;
	
	public ExportFullReportReceiverVector(DocMM doc) {
		// Only the id and the patient are kept from the document, not the DocMM itself.
		super(null);
		this.docId = doc.getId();
		this.docPatient = doc.getUniquePatient();
	}
	public void setDestinationServers(List<String> destinationServers) {
		super.setDestinationServers(destinationServers);
		saveToDisk();
	}
	/**
	 * Leaves docId and docPatient null; in this class only readFromFile sets them afterwards.
	 */
	public ExportFullReportReceiverVector() {
	}
	
	public dm getDm() {
		return null;
	}
	
	/** Dm related receivervector */
	public String getDmId() {
		return docId;
	}	
	
	protected String getSerialType() {
		return serialType;
	}
	
	public String getName() {
		return "ExportFR: "+docId+(docPatient == null ? "" : " "+docPatient.getName());
	}
	
	public Patient getPatient() {
		return docPatient;
	}

	public boolean performLocally(LorratecSQL lorratecSql,receiverArray rcvArray) throws NoDBconnectionException,Exception {
		return false;
	}
	
	public boolean performRemotely(LorratecSQL lorratecSql,RemoteServer remoteServer,receiverArray rcvArray,momo currentMomo,entityProfile destProfile) throws RemoteException,Exception {
		return false;	
	}
	
	protected void readFromFile(BufferedReader refFile,int fileVersion) throws Exception {
		StringTokenizer st;
		String line, prop, value;
		String patientName = null;
		String patientId = null;
		try {
			line = refFile.readLine();
			while (line != null) {
				if (line != null) {
					st = new StringTokenizer(line,"=");
					// Only lines that split into exactly two non-empty tokens count, so
					// "patientName=" is one token and is skipped; lines with other keys are
					// ignored.
					if (st.countTokens() == 2) {
						prop = st.nextToken().trim();
						value = st.nextToken().trim();
						if ("docid".equalsIgnoreCase(prop))
							docId = value;
						else if ("patientname".equalsIgnoreCase(prop))
							patientName = value;
						else if ("patientid".equalsIgnoreCase(prop))
							patientId = value;
					}
				}
				line = refFile.readLine();
			}			
		} catch (EOFException e) {
		}
		// A file saved with no patient has empty patientName and patientId lines, which are
		// skipped, so docPatient stays null; either value alone is enough to rebuild a Patient.
		if ((patientName != null && !patientName.isEmpty()) || (patientId != null && !patientId.isEmpty()))
			docPatient = new Patient(patientName,new PersonIdentifier(patientId),null);
	}

	protected void saveToDisk(DataOutputStream refFile) throws Exception {
		refFile.writeBytes("docId="+docId+"\n");
		// docId goes out through writeBytes, which keeps the low byte of each char, while the
		// patient lines use getBytes with the default charset.
		refFile.write(("patientName="+(docPatient != null ? docPatient.getName() : "")+"\n").getBytes());
		refFile.write(("patientId="+(docPatient != null ? docPatient.getPrimaryIdentifierValue() : "")+"\n").getBytes());
		if (docPatient != null)
			docPatient.getPersonIdentifiers().writeToFile(refFile);
	}

	protected void traceNotDelivered(String address) {
		System_Out_Display.addSaveError("Failed to export Full report for document "+docId);
	}

	protected File computeNewFile(String destination) {
		int i;
		File f;
		
		i = 0;
		// Tries suffixes 0, 1, 2 and so on until a name is free: docId 42 with no patient first
		// tries "ExportFR: 420" plus EXT, after convertStringToFileName.
		while (true) {
			f = new File(directory,FileUtilities.convertStringToFileName(getName()+(i++)+EXT));
			if (!f.exists())
				return f;
		}
	}
	
	public boolean export(LorratecSQL lorratecSQL) throws momo.momoNonRetryableException,momo.momoNetworkException {
		return FullReportExporter.getInstance().export(docId,lorratecSQL);
	}
	
	public String toString() {
		return "ExportFullReport of "+docPatient+","+docId;
	}
}
