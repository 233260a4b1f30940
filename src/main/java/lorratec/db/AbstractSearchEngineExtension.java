/*
 * Declares the search-engine extension contract on top of BasicExtension without adding any state
 * or behaviour. Every method here is abstract, so a concrete subclass must supply the loading and
 * finishing steps, the document id and news query, and the callbacks for documents, statuses,
 * notes, patients, labels and reports, all with the SearchEngineExtension signatures.
 */
package lorratec.db;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lorratec.extention.BasicExtension;
import lorratec.notes.Note;
import lorratec.notes.NoteMessage;
import lorratec.om.label.Label;

public abstract class AbstractSearchEngineExtension extends BasicExtension  implements SearchEngineExtension
{
	/**
	 * Receives the loading parameters as a string map and reports success as a boolean; its
	 * counterpart without parameters is performFinishingOperations.
	 */
	@Override
	public abstract boolean performLoadingOperations(Map<String, String> pParams);
	
	@Override
	public abstract boolean performFinishingOperations();

	@Override
	public abstract Vector<Vector> getDocIdListAndNews( TmRequest pRequest, UserIdentification ui, LorratecDatabaseStoreInterface dbInterface);

	///
	/// document management
	///
	@Override
	public abstract void addDoc(DocMM pDoc);
	@Override
	public abstract void deleteDoc (List<DocMM> pDocList);

	///
	/// separated status management
	///
	@Override
	public abstract void updateStatus(List<Integer> pDocIntList, String pStatusName, String pStatusValue, LorratecSQL pLorratecSQL);
	
	///
	/// notes management
	///
	@Override
	public abstract void addNote (ElMM.StudyIdentifier pStudy, Note pNote);
	/**
	 * Unlike addNote and deleteNote, the message-level callbacks also receive a
	 * LorratecDatabaseInterface, so an implementation can reach the database while handling a
	 * single message.
	 */
	@Override
	public abstract void addNoteMessage (ElMM.StudyIdentifier pStudy, NoteMessage pNoteMessage, LorratecDatabaseInterface mDatabaseInterface);
	@Override
	public abstract void deleteNote (ElMM.StudyIdentifier pStudy, Note pNote);
	@Override
	public abstract void deleteNoteMessage (ElMM.StudyIdentifier pStudy, NoteMessage pNoteMessage, LorratecDatabaseInterface mDatabaseInterface);
	@Override
	public abstract void updateReadStatusNoteMessage (ElMM.StudyIdentifier pStudy, NoteMessage pNoteMessage, LorratecDatabaseInterface mDatabaseInterface);
	@Override
	public abstract void archiveNoteMessage (ElMM.StudyIdentifier pStudy, NoteMessage pNoteMessage, boolean pThisFlag, LorratecDatabaseInterface mDatabaseInterface);
	
	///
	/// patient management
	///
	@Override
	public abstract void patientUpdate (Patient pPatientOld, Patient pPatientNew);

	@Override
	public abstract void patientCreate (Patient pPatient);

	@Override
	public abstract void patientMerge (Patient pSourcePatient, Patient pTargetPatient);

	///
	/// label management
	///
	@Override
	public abstract void addRemoveLabel(List<Label> pLabelsToBeAdded, List<Label> pLabelsToBeRemoved, List<String> pDocIdList, LorratecSQL pLorratecSQL);
	/**
	 * Labels change in two ways: addRemoveLabel applies lists of labels to add and remove across a
	 * list of document ids, while modifyLabel gets a single label and a LorratecSQL.
	 */
	@Override
	public abstract void modifyLabel(Label pLabelOld, LorratecSQL pLorratecSQL);

	///
	/// report management
	///
	@Override
	public abstract void updateReportStatus(List<Integer> pDocIntList, int pReportStatus, String pReportHeader, String pReportBody, String pReportLevelText, Calendar pCalendar);
}
