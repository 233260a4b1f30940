package lorratec.winscribe.orm;

import java.io.Serializable;

/**
 * A row of the winscribereport table: the number of the report dictated in Winscribe for a
 * patient and a study.
 */
public class WinscribeReport implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String patientId;

	private final String studyId;

	private final Integer reportNumber;

	/**
	 * All three values are fixed at construction. reportNumber is an Integer and may be null, and
	 * none of the three values is checked here.
	 */
	public WinscribeReport(String patientId, String studyId, Integer reportNumber) {
		this.patientId = patientId;
		this.studyId = studyId;
		this.reportNumber = reportNumber;
	}

	public String getPatientId() {
		return patientId;
	}

	public String getStudyId() {
		return studyId;
	}

	public Integer getReportNumber() {
		return reportNumber;
	}

	@Override
	public String toString() {
		return "WinscribeReport [patientId=" + patientId + ", studyId=" + studyId + ", reportNumber=" + reportNumber + "]";
	}
}
