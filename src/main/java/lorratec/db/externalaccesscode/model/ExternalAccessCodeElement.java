/*
 * Holds one externalaccesscode row: a study instance UID, an accession number and an external
 * access code, all mutable strings that may be null. equals, hashCode and toString all use the
 * same three fields, so two elements built from the same row values compare equal and hash alike.
 */
package lorratec.db.externalaccesscode.model;

import java.io.Serializable;

public class ExternalAccessCodeElement implements Serializable {

	private String studyInstanceUID;
	private String accessionNumber;
	private String externalAccessCode;

	public ExternalAccessCodeElement(String studyInstanceUID, String accessionNumber, String externalAccessCode) {
		this.studyInstanceUID = studyInstanceUID;
		this.accessionNumber = accessionNumber;
		this.externalAccessCode = externalAccessCode;
	}

	public String getStudyInstanceUID() {
		return studyInstanceUID;
	}

	/**
	 * Setters change fields that hashCode reads, so an element altered while stored in a
	 * hash-based set or map can no longer be found there.
	 */
	public void setStudyInstanceUID(String studyInstanceUID) {
		this.studyInstanceUID = studyInstanceUID;
	}

	public String getAccessionNumber() {
		return accessionNumber;
	}

	public void setAccessionNumber(String accessionNumber) {
		this.accessionNumber = accessionNumber;
	}

	public String getExternalAccessCode() {
		return externalAccessCode;
	}

	public void setExternalAccessCode(String externalAccessCode) {
		this.externalAccessCode = externalAccessCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ExternalAccessCodeElement that = (ExternalAccessCodeElement) o;

		// Each field comparison treats two nulls as equal and a null against a non-null as
		// different.
		if (studyInstanceUID != null ? !studyInstanceUID.equals(that.studyInstanceUID) : that.studyInstanceUID != null)
			return false;
		if (accessionNumber != null ? !accessionNumber.equals(that.accessionNumber) : that.accessionNumber != null)
			return false;
		return externalAccessCode != null ? externalAccessCode.equals(that.externalAccessCode) : that.externalAccessCode == null;
	}

	@Override
	public int hashCode() {
		// Null fields count as 0. With only externalAccessCode set to a value with hash h, the
		// result is 31*(31*0+0)+h, which is just h.
		int result = studyInstanceUID != null ? studyInstanceUID.hashCode() : 0;
		result = 31 * result + (accessionNumber != null ? accessionNumber.hashCode() : 0);
		result = 31 * result + (externalAccessCode != null ? externalAccessCode.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "ExternalAccessCodeElement{" +
				"studyInstanceUID='" + studyInstanceUID + '\'' +
				", accessionNumber='" + accessionNumber + '\'' +
				", externalAccessCode='" + externalAccessCode + '\'' +
				'}';
	}
}
