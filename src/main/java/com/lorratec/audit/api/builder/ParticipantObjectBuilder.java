/*
 * Gathers the values for one audit participant object: its identifier, name, query, detail, three
 * type enums and the study values used for a DICOM description. The public static create checks
 * its arguments, sets the query and copies the enums out of the given ParticipantObjectType, then
 * sets the id and name only when they are non-null. The package-private with* methods let other
 * code in this package add detail or study data afterwards. getDicomObjectDescription reads the
 * stored type and study fields to build its list.
 */
package com.lorratec.audit.api.builder;

import com.lorratec.audit.AuditException;
import com.lorratec.audit.api.ParticipantObjectType;
import com.lorratec.audit.model.atna.Accession;
import com.lorratec.audit.model.atna.DICOMObjectDescriptionContents;
import com.lorratec.audit.model.atna.ParticipantObjectDetail;
import com.lorratec.audit.model.atna.ParticipantObjectIdTypeEnum;
import com.lorratec.audit.model.atna.ParticipantObjectTypeEnum;
import com.lorratec.audit.model.atna.ParticipantObjectTypeRoleEnum;
import com.lorratec.audit.model.atna.SOPClass;
import com.lorratec.audit.model.atna.StudyInstanceDetails;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ParticipantObjectBuilder {

	/**
	 * Used by create to log the rejected arguments before it throws.
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.SIMPLE_AUDIT);
	
	/**
	 * Participant Object ID
	 * 
	 * Identifier of the participant object. Examples: Patient
	 * Identifier, Order ID, Encounter Number, MPPS, SOP instance UID
	 * */
	private String objectId;
	
	/**
	 * Participant Object name (optional)
	 * 
	 * Instance name, can be a filename 
	 * Patient name (if audit participant is a patient)
	 * Account name, Accession Number
	 * */
	private String objectName;
	
	private ParticipantObjectDetail objectDetail;
	
	private ParticipantObjectTypeEnum participantObjectTypeEnum;
	private ParticipantObjectTypeRoleEnum participantObjectTypeRoleEnum;
	private ParticipantObjectIdTypeEnum participantObjectIdTypeEnum;
	
	private String query;
	
	/**
	 * Set by withParticpantObjectType; getDicomObjectDescription compares it with STUDY to decide
	 * whether any description is produced.
	 */
	ParticipantObjectType participantObjectType;
	
	// Info for DICOM Object Description (for Study)
	String accessionNb;
	String sopClassUid;
	/**
	 * Filled by withStudyDetails or withParticipantSutdyObjectDescription; left unset, nbInstances
	 * stays 0 and the two strings stay null.
	 */
	int nbInstances; 
	
	public String getObjectId() {
		return objectId;
	}
	
	public ParticipantObjectDetail getObjectDetail() {
		return objectDetail;
	}
	
	/**
	 * Returns a new list on each call: one entry holding one Accession and one SOPClass when the
	 * type is STUDY, and an empty list for any other type or a null type.
	 */
	public List<DICOMObjectDescriptionContents> getDicomObjectDescription() {
		
		List<DICOMObjectDescriptionContents> dcmObjects = new ArrayList<>();
		
		if(participantObjectType == ParticipantObjectType.STUDY) {
			
			DICOMObjectDescriptionContents dcmObject = new DICOMObjectDescriptionContents();
			
			Accession accession = new Accession();
			accession.setNumber(accessionNb); // TODO: check ACCESSION OWNER ORG?
			dcmObject.getAccession().add(accession);

			SOPClass sopClass = new SOPClass();
			sopClass.setUID(sopClassUid);
			// The int is widened as is, so 12 becomes BigInteger 12, and an unset count gives 0.
			sopClass.setNumberOfInstances(BigInteger.valueOf(nbInstances));
			dcmObject.getSOPClass().add(sopClass);
			
			dcmObjects.add(dcmObject);
		}
		
		
		return dcmObjects;
	}
	
	/**
	 * Private, so the identifier can be set only through create.
	 */
	private ParticipantObjectBuilder withObjectId(String objectId) {
		this.objectId = objectId;
		return this;
	}
	
	public String getObjectName() {
		return objectName;
	}
	
	ParticipantObjectBuilder withObjectName(String objectName) {
		this.objectName = objectName;
		return this;
	}
	
	public ParticipantObjectTypeEnum getParticipantObjectTypeEnum() {
		return participantObjectTypeEnum;
	}
	
	ParticipantObjectBuilder withParticipantObjectTypeEnum(ParticipantObjectTypeEnum participantObjectTypeEnum) {
		this.participantObjectTypeEnum = participantObjectTypeEnum;
		return this;
	}
	
	public ParticipantObjectTypeRoleEnum getParticipantObjectTypeRoleEnum() {
		return participantObjectTypeRoleEnum;
	}
	
	ParticipantObjectBuilder withParticipantObjectTypeRoleEnum(ParticipantObjectTypeRoleEnum participantObjectTypeRoleEnum) {
		this.participantObjectTypeRoleEnum = participantObjectTypeRoleEnum;
		return this;
	}
	
	public ParticipantObjectIdTypeEnum getParticipantObjectIdTypeEnum() {
		return participantObjectIdTypeEnum;
	}
	
	ParticipantObjectBuilder withParticipantObjectIdTypeEnum(ParticipantObjectIdTypeEnum participantObjectIdTypeEnum) {
		this.participantObjectIdTypeEnum = participantObjectIdTypeEnum;
		return this;
	}
	
	/**
	 * Writes the same three fields as withStudyDetails, so whichever of the two runs last decides
	 * the values.
	 */
	ParticipantObjectBuilder withParticipantSutdyObjectDescription(
			String accessionNb, String sopClass, int nbInstances) {
		
		this.accessionNb = accessionNb;
		this.sopClassUid = sopClass;
		this.nbInstances = nbInstances; 
		
		return this;
	}
	
	private static ParticipantObjectBuilder create() {
		return new ParticipantObjectBuilder();
	}
	
	public String getQuery() {
		return query;
	}
	
	ParticipantObjectBuilder withQuery(String query) {
		this.query = query;
		return this;
	}
	
	ParticipantObjectBuilder withDetail(ParticipantObjectDetail detail) {
		this.objectDetail = detail;
		return this;
	}
	
	/**
	 * The type must be non-null, because its getters are called at once. The three enums it copies
	 * can still be replaced by later calls to the single-enum setters.
	 */
	ParticipantObjectBuilder withParticpantObjectType(ParticipantObjectType participantObjectType) {
		
		this.participantObjectType = participantObjectType;
		
		withParticipantObjectTypeRoleEnum(participantObjectType.getParticipantObjectTypeRoleEnum());
		withParticipantObjectTypeEnum(participantObjectType.getParticipantObjectTypeEnum());
		withParticipantObjectIdTypeEnum(participantObjectType.getParticipantObjectIdTypeEnum());
		
		return this;
	}
	
	/**
	 * studyDetails must be non-null; its three values overwrite any study data set earlier.
	 */
	ParticipantObjectBuilder withStudyDetails(StudyInstanceDetails studyDetails) {
		
		this.accessionNb = studyDetails.getAccessionNb();
		this.sopClassUid = studyDetails.getSopClassUid();
		this.nbInstances = studyDetails.getNbInstances(); 
		
		return this;
	}
	
	
	/**
	 * objectId may be null, but objectName and query may not both be null. For example,
	 * create(null, "a.dcm", null, t) succeeds with no identifier, while create("id", null, null,
	 * t) logs an error and throws AuditException.
	 */
	public static ParticipantObjectBuilder create(String objectId, String objectName, String query, 
			ParticipantObjectType participantObjectType) throws AuditException {
		
		if(objectName == null && query == null) {
			LOGGER.error("At least one of the two arguments must not be null. objectName: [{}], query: [{}]", objectName, query);
			throw new AuditException("Failed to build audit ParticipantObject");
		}
		
		// The type is applied before the id and name, so a null type raises NullPointerException
		// here rather than AuditException.
		ParticipantObjectBuilder participantObjectBuilder = ParticipantObjectBuilder.create()
			.withQuery(query)
			.withParticpantObjectType(participantObjectType);
		
		if(objectId != null) {
			participantObjectBuilder.withObjectId(objectId);
		}

		if(objectName != null) {
			participantObjectBuilder.withObjectName(objectName);
		}
		
		return participantObjectBuilder;
	}
	
}
