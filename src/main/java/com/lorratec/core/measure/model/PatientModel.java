/*
 * Holds the patient of a measure as plain mutable values. copy makes a new object that shares the
 * strings, which cannot change, but clones the birth date, because a Calendar can change.
 */
package com.lorratec.core.measure.model;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The patient of a measure, as known where the measure was made: key, names, birth date and DICOM
 * sex ("M", "F", "O" or empty).
 */
public class PatientModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String patientKey;
	private String lastName;
	private String firstName;
	private Calendar birthDate;
	private String sex;

	public PatientModel() {
	}

	public PatientModel(String patientKey, String lastName, String firstName, Calendar birthDate, String sex) {
		this.patientKey = patientKey;
		this.lastName = lastName;
		this.firstName = firstName;
		this.birthDate = birthDate;
		this.sex = sex;
	}

	public String getPatientKey() {
		return patientKey;
	}

	public void setPatientKey(String patientKey) {
		this.patientKey = patientKey;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * The stored Calendar itself is returned, so changing it changes this patient; take copy first
	 * to get one that stands apart.
	 */
	public Calendar getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Calendar birthDate) {
		this.birthDate = birthDate;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public PatientModel copy() {
		// A null birth date stays null in the copy, for example when no birth date was known.
		return new PatientModel(patientKey, lastName, firstName, birthDate != null ? (Calendar) birthDate.clone() : null, sex);
	}
}
