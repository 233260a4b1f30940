package com.lorratec.audit.model.atna;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Participant Object content value containing a DICOM object.
 * <p>
 * Java class for DICOMObjectDescriptionContents complex type.
 * <p>
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 *
 * <pre>
 * &lt;complexType name="DICOMObjectDescriptionContents"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="MPPS" type="MPPSContents" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="Accession" type="AccessionContents" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="SOPClass" type="SOPClassContents" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="ParticipantObjectContainsStudy" type="ParticipantObjectContainsStudyContents" minOccurs="0"/&gt;
 *         &lt;element name="Encrypted" type="String" minOccurs="0"/&gt;
 *         &lt;element name="Anonymized" type="String" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DICOMObjectDescriptionContents", propOrder = {
    "mpps",
    "accession",
    "sopClass",
    "participantObjectContainsStudy",
    "encrypted",
    "anonymized"
})
public class DICOMObjectDescriptionContents {

	/** The mpps. */
	@XmlElement(name = "MPPS")
	protected List<MPPS> mpps;

	/** The accession. */
	@XmlElement(name = "Accession")
	protected List<Accession> accession;

	/** The sop class. */
	@XmlElement(name = "SOPClass")
	protected List<SOPClass> sopClass;

	/** The participant object contains study. */
	@XmlElement(name = "ParticipantObjectContainsStudy")
	protected ParticipantObjectContainsStudy participantObjectContainsStudy;

	/** The encrypted. */
	@XmlElement(name = "Encrypted")
	protected Boolean encrypted;

	/** The anonymized. */
	@XmlElement(name = "Anonymized")
	protected Boolean anonymized;

	/**
	 * Gets the value of the mpps property.
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is
	 * not a <CODE>set</CODE> method for the mpps property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getMPPS().add(newItem);
	 * </pre>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link MPPS }
	 * @return the mpps
	 */
	public List<MPPS> getMPPS() {
		// Lazily created so an absent MPPS element reads back as an empty, modifiable list.
		if (mpps == null) {
			mpps = new ArrayList<>();
		}
		return this.mpps;
	}

	/**
	 * Gets the value of the accession property.
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is
	 * not a <CODE>set</CODE> method for the accession property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getAccession().add(newItem);
	 * </pre>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Accession }
	 * @return the accession
	 */
	public List<Accession> getAccession() {
		if (accession == null) {
			accession = new ArrayList<>();
		}
		return this.accession;
	}

	/**
	 * Gets the value of the sopClass property.
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is
	 * not a <CODE>set</CODE> method for the sopClass property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getSOPClass().add(newItem);
	 * </pre>
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link SOPClass }
	 * @return the SOP class
	 */
	public List<SOPClass> getSOPClass() {
		if (sopClass == null) {
			sopClass = new ArrayList<>();
		}
		return this.sopClass;
	}

	/**
	 * Gets the value of the participantObjectContainsStudy property.
	 * @return the participant object contains studypossible object is {@link ParticipantObjectContainsStudy }
	 */
	public ParticipantObjectContainsStudy getParticipantObjectContainsStudy() {
		return participantObjectContainsStudy;
	}

	/**
	 * Sets the value of the participantObjectContainsStudy property.
	 * @param value allowed object is {@link ParticipantObjectContainsStudy }
	 */
	public void setParticipantObjectContainsStudy(ParticipantObjectContainsStudy value) {
		this.participantObjectContainsStudy = value;
	}

	/**
	 * Gets the value of the encrypted property.
	 * @return the encryptedpossible object is {@link Boolean }
	 */
	public Boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * Sets the value of the encrypted property.
	 * @param value allowed object is {@link Boolean }
	 */
	public void setEncrypted(Boolean value) {
		this.encrypted = value;
	}

	/**
	 * Gets the value of the anonymized property.
	 * @return the anonymizedpossible object is {@link Boolean }
	 */
	public Boolean isAnonymized() {
		return anonymized;
	}

	/**
	 * Sets the value of the anonymized property.
	 * @param value allowed object is {@link Boolean }
	 */
	public void setAnonymized(Boolean value) {
		this.anonymized = value;
	}

}
