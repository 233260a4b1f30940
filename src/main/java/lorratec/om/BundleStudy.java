/*
 * Wraps a study built around one bundle file as a MedicalFile, filled either from the file alone
 * or from an ElBundle record's patient and exam fields. Extra files can be attached in a separate
 * list. deleteOrMoveAssociatedFiles passes the superclass's associated files, and then that list,
 * to deleteOrMoveFile. A flag marks whether the study is a report.
 */
package lorratec.om;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import lorratec.db.ElBundle;
import lorratec.entity.tmaa.DicomFilesStatus;

public class BundleStudy extends MedicalFile {
	private static final long serialVersionUID = 8642866337550059119L;
	/**
	 * Files handled with the study beyond the superclass's associated files;
	 * getOtherAssociatedFiles hands out this same list, so changes made through it reach the
	 * delete or move pass.
	 */
	private List<File> otherAssociatedFiles = new Vector<File>();
	private boolean isReport;

	public BundleStudy(File bundleFile) {
		associateFile(bundleFile);
	}

	public BundleStudy(ElBundle bundle) {
		setPatientName(bundle.getPatient().getName());
		setPersonIdentifiers(bundle.getPatient().getPersonIdentifiers());
		Calendar birthDate = bundle.getPatient().getBirthDate();
		// With no birth date on the bundle the setter is skipped, leaving whatever value the
		// superclass already holds.
		if (birthDate != null) {
			setPatientBirthDateAndTime(birthDate);
		}
		setPatientBirthPlace(bundle.getPatient().getBirthPlace());
		setPatientSex(bundle.getPatient().getSex());
		setPatientVipStatus(bundle.getPatient().getVipStatus());
		setAccessionNumber(bundle.getExamIndex());
		// The one acquisition date is reused for study, series and acquisition times.
		setStudyDateAndTime(bundle.getAcquisitionDate());
		setSeriesDateAndTime(bundle.getAcquisitionDate());
		setAcquisitionDateAndTime(bundle.getAcquisitionDate());
		setDescription(bundle.getDescription());
		setModality(bundle.getModality());
		setStudyIUID(bundle.getStudyInstanceUID());
		setSeriesIUID(bundle.getSeriesInstanceUID());
		associateFile(new File(bundle.getFullOriginalFileName()));
		setStudyType(bundle.getExamType());
	}

	public File getBundledFile() {
		return getAssociatedFile(0);
	}

	/**
	 * @param fileToAdd
	 *            file to add to the study
	 */
	public void addOtherAssociatedFile(File fileToAdd) {
		otherAssociatedFiles.add(fileToAdd);
	}

	@Override
	public DicomFilesStatus deleteOrMoveAssociatedFiles(boolean copy, boolean delete, String storeAfterSend,
			String emergencyAfterSend) {
		boolean emergencyEncountered = false;
		DicomFilesStatus errorStatus;

		// Stops at the first FINISH_ERROR and returns it, so later files, including the whole
		// extra list, are left unprocessed; EMERGENCY_MET_BUT_OK is only noted and the loop goes
		// on.
		for (int j = 0; j < getNumberOfAssociatedFiles(); j++) {
			errorStatus = deleteOrMoveFile(getAssociatedFile(j), copy, delete, storeAfterSend,
					emergencyAfterSend);
			if (errorStatus == DicomFilesStatus.FINISH_ERROR)
				return errorStatus;
			else if (errorStatus == DicomFilesStatus.EMERGENCY_MET_BUT_OK)
				emergencyEncountered = true;
		}
		if (otherAssociatedFiles != null) {
			for (int j = 0; j < otherAssociatedFiles.size(); j++) {
				errorStatus = deleteOrMoveFile(otherAssociatedFiles.get(j), copy, delete, storeAfterSend,
						emergencyAfterSend);
				if (errorStatus == DicomFilesStatus.FINISH_ERROR)
					return errorStatus;
				else if (errorStatus == DicomFilesStatus.EMERGENCY_MET_BUT_OK)
					emergencyEncountered = true;
			}
		}
		if (emergencyEncountered)
			return DicomFilesStatus.EMERGENCY_MET_BUT_OK;
		// Statuses other than the two tested are dropped: two files giving EMERGENCY_MET_BUT_OK
		// and one giving another status still yield EMERGENCY_MET_BUT_OK.
		return null;
	}

	public List<File> getOtherAssociatedFiles() {
		return otherAssociatedFiles;
	}

	public boolean isReport() {
		return isReport;
	}

	public void setReport(boolean report) {
		isReport = report;
	}
}
