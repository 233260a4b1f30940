/*
 * Declares the operations a search engine extension offers: patient loading and search, document
 * updates and deletions, notes and note messages, patient changes, labels, report status and field
 * support. Only the signatures are given here.
 */
package lorratec.db;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lorratec.notes.Note;
import lorratec.notes.NoteMessage;
import lorratec.om.label.Label;

public interface SearchEngineExtension
{
	//Chargement d'un patient
	public boolean performLoadingOperations(Map<String,String> infosLoading);
	public boolean performFinishingOperations();
	//Recherche de patients
	public Vector<Vector> getDocIdListAndNews(TmRequest r,UserIdentification userId,LorratecDatabaseStoreInterface dbStore);
	//Gestion des patients
	public void addDoc(DocMM pat);
	/**
	 * Documents can be updated singly, as a list, or by patient ids together with a LorratecSQL.
	 */
	public void updateDoc(DocMM pat);
	public void updateDocs(List<DocMM> pat);
	public void updateDocs(List<String>patientIds,LorratecSQL sql);
	public void deleteDoc(List<DocMM> pat);
	/**
	 * Unlike the id list of updateDocs, patient ids here are Integer values.
	 */
	public void updateStatus(List<Integer>patientIds,String fieldName,String newValue,LorratecSQL sql);
	//Gestion des notes
	public void addNote(ElMM.StudyIdentifier queryPK,Note note);
	/**
	 * The note message operations take a database handle, while addNote and deleteNote do not.
	 */
	public void addNoteMessage(ElMM.StudyIdentifier queryPK,NoteMessage message, LorratecDatabaseInterface db);
	public void deleteNote(ElMM.StudyIdentifier queryPK,Note note);
	public void deleteNoteMessage(ElMM.StudyIdentifier queryPK,NoteMessage message, LorratecDatabaseInterface db);
	public void updateReadStatusNoteMessage(ElMM.StudyIdentifier queryPK,NoteMessage message, LorratecDatabaseInterface db);
	public void archiveNoteMessage(ElMM.StudyIdentifier queryPK,NoteMessage message, boolean archive, LorratecDatabaseInterface db);
	//Gestion des patients
	public void patientUpdate(Patient oldPatient,Patient newPatient);
	public void patientMerge(Patient patientBase,Patient patientToMerge);
	public void patientCreate(Patient newPatient);
	//Gestion des libellés et compagnie
	public void addRemoveLabel(List<Label> toAdd,List<Label> toRemove,List<String>patientIds,LorratecSQL sql);
	public void modifyLabel(Label label,LorratecSQL sql);

	public void updateReportStatus(List<Integer>patientIds,int status,String name,String comment,String detail,Calendar performed);
	
	//Autres 
	public boolean isFieldManaged(int field);
}
