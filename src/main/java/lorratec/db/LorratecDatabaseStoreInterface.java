/*
 * Extends the base database interface with the storing side: documents, DICOM UID lists, element
 * and patient lookups, element status updates, a label counter and a cap on query answers.
 * LorratecSQLLabelIdGenerator builds its label ids from getNextLabelIdCounter.
 */
package lorratec.db;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import lorratec.om.image.DicomUidList;
import lorratec.util.LorratecDBException;

public interface LorratecDatabaseStoreInterface extends LorratecDatabaseInterface
{

	int getSerialID();

	/**
	 * LorratecSQLLabelIdGenerator uses this number as the suffix of every new label id.
	 */
	int getNextLabelIdCounter() throws NoDBconnectionException, LorratecDBException;

	String getTmsAddress();

	void storeDicomUidList(DicomUidList dicomUidList, String modality, List<String> patientIds) throws NoDBconnectionException, LorratecDBException;

	/**
	 * The two overwrite flags choose whether the description and exam date columns are replaced.
	 * The caller passes in the warnings list.
	 */
	void storeDoc(DocMM documentToStore, String docSubtype, boolean overwriteDescColumn, boolean overwriteExamDateColumn, List<String> warnings)
			throws LorratecDBException, NoDBconnectionException;

	void setMaxAbsoluteNumberOfDbAnswers(int maxAbsoluteNumberOfDbAnswers);

	int getMaxAbsoluteNumberOfDbAnswers();

	Integer getElIFromElId(String plausibleElementId) throws LorratecDBException, NoDBconnectionException;

	/**
	 * Batch form of getElIFromElId: the map is keyed by the given element id strings.
	 */
	Map<String, Integer> getElIsOfElIds(List<String> elIds) throws LorratecDBException, NoDBconnectionException;

	void updateElmmStatus(String tmAddress, String status, boolean logModif) throws LorratecDBException, NoDBconnectionException;

	Patient getPatient(int patientI) throws LorratecDBException, NoDBconnectionException;

	void updatePatientLastModifDate(Patient patient2) throws SQLException, NoDBconnectionException, LorratecDBException;

	int getMMelBundleFileNameFieldLength();
}
