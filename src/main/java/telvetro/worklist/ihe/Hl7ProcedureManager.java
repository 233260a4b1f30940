/*
 * Keeps a worklist of HL7 order procedures received over the network, and mirrors each one to a
 * serialized file so the list survives restarts. start reloads the saved files from the backup
 * directory, then registers itself as listener on the HL7 server for the configured port and
 * starts it. Each incoming ORM message is dispatched on its ORC-1 order control to add, cancel,
 * discontinue or replace procedures, and every change rewrites that procedure's file. The shared
 * procedures vector also feeds the online-info table, while the extension and filter
 * synchronisation methods return fixed values.
 */
package telvetro.worklist.ihe;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.app.ApplicationException;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.entity.tmaa.FilterInstance;
import lorratec.entity.tmaa.FilterInstanceSynchronizationStatus;
import lorratec.extension.Extension;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.hl7.hapi.LorratecPipeParserFactory;
import lorratec.util.Condition;
import lorratec.util.FileUtilities;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;

/**
 * processing for HL7 orders
 */
public class Hl7ProcedureManager implements Hl7Server.IHl7MsgListener, IOnlineInfoGroup, IOnlineInfo,
		FilterInstance.IFilterSynchronisationExtention, Extension {
	/**
	 * Assigned by every constructor call, not only by getInstance, so the manager built last is
	 * the one getInstance returns.
	 */
	private static Hl7ProcedureManager instance = null;
	/**
	 * Hl7Procedure objects in insertion order with the oldest at index 0, which the trimming in
	 * onNewProcedure relies on.
	 */
	private Vector procedures = new Vector();
	private Hl7Server hl7server;
	/**
	 * Trimming runs before the add and stops once size is at most 500, so after the new procedure
	 * is appended the list can hold 501 entries.
	 */
	private static final int maxProceduresCount = 500;

	/**
	 * Registering here makes the manager appear in the online info display as soon as it exists,
	 * even before start.
	 */
	public Hl7ProcedureManager() {
		this.instance = this;
		OnlineInfoManager.getOnlineInfoManager().registerOnlineInfoGroup(this);
	}

	public static Hl7ProcedureManager getInstance() {
		if (instance == null) {
			instance = new Hl7ProcedureManager();
		}
		return instance;
	}

	/**
	 * Files are loaded before the listener is added and the server started, so procedures from
	 * earlier runs are already known when the first message arrives. On a bad or missing port, the
	 * error is logged, no server is started and the loaded procedures stay in memory.
	 */
	public void start() {
		loadFromFiles();
		try {
			int port = thisLorratecApplication.getIntProperty("hl7Port");
			hl7server = Hl7ServerFactory.getInstance().getHl7Server(port);
			hl7server.addListener(this);
			hl7server.start();
		} catch (LorratecProperties.PropertyNumberFormatException e) {
			System_Out_Display.addSaveError(e, e.getProperty() + ": Invalid Hl7 port number");
		} catch (LorratecProperties.NoSuchPropertyException e) {
			System_Out_Display.addSaveError(e, e.getProperty() + ": No value");
		}
	}

	private void loadFromFiles() {
		final File dir = Hl7ProcedureManager.getPersistenceDir();

		// Matches the Hl7proc prefix and .saved suffix that saveFile uses; files renamed to .erro
		// by readFromFile no longer match and are skipped on later starts.
		String[] listFile = dir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".saved") && name.startsWith("Hl7proc");
			}
		});
		// File.list returns null when the directory is missing or unreadable, in which case
		// nothing is loaded.
		if (listFile != null)
			for (int i = 0; i < listFile.length; i++) {
				// File.list gives no guaranteed order, so after a reload index 0 is not
				// necessarily the oldest procedure.
				Hl7Procedure proc = Hl7Procedure.readFromFile(new File(dir, listFile[i]));
				if (proc != null) {
					procedures.addElement(proc);
				}
			}

	}

	/**
	 * Called by the server application for each received message after the acknowledgement is
	 * built. Message types that fail the check below are ignored without a log entry, and parse
	 * errors become an ApplicationException for the server.
	 */
	public void onHl7Msg(Message msg) throws ApplicationException {
		try {
			Terser terser = new Terser(msg);
			// checking message type
			String messageId1 = terser.get("/.MSH-9-1");
			String messageId2 = terser.get("/.MSH-9-2");
			// Either component matching is enough: ORM^O01 matches on both, and any type whose
			// trigger event alone is O01 also enters here.
			if ("ORM".equals(messageId1) || "O01".equals(messageId2)) {
				// checking order control
				String orderControl = terser.get("/.ORC-1");
				if ("NW".equals(orderControl)) {
					onNewProcedure(msg);
				} else if ("CA".equals(orderControl)) {
					onCanceledProcedure(msg);
				} else if ("DC".equals(orderControl)) {
					onDiscontinuedProcedure(msg);
				} else if ("XO".equals(orderControl)) {
					onChangedProcedure(msg);
				} else {
					System_Out_Display.addSaveError("Hl7ProcedureManager: invalid order control, ignoring :" + orderControl);
				}
			}
		} catch (HL7Exception e) {
			System_Out_Display.addSaveError(e, "Error while parsing the HL7 message:" + e);
			throw new ApplicationException(e.getMessage());
		}
	}

	/**
	 * The whole message is parsed before the duplicate check, and the id comes from OBR-19 of the
	 * first OBR segment.
	 */
	private void onNewProcedure(Message msg) throws HL7Exception {
		Hl7Procedure proc = new Hl7Procedure(msg);
		// check for duplicate
		if (getProcedureFromId(proc.id) != null) {
			System_Out_Display.addSaveError("Hl7ProcedureManager: duplicate procedure id. Ignoring:" + proc.id);
			return;
		}
		// remove the old procedures to avoid filling the disk
		while (procedures.size() > maxProceduresCount) {
			((Hl7Procedure) procedures.elementAt(0)).deleteFile();
			procedures.removeElementAt(0);
		}

		// register new procedure
		procedures.add(proc);
		// The first save picks a new file name; later saves overwrite that same file.
		proc.saveFile();
	}

	private void onDiscontinuedProcedure(Message msg) throws HL7Exception {
		// get associated procedure
		// not getting the study UID if ZDS segment is not set : must use OBR-19
		Vector procs = getProceduresFromMsg(msg);
		if (procs.isEmpty()) {
			System_Out_Display.addSaveError("HL7ProcedureManager: trying to discontinue non existent procedure");
			return;
		}
		// register discontinuation
		for (int i = 0; i < procs.size(); i++) {
			Hl7Procedure proc = (Hl7Procedure) procs.elementAt(i);
			// The status is changed in place and saved to the existing persistenceFile, so no
			// second file is created.
			proc.status = Hl7Procedure.statusDiscontinued;
			proc.saveFile();
		}
	}

	private void onCanceledProcedure(Message msg) throws HL7Exception {
		// get associated procedure
		// not getting the study UID if ZDS segment is not set : must use OBR-19
		Vector procs = getProceduresFromMsg(msg);
		if (procs.isEmpty()) {
			System_Out_Display.addSaveError("HL7ProcedureManager: trying to cancel non existent procedure");
			return;
		}
		// register cancelation
		for (int i = 0; i < procs.size(); i++) {
			Hl7Procedure proc = (Hl7Procedure) procs.elementAt(i);
			proc.status = Hl7Procedure.statusCanceled;
			proc.saveFile();
		}
	}

	private void onChangedProcedure(Message msg) throws HL7Exception {
		// get associated procedure
		// not getting the study UID if ZDS segment is not set : must use OBR-19
		Vector procs = getProceduresFromMsg(msg);
		if (procs.isEmpty()) {
			System_Out_Display.addSaveError("HL7ProcedureManager: trying to change non existent procedure");
			return;
		}
		// register changes
		for (int i = 0; i < procs.size(); i++) {
			Hl7Procedure proc = (Hl7Procedure) procs.elementAt(i);
			// The old entry is removed and the replacement appended at the end, so a changed
			// procedure moves to the newest position and is trimmed last. Its status comes from
			// the XO order control, which maps to scheduled.
			procedures.removeElement(proc);
			Hl7Procedure newProc = new Hl7Procedure(msg);
			// Inheriting the file makes saveFile overwrite the old procedure's file instead of
			// creating another one.
			newProc.persistenceFile = proc.persistenceFile;
			procedures.add(newProc);
			newProc.saveFile();
		}
	}

	/**
	 * Linear scan returning the first procedure whose id is equal.
	 */
	public Hl7Procedure getProcedureFromId(String id) {
		if (id == null)
			return null;
		for (int i = 0; i < procedures.size(); i++) {
			Hl7Procedure proc = (Hl7Procedure) procedures.elementAt(i);
			if (id.equals(proc.id)) {
				return proc;
			}
		}
		return null;
	}

	public Vector getProceduresFromStudyInstanceUid(final String studyIuid) {
		if (studyIuid == null)
			return new Vector();
		// Keeps every procedure whose study UID equals the given one, in list order.
		Vector result = VectorUtilities.collect(procedures, new Condition() {
			public boolean test(Object object) {
				return studyIuid.equals(((Hl7Procedure) object).studIuid);
			}
		});

		return result;
	}

	protected Vector getProceduresFromMsg(Message msg) throws HL7Exception {
		if (msg == null)
			return new Vector();
		// not getting the study UID if ZDS segment is not set : must use OBR-19
		// get id
		String id = new Terser(msg).get("/.OBR-19-1");
		// An empty OBR-19 is treated like a missing one and the ZDS-1 study UID is used instead; a
		// null UID yields an empty vector.
		if (id != null && !id.isEmpty()) {
			Hl7Procedure procedureFromId = getProcedureFromId(id);
			if (procedureFromId != null) {
				// A present but unknown OBR-19 gives an empty result without trying the study UID.
				return VectorUtilities.newVector(procedureFromId);
			} else {
				System_Out_Display.addSaveError("HL7ProcedureManager: cannot find procedure with ID = " + id);
				return new Vector();
			}
		} else {
			String studyInstanceUid = new Terser(msg).get("/.ZDS-1-1");
			return getProceduresFromStudyInstanceUid(studyInstanceUid);
		}
	}

	/**
	 * temporary copy of an HL7 Procedure with persistence to disk
	 */
	public static class Hl7Procedure implements Serializable {
		/**
		 * The whole message re-encoded as pipe-delimited text without validation; shown in the
		 * table's message column.
		 */
		String message;
		String id;
		/**
		 * Serialized with the object; null until the first saveFile.
		 */
		File persistenceFile;
		private String studIuid;
		private String patientName;
		private String patientId;
		public final static int statusScheduled = 1;
		public final static int statusDiscontinued = 2;
		public final static int statusCanceled = 3;
		private int status = statusScheduled;

		/**
		 * One HL7ScheduledProcedureStep per ORC/OBR pair, counted in the table's steps column.
		 */
		Vector procedureSteps = new Vector();

		private Hl7Procedure() {
		}

		public Hl7Procedure(Message msg) throws HL7Exception {
			PipeParser pipeParser = LorratecPipeParserFactory.getNoValidationPipeParser();
			message = pipeParser.encode(msg);
			Terser terser = new Terser(msg);
			// create one ProcedureStep for each ORC-OBR group
			// ORC: common order parameters
			// OBR: procedureStep specific parameters

			Structure[] obrSegments = terser.getSegment("/.OBR").getParent().getAll("OBR");
			// getAll is called on the parent of the first OBR and ORC, so only repetitions under
			// that same parent are counted.
			Structure[] orcSegments = terser.getSegment("/.ORC").getParent().getAll("ORC");

			// A mismatch is only logged: with 3 OBR and 2 ORC segments the loop below builds 2
			// steps.
			if (orcSegments.length != obrSegments.length) {
				System_Out_Display.addSaveError("IheProcedureManager : different number of OBR segments(" + obrSegments.length
						+ ") and ORC segments(" + orcSegments.length + ")");
			}
			if (orcSegments.length < 1) {
				throw new HL7Exception("IheProcedure : missing ORC segment");
			}

			// OBR-19 : Procedure ID
			id = Terser.get((Segment) obrSegments[0], 19, 0, 1, 1);
			System_Out_Display.addSaveMsg("Hl7ProcedureManager: new procedure received :" + id);
			try {
				// A missing ZDS is logged and studIuid stays null, so the procedure can then be
				// found only by its OBR-19 id.
				studIuid = Terser.get(terser.getSegment("/.ZDS"), 1, 0, 1, 1);
			} catch (HL7Exception e) {
				System_Out_Display.addSaveError("Hl7ProdedureManager: no study IUID found in ZDS segment of message " + id);
			}
			// Patient name and first name is mandatory : no try catch for this one
			patientName = terser.get("/.PID-5-1")
					+ " " + terser.get("/.PID-5-2");

			// Identifier and PID-3-4 component joined by " - "; Java string concatenation writes
			// null as "null", e.g. "12345 - null".
			patientId = terser.get("/.PID-3-1") + " - " + terser.get("/.PID-3-4");

			// ORC-1 order control for whole message
			String orderControl = Terser.get((Segment) orcSegments[0], 1, 0, 1, 1);
			// Sets the initial status from the first ORC only; XO maps to scheduled like NW.
			if ("NW".equals(orderControl)) {
				status = statusScheduled;
			} else if ("CA".equals(orderControl)) {
				status = statusCanceled;
			} else if ("DC".equals(orderControl)) {
				status = statusDiscontinued;
			} else if ("XO".equals(orderControl)) {
				status = statusScheduled;
			} else {
				System_Out_Display.addSaveError("Hl7ProcedureManager: invalid order control, ignoring :" + orderControl);
			}

			for (int i = 0; i < Math.min(obrSegments.length, orcSegments.length); i++) {
				HL7ScheduledProcedureStep sps = new HL7ScheduledProcedureStep(msg, (Segment) obrSegments[i],
						(Segment) orcSegments[i]);
				procedureSteps.addElement(sps);
			}

		}

		/**
		 * Returns null on any failure, including classes that no longer match the stored objects,
		 * and renames the file with an .erro suffix so it is not read again.
		 */
		public static Hl7Procedure readFromFile(File file) {
			ObjectInputStream inFile = null;
			try {
				inFile = new ObjectInputStream(new BufferedInputStream(new SentinelFileInputStream(file)));
				Hl7Procedure proc = (Hl7Procedure) inFile.readObject();
				return proc;

			} catch (Throwable e) {
				System_Out_Display.addSaveError(e, "Can't write HL7Procedure in" + file.getAbsolutePath());
				file.renameTo(new File(file.getAbsolutePath() + ".erro"));
				return null;
			} finally {
				if (inFile != null) {
					try {
						inFile.close();
					} catch (IOException e) {
						// ignor
					}
				}
			}
		}

		/**
		 * Writes the whole object, including message text, status and steps. Write errors are
		 * logged and not thrown, so the in-memory change is kept even when the file is not
		 * updated.
		 */
		public void saveFile() {
			if (persistenceFile == null) {
				// find an available filename
				File parent = Hl7ProcedureManager.getPersistenceDir();
				// Prefix and suffix match the filter in loadFromFiles, so saved files are picked
				// up on the next start.
				persistenceFile = FileUtilities.getTempFileName(parent, "Hl7proc", ".saved");
				try {
					FileUtilities.createParentDirectories(persistenceFile);
				} catch (IOException e) {
					System_Out_Display.addSaveError(e, "Can't create HL7Procedure dir " + parent.getAbsolutePath());
				}
			}
			ObjectOutputStream outFile = null;

			try {
				outFile = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(persistenceFile)));
				outFile.writeObject(this);
			} catch (IOException e) {
				System_Out_Display.addSaveError(e, "Can't write HL7Procedure in" + persistenceFile.getAbsolutePath());
			} finally {
				if (outFile != null) {
					try {
						outFile.close();
					} catch (IOException e) {
						// ignor
					}
				}
			}
		}

		/**
		 * Does nothing when the procedure was never saved.
		 */
		public void deleteFile() {
			if (persistenceFile != null)
				persistenceFile.delete();

		}

		/**
		 * Maps the three status constants to display text; any other value gives the unknown
		 * marker.
		 */
		public String getStatusString() {
			switch (status) {
				case statusScheduled :
					return "Scheduled";
				case statusDiscontinued :
					return "Discontinued";
				case statusCanceled :
					return "Canceled";
				default :
					return "??Unknown??";
			}
		}

		public String getId() {
			return id;
		}

		public int getStatus() {
			return status;
		}

		public String getStudIuid() {
			return studIuid;
		}

	}

	/**
	 * Serialized as part of Hl7Procedure.procedureSteps.
	 */
	public static class HL7ScheduledProcedureStep implements Serializable {
		public HL7ScheduledProcedureStep(Message msg, Segment obrSegment, Segment orcSegment) throws HL7Exception {
			Terser terser = new Terser(msg);
			// OBR-19 : Procedure ID
			Terser.get(obrSegment, 19, 0, 1, 1);
		}

	}

	/**
	 * for test only
	 */
	public static void main(String[] args) {
		// start reads hl7Port, so the property must be set before it is called.
		thisLorratecApplication.setProperty("hl7Port", "6005");
		Hl7ProcedureManager.getInstance().start();
	}

	/**
	 * Read on every call from localHl7BackupPath; both loading and saving use this directory.
	 */
	public static File getPersistenceDir() {
		return new File(thisLorratecApplication.getProperties("localHl7BackupPath"));
	}

	/**
	 * The manager is both the group and its only info entry.
	 */
	public Vector getOnlineinfos() {
		Vector result = new Vector();
		result.addElement(this);
		return result;
	}

	public Vector getPath() {
		Vector result = new Vector();
		result.addElement("lorratec");
		return result;
	}

	public String getName() {
		return "HL7 procedures";
	}

	/**
	 * Builds a read-only snapshot, one row per procedure in list order. persistenceFile.getName
	 * relies on each listed procedure having been saved or loaded from a file.
	 */
	public TableModel getTableModel() {
		DefaultTableModel model = new DefaultReadOnlyTableModel(new String[]{"id", "StudyIUID", "status", "patient",
				"patient id", "steps", "filename", "message"}, 0);
		for (int i = 0; i < procedures.size(); i++) {
			Hl7Procedure proc = (Hl7Procedure) procedures.elementAt(i);
			String status = proc.getStatusString();
			model.addRow(new String[]{proc.id, proc.studIuid, status, proc.patientName, proc.patientId,
					"" + proc.procedureSteps.size(), proc.persistenceFile.getName(), proc.message});
		}
		return model;
	}

	public int[] getColumnWidth() {
		return null;
	}

	/**
	 * Filter instances are never asked to wait for this extension.
	 */
	public FilterInstanceSynchronizationStatus mustWait(FilterInstance filterInstance) {
		return FilterInstanceSynchronizationStatus.NO_SYNCHRONIZATION;
	}

	public void onHandled(FilterInstance fi) {
	}

	public boolean setIndex(String index) {
		return false;
	}

	public String getIndex() {
		// The index is the name of the synchronisation interface rather than a stored value;
		// setIndex always refuses a change.
		return FilterInstance.IFilterSynchronisationExtention.class.getName();
	}

	/**
	 * The extension lifecycle calls all report success without doing any work, and execute always
	 * returns null.
	 */
	public boolean loadExtension(Map<String, String> args) {
		return true;
	}

	public boolean init(String[] args) {
		return true;
	}

	public boolean finish() {
		return true;
	}

	public Object execute(Object command) {
		return null;
	}

}
