/*
 * Carries an accession number, a SOP class UID and an instance count, all set once in the
 * constructor; only getters are exposed, though the fields stay package-visible.
 */
package com.lorratec.audit.model.atna;

public class StudyInstanceDetails {

	String accessionNb;
	String sopClassUid;
	int nbInstances;

	public StudyInstanceDetails(String accessionNb, String sopClassUid, int nbInstances) {
		this.accessionNb = accessionNb;
		this.sopClassUid = sopClassUid;
		this.nbInstances = nbInstances;
	}

	public String getSopClassUid() {
		return sopClassUid;
	}

	public int getNbInstances() {
		return nbInstances;
	}

	public String getAccessionNb() {
		return accessionNb;
	}
}
