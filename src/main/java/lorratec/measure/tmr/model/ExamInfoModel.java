/*
 * Holds study and series details taken from one ElMM. updateInfo captures a StudyIdentifier plus
 * the series description and UID, and the getters read them back, most patient and study ones
 * delegating to that StudyIdentifier.
 */
package lorratec.measure.tmr.model;

import java.util.Calendar;

import lorratec.db.ElMM;
import lorratec.db.ElMM.StudyIdentifier;

public class ExamInfoModel {
	private StudyIdentifier studyIdentifier = null;
	private String serieDescription = null;
	private String serieUID = null;

	/**
	 * Must run before any delegating getter, since studyIdentifier starts null and those getters
	 * would throw a NullPointerException; each call replaces all three fields.
	 */
	public void updateInfo(ElMM el) {
		studyIdentifier = new StudyIdentifier(el);
		serieDescription = el.getSeriesDescription();
		serieUID = el.getSeriesInstanceUID();
	}

	public String getPatientName() {
		return studyIdentifier.getPatientName();
	}

	public String getPatientId() {
		return studyIdentifier.getPatientId();
	}

	public String getExamIndex() {
		return studyIdentifier.getExamIndex();
	}

	public Calendar getAcqDate() {
		return studyIdentifier.getAcqDate();
	}

	public String getStudyInstanceUID() {
		return studyIdentifier.getStudyInstanceUid();
	}

	public String getExamUniqueIdentifier() {
		return studyIdentifier.getStudyDiscriminatorKey();
	}

	public Calendar getPatientBirthDate() {
		return studyIdentifier.getPatientBirthDate();
	}

	public String getSerieDescription() {
		return serieDescription;
	}

	public String getSerieUID() {
		return serieUID;
	}
	public StudyIdentifier getStudyIdentifier() {
		return studyIdentifier;
	}
}
