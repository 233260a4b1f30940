/*
 * Mutable bean for a study: instance UID, accession number and patient, the last link
 * SemanticAnnotation follows from an annotated image.
 */
package com.lorratec.model.core;

import java.io.Serializable;

/**
 * A study as exchanged with the annotations.
 */
public class Study implements Serializable {
	private static final long serialVersionUID = 1L;

	private String instanceUid;
	private String accessionNumber;
	/**
	 * SemanticAnnotation.getSemanticPatient may replace this plain patient, through setPatient,
	 * with a SemanticPatient built from it.
	 */
	private Patient patient;

	public String getInstanceUid() {
		return instanceUid;
	}

	public void setInstanceUid(String instanceUid) {
		this.instanceUid = instanceUid;
	}

	public String getAccessionNumber() {
		return accessionNumber;
	}

	public void setAccessionNumber(String accessionNumber) {
		this.accessionNumber = accessionNumber;
	}

	public Patient getPatient() {
		return patient;
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
	}

	@Override
	public String toString() {
		return "Study [" + instanceUid + "]";
	}
}
