/*
 * Holds one worklist entry (patient demographics, person identifiers, study and series data, and
 * export flags) and moves it between several forms. Static factories build an entry from a
 * MedicalFile, a basicElHeader, a FilterInstance or a dicomHeader. modifyDicomHeader and
 * modifyMedicalFile push the entry's values back into an image header or file, following the
 * overwrite rules of modifyDicomHeaderWithString. The entry persists itself four ways: a custom
 * Java stream whose field order writeObject and readObject must share, a pair of JSON documents
 * from serializeToString, a property dump file, and HL7 or XML export files. Person identifiers
 * live in one PersonIdentifiers object that many of these paths read or replace.
 */
package lorratec.worklist;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.enums.IdType;
import com.lorratec.model.core.json.JacksonTMObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.El2D;
import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.db.IModality;
import lorratec.db.Patient;
import lorratec.db.Person;
import lorratec.db.TMSerialiser;
import lorratec.db.basicElHeader;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.db.util_2;
import lorratec.entity.tmaa.FilterInstance;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MedicalFile;
import lorratec.om.dm;
import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.DateUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.SafeFileWriter;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.charset.Charsets;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.worklist.enums.WorklistStatus;

/** Class which stores Worklist basic information
 *
 *
 */
public class WkObject extends TMSerialiser implements IProperties {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Separate log category that exportStructure uses to record each file it writes successfully,
	 * together with the id of the document the file was made for.
	 */
	private static final Logger THUMB_EXPORT_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_THUMB_EXPORT);

	/**
	 * Placeholder that the fill helpers, and by default createWkObjectFromFilterInstance, pass in
	 * place of a source text value that is null or blank.
	 */
	public static final String NOT_SPECIFIED_AFTER = "NOT SPECIFIED_AFTER";

	/**
	 * Format codes accepted by exportStructure. Each one picks both the file extension and the
	 * writer. Any other value gives an empty extension and a file with no body.
	 */
	public final static int EXPORT_HL7 = 0;
	public final static int EXPORT_XML = 1;

	/**
	 * Keys of the property dump. dumpOnDisk writes each key followed by its value, and
	 * readFromDumpedDiskVersion uses the keys as switch labels after upper-casing every name it
	 * reads, so they must stay upper case and distinct.
	 */
	static final String PROPERTY_ACCESSION_NUMBER = "ACCESSION NUMBER";
	static final String PROPERTY_COMMAND = "COMMAND";
	static final String PROPERTY_DESCRIPTION = "DESCRIPTION";
	static final String PROPERTY_EXAM_STATION_AET = "EXAM STATION AET";
	static final String PROPERTY_EXAM_TYPE = "EXAM TYPE";
	static final String PROPERTY_MODALITY = "MODALITY";
	static final String PROPERTY_MUST_ANONYMISE = "MUST ANONYMISE";
	static final String PROPERTY_ORIENTATION = "ORIENTATION";
	static final String PROPERTY_OVERWRITE_DICOM_VALUES = "OVERWRITE DICOM VALUES";

	static final String PROPERTY_PATIENT_BIRTH_DATE = "PATIENT BIRTH DATE";
	static final String PROPERTY_PATIENT_ID = "PATIENT ID";
	static final String PROPERTY_OTHER_PATIENT_ID = "GLOBAL PATIENT ID";
	static final String PROPERTY_PATIENT_NAME = "PATIENT NAME";
	static final String PROPERTY_PATIENT_SEX = "PATIENT SEX";
	static final String PROPERTY_PATIENT_WEIGHT = "PATIENT WEIGHT";
	static final String PROPERTY_PATIENT_BIRTH_PLACE = "PATIENT BIRTH PLACE";
	static final String PROPERTY_PATIENT_VIP_STATUS = "PATIENT VIP STATUS";
	static final String PROPERTY_REFERRING_PHYSICIANS = "REFERRING PHYSICIANS";
	static final String PROPERTY_PERFORMING_PHYSICIANS = "PERFORMING PHYSICIANS";

	static final String PROPERTY_SERIES_DESCRIPTION = "SERIES DESCRIPTION";
	static final String PROPERTY_SERIES_ID = "SERIES ID";
	static final String PROPERTY_STUDY_DATE_AND_TIME = "STUDY DATE AND TIME";
	static final String PROPERTY_STUDY_UID = "STUDY UID";
	static final String PROPERTY_ADMISSION_ID = "ADMISSION_ID";
	static final String PROPERTY_PATIENT_HEIGHT = "PATIENT HEIGHT";
	static final String PROPERTY_REFERRING_PHYSICIAN_MEDICAL_NUMBER = "REFERRING PHYSICIAN MEDICAL NUMBER";

	/**
	 * Count of key/value pairs that dumpOnDisk writes; its array holds twice this many slots. If a
	 * key is added without raising this count, the array overflows, and dumpOnDisk catches that,
	 * logs it and returns false.
	 */
	static final int NUMBER_OF_PROPERTIES = 26;

	private static final long serialVersionUID = -3015452913906472864L;
	/**
	 * Values for the command field. A new entry starts as NEW. The value is stored as a plain int
	 * in the Java stream and as decimal text in the dump file.
	 */
	public static int NEW = 0;
	public static int DELETE = 1;
	public static int UPDATE = 2;
	/**
	 * Shared by all instances, so a stream that ends early is logged only the first time it
	 * happens, not for every entry read.
	 */
	private static boolean serializationErrorReported = false;
	private String patientName;
	/**
	 * Filled only by serializeToString, from the primary identifier, so that the value appears in
	 * the JSON; deserializeFromString reads it back through getPatientIdForJsonSerialization.
	 */
	private String patientId; // the Primary Identifier (Lorratec identifier)
	private String otherPatientId; // the Global Id

	/**
	 * Transient. The Java stream carries only the primary and global identifier values (see
	 * writeObject), and readObject builds a fresh instance before restoring them.
	 */
	private transient PersonIdentifiers personIdentifiers = new PersonIdentifiers();

	private Calendar patientBirthdate;
	private String patientBirthPlace;
	private Person.PersonSex sex;
	private String modality;
	private boolean vipStatus;
	private String patientWeight;

	private String accessionNumber;
	private String description;
	private String protocolCode;
	private String seriesDescription;
	private String examOrientation;
	private Calendar studyDateAndTime;
	private String examType;
	private String examStationAET;
	/**
	 * Order matters here: modifyMedicalFile, generateXML and the property-code lookup use only the
	 * first entry.
	 */
	private Vector<String> referringPhysicians = new Vector<>();
	private String referringPhysicianMedicalNumber;
	private String performingPhysician;
	private String studyUID;
	private String seriesUID;
	private String seriesID;
	private String fileName;
	private String fileDate;

	private String admissionId;
	private String patientHeight;

	/**
	 * Extra tag/value pairs that modifyDicomHeader applies after all the built-in fields, each
	 * with its own overwrite flag.
	 */
	private List<WorklistDicomField> dicomFieldsToUpdate = new Vector<>();
	// used for overwriting, in modifyDicomHeader and modifyMedicalFile
	private boolean overwriteDicomValues;
	private int command = NEW;
	private boolean mustAnonymisePatientInfo;
	/**
	 * Written to the Java stream by its SQL name; ACTIVE is written in its place when it is null.
	 */
	private WorklistStatus status = WorklistStatus.ACTIVE;

	/**
	 * Transient and boxed, so it is null until setInternalWkI is called, and again after the entry
	 * is rebuilt from a stream.
	 */
	private transient Integer internalWkI;

	/**
	 * Carried in the Java stream and reset to an empty list when the stream holds null; cloneThis
	 * does not copy it.
	 */
	private List<WorklistDiscretionaryData> discretionaryDataList = new ArrayList<>();
	/**
	 * Transient; only setPatient and getpatient carry it between this entry and a Patient.
	 */
	private transient int patientI = 0;

	/**
	 * Leaves the text fields null; use WkObject(true) to start them as empty strings.
	 */
	public WkObject() {
		this(false);
	}

	/**
	 * With emptyFields set, the text fields start as empty strings so their getters return ""
	 * instead of null. The two Calendars, fileDate, admissionId and the referring physician
	 * medical number stay null.
	 */
	public WkObject(boolean emptyFields) {
		super();
		if (emptyFields) {
			patientName = "";
			personIdentifiers = new PersonIdentifiers();
			sex = null;
			patientBirthPlace = "";
			modality = "";
			patientWeight = "";
			accessionNumber = "";
			description = "";
			protocolCode = "";
			seriesDescription = "";
			examOrientation = "";
			examType = "";
			examStationAET = "";
			studyUID = "";
			seriesUID = "";
			seriesID = "";
			fileName = "";
			fileDate = null;
			performingPhysician = "";
			admissionId = null;
			patientHeight = "";
			referringPhysicianMedicalNumber = null;
		}
	}

	/**
	 * Shallow copy: personIdentifiers, the referring physician vector, dicomFieldsToUpdate and
	 * discretionaryDataList are the same objects as in the source, so a change to one entry's list
	 * shows in the other. A null argument leaves every field at its declared default. Unlike
	 * cloneThis, this keeps internalWkI, fileDate and the discretionary data.
	 */
	public WkObject(WkObject wkObject) {
		if (wkObject != null) {
			this.patientName = wkObject.getPatientName();
			this.personIdentifiers = wkObject.getPersonIdentifiers();
			// Goes through getPatientBirthdate's text and the String setter, so the birth date is
			// restored only if that text passes DateUtilities.isValidDate.
			this.setPatientBirthdate(wkObject.getPatientBirthdate());
			this.patientBirthPlace = wkObject.getPatientBirthPlace();
			this.sex = wkObject.getPatientSex();
			this.modality = wkObject.getModality();
			this.vipStatus = wkObject.getVipStatus();
			this.patientWeight = wkObject.getPatientWeight();

			this.accessionNumber = wkObject.getAccessionNumber();
			this.description = wkObject.getDescription();
			this.protocolCode = wkObject.getProtocolCode();
			this.seriesDescription = wkObject.getSeriesDescription();
			this.examOrientation = wkObject.getExamOrientation();
			this.studyDateAndTime = wkObject.getStudyDateAndTime();
			this.examType = wkObject.getExamType();
			this.examStationAET = wkObject.examStationAET;
			this.referringPhysicians = wkObject.getReferringPhysicians();
			this.referringPhysicianMedicalNumber = wkObject.getReferringPhysicianMedicalNumber();
			this.performingPhysician = wkObject.getPerformingPhysician();
			this.studyUID = wkObject.getStudyUID();
			this.seriesUID = wkObject.getSeriesUID();
			this.seriesID = wkObject.getSeriesID();
			this.fileName = wkObject.getFileName();
			this.fileDate = wkObject.getFileDate();
			this.admissionId = wkObject.getAdmissionId();
			this.patientHeight = wkObject.getPatientHeight();

			this.dicomFieldsToUpdate = wkObject.dicomFieldsToUpdate;
			this.overwriteDicomValues = wkObject.overwriteDicomValues;
			this.command = wkObject.command;
			this.mustAnonymisePatientInfo = wkObject.mustAnonymisePatientInfo;
			this.status = wkObject.status;
			this.internalWkI = wkObject.internalWkI;
			this.discretionaryDataList = wkObject.discretionaryDataList;
		}
	}

	/**
	 * Whole years between two 8-character date strings, lowered by one when the later date falls
	 * before the birthday in its own year. Example: birth month 6 day 15 and acquisition month 6
	 * day 14, thirty calendar years apart, gives 30, then 29 after the check. Any other length on
	 * either side gives an empty string.
	 */
	private static String age(String birthDate, String acqDate) {
		if (birthDate.length() == 8 && acqDate.length() == 8) {
			Calendar cal = util_2.getCalendarFromDicomString(birthDate, 0);
			Calendar now = util_2.getCalendarFromDicomString(acqDate, 0);
			int res = now.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
			if (cal.get(Calendar.MONTH) > now.get(Calendar.MONTH) ||
					(cal.get(Calendar.MONTH) == now.get(Calendar.MONTH) && cal.get(Calendar.DAY_OF_MONTH) > now.get(Calendar.DAY_OF_MONTH))) {
				res--;
			}
			return Integer.toString(res);
		} else {
			return "";
		}
	}

	/**
	 * Update the DICOM header tag according to its value in the WkObject.
	 * If the current image does not have the DICOM attribute, it is added in the DICOM Header.
	 * If it has a DICOM attribute with an empty value, it is removed and re-added with the WkObject value.
	 * If overwrite is true and if the DICOM attribute value differs from the WkObject value,
	 * it is updated with the WkObject value
	 *
	 * @param dhh dicomHeader which is going to be modified
	 * @param tag the DICOM tag to change
	 * @param info the value in the WkObject
	 * @param overwrite true if the value must be overwritten if different between the DICOM Header
	 * and the WkObject
	 * @return true, if something in DICOM header has been modified
	 */
	public static boolean modifyDicomHeaderWithString(dicomHeader dhh, int tag, String info, boolean overwrite) {
		dicomTLV w = dhh.getTLV(tag);
		if (w != null) {
			// A present, non-empty attribute is replaced only when overwrite is set and the text
			// differs. Example: a header holding "A" with info "A" returns false; with info "B"
			// and overwrite true, the attribute is removed and rewritten.
			if (w.getLength() != 0) {
				if (overwrite) {
					if (w.getString().equals(info)) {
						return false;
					} else {
						dhh.removeTLV(w);
					}
				} else {
					return false;
				}
			} else if (info.isEmpty()) {
				// A zero-length attribute is left alone when info is also empty, so an empty value
				// never counts as a change. With non-empty info it is removed and rewritten below.
				return false;
			} else {
				dhh.removeTLV(w);
			}
		}
		// Reached when the attribute was absent or has just been removed, so an absent attribute
		// is always added, even when info is empty.
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Dicom attribute {} has been updated with value {}", DicomTlvTags.tagToString(tag), info);
		}
		w = new dicomTLV();
		w.createFromString(tag, info);
		dhh.addATLV(w);
		return true;
	}

	/**
	 * Compares the identifiers already in the header with the entry's. Different sets are always
	 * rewritten. Equal sets are rewritten only when the header's set holds an internal identifier
	 * or identifiersCompletionNeeded reports missing issuer data. A clone is passed to that check
	 * because it removes identifiers from the set it receives.
	 */
	public static boolean modifyDicomHeaderWithPersonIdentifiers(dicomHeader dh, PersonIdentifiers personIdentifiers) {
		PersonIdentifiers dhIds = dh.extractPersonIdentifiers();
		if (dhIds.equals(personIdentifiers)) {
			if (dhIds.containsInternalIdentifier() || identifiersCompletionNeeded(dh, dhIds.clone())) {
				dh.removePersonIdentifiers();
				dh.writePersonIdentifiers(personIdentifiers);
				return true;
			} else {
				return false;
			}
		} else {
			dh.removePersonIdentifiers();
			dh.writePersonIdentifiers(personIdentifiers);
			return true;

		}
	}

	/**
	 * True when the header's own issuer attributes are incomplete, or when its other-id sequence
	 * does not match the set. The set passed in may be changed; see identifierCompletionNeeded.
	 */
	public static boolean identifiersCompletionNeeded(dicomHeader dh, PersonIdentifiers personIdentifiers) {
		return identifierLocalCompletionNeeded(dh) || otherIdentifiersCompletionNeeded(dh, personIdentifiers);

	}

	private static boolean identifierLocalCompletionNeeded(dicomHeader dh) {
		// (0010,0021) issuer of patient ID, (0010,0024) issuer qualifiers sequence
		return StringUtils.isEmpty(dh.getTLVString(1048609)) ||
				dh.getTLV(1048612) == null || dh.getTLV(1048612).length==0;
	}

	/**
	 * Checks the header's other-id sequence against the set's non-internal other ids. Completion
	 * is needed at once if that list is empty, if the sequence is missing, if its length differs
	 * from the list size, or if the set has an other patient id while the header's (0010,1000)
	 * text is empty. Otherwise each item is matched in turn.
	 */
	private static boolean otherIdentifiersCompletionNeeded(dicomHeader dh, PersonIdentifiers personIdentifiers) {
		// (0010,1002) other patient IDs sequence
		dicomTLV seq = dh.getTLV(1052674);
		if (personIdentifiers.getOtherPatientIdsWithoutInternal().isEmpty()) {
			return true;
		}
		// (0010,1000) other patient IDs
		if (seq == null || dh.getTLV(1052674).length !=
				personIdentifiers.getOtherPatientIdsWithoutInternal().size()
				|| ((personIdentifiers.getOtherPatientId() != null)
						&& StringUtils.isEmpty(dh.getTLV(1052672).getValueAsString()))) {
			return true;
		}
		// Every item must match an issuer in the set; a single unmatched item is enough to require
		// completion. Items that do match remove their issuer's identifiers from the set, so the
		// final emptiness test sees only what is left.
		Vector<Vector<dicomTLV>> items = seq.getRelatedTLV();
		if (items != null) {
			for (Vector<dicomTLV> item : items) {
				if (identifierCompletionNeeded(item, personIdentifiers)) {
					return true;
				}
			}
		}
		return personIdentifiers.getOtherPatientIdsWithoutInternal().isEmpty();
	}

	/**
	 * Builds an Issuer from one sequence item: the namespace from its issuer-of-patient-ID text
	 * and, when the qualifiers sequence has a first item, a universal entity ID looked up in the
	 * same item. The item matches when the set has an identifier for that issuer and every issuer
	 * part the identifier defines is also present in the item. A match removes that issuer's other
	 * identifiers from the set and returns false.
	 */
	private static boolean identifierCompletionNeeded(Vector<dicomTLV> item, PersonIdentifiers personIdentifiers) {
		dicomTLV issuerNameSpace = dicomTLV.findATLVInSequenceItem(1048609, item);
		dicomTLV seq = dicomTLV.findATLVInSequenceItem(1048612, item);
		Issuer issuer = new Issuer();
		if (issuerNameSpace != null) {
			issuer.namespace = issuerNameSpace.getValueAsString();
		}
		if (seq != null && seq.getRelatedTLV() != null) {
			Vector<dicomTLV> firstItem =  seq.getRelatedTLV().get(0);
			if (firstItem != null) {
				// (0040,0032) universal entity ID
				dicomTLV issuerOid = dicomTLV.findATLVInSequenceItem(4194354, item);
				if (issuerOid != null) {
					issuer.oid = issuerOid.getValueAsString();
				}
			}
		}

		PersonIdentifier pid = personIdentifiers.getIdentifierFromIssuer(issuer);
		if (pid != null && (issuer.oid != null || pid.getIssuerObject().oid == null)
				&& (issuer.namespace != null || pid.getIssuerObject().namespace == null)) {
			personIdentifiers.removeOtherIdentifiersByIssuer(issuer);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Copies a MedicalFile's identifiers and study data. Each fill helper passes
	 * NOT_SPECIFIED_AFTER in place of a null or blank text value, and the current time in place of
	 * a missing study date. Sex, weight, UIDs and physicians are left unset.
	 */
	public static WkObject createWkObjectFromMedicalStudy(MedicalFile referenceStudy) {
		WkObject correspondingWkObject = new WkObject();
		correspondingWkObject.setPersonIdentifiers(referenceStudy.getPersonIdentifiers());
		fillPatientBirthPlace(referenceStudy, correspondingWkObject);
		fillPatientName(referenceStudy, correspondingWkObject);
		fillPatientBirthdate(referenceStudy, correspondingWkObject);
		fillAccessionNumber(referenceStudy, correspondingWkObject);
		fillStudyDate(referenceStudy, correspondingWkObject);
		fillModality(referenceStudy, correspondingWkObject);
		fillStudyDescription(referenceStudy, correspondingWkObject);
		return correspondingWkObject;
	}

	/**
	 * Fills patient, accession, date, descriptions and orientation only for ElMM elements, and
	 * only the description for any other element. Modality (from IModality) and exam type (for
	 * El2D or ElBundle) are set independently of that split. A null patient leaves the patient
	 * fields unset.
	 */
	public static WkObject createWkObjectFromBasicElHeader(basicElHeader belToTransform) {
		WkObject correspondingWkObject = new WkObject();
		if (belToTransform instanceof ElMM) {
			Patient patient = belToTransform.getPatient();
			if (patient != null) {
				correspondingWkObject.setPatientName(patient.getName());
				correspondingWkObject.setPersonIdentifiers(patient.getPersonIdentifiers());
				correspondingWkObject.setPatientBirthdate(patient.getBirthDate());
				correspondingWkObject.setPatientSex(patient.getSex());
				correspondingWkObject.setPatientBirthPlace(patient.getBirthPlace());
			}
			correspondingWkObject.setAccessionNumber(((ElMM) belToTransform).getExamIndex());
			correspondingWkObject.setStudyDateAndTime(((ElMM) belToTransform).getAcquisitionDate());
			correspondingWkObject.setSeriesDescription(((ElMM) belToTransform).getSeriesDescription());
			correspondingWkObject.setExamOrientation(((ElMM) belToTransform).getExamOrientation());
			correspondingWkObject.setDescription(((ElMM) belToTransform).getStudyDescription());
		} else {
			correspondingWkObject.setDescription(belToTransform.getDescription());
		}
		if (belToTransform instanceof IModality) {
			correspondingWkObject.setModality(((IModality) belToTransform).getModality());
		}
		if (belToTransform instanceof El2D || belToTransform instanceof ElBundle) {
			correspondingWkObject.setExamType(belToTransform.getExamType());
		}
		return correspondingWkObject;
	}

	/**
	 * Each of these helpers keeps the source value when it has non-blank text and otherwise passes
	 * NOT_SPECIFIED_AFTER; fillStudyDate uses the current time instead.
	 */
	private static void fillPatientBirthPlace(MedicalFile referenceStudy, WkObject wkObjectToFill) {
		final String patientBP = referenceStudy.getPatientBirthPlace();
		String modifiedPatientBP = (patientBP!=null && (patientBP.trim() == null || !patientBP.trim().isEmpty())) ? patientBP : NOT_SPECIFIED_AFTER;
		wkObjectToFill.setPatientBirthPlace(modifiedPatientBP);
	}
	private static void fillPatientName(MedicalFile referenceStudy, WkObject wkObjectToFill) {
		final String patientName = referenceStudy.getPatientName();
		String modifiedPatientName = (patientName!=null && (patientName.trim() == null || !patientName.trim().isEmpty())) ? patientName: NOT_SPECIFIED_AFTER;
		wkObjectToFill.setPatientName(modifiedPatientName);
	}
	private static void fillAccessionNumber(MedicalFile referenceStudy, WkObject wkObjectToFill) {
		final String accessionNumber = referenceStudy.getAccessionNumber();
		String modifiedAccessionNumber = (accessionNumber!=null && (accessionNumber.trim() == null || !accessionNumber.trim().isEmpty())) ? accessionNumber : NOT_SPECIFIED_AFTER;
		wkObjectToFill.setAccessionNumber(modifiedAccessionNumber);
	}
	private static void fillStudyDate(MedicalFile referenceStudy, WkObject wkObjectToFill) {
		final Calendar studyDate = referenceStudy.getStudyDateAndTime();
		Calendar modifiedStudyDate = studyDate == null ? Calendar.getInstance() : studyDate;
		wkObjectToFill.setStudyDateAndTime(modifiedStudyDate);
	}
	private static void fillModality(MedicalFile referenceStudy, WkObject wkObjectToFill) {
		final String modality = referenceStudy.getModality();
		String modifiedModality = (modality!=null && (modality.trim() == null || !modality.trim().isEmpty())) ? modality : NOT_SPECIFIED_AFTER;
		wkObjectToFill.setModality(modifiedModality);
	}
	private static void fillPatientBirthdate(MedicalFile referenceStudy, WkObject wkObjectToFill) {
		final String birthdate = referenceStudy.getDicomPatientBirthDate();
		String modifiedBirthdate = (birthdate!=null && (birthdate.trim() == null || !birthdate.trim().isEmpty())) ? birthdate : NOT_SPECIFIED_AFTER;
		wkObjectToFill.setPatientBirthdate(modifiedBirthdate);
	}
	private static void fillStudyDescription(MedicalFile referenceStudy, WkObject wkObjectToFill) {
		final String studyDescription = referenceStudy.getDescription();
		String modifiedStudyDescription = (studyDescription!=null && (studyDescription.trim() == null || !studyDescription.trim().isEmpty())) ? studyDescription : NOT_SPECIFIED_AFTER;
		wkObjectToFill.setDescription(modifiedStudyDescription);
	}

	/**
	 * Uses NOT_SPECIFIED_AFTER as the placeholder for missing values.
	 */
	public static WkObject createWkObjectFromFilterInstance(FilterInstance fi) {
		return createWkObjectFromFilterInstance(fi, NOT_SPECIFIED_AFTER);
	}

	/**
	 * Builds a search entry from a filter. A null or blank name, accession, description or
	 * modality becomes emptyInformationTag, and so does a null birth date; a birth date that is
	 * present is normalised to DICOM date form. The study date goes through the String setter, so
	 * the entry holds whatever DateUtilities.convertExternalStringDateTime makes of the DICOM date
	 * text.
	 */
	public static WkObject createWkObjectFromFilterInstance(FilterInstance fi, String emptyInformationTag) {
		WkObject obj = new WkObject();
		PersonIdentifiers personIdentifiers = fi.getPersonIdentifiers();
		obj.setPersonIdentifiers(personIdentifiers);
		String patientName = fi.getPatientName();
		obj.setPatientName(patientName != null && !patientName.trim().isEmpty() ? patientName : emptyInformationTag);

		String patientBirthdateStr = fi.getCachedDicomPatientDOB();
		obj.setPatientBirthdate(patientBirthdateStr == null ? emptyInformationTag :
			DateUtilities.calendarToDicomDateFormat(DateUtilities.dateStringToCalendar(patientBirthdateStr)));

		String accessionNumber = fi.getAccessionNumber();
		obj.setAccessionNumber(accessionNumber != null && !accessionNumber.trim().isEmpty() ? accessionNumber : emptyInformationTag);

		Calendar studyDate = fi.getStudyDate();
		if (studyDate == null) {
			// When the filter has no study date, today's date is used unless the application
			// property reads "empty" (case and surrounding spaces are ignored), in which case the
			// study date stays null.
			String worklistSearchStudyDateEmpty = thisLorratecApplication.getProperties("worklist.search.studyDateEmpty").toLowerCase().trim();
			if (!"empty".equals(worklistSearchStudyDateEmpty))
				obj.setStudyDateAndTime(DateUtilities.calendarToDicomDateFormat(Calendar.getInstance()));
		} else {
			obj.setStudyDateAndTime(DateUtilities.calendarToDicomDateFormat(studyDate));
		}

		String studyDescription = fi.getStudyDescription();
		obj.setDescription(studyDescription != null && !studyDescription.trim().isEmpty() ? studyDescription : emptyInformationTag);

		String modality = fi.getCachedModality();
		obj.setModality(modality != null && !modality.trim().isEmpty() ? modality : emptyInformationTag);

		return obj;
	}

	/**
	 * Reads each value from the header by tag and casts it to the type getTlvValueRecursive
	 * returns for that tag. Any failure, such as a value of another type, is logged and null is
	 * returned instead of a partly filled entry.
	 */
	public static WkObject createWkObjectFromDicomHeader(dicomHeader dh) {
		try {
			WkObject wko = new WkObject();
			wko.setPatientName((String)dh.getTlvValueRecursive(1048592)); // (0010,0010)
			wko.setPersonIdentifiers(dh.extractPersonIdentifiers());
			wko.setPatientSex((String)dh.getTlvValueRecursive(1048640)); // (0010,0040)

			Object weightAsObject = dh.getTlvValueRecursive(1052720); // (0010,1030)
			// Weight must come back as a Float. Height is accepted as any object and stored
			// through toString. Both default to an empty string when the tag is absent.
			wko.setPatientWeight(weightAsObject != null ? Float.toString((Float)weightAsObject) : "");

			Object height = dh.getTlvValueRecursive(1052704); // (0010,1020)
			if (height != null) {
				wko.setPatientHeight(height.toString());
			} else {
				wko.setPatientHeight("");
			}

			String s = (String)dh.getTlvValueRecursive(4206593); // (0040,3001)
			// VIP is true for any non-blank value of the tag, and false when the tag is absent or
			// blank.
			wko.setVipStatus((s == null || s.trim().isEmpty()) ? false : true);

			wko.setAccessionNumber((String)dh.getTlvValueRecursive(524368)); // (0008,0050)
			wko.setModality((String)dh.getTlvValueRecursive(524384)); // (0008,0060)

			wko.setStudyDateAndTime((Calendar)dh.getTlvValueRecursive(4194306)); // (0040,0002)

			wko.setExamStationAET((String)dh.getTlvValueRecursive(4194305)); // (0040,0001)

			wko.setPatientBirthdate((Calendar)dh.getTlvValueRecursive(1048624)); // (0010,0030)
			wko.setDescription((String)dh.getTlvValueRecursive(3280992)); // (0032,1060)
			wko.setSeriesDescription((String)dh.getTlvValueRecursive(528446)); // (0008,103E)

			wko.setStudyUID((String)dh.getTlvValueRecursive(2097165)); // (0020,000D)
			wko.setSeriesUID((String)dh.getTlvValueRecursive(2097166)); // (0020,000E)

			return wko;
		} catch (Throwable t) {
			LOGGER.error("in fillFromHeader(" + dh + ")", t);
			return null;
		}
	}

	/**
	 * Returns the live vector, not a copy, so a caller that changes it changes this entry.
	 */
	public Vector<String> getReferringPhysicians() {
		return referringPhysicians;
	}

	/**
	 * Keeps the same vector instance and replaces its contents, creating a new vector only when
	 * the field is null; a null argument leaves it empty. Because the copy constructor can share
	 * this vector with another entry, the change shows in both.
	 */
	public void setReferringPhysicians(List<String> newReferringPhysicians) {

		if (referringPhysicians == null) {
			referringPhysicians = new Vector<>();
		}
		referringPhysicians.clear();
		if (newReferringPhysicians != null) {
			referringPhysicians.addAll(newReferringPhysicians);
		}
	}

	/**
	 * Null names are ignored. Duplicates are kept here and are removed only when the names are
	 * written to a DICOM header.
	 */
	public void addReferringPhysician(String newReferringPhysician) {
		if (newReferringPhysician != null) {
			referringPhysicians.add(newReferringPhysician);
		}
	}

	/**
	 * @return the referringPhysicianMedicalNumber
	 */
	public String getReferringPhysicianMedicalNumber() {
		return referringPhysicianMedicalNumber;
	}

	/**
	 * @param referringPhysicianMedicalNumber the referringPhysicianMedicalNumber to set
	 */
	public void setReferringPhysicianMedicalNumber(String referringPhysicianMedicalNumber) {
		this.referringPhysicianMedicalNumber = referringPhysicianMedicalNumber;
	}

	/**
	 * Formats the stored Calendar through util_2. modifyDicomHeader, the dump file and the copy
	 * paths all use this string rather than the Calendar.
	 */
	public String getPatientBirthdate() {
		return util_2.getShortStringFromDateCalendar(patientBirthdate, 0);

	}

	public void setPatientBirthdate(Calendar newPatientBirthDate) {
		patientBirthdate = newPatientBirthDate;
	}

	public Calendar getPatientBirthdateCalendar() {
		return patientBirthdate;
	}

	/**
	 * A null argument clears the date. A string that DateUtilities rejects leaves the previous
	 * date unchanged, so an invalid value cannot replace a stored one.
	 */
	public void setPatientBirthdate(String newPatientBirthDate) {
		if (newPatientBirthDate == null) {
			patientBirthdate = null;
		}
		if (DateUtilities.isValidDate(newPatientBirthDate)) {
			patientBirthdate = DateUtilities.dateStringToCalendar(newPatientBirthDate);
		}
	}

	/**
	 * Date and time parts of the same Calendar; modifyMedicalFile treats a time of "000000" as no
	 * time given.
	 */
	public String getDicomStudyDate() {
		return util_2.getDicomStringFromDateCalendar(studyDateAndTime, 0);
	}

	public String getDicomStudyTime() {
		return util_2.getDicomStringFromTimeCalendar(studyDateAndTime, 0);
	}

	public Calendar getStudyDateAndTime() {
		return studyDateAndTime;
	}

	/**
	 * @param newStudyDateAndTime the studyDateAndTime to set
	 */
	public void setStudyDateAndTime(Calendar newStudyDateAndTime) {
		this.studyDateAndTime = newStudyDateAndTime;
	}

	public String getStandardDateAndTime() {
		return DateUtilities.calendarToStandardDateAndTimeFormat(this.studyDateAndTime);
	}

	/**
	 * Parses through DateUtilities.convertExternalStringDateTime; the dump reader and the filter
	 * factory pass DICOM-style text here.
	 */
	public void setStudyDateAndTime(String newStudyDateAndTime) {
		studyDateAndTime = DateUtilities.convertExternalStringDateTime(newStudyDateAndTime);
	}

	public String getModality() {
		return modality;
	}

	public void setModality(String newModality) {
		modality = newModality;
	}

	/**
	 * @return the vipStatus
	 */
	public boolean getVipStatus() {
		return vipStatus;
	}

	/**
	 * @param s the vipStatus to set
	 */
	public void setVipStatus(boolean s) {
		this.vipStatus = s;
	}

	/**
	 * DICOM code of the sex, or null when unset; this is the string written to headers, dumps and
	 * property lookups.
	 */
	public String getSex() {
		return sex == null ? null : sex.getDicomEquivalent();
	}

	public Person.PersonSex getPatientSex() {
		return this.sex;
	}

	public void setPatientSex(Person.PersonSex newSex) {
		this.sex = newSex;
	}

	/**
	 * Maps a DICOM code back to the enum; readObject passes an empty string here when the stream
	 * holds null.
	 */
	public void setPatientSex(String newSex) {
		this.sex = Person.PersonSex.getSexFromDicomEquivalent(newSex);
	}

	public String getAccessionNumber() {
		return accessionNumber;
	}

	public void setAccessionNumber(String newAccessionNumber) {
		accessionNumber = newAccessionNumber;
	}

	public String getSeriesID() {
		return seriesID;
	}

	public void setSeriesID(String newSeriesId) {
		seriesID = newSeriesId;
	}

	/**
	 * Gets the ID of the patient as known by Lorratec
	 *
	 * @return ID of the patient
	 * @deprecated use the person identifiers
	 */
	@Deprecated
	public String getPatientId() {
		// Returns an empty string when there is no primary identifier, so exports that concatenate
		// the value get text rather than "null".
		if (personIdentifiers.getPrimaryIdentifier() != null) {
			return personIdentifiers.getPrimaryIdentifier().getValue();
		} else {
			return "";
		}
	}

	/**
	 * Sets the ID of the patient as known by Lorratec
	 *
	 * @param newPatientId new patient Lorratec ID
	 * @deprecated use PersonIdentifier
	 */
	@Deprecated
	public void setPatientId(String newPatientId) {
		// On a local instance, the primary identifier is replaced by a new one carrying only the
		// value; otherwise the value is handed to setIdentifierValue.
		if (IssuerManager.getInstance().localInstance) {
			personIdentifiers.setPrimaryIdentifier(new PersonIdentifier(IdType.PRIMARY, newPatientId, null, null, null));
		} else {
			personIdentifiers.setIdentifierValue(newPatientId);
		}
	}

	public String getPatientBirthPlace() {
		return patientBirthPlace;
	}

	public void setPatientBirthPlace(String newBirthPlace) {
		this.patientBirthPlace = newBirthPlace;
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String newPatientName) {
		patientName = newPatientName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String newFileName) {
		fileName = newFileName;
	}

	/**
	 * Column titles for toString. They must keep the same order and count as getInfoVector, which
	 * toString reads in step.
	 */
	private List<String> getTitleVector() {
		List<String> result = new Vector<>();
		result.add("Patient name");
		result.add("Patient ID");
		result.add("Patient birth date");
		result.add("Patient birth place");
		result.add("Sex");
		result.add("Weight (kg)");
		result.add("Height (m)");
		result.add("Modality");
		result.add("Study date");
		result.add("Study ID");
		result.add("Study IUID");
		result.add("Description");
		result.add("Referring physician");
		return result;
	}

	/**
	 * Null values become empty strings. Referring physicians are joined with a trailing comma,
	 * e.g. ["A", "B"] gives "A,B,".
	 */
	public List<String> getInfoVector() {
		List<String> result = new Vector<>();

		result.add(getPatientName() == null ? "" : getPatientName());
		result.add(getPatientId() == null ? "" : getPatientId());
		result.add(getPatientBirthdate() == null ? "" : getPatientBirthdate());
		result.add(getPatientBirthPlace() == null ? "" : getPatientBirthPlace());
		result.add(getSex() == null ? "" : getSex());
		result.add(getPatientWeight() == null ? "" : getPatientWeight());
		result.add(getPatientHeight() == null ? "" : getPatientHeight());
		result.add(getModality() == null ? "" : getModality());
		result.add(getDicomStudyDate() == null ? "" : getDicomStudyDate());
		result.add(getAccessionNumber() == null ? "" : getAccessionNumber());
		result.add(getStudyUID() == null ? "" : getStudyUID());
		result.add(getDescription() == null ? "" : getDescription());

		StringBuilder temp = new StringBuilder();
		if (referringPhysicians != null) {
			for (String referringPhysician : referringPhysicians) {
				temp.append(referringPhysician).append(",");
			}
		}
		result.add(temp.toString());
		return result;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		List<String> v = getInfoVector();
		List<String> t = getTitleVector();

		// Loops over the titles, so the info vector must be at least as long; both lists hold 13
		// entries.
		for (int i = 0; i < t.size(); i++) {
			if (i > 0)
				result.append(",");

			result.append(t.get(i)).append(":").append(v.get(i));
		}

		return result.toString();
	}

	public boolean modifyDicomHeader(dicomHeader dhh, boolean overwriteImageStudyIUIDWithWorklist) {
		return this.modifyDicomHeader(dhh, overwriteImageStudyIUIDWithWorklist, false);
	}

	/**
	 * Update the DICOM header according to the attribute in the WkObject
	 *
	 * @param dhh dicomHeader which is going to be modified
	 * @param overwriteImageStudyIUIDWithWorklist true to replace the study instance UID of the image
	 * @param droppedInTmrhe true to overwrite the study date of the image
	 * @return true if something in DICOM header has been modified
	 */
	public boolean modifyDicomHeader(dicomHeader dhh, boolean overwriteImageStudyIUIDWithWorklist,
			boolean droppedInTmrhe) {
		// Fields are applied in a fixed order, and each change is ORed into modifDone. Blank entry
		// values are skipped, so they never erase header data. Patient fields are forced over the
		// header's values.
		boolean modifDone = false;

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Applying necessary Dicom header update for study {}", dhh.getTLV(2097165));
		}

		if (getPatientName() != null && !getPatientName().trim().isEmpty()) {
			modifDone |= modifyDicomHeaderWithString(dhh, 1048592, getPatientName(), true);
		}

		if (getPersonIdentifiers() != null && !getPersonIdentifiers().getAllIdentifiers().isEmpty()) {
			modifDone |= modifyDicomHeaderWithPersonIdentifiers(dhh, getPersonIdentifiers());
		}

		if (getPatientBirthdate() != null && !getPatientBirthdate().trim().isEmpty()) {
			boolean modifiedBirthDate = modifyDicomHeaderWithString(dhh, 1048624,
					getPatientBirthdate(), true);
			modifDone |= modifiedBirthDate;


			// The age is recomputed from the header's study date only when the birth date actually
			// changed and the header has a study date. Its own change is not counted in modifDone.
			if (modifiedBirthDate) {
				// (0008,0020) study date, (0010,1010) patient age
				dicomTLV studyDateTlv = dhh.getTLV(524320);
				if (studyDateTlv != null) {
					modifyDicomHeaderWithString(dhh, 1052688, age(getPatientBirthdate(), studyDateTlv.getString()), true);
				}
			}
		}

		if (getSex() != null && !getSex().trim().isEmpty()) {
			modifDone |= modifyDicomHeaderWithString(dhh, 1048640, getSex(), true);
		}

		if (getPatientWeight() != null && !getPatientWeight().trim().isEmpty()) {
			modifDone |= modifyDicomHeaderWithString(dhh, 1052720, getPatientWeight(), true);
		}

		if (getPatientHeight() != null && !getPatientHeight().trim().isEmpty()) {
			modifDone |= modifyDicomHeaderWithString(dhh, 1052704, getPatientHeight(), true);
		}

		// (0008,0020) study date, (0008,0021) series date
		if (getDicomStudyDate() != null) {
			// The study date is replaced only when droppedInTmrhe is set. The series date is never
			// replaced, only added when missing or empty. Both take the entry's study date.
			modifDone |= modifyDicomHeaderWithString(dhh, 524320, getDicomStudyDate(),
					droppedInTmrhe);
			modifDone |= modifyDicomHeaderWithString(dhh, 524321, getDicomStudyDate(),
					false);
		}

		if (getAccessionNumber() != null && !getAccessionNumber().trim().isEmpty()) {
			modifDone |= modifyDicomHeaderWithString(dhh, 524368, getAccessionNumber(), true);
		}
		// (0018,4000) acquisition comments
		if (getExamOrientation() != null && !getExamOrientation().trim().isEmpty()) {
			// Orientation, study description, modality and performing physician follow
			// overwriteDicomValues, so without that flag they only fill attributes that are
			// missing or empty.
			modifDone |= modifyDicomHeaderWithString(dhh, 1589248, getExamOrientation(),
					this.overwriteDicomValues);

			// Modif is done anyway. No need of modifDone |=
			dicomTLV comm = dhh.findATLV(1589248);
			if (comm != null) {
				comm.adjustValueForVR(dhh.getTlvs());
			}
		}
		// (0008,1030) study description
		if (getDescription() != null && !getDescription().trim().isEmpty()) {
			modifDone |= modifyDicomHeaderWithString(dhh, 528432, getDescription(),
					this.overwriteDicomValues);
		}
		if (getSeriesDescription() != null && !getSeriesDescription().trim().isEmpty()) {
			modifDone |= modifyDicomHeaderWithString(dhh, 528446, getSeriesDescription(),
					true);
		}
		if (getModality() != null && !getModality().trim().isEmpty()) {
			modifDone |= modifyDicomHeaderWithString(dhh, 524384, getModality(),
					this.overwriteDicomValues);
		}
		// (0008,1050) performing physician
		if (getPerformingPhysician() != null && !getPerformingPhysician().trim().isEmpty()) {
			modifDone |= modifyDicomHeaderWithString(dhh, 528464, getPerformingPhysician(),
					this.overwriteDicomValues);
		}

		// Trimmed names are de-duplicated in first-seen order and joined with commas, e.g. [" A",
		// "A ", "B"] gives "A,B". The map serves only as a set of names already seen.
		if ((referringPhysicians != null) && !referringPhysicians.isEmpty()) {
			StringBuilder refPhys = new StringBuilder();
			Map<String, String> referrings = new HashMap<>();
			for (String referringPhysician : referringPhysicians) {
				if (referringPhysician != null) {
					String thisPhys = referringPhysician.trim();
					if (!referrings.containsKey(thisPhys)) {
						if (refPhys.length() > 0)
							refPhys.append(",");

						refPhys.append(thisPhys);
						referrings.put(thisPhys, thisPhys);
					}
				}
			}
			// (0008,0090) referring physician
			if ((refPhys != null) && (refPhys.length() > 0)) {
				modifDone |= modifyDicomHeaderWithString(dhh, 524432, refPhys.toString(), true);
			}
		}

		if (StringUtils.isNotBlank(getReferringPhysicianMedicalNumber())) {
			// (0008,0100) code value inside (0040,1101) person identification code sequence,
			// inside (0008,0096) referring physician identification sequence
			final dicomTLV codeValue = new dicomTLV(524544, getReferringPhysicianMedicalNumber().getBytes());
			final Vector<dicomTLV> dicomTLVs = new Vector<>();
			dicomTLVs.add(codeValue);
			final dicomTLV personIdentificationCodeSequence = dicomHeader.createTlvSequence(4198657, dicomTLVs);

			final Vector<dicomTLV> dicomTLVs2 = new Vector<>();
			dicomTLVs2.add(personIdentificationCodeSequence);
			final dicomTLV referringPhysicianIdentificationSequence = dicomHeader.createTlvSequence(524438, dicomTLVs2);
			modifDone |= dhh.addATLV(referringPhysicianIdentificationSequence);
		}

		// Applied after the built-in fields, so an entry with forceOverwrite can replace a value
		// written just above.
		if (dicomFieldsToUpdate != null) {
			for (WorklistDicomField field : dicomFieldsToUpdate) {
				modifDone |= modifyDicomHeaderWithString(dhh, field.field, field.value, field.forceOverwrite);

			}
		}

		// (0038,0010) admission ID
		if (getAdmissionId() != null && !getAdmissionId().trim().isEmpty()) {
			modifDone |= modifyDicomHeaderWithString(dhh, 3670032, getAdmissionId(), true);
		}

		// Anonymisation runs after all patient fields are written and uses this entry's name,
		// primary identifier and accession; its changes are not counted in modifDone.
		if (this.mustAnonymisePatientInfo) {
			dhh.anonymiseOtherPatientInfo(getAnonymousInfo());
		}

		// The study UID is written only when the caller asks for it; the series UID is always
		// forced when it is non-blank.
		if (getStudyUID() != null && !getStudyUID().trim().isEmpty() && overwriteImageStudyIUIDWithWorklist) {
			modifDone |= modifyDicomHeaderWithString(dhh, 2097165, getStudyUID(), true);
		}
		if (getSeriesUID() != null && !getSeriesUID().trim().isEmpty()) {
			modifDone |= modifyDicomHeaderWithString(dhh, 2097166, getSeriesUID(), true);
		}

		return modifDone;
	}

	/**
	 * Null unless anonymisation is requested, so callers can pass the result straight on.
	 */
	public AnonymousInfo getAnonymousInfo() {
		if (this.mustAnonymisePatientInfo) {
			AnonymousInfo anonInfo = new AnonymousInfo();
			anonInfo.setAccessionNumber(this.getAccessionNumber());
			anonInfo.setPrimaryIdentifier(getPersonIdentifiers().getPrimaryIdentifier());
			anonInfo.setPatientName(getPatientName());
			return anonInfo;
		} else {
			return null;
		}
	}

	/**
	 * change the elements of MedicalFile with the elements in the WorklistObject
	 *
	 * @param medicalFile
	 * @param overwriteImageStudyIUIDWithWorklist
	 * @return true (modification of the medicalFile is always done)
	 */
	public boolean modifyMedicalFile(MedicalFile medicalFile, boolean overwriteImageStudyIUIDWithWorklist) {
		// Unlike modifyDicomHeader, non-null strings are copied here even when blank, except for
		// modality and performing physician.
		if (this.getPatientName() != null) {
			medicalFile.setPatientName(this.getPatientName());
		}
		if (this.getPersonIdentifiers() != null && !getPersonIdentifiers().getAllIdentifiers().isEmpty()) {
			medicalFile.setPersonIdentifiers(getPersonIdentifiers());
		}
		if (this.getPatientBirthdate() != null) {
			medicalFile.setPatientBirthDate(this.getPatientBirthdate());
		}
		if (this.getPatientSex() != null) {
			medicalFile.setPatientSex(this.getPatientSex());
		}
		// VIP can only be raised from the entry, never cleared.
		if (this.getVipStatus() == true) {
			medicalFile.setPatientVipStatus(this.getVipStatus());
		}
		// The time is chosen in this order: the entry's own time when it is set and not "000000";
		// otherwise the file's existing time joined to the entry's date; otherwise the date alone.
		// Example: an entry time of "000000" and a file time of 14:30:00 give the entry date
		// followed by "143000".
		if (this.getDicomStudyDate() != null) {
			if (this.getDicomStudyTime() != null && !"000000".equals(this.getDicomStudyTime())) {
				medicalFile.setStudyDateAndTime(util_2.getCalendarFromDicomDateTime(
						this.getDicomStudyDate() + this.getDicomStudyTime()));
			} else {
				if (medicalFile.getStudyDateAndTime() != null && !"000000".equals(medicalFile.getStudyDateAndTime())) {
					medicalFile.setStudyDateAndTime(util_2
							.getCalendarFromDicomDateTime(this.getDicomStudyDate() + util_2
									.getDicomStringFromTimeCalendar(medicalFile.getStudyDateAndTime(), 0)));
				} else {
					medicalFile.setStudyDateAndTime(util_2.getCalendarFromDicomDateTime(this.getDicomStudyDate()));
				}
			}
		}
		if (this.getAccessionNumber() != null) {
			medicalFile.setAccessionNumber(this.getAccessionNumber());
		}
		if (this.getDescription() != null && this.overwriteDicomValues) {
			medicalFile.setDescription(this.getDescription());
		}
		if (this.getModality() != null && !this.getModality().isEmpty()) {
			medicalFile.setModality(this.getModality());
		}
		// Only the first referring physician reaches the file.
		if (referringPhysicians != null && !referringPhysicians.isEmpty()) {
			medicalFile.setReferringPhysician(referringPhysicians.get(0));
		}
		if (studyUID != null && !studyUID.isEmpty()) {
			// The study UID replaces the file's only when the caller asks or the file has none. A
			// series UID is then derived from it, but only if the file lacks one.
			if (overwriteImageStudyIUIDWithWorklist || medicalFile.getStudyIUID() == null
					|| medicalFile.getStudyIUID().isEmpty()) {
				medicalFile.setStudyIUID(studyUID);
				if (medicalFile.getSeriesIUID() == null || medicalFile.getSeriesIUID().isEmpty()) {
					medicalFile.setSeriesIUID(DicomUtilities.getNewSeriesInstanceUID(this.studyUID));
				}
			}
		}

		if (this.getPerformingPhysician() != null && !this.getPerformingPhysician().trim().isEmpty()) {
			medicalFile.setPerfPhys(this.getPerformingPhysician());
		}

		return true;
	}

	public int getCommand() {
		return command;
	}

	public void setCommand(int newCommand) {
		command = newCommand;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String newDescription) {
		description = newDescription;
	}

	/**
	 * @return the seriesDescription
	 */
	public String getSeriesDescription() {
		return seriesDescription;
	}

	/**
	 * @param newSeriesDescription the seriesDescription to set
	 */
	public void setSeriesDescription(String newSeriesDescription) {
		this.seriesDescription = newSeriesDescription;
	}

	/**
	 * @return the overwriteDicomValues
	 */
	public boolean getOverwriteDicomValues() {
		return overwriteDicomValues;
	}

	/**
	 * @param overwrite the overwriteDicomValues to set
	 */
	public void setOverwriteDicomValues(boolean overwrite) {
		this.overwriteDicomValues = overwrite;
	}

	/**
	 * Copies the referring physician and DICOM field lists and clones the study Calendar, but the
	 * PersonIdentifiers object is shared with the original. VIP status, internalWkI, fileDate and
	 * the discretionary data are not set on the copy.
	 */
	public WkObject cloneThis() {
		WkObject newOne = new WkObject();
		newOne.setPatientName(getPatientName());
		newOne.setPersonIdentifiers(getPersonIdentifiers());
		newOne.setStatus(getStatus());
		newOne.setPatientBirthdate(getPatientBirthdate());
		newOne.setPatientSex(getPatientSex());
		newOne.setPatientWeight(getPatientWeight());
		newOne.setPatientBirthPlace(getPatientBirthPlace());

		newOne.setModality(getModality());
		// The Calendar is cloned so the copy's study date can change without touching the
		// original's.
		final Calendar cal = getStudyDateAndTime();
		newOne.setStudyDateAndTime(cal != null ? (Calendar) cal.clone() : null);
		newOne.setAccessionNumber(getAccessionNumber());
		newOne.setDescription(getDescription());
		newOne.setProtocolCode(getProtocolCode());
		newOne.setSeriesDescription(getSeriesDescription());

		newOne.setExamType(getExamType());
		newOne.setSeriesID(getSeriesID());
		newOne.setFileName(getFileName());

		newOne.setCommand(getCommand());
		newOne.setExamOrientation(getExamOrientation());
		newOne.setExamStationAET(getExamStationAET());
		newOne.setOverwriteDicomValues(getOverwriteDicomValues());
		// A new vector is made here, whereas the copy constructor shares the original.
		newOne.setReferringPhysicians(new Vector<>(getReferringPhysicians()));
		newOne.setPerformingPhysician(getPerformingPhysician());
		newOne.setStudyUID(getStudyUID());
		if (getDicomFieldsToUpdate() != null) {
			newOne.setDicomFieldsToUpdate(new ArrayList<>(getDicomFieldsToUpdate()));
		}
		newOne.setSeriesUID(getSeriesUID());
		newOne.setAdmissionId(getAdmissionId());
		newOne.setPatientHeight(getPatientHeight());
		newOne.setMustAnonymisePatientInfo(this.mustAnonymisePatientInfo());
		newOne.setReferringPhysicianMedicalNumber(getReferringPhysicianMedicalNumber());

		return newOne;
	}

	/**
	 * @return the seriesUID
	 */
	public String getSeriesUID() {
		return this.seriesUID;
	}

	/**
	 * @param seriesInstanceUID the seriesUID to set
	 */
	public void setSeriesUID(String seriesInstanceUID) {
		this.seriesUID = seriesInstanceUID;
	}

	/**
	 * Category name reported to the properties framework; it is also returned for property code
	 * 128.
	 */
	@Override
	public String getCategory() {
		return "dicomFile";
	}

	@Override
	public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
		// Property paths are walked from position. Reaching the end returns the entry itself. A
		// leading code 3 is skipped and must be followed by another code.
		if (position == propertyDescription.length) {
			return this;
		}
		int positionCopy = position;

		// property codes are defined by the properties framework
		if (propertyDescription[positionCopy] == 3) {
			positionCopy++;
			if (positionCopy >= propertyDescription.length) {
				throw new PropertiesException("wkObject", propertyDescription);
			}
		}
		switch (propertyDescription[positionCopy]) {
			case 103:
				return getDescription();
			case 105:
			case 164:
				return getDicomStudyDate();
			case 106:
				// Nested patient path: the next code selects a patient field, and the identifier
				// codes hand the rest of the path to PersonIdentifiers from that position.
				positionCopy++;
				switch (propertyDescription[positionCopy]) {
					case 100:
					case 181:
						return getPersonIdentifiers().getPropertyValue(propertyDescription, positionCopy);
					case 101:
						return getPatientName();
					case 174:
					case 191:
						return getSex();
					case 182:
						// VIP yields "yes" or null rather than a boolean, so only a set flag
						// produces a value.
						return getVipStatus() ? "yes" : null;
					case 200:
						return getPatientBirthdate();
					case 206:
						return getPatientBirthPlace();
					default:
						throw new PropertiesException("wkObject.patient", propertyDescription);
				}
			case 107:
				return getAccessionNumber();
			// Only the first referring physician is exposed; an empty string is returned when
			// there is none.
			case 108:
			case 602:
				return (getReferringPhysicians() == null
						|| getReferringPhysicians().isEmpty())
								? ""
								: getReferringPhysicians().get(0);
			case 109:
				return (getPerformingPhysician() != null) ? getPerformingPhysician() : "";
			case 111:
				return getModality();
			case 112:
				return getExamType();
			case 113:
				return getExamOrientation();
			case 128:
				return getCategory();
			case 142:
				return getStudyUID();
			case 144:
				return getSeriesUID();
			case 145:
				return getSeriesDescription();
			case 194:
				return getAdmissionId();
			case 195:
				return getPatientHeight();
			default:
				throw new PropertiesException("wkObject", propertyDescription);
		}
	}

	/**
	 * @return the examOrientation
	 */
	public String getExamOrientation() {
		return examOrientation;
	}

	/**
	 * @param newStudyOrientation the studyOrientation to set
	 */
	public void setExamOrientation(String newStudyOrientation) {
		this.examOrientation = newStudyOrientation;
	}

	/**
	 * @return the examType
	 */
	public String getExamType() {
		return examType;
	}

	public List<WorklistDiscretionaryData> getDiscretionaryDataList() {
		return this.discretionaryDataList;
	}

	public void setDiscretionaryDataList(List<WorklistDiscretionaryData> discretionaryDataList) {
		this.discretionaryDataList = discretionaryDataList;
	}

	public void addDiscretionaryData(WorklistDiscretionaryData discretionaryData) {
		if (this.discretionaryDataList == null) {
			this.discretionaryDataList = new ArrayList<>();
		}
		this.discretionaryDataList.add(discretionaryData);
	}

	/**
	 * @param newExamType the examType to set
	 */
	public void setExamType(String newExamType) {
		this.examType = newExamType;
	}

	/**
	 * Maps a DICOM tag to the entry's string for it and returns null for any other tag. All date
	 * tags give the study date, and all time tags give the study time.
	 */
	public String getPropertyValue(int dicomTlvTag) {
		switch (dicomTlvTag) {
			// (0008,0020..0023) dates, (0040,0002) scheduled start date
			case 524320:
			case 524321:
			case 524322:
			case 524323:
			case 4194306:
				return this.getDicomStudyDate();
			// (0008,0030..0033) times, (0040,0003) scheduled start time
			case 524336:
			case 524337:
			case 524338:
			case 524339:
			case 4194307:
				return this.getDicomStudyTime();
			case 524368:
			case 4198401:
				return this.getAccessionNumber();
			case 524384:
				return this.getModality();
			case 524432:
				// Several referring physicians are joined with the DICOM backslash separator, e.g.
				// ["A", "B"] gives A\B; this differs from the comma form that modifyDicomHeader
				// writes.
				StringBuilder phys = new StringBuilder();

				for (int i = 0; i < referringPhysicians.size(); i++) {
					if (i > 0) {
						phys.append('\\');
					}
					phys.append(referringPhysicians.get(i));
				}
				return phys.toString();
			case 528464:
			case 4194310:
				return performingPhysician;
			case 1048592:
				return this.getPatientName();
			case 1048608:
				return this.getPatientId();
			case 1048624:
				return this.getPatientBirthdate();
			case 1048640:
				return this.getSex();
			case 1052672:
				return this.getOtherPatientId();
			case 1052704:
				return getPatientHeight();
			case 1052720:
				return getPatientWeight();
			case 2097165:
				return studyUID;
			case 2097166:
				return seriesUID;
			case 3280992:
			case 4194311:
				return this.getDescription();
			case 3670032:
				return admissionId;
			case 4194313:
				return seriesID;
			case 4206593:
				return this.getVipStatus() ? "yes" : null;
			default:
				return null;
		}
	}

	/**
	 * Hooks for TMSerialiser that route to the private stream methods below.
	 */
	protected void writeObjectSerialization(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
		this.writeObject(oos);
	}

	/**
	 * Writes the fields in a fixed order that readObject reads back one for one, so any new field
	 * must be appended at the end on both sides. Identifiers travel as two plain strings (primary
	 * and global value), and sex as its DICOM code. A failure is logged and not rethrown, which
	 * can leave a truncated stream.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {

		try {
			oos.writeObject(patientName);

			// Only the primary value is written; issuers and the other identifiers are not in the
			// stream.
			oos.writeObject(personIdentifiers.getPrimaryValue());

			oos.writeObject(patientBirthdate);

			oos.writeObject(sex == null ? null : sex.getDicomEquivalent());

			oos.writeObject(modality);

			oos.writeObject(accessionNumber);

			oos.writeObject(description);

			oos.writeObject(seriesDescription);

			oos.writeObject(examOrientation);

			oos.writeObject(studyDateAndTime);

			oos.writeObject(examType);

			oos.writeObject(examStationAET);

			oos.writeObject(referringPhysicians);

			oos.writeObject(studyUID);

			oos.writeObject(seriesID);

			oos.writeObject(fileName);

			oos.writeObject(dicomFieldsToUpdate);

			oos.writeBoolean(overwriteDicomValues);

			oos.writeInt(command);

			oos.writeObject(performingPhysician);

			// The global id value travels here and is read back through setOtherPatientId.
			oos.writeObject(personIdentifiers.getGlobalPatientIdValue());

			oos.writeObject(protocolCode);

			oos.writeObject((status != null) ? status.getSqlName() : WorklistStatus.ACTIVE.getSqlName());

			// Written as a boxed Boolean object, unlike overwriteDicomValues, which uses
			// writeBoolean; readObject must use the matching call for each.
			oos.writeObject(vipStatus);

			oos.writeObject(seriesUID);
			oos.writeObject(patientWeight);
			oos.writeObject(admissionId);
			oos.writeObject(patientHeight);
			oos.writeObject(discretionaryDataList);

			oos.writeObject(patientBirthPlace);

			oos.writeObject(referringPhysicianMedicalNumber);

			// Also written as an object; readObject accepts it only when it reads back as a
			// Boolean.
			oos.writeObject(new Boolean(mustAnonymisePatientInfo));
		} catch (Exception exception) {
			LOGGER.error("Problem while writing object", exception);
		}
	}

	protected void readObjectSerialization(ObjectInputStream ois) throws Exception {
		this.readObject(ois);
	}

	/**
	 * Starts from a fresh PersonIdentifiers because the field is transient; the primary and other
	 * ids read below are added to it. Null strings become empty strings, while a null Calendar,
	 * referring list, field list, status or VIP value leaves the current value in place.
	 */
	private void readObject(ObjectInputStream ois) throws Exception {
		try {
			personIdentifiers = new PersonIdentifiers();
			Object tempPatientName = ois.readObject();
			if (tempPatientName != null) {
				setPatientName((String) tempPatientName);
			} else {
				setPatientName("");
			}

			// Goes through setPatientId, so the form of the identifier depends on IssuerManager's
			// local-instance setting at read time.
			Object tempPatientId = ois.readObject();
			if (tempPatientId != null) {
				setPatientId((String) tempPatientId);
			} else {
				setPatientId("");
			}

			Object tempPatientBirthDate = ois.readObject();
			if (tempPatientBirthDate != null) {
				if (tempPatientBirthDate instanceof Calendar) {
					setPatientBirthdate((Calendar) tempPatientBirthDate);
				}
			}

			Object tempSex = ois.readObject();
			if (tempSex != null) {
				setPatientSex((String) tempSex);
			} else {
				setPatientSex("");
			}

			Object tempModality = ois.readObject();
			if (tempModality != null) {
				setModality((String) tempModality);
			} else {
				setModality("");
			}
			Object tempAccessionNumber = ois.readObject();
			if (tempAccessionNumber != null) {
				setAccessionNumber((String) tempAccessionNumber);
			} else {
				setAccessionNumber("");
			}
			Object tempDescription = ois.readObject();
			if (tempDescription != null) {
				setDescription((String) tempDescription);
			} else {
				setDescription("");
			}
			Object tempSeriesDescription = ois.readObject();
			if (tempSeriesDescription != null) {
				setSeriesDescription((String) tempSeriesDescription);
			} else {
				setSeriesDescription("");
			}

			Object tempExamOrientation = ois.readObject();
			if (tempExamOrientation != null) {
				setExamOrientation((String) tempExamOrientation);
			} else {
				setExamOrientation("");
			}
			Object tempStudyDateAndTime = ois.readObject();
			if (tempStudyDateAndTime != null) {
				if (tempStudyDateAndTime instanceof Calendar) {
					setStudyDateAndTime((Calendar) tempStudyDateAndTime);
				}
			}

			Object tempExamType = ois.readObject();
			if (tempExamType != null) {
				setExamType((String) tempExamType);
			} else {
				setExamType("");
			}
			Object tempExamStationAet = ois.readObject();
			if (tempExamStationAet != null) {
				setExamStationAET((String) tempExamStationAet);
			} else {
				setExamStationAET("");
			}

			// Only a non-null list replaces the referring physicians, and setReferringPhysicians
			// copies its elements into this entry's vector.
			Object tempReferringPhysicians = ois.readObject();
			if (tempReferringPhysicians != null) {
				setReferringPhysicians((List<String>) tempReferringPhysicians);
			}
			Object tempStudyUID = ois.readObject();
			if (tempStudyUID != null) {
				setStudyUID((String) tempStudyUID);
			} else {
				setStudyUID("");
			}
			Object tempSeriesId = ois.readObject();
			if (tempSeriesId != null) {
				setSeriesID((String) tempSeriesId);
			} else {
				setSeriesID("");
			}
			Object tempFileName = ois.readObject();
			if (tempFileName != null) {
				setFileName((String) tempFileName);
			} else {
				setFileName("");
			}
			Object tempDiomFieldsToUpdate = ois.readObject();
			if (tempDiomFieldsToUpdate != null) {
				setDicomFieldsToUpdate((List<WorklistDicomField>) tempDiomFieldsToUpdate);

			}
			overwriteDicomValues = ois.readBoolean();
			command = ois.readInt();
			Object tempPerforming = ois.readObject();
			if (tempPerforming != null) {
				setPerformingPhysician((String) tempPerforming);
			} else {
				setPerformingPhysician("");
			}

			Object tempOtherPatientId = ois.readObject();
			// A null or empty value is still passed on to setOtherPatientId, as an empty string.
			if (StringUtils.isNotEmpty((String) tempOtherPatientId)) {
				setOtherPatientId((String) tempOtherPatientId);
			} else {
				setOtherPatientId("");
			}

			Object tempProtocolCode = ois.readObject();
			if (tempProtocolCode != null) {
				setProtocolCode((String) tempProtocolCode);
			} else {
				setProtocolCode("");
			}

			// A status name the enum does not know makes setStatus throw, and the catch-all below
			// logs it.
			Object tempStatus = ois.readObject();
			if (tempStatus != null) {
				setStatus((String) tempStatus);
			}

			Object vipStatus = ois.readObject();
			if (vipStatus != null) {
				setVipStatus((Boolean) vipStatus);
			}

			Object tempSeriesUID = ois.readObject();
			if (tempSeriesUID != null) {
				setSeriesUID((String) tempSeriesUID);
			} else {
				setSeriesUID("");
			}

			Object tempPatientWeight = ois.readObject();
			if (tempPatientWeight != null) {
				setPatientWeight((String) tempPatientWeight);
			} else {
				setPatientWeight("");
			}

			Object tempAdmissionId = ois.readObject();
			if (tempAdmissionId != null) {
				setAdmissionId((String) tempAdmissionId);
			} else {
				setAdmissionId("");
			}

			Object tempPatientHeight = ois.readObject();
			if (tempPatientHeight != null) {
				setPatientHeight((String) tempPatientHeight);
			} else {
				setPatientHeight("");
			}

			// Assigned directly without copying; a null stored list becomes a new empty one.
			Object tempDiscretionaryDataList = ois.readObject();
			if (tempDiscretionaryDataList != null) {
				this.discretionaryDataList = (List<WorklistDiscretionaryData>) tempDiscretionaryDataList;
			} else {
				this.discretionaryDataList = new ArrayList<>();
			}

			Object tempPBP = ois.readObject();
			if (tempPBP != null) {
				this.setPatientBirthPlace((String) tempPBP);
			} else {
				this.setPatientBirthPlace("");
			}

			Object tempReferringPhysicianMedicalNumber = ois.readObject();
			if (tempReferringPhysicianMedicalNumber != null) {
				this.setReferringPhysicianMedicalNumber((String) tempReferringPhysicianMedicalNumber);
			} else {
				this.setReferringPhysicianMedicalNumber("");
			}

			Object tempMustAnonymizePatientInfo = ois.readObject();
			if (tempMustAnonymizePatientInfo != null) {
				if (tempMustAnonymizePatientInfo instanceof Boolean) {
					this.mustAnonymisePatientInfo = (Boolean) tempMustAnonymizePatientInfo;
				}
			}

		} catch (OptionalDataException ode) {
			// Probably connecting a destination having an older version
			if (!serializationErrorReported) {
				// Fields read before the stream ran short keep their values, and the remaining
				// ones keep their defaults.
				LOGGER.error("wkObject.readObject: java.io.OptionalDataException. Probably connecting a destination having an older version (" + this + ")");
				serializationErrorReported = true;
			}
		} catch (Throwable exception) {
			// Any other failure is logged and swallowed, leaving a partly restored entry.
			LOGGER.error("Problem while reading object", exception);
		}
	}

	/**
	 * Copies the primary and global identifier values into the flat JSON fields before writing, so
	 * the JSON alone can rebuild basic identifiers. Dates use the default time zone and the same
	 * pattern as deserializeFromString. Returns null when writing fails.
	 */
	public String serializeToString() {
		try {
			PersonIdentifier primary = this.getPersonIdentifiers().getPrimaryIdentifier();
			if (primary != null) {
				this.patientId = primary.getValue();
			}
			PersonIdentifier global = this.getPersonIdentifiers().getGlobalIdentifier();
			if (global != null) {
				this.otherPatientId = global.getValue();
			}
			JacksonTMObjectMapper jsonMapper = new JacksonTMObjectMapper();
			jsonMapper.setTimeZone(TimeZone.getDefault());
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
			jsonMapper.setDateFormat(df);
			// The two documents are joined with no separator. deserializeFromString splits them
			// again at the '}' that closes the first document.
			return jsonMapper.writeValueAsString(this) + jsonMapper.writeValueAsString(this.getPersonIdentifiers());
		} catch (IOException e) {
			LOGGER.error("Impossible to serialize the WkObject: " + e);
		}
		return null;
	}

	public static WkObject deserializeFromString(String serializedWorklist) {
		try {
			JacksonTMObjectMapper jsonMapper = new JacksonTMObjectMapper();
			jsonMapper.setTimeZone(TimeZone.getDefault());
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
			jsonMapper.setDateFormat(df);
			// Reads the first document as the entry; the identifiers are then parsed from the text
			// that follows it.
			WkObject wko = jsonMapper.readValue(serializedWorklist, WkObject.class);
			// Splits at the '}' that closes the WkObject document itself, skipping nested objects
			// and strings. If nothing follows it, the identifiers part is empty and a fresh
			// PersonIdentifiers is used.
			String serializedPersonidentifiers = serializedWorklist.substring(endOfFirstJsonDocument(serializedWorklist) + 1);
			PersonIdentifiers personIdentifiers = new PersonIdentifiers();
			if (StringUtils.isNotEmpty(serializedPersonidentifiers)) {
				personIdentifiers = PersonIdentifiers.deserializeFromString(serializedPersonidentifiers);
			}
			// When no identifiers were parsed, or the primary one is missing or has no issuer, the
			// identifiers are rebuilt from the flat patientId and otherPatientId fields that
			// serializeToString copied into the JSON.
			if (personIdentifiers == null || personIdentifiers.getPrimaryIdentifier() == null
					|| personIdentifiers.getPrimaryIdentifier().getIssuer() == null) {
				if (personIdentifiers == null) {
					personIdentifiers = new PersonIdentifiers();
				}
				String patientId = wko.getPatientIdForJsonSerialization();
				String otherPatientId = wko.getOtherPatientIdForJsonSerialization();
				if (StringUtils.isNotEmpty(patientId)) {
					// A flat patient id becomes a primary identifier under the local issuer;
					// without one, a temporary id is made from getpatient().
					personIdentifiers.setPrimaryIdentifier(new PersonIdentifier(IdType.PRIMARY, patientId, IssuerManager.getInstance().getLocal()));
				} else {
					personIdentifiers.setPrimaryIdentifier(new PersonIdentifier(IssuerManager.createTemporaryId(wko.getpatient())));
				}
				if (StringUtils.isNotEmpty(otherPatientId)) {
					personIdentifiers.addOtherPatientId(otherPatientId);
				}
			}
			wko.setPersonIdentifiers(personIdentifiers);
			return wko;
		} catch (IOException e) {
			LOGGER.error("impossible to deserialize the WkObject: " + e);
		}
		return null;
	}

	/**
	 * Index of the '}' closing the first top-level JSON object, or -1 if there is none.
	 */
	private static int endOfFirstJsonDocument(String json) {
		// Tracks brace depth outside strings. Inside a string, a backslash skips the next
		// character, so an escaped quote does not end the string. Example: in {"a":"}"}{...} the
		// brace inside the string is ignored and index 8 is returned.
		int depth = 0;
		boolean inString = false;
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (inString) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the examStationAET
	 */
	public String getExamStationAET() {
		return examStationAET;
	}

	/**
	 * @param newExamStationAET the examStationAET to set
	 */
	public void setExamStationAET(String newExamStationAET) {
		this.examStationAET = newExamStationAET;
	}

	/**
	 * @return the studyUID
	 */
	public String getStudyUID() {
		return studyUID;
	}

	/**
	 * @param newStudyUID the studyUID to set
	 */
	public void setStudyUID(String newStudyUID) {
		this.studyUID = newStudyUID;
	}

	/**
	 * @return the mustAnonymisePatientInfos
	 */
	public boolean mustAnonymisePatientInfo() {
		return mustAnonymisePatientInfo;
	}

	/**
	 * @param mustAnonymisePatientInfo
	 */
	public void setMustAnonymisePatientInfo(boolean mustAnonymisePatientInfo) {
		this.mustAnonymisePatientInfo = mustAnonymisePatientInfo;
	}

	/**
	 * Adds to the live list, which the copy constructor may share with another entry.
	 */
	public void addDicomFieldToUpdate(WorklistDicomField field) {
		this.dicomFieldsToUpdate.add(field);
	}

	/**
	 * @return the dicom fields to update
	 */
	private List<WorklistDicomField> getDicomFieldsToUpdate() {
		return dicomFieldsToUpdate;
	}

	/**
	 * Replaces the contents of the existing list, creating one only when the field is null; a null
	 * argument leaves it empty.
	 */
	private void setDicomFieldsToUpdate(List<WorklistDicomField> fields) {
		if (this.dicomFieldsToUpdate == null) {
			this.dicomFieldsToUpdate = new Vector<>();
		}
		this.dicomFieldsToUpdate.clear();
		if (fields != null) {
			for (int i = 0; i < fields.size(); i++) {
				this.dicomFieldsToUpdate.add(fields.get(i));
			}
		}
	}

	/**
	 * Writes one HL7 or XML file under exportPath and returns its full name, or null on failure.
	 * The name is a random number below 10,000,000 followed by patient id, accession and study
	 * date, all passed through convertStringToFileName; e.g. random 42 gives
	 * 42_<id>_<acc>_<date>.xml. The document is used for logging in both formats, so it must be
	 * non-null.
	 */
	public String exportStructure(int format, String exportPath, List<String> lorratecIds, dm document,
			String institutionId, String applicationId) {
		String extension = "";
		switch (format) {
			case EXPORT_HL7:
				extension = "hl7";
				break;
			case EXPORT_XML:
				extension = "xml";
				break;
			default:
				break;
		}
		int random = (int) (Math.random() * 10000000);
		String endName = FileUtilities.convertStringToFileName(getPatientId()) + "_" +
				FileUtilities.convertStringToFileName(getAccessionNumber()) + "_" + getDicomStudyDate() + "." +
				extension;

		String name = exportPath;
		// No separator is added when the path is exactly dot-backslash; the retry loop below
		// always adds one.
		if (!".\\".equals(name))
			name += File.separator;
		name += FileUtilities.convertStringToFileName(random + "_" + endName);

		File f = new File(name);
		// Draws new random prefixes until the name is unused; this check and the later open are
		// separate steps.
		while (f.exists()) {
			random = (int) (Math.random() * 10000000);
			name = exportPath + File.separator + FileUtilities.convertStringToFileName(random + "_" + endName);
			f = new File(name);
		}

		BufferedWriter bw = null;

		try {
			if (!f.getParentFile().exists()) {
				LOGGER.info("WARNING: WkObject.exportStructure: directory [" + f.getParent()
						+ "] doesn't exist. I try to create it");
				f.getParentFile().mkdirs();
			}
			// Files are written in ISO-8859-1, the same encoding the XML prolog declares.
			bw = new BufferedWriter(new SafeFileWriter(name, Charsets.ISO_8859_1));
			switch (format) {
				case EXPORT_HL7:
					this.generateHl7(bw, lorratecIds, institutionId, applicationId);
					break;
				case EXPORT_XML:
					this.generateXML(bw, lorratecIds, document);
					break;
				default:
					break;
			}
			try {
				bw.close();
			} catch (IOException e1) {
				LOGGER.error("WkObject.exportStructure: ", e1);
			}
			THUMB_EXPORT_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1) + " - XML file [" + name
					+ "] created for doc [" + document.getId() + "]");
			return name;
		} catch (Exception e) {
			LOGGER.error("WkObject.exportStructure for " + name + " : ", e);
			// On failure the partly written file is closed and deleted; if the writer was never
			// opened, nothing is removed.
			if (bw != null) {
				try {
					bw.close();
					new File(name).delete();
				} catch (IOException e1) {
					LOGGER.error("WkObject.exportStructure: ", e1);
				}
			}
			return null;
		}
	}

	/**
	 * Writes an MSH, PID and OBR segment and one OBX per id, separated by the platform line
	 * separator. The message timestamp is yyyyMMddHHmmss from the current time, built by
	 * zero-padding each part. The control id is a random number below 10,000,000.
	 */
	private void generateHl7(BufferedWriter bw, List<String> lorratecIds, String institutionId, String applicationId)
			throws Exception {
		Calendar cal = Calendar.getInstance();
		String date = cal.get(Calendar.YEAR) +
				StringUtilities.fillWithPrecedingZero(String.valueOf(1 + cal.get(Calendar.MONTH)), 2) +
				StringUtilities.fillWithPrecedingZero(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)), 2) +
				StringUtilities.fillWithPrecedingZero(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)), 2)
				+ StringUtilities.fillWithPrecedingZero(String.valueOf(cal.get(Calendar.MINUTE)), 2)
				+ StringUtilities.fillWithPrecedingZero(String.valueOf(cal.get(Calendar.SECOND)), 2);
		int random = (int) (Math.random() * 10000000);
		bw.write("MSH|^~\\&|TELEMIS|RDL|AZIS|AAPD|" + date + "||ORU^R01|" + random + "|P|2.3");
		bw.newLine();
		bw.write("PID|||" + getPatientId() + "^^^" + institutionId + "||" + getPatientName() + "||||||||||||||||||"
				+ ((getPatientBirthPlace() != null) ? getPatientBirthPlace() : ""));
		bw.newLine();

		String examId = getAccessionNumber();
		String id = "";
		// When applicationId contains MBV in any case, the exam orientation replaces the accession
		// as exam id, and its last five characters, with leading zeros removed and a fixed suffix
		// added, fill the fourth OBR field. Example: orientation "X00120" gives
		// "120^NODESC^MBV-MBV". An orientation shorter than five characters gives the suffix
		// alone.
		if (applicationId.toUpperCase().contains("MBV")) {
			String examOrient = this.getExamOrientation();
			if ((examOrient == null) || examOrient.isEmpty()) {
				LOGGER.info("WARNING: wkObject.generateHL7: 'MBV' situation with no request number");
			}

			if (examOrient != null && examOrient.length() >= 5) {
				id = examOrient.substring(examOrient.length() - 5, examOrient.length());
				while (id.startsWith("0")) {
					id = id.substring(1, id.length());
				}
			}
			examId = examOrient;
			id += "^NODESC^MBV-MBV";
		}

		bw.write("OBR|1|" + examId + "^" + applicationId + "|" + examId + "^" + applicationId +
				"|" + id + "|||||||||||||||||" + getModality() + "|||||||||||||||||");

		// Every OBX segment carries set id 1 and the entry's description; only the referenced id
		// changes.
		for (String lorratecId : lorratecIds) {
			bw.newLine();
			bw.write("OBX|1|RP|MMD&" + applicationId + "^" + getDescription() + "^LORRATEC|1|" + lorratecId + "||||||R");
		}
	}

	/**
	 * Description, exam type, acquisition date and study description come from the document's
	 * first element, not from this entry, and the last three are written only when that element is
	 * an El2D. Patient, accession, description and physician values go through
	 * prepareStringForXML.
	 */
	public void generateXML(BufferedWriter bw, List<String> lorratecIds, dm document) throws IOException {
		bw.write("<?xml version=\"1.0\" encoding=\"" + Charsets.ISO_8859_1.name() + "\"?>");
		bw.newLine();
		bw.write("<RECORD>");
		bw.newLine();
		bw.write("  <IDENTIFICATION>");
		bw.newLine();
		bw.write("      <TYPE>automatic</TYPE>");
		bw.newLine();
		bw.write("      <PATIENT>");
		bw.newLine();
		bw.write("          <PAT_ID_NUMBER>" + StringUtilities.prepareStringForXML(getPatientId())
				+ "</PAT_ID_NUMBER>");
		bw.newLine();
		bw.write("          <PATIENT_NAME>" + StringUtilities.prepareStringForXML(getPatientName())
				+ "</PATIENT_NAME>");
		bw.newLine();
		bw.write("      </PATIENT>");
		bw.newLine();
		bw.write("      <EXAMINATION>");
		bw.newLine();
		bw.write("          <ACCESSION_NUMBER>" + StringUtilities.prepareStringForXML(getAccessionNumber())
				+ "</ACCESSION_NUMBER>");
		bw.newLine();

		if (document.getFirstElement() != null) {
			basicElHeader bel = document.getFirstElement();
			if ((bel.getDescription() != null) && !bel.getDescription().isEmpty()) {
				bw.write("          <DESCRIPTION>" + StringUtilities.prepareStringForXML(bel.getDescription())
						+ "</DESCRIPTION>");
				bw.newLine();
			}

			if (bel instanceof El2D) {
				El2D el2d = (El2D) bel;
				if ((el2d.getExamType() != null) && !el2d.getExamType().isEmpty()) {
					bw.write("          <EXAM_TYPE>" + StringUtilities.prepareStringForXML(el2d.getExamType())
							+ "</EXAM_TYPE>");
					bw.newLine();
				}
				if (el2d.getAcquisitionDate() != null) {
					bw.write("          <ACQUISITION_DATE>" + StringUtilities.prepareStringForXML(
							util_2.getStringFromCalendar(el2d.getAcquisitionDate(), 0)) + "</ACQUISITION_DATE>");
					bw.newLine();
				}
				if ((el2d.getStudyDescription() != null) && !el2d.getStudyDescription().isEmpty()) {
					bw.write("          <STUDY_DESCRIPTION>"
							+ StringUtilities.prepareStringForXML(el2d.getStudyDescription())
							+ "</STUDY_DESCRIPTION>");
					bw.newLine();
				}
			}
		}
		bw.write("      </EXAMINATION>");
		bw.newLine();
		bw.write("      <MODALITY>" + getModality() + "</MODALITY>");
		bw.newLine();
		bw.write("      <PHYSICIAN>");
		bw.newLine();
		// The referring element is always written: empty when there is no physician, otherwise
		// holding only the first one.
		if (this.getReferringPhysicians() != null && !this.getReferringPhysicians().isEmpty()) {
			bw.write("          <REFERRING_PHYSICIAN>"
					+ StringUtilities.prepareStringForXML(this.getReferringPhysicians().get(0))
					+ "</REFERRING_PHYSICIAN>");
		} else {
			bw.write("          <REFERRING_PHYSICIAN></REFERRING_PHYSICIAN>");
		}
		bw.newLine();
		bw.write("      </PHYSICIAN>");
		bw.newLine();

		bw.write("      <LORRATEC_REFERENCE>");
		bw.newLine();
		bw.write("      \t<LORRATEC_KEY>" + document.getId() + "</LORRATEC_KEY>");
		bw.newLine();
		bw.write("      </LORRATEC_REFERENCE>");
		bw.newLine();

		bw.write("  </IDENTIFICATION>");
		bw.newLine();
		bw.write("  <REFERENCE>");
		bw.newLine();
		// One PATH element per id, in list order.
		for (String lorratecId : lorratecIds) {
			bw.write("      <PATH>" + lorratecId + "</PATH>");
			bw.newLine();
		}
		bw.write("  </REFERENCE>");
		bw.newLine();
		bw.write("</RECORD>");
	}

	/**
	 * Returns 1 or -1 depending on which study date is later, and 0 when the dates are equal or
	 * either is missing, so a missing date compares level with every other entry.
	 */
	public int compareDate(WkObject wko) {
		Calendar date = this.getStudyDateAndTime();
		Calendar date2 = wko.getStudyDateAndTime();

		if ((date != null) && (date2 != null) && !date.equals(date2)) {
			if (date.after(date2)) {
				return 1;
			} else {
				return -1;
			}
		} else {
			return 0;
		}
	}

	/**
	 * @return the protocol code
	 */
	public String getProtocolCode() {
		return protocolCode;
	}

	/**
	 * @param protocolCode the protocol code to set
	 */
	public void setProtocolCode(String protocolCode) {
		this.protocolCode = protocolCode;
	}

	public void setPatientI(int patientI) {
		this.patientI = patientI;
	}

	public int getPatientI() {
		return this.patientI;
	}

	/**
	 * Copies the patient data and keeps the patient's own PersonIdentifiers object, which is then
	 * shared; birth place is not taken.
	 */
	public void setPatient(Patient patient) {
		patientName = patient.getName();
		patientI = patient.getPatientI();
		patientBirthdate = patient.getBirthDate();
		this.setPatientSex(patient.getSex());
		this.setVipStatus(patient.getVipStatus());
		this.personIdentifiers = patient.getPersonIdentifiers();
	}

	/**
	 * Builds a new Patient on each call, turning the birth date string back into a Calendar and
	 * carrying patientI across.
	 */
	public Patient getpatient() {
		Patient patient = new Patient(this.getPatientName(), this.getPersonIdentifiers(), util_2
				.getCalendarFromDicomString(this.getPatientBirthdate(), 0), this.getPatientBirthPlace(), this.getPatientSex(), this.getVipStatus());
		patient.setPatientI(this.getPatientI());
		return patient;
	}

	/**
	 * Builds an alternating key/value array in a fixed order and saves it through
	 * ConfigurationFile. Referring physicians are joined with ';', and the study date and time
	 * form one DICOM string; both are the forms readFromDumpedDiskVersion parses. Any failure,
	 * including an array overflow, is logged and reported as false.
	 */
	public boolean dumpOnDisk(File filePathName) {
		try {
			ConfigurationFile config = new ConfigurationFile(filePathName);
			// Sized for exactly 26 pairs; the writes below fill all 52 slots.
			String properties[] = new String[NUMBER_OF_PROPERTIES * 2];
			int i = 0;
			properties[i++] = PROPERTY_ACCESSION_NUMBER;
			properties[i++] = getAccessionNumber();
			properties[i++] = PROPERTY_COMMAND;
			properties[i++] = "" + getCommand();
			properties[i++] = PROPERTY_DESCRIPTION;
			properties[i++] = getDescription();
			properties[i++] = PROPERTY_EXAM_STATION_AET;
			properties[i++] = getExamStationAET();
			properties[i++] = PROPERTY_EXAM_TYPE;
			properties[i++] = getExamType();

			properties[i++] = PROPERTY_MODALITY;
			properties[i++] = getModality();
			properties[i++] = PROPERTY_MUST_ANONYMISE;
			properties[i++] = "" + mustAnonymisePatientInfo();

			properties[i++] = PROPERTY_ORIENTATION;
			properties[i++] = getExamOrientation();
			properties[i++] = PROPERTY_OVERWRITE_DICOM_VALUES;
			properties[i++] = "" + getOverwriteDicomValues();
			properties[i++] = PROPERTY_PATIENT_BIRTH_DATE;
			properties[i++] = getPatientBirthdate();
			properties[i++] = PROPERTY_PATIENT_ID;

			properties[i++] = getPatientId();
			properties[i++] = PROPERTY_OTHER_PATIENT_ID;
			properties[i++] = getOtherPatientId();
			properties[i++] = PROPERTY_PATIENT_NAME;
			properties[i++] = getPatientName();
			properties[i++] = PROPERTY_PATIENT_SEX;
			properties[i++] = getSex();
			properties[i++] = PROPERTY_PATIENT_WEIGHT;
			properties[i++] = getPatientWeight();
			properties[i++] = PROPERTY_PATIENT_VIP_STATUS;
			properties[i++] = getVipStatus() ? "true" : "false";

			properties[i++] = PROPERTY_REFERRING_PHYSICIANS;
			properties[i++] = "" + (
					(getReferringPhysicians() != null) ? VectorUtilities.toString(getReferringPhysicians(), ";") : "");

			properties[i++] = PROPERTY_PERFORMING_PHYSICIANS;
			properties[i++] = getPerformingPhysician();

			properties[i++] = PROPERTY_SERIES_DESCRIPTION;
			properties[i++] = getSeriesDescription();
			properties[i++] = PROPERTY_SERIES_ID;
			properties[i++] = getSeriesID();
			properties[i++] = PROPERTY_STUDY_DATE_AND_TIME;
			// Date and time in one DICOM string, which the reader parses with
			// setStudyDateAndTime(String).
			properties[i++] = util_2.getDicomStringFromDateAndTimeCalendar(getStudyDateAndTime(), 0);
			properties[i++] = PROPERTY_STUDY_UID;
			properties[i++] = getStudyUID();

			properties[i++] = PROPERTY_ADMISSION_ID;
			properties[i++] = getAdmissionId();
			properties[i++] = PROPERTY_PATIENT_HEIGHT;
			properties[i++] = getPatientHeight();
			properties[i++] = PROPERTY_PATIENT_BIRTH_PLACE;
			properties[i++] = getPatientBirthPlace();
			properties[i++] = PROPERTY_REFERRING_PHYSICIAN_MEDICAL_NUMBER;
			properties[i++] = this.getReferringPhysicianMedicalNumber();

			config.save(properties);
			return true;
		} catch (Throwable t) {
			LOGGER.error("Impossible to save into file [" + filePathName + "], current worklist " + this, t);
			return false;
		}
	}

	/**
	 * Applies each property in the dump to this entry through its setters, so fields absent from
	 * the file keep their current values. A missing file, or anything thrown while loading, is
	 * logged and surfaces as an IOException.
	 */
	public void readFromDumpedDiskVersion(String filePathName) throws IOException {
		File filePath = new File(filePathName);
		if (!filePath.exists() || !filePath.isFile()) {
			throw new IOException("Dump worklist file [" + filePathName + "] doesn't exist");
		}
		try {
			ConfigurationFile config = new ConfigurationFile(filePath);
			config.load(new ConfigurationFileCommon.IConfigurationFileListener() {
				@Override
				public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property property) {
					String name = property.getName().toUpperCase();
					String value = property.getValue();
					switch (name) {
						case PROPERTY_ACCESSION_NUMBER:
							setAccessionNumber(value);
							break;
						case PROPERTY_COMMAND:
							setCommand(Integer.parseInt(value));
							break;
						case PROPERTY_DESCRIPTION:
							setDescription(value);
							break;
						case PROPERTY_EXAM_STATION_AET:
							setExamStationAET(value);
							break;
						case PROPERTY_EXAM_TYPE:
							setExamType(value);
							break;
						case PROPERTY_MODALITY:
							setModality(value);
							break;
						case PROPERTY_MUST_ANONYMISE:
							// Boolean.valueOf treats any value other than "true", in any case, as
							// false.
							setMustAnonymisePatientInfo(Boolean.valueOf(value));
							break;
						case PROPERTY_ORIENTATION:
							setExamOrientation(value);
							break;
						case PROPERTY_OVERWRITE_DICOM_VALUES:
							setOverwriteDicomValues(Boolean.valueOf(value));
							break;
						case PROPERTY_PATIENT_BIRTH_DATE:
							setPatientBirthdate(value);
							break;
						case PROPERTY_PATIENT_ID:
							setPatientId(value);
							break;
						case PROPERTY_OTHER_PATIENT_ID:
							setOtherPatientId(value);
							break;
						case PROPERTY_PATIENT_NAME:
							setPatientName(value);
							break;
						case PROPERTY_PATIENT_SEX:
							setPatientSex(value);
							break;
						case PROPERTY_PATIENT_WEIGHT:
							setPatientWeight(value);
							break;
						case PROPERTY_PATIENT_BIRTH_PLACE:
							setPatientBirthPlace(value);
							break;
						case PROPERTY_PATIENT_VIP_STATUS:
							// Here any value other than null or exactly "false" sets VIP, the
							// opposite default from the two flags above.
							setVipStatus(value != null && !"false".equals(value));
							break;
						case PROPERTY_REFERRING_PHYSICIANS:
							setReferringPhysicians(StringUtilities.getTokensList(value, ";"));
							break;
						case PROPERTY_PERFORMING_PHYSICIANS:
							setPerformingPhysician(value);
							break;
						case PROPERTY_SERIES_DESCRIPTION:
							setSeriesDescription(value);
							break;
						case PROPERTY_SERIES_ID:
							setSeriesID(value);
							break;
						case PROPERTY_STUDY_DATE_AND_TIME:
							setStudyDateAndTime(value);
							break;
						case PROPERTY_STUDY_UID:
							setStudyUID(value);
							break;
						case PROPERTY_ADMISSION_ID:
							setAdmissionId(value);
							break;
						case PROPERTY_PATIENT_HEIGHT:
							setPatientHeight(value);
							break;
						case PROPERTY_REFERRING_PHYSICIAN_MEDICAL_NUMBER:
							setReferringPhysicianMedicalNumber(value);
							break;
						// An unknown key is logged, and the listener returns false for it.
						default:
							LOGGER.error("WkObject.readFromDumpedDiskVersion: unknown property [" + name + "]");
							return false;
					}
					return true;
				}

			});
		} catch (Throwable t) {
			LOGGER.error("Reading WkObject dumped in file [" + filePathName + "]", t);
			if (t instanceof IOException) {
				throw (IOException) t;
			} else {
				throw new IOException(t.toString());
			}
		}
	}

	/**
	 * Fills the given dicomHeader with the WkObject elements
	 *
	 * @param dh the dicomHeader which is going to be modified
	 * @param roomTag the DICOMtlv which contains the name of the room (equipement SN, AET of the acquisition
	 * modality)
	 */
	public void fillDicomHeader(dicomHeader dh, int roomTag) {
		// Writes identity, accession, modality, scheduled date, the station AET under roomTag, and
		// the admission id with replaceString. It then makes sure the issuer and other-id
		// attributes exist, empty if need be; these are the attributes
		// identifierLocalCompletionNeeded and otherIdentifiersCompletionNeeded inspect.
		dh.replaceString(1048592, this.getPatientName());
		dh.writePersonIdentifiers(this.getPersonIdentifiers());
		dh.replaceString(524368, this.getAccessionNumber());
		dh.replaceString(524384, this.getModality());
		dh.replaceString(4194306, this.getDicomStudyDate());
		dh.replaceString(roomTag, this.getExamStationAET());
		dh.replaceString(3670032, this.getAdmissionId());

		// (0010,0024) issuer qualifiers sequence, (0010,1002) other patient IDs sequence
		dh.addSequenceTlvIfNotPresent(1048612);
		dh.addSequenceTlvIfNotPresent(1052674);
		// (0010,0021) issuer of patient ID, (0010,0020) patient ID
		dh.addTextTLVIfNotPresent(1048609, "");
		dh.addTextTLVIfNotPresent(1048608, "");
	}

	/**
	 * Updates the WkObject properties with the properties of the other WkObject
	 *
	 * @param wko
	 */
	public void updateFrom(WkObject wko) {
		// Merges in only the other entry's non-empty values, so blanks never erase data here. The
		// exceptions: identifiers are replaced whenever non-null and become shared with the other
		// entry, VIP can only turn on, and the referring physician medical number is copied even
		// when empty.
		if (wko.getPatientName() != null && !wko.getPatientName().isEmpty()) {
			this.setPatientName(wko.getPatientName());
		}
		if (wko.getPersonIdentifiers() != null) {
			this.setPersonIdentifiers(wko.getPersonIdentifiers());
		}
		if (wko.getPatientBirthdate() != null && !wko.getPatientBirthdate().isEmpty()) {
			this.setPatientBirthdate(wko.getPatientBirthdate());
		}
		if (wko.getSex() != null && !wko.getSex().isEmpty()) {
			this.setPatientSex(wko.getSex());
		}
		if (wko.getPatientWeight() != null && !wko.getPatientWeight().isEmpty()) {
			this.setPatientWeight(wko.getPatientWeight());
		}
		if (wko.getPatientBirthPlace() != null && !wko.getPatientBirthPlace().isEmpty()) {
			this.setPatientBirthPlace(wko.getPatientBirthPlace());
		}
		if (wko.getVipStatus()) {
			this.setVipStatus(wko.getVipStatus());
		}
		if (wko.getModality() != null && !wko.getModality().isEmpty()) {
			this.setModality(wko.getModality());
		}
		if (wko.getAccessionNumber() != null && !wko.getAccessionNumber().isEmpty()) {
			this.setAccessionNumber(wko.getAccessionNumber());
		}
		if (wko.getDescription() != null && !wko.getDescription().isEmpty()) {
			this.setDescription(wko.getDescription());
		}
		if (wko.getProtocolCode() != null && !wko.getProtocolCode().isEmpty()) {
			this.setProtocolCode(wko.getProtocolCode());
		}
		if (wko.getSeriesDescription() != null && !wko.getSeriesDescription().isEmpty()) {
			this.setSeriesDescription(wko.getSeriesDescription());
		}
		if (wko.getExamOrientation() != null && !wko.getExamOrientation().isEmpty()) {
			this.setExamOrientation(wko.getExamOrientation());
		}
		if (wko.getStudyDateAndTime() != null) {
			this.setStudyDateAndTime(wko.getStudyDateAndTime());
		}
		if (wko.getExamType() != null && !wko.getExamType().isEmpty()) {
			this.setExamType(wko.getExamType());
		}
		if (wko.getExamStationAET() != null && !wko.getExamStationAET().isEmpty()) {
			this.setExamStationAET(wko.getExamStationAET());
		}
		if (wko.getReferringPhysicians() != null && !wko.getReferringPhysicians().isEmpty()) {
			this.setReferringPhysicians(wko.getReferringPhysicians());
		}
		if (wko.getPerformingPhysician() != null && !wko.getPerformingPhysician().isEmpty()) {
			this.setPerformingPhysician(wko.getPerformingPhysician());
		}
		if (wko.getStudyUID() != null && !wko.getStudyUID().isEmpty()) {
			this.setStudyUID(wko.getStudyUID());
		}
		if (wko.getAdmissionId() != null && !wko.getAdmissionId().isEmpty()) {
			this.setAdmissionId(wko.getAdmissionId());
		}
		if (wko.getPatientHeight() != null && !wko.getPatientHeight().isEmpty()) {
			this.setPatientHeight(wko.getPatientHeight());
		}
		if (wko.getStatus() != null) {
			this.setStatus(wko.getStatus());
		}
		if (wko.getReferringPhysicianMedicalNumber() != null) {
			this.setReferringPhysicianMedicalNumber(wko.getReferringPhysicianMedicalNumber());
		}
	}

	/**
	 * An entry counts as empty when it has no name, primary id value, accession, modality or study
	 * date; every other field is ignored.
	 */
	public boolean isEmpty() {
		if (patientName != null && !patientName.isEmpty()) {
			return false;
		}
		if (this.personIdentifiers != null && this.personIdentifiers.getPrimaryValue() != null && !this.personIdentifiers.getPrimaryValue().isEmpty()) {
			return false;
		}

		if (accessionNumber != null && !accessionNumber.isEmpty()) {
			return false;
		}
		if (modality != null && !modality.isEmpty()) {
			return false;
		}
		if (studyDateAndTime != null) {
			return false;
		}
		return true;
	}

	/**
	 * Both the getter and the setter go through personIdentifiers; the setter adds an other id
	 * rather than replacing the current one.
	 */
	public String getOtherPatientId() {
		return this.personIdentifiers.getOtherPatientIdValue();
	}

	public void setOtherPatientId(String otherPatientId) {
		this.personIdentifiers.addOtherPatientId(otherPatientId);
	}

	/**
	 * @return the performingPhysician
	 */
	public String getPerformingPhysician() {
		return performingPhysician;
	}

	/**
	 * @param performingPhysician the performingPhysician to set
	 */
	public void setPerformingPhysician(String performingPhysician) {
		this.performingPhysician = performingPhysician;
	}

	/**
	 * Sets the WorklistStatus according to the corresponding name in database
	 *
	 * @param statusName the name of the WorklistStatus in database
	 * @throws IllegalArgumentException : if the statusName doesn't match with any WorklistStatus
	 */
	public void setStatus(String statusName) throws IllegalArgumentException {
		status = WorklistStatus.getItemFromSqlName(statusName);
	}

	/**
	 * Gets the Status of the WkObject
	 */
	public WorklistStatus getStatus() {
		return this.status;
	}

	/* default */void setStatus(WorklistStatus status) {
		// Accepts null; writeObject then writes ACTIVE in its place.
		this.status = status;
	}

	/**
	 * @return the internalWkI
	 */
	public Integer getInternalWkI() {
		return internalWkI;
	}

	/**
	 * @param wkI the internalWkI to set
	 */
	public void setInternalWkI(int wkI) {
		this.internalWkI = wkI;
	}

	/**
	 * @return the fileDate
	 */
	public String getFileDate() {
		return fileDate;
	}

	/**
	 * @param fileDate the fileDate to set
	 */
	public void setFileDate(String fileDate) {
		this.fileDate = fileDate;
	}

	public String getPatientWeight() {
		return patientWeight;
	}

	public void setPatientWeight(String patientWeight) {
		this.patientWeight = patientWeight;
	}

	/**
	 * @return the admissionId
	 */
	public String getAdmissionId() {
		return admissionId;
	}

	/**
	 * @param admissionId the admissionId to set
	 */
	public void setAdmissionId(String admissionId) {
		this.admissionId = admissionId;
	}

	/**
	 * @return the patientHeight
	 */
	public String getPatientHeight() {
		return patientHeight;
	}

	/**
	 * @param patientHeight the patientHeight to set
	 */
	public void setPatientHeight(String patientHeight) {
		this.patientHeight = patientHeight;
	}

	/**
	 * Compares the demographic, study and identifier fields. The command, file name and date,
	 * DICOM update fields, discretionary data, overwrite and anonymise flags, the internal and
	 * patient indexes, and the flat JSON id fields play no part. Dates compare as Calendars, so
	 * equal instants with different Calendar settings may not match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WkObject other = (WkObject) obj;
		if (accessionNumber == null) {
			if (other.accessionNumber != null)
				return false;
		} else if (!accessionNumber.equals(other.accessionNumber))
			return false;
		if (admissionId == null) {
			if (other.admissionId != null)
				return false;
		} else if (!admissionId.equals(other.admissionId))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (this.examOrientation == null) {
			if (other.examOrientation != null)
				return false;
		} else if (!this.examOrientation.equals(other.examOrientation))
			return false;
		if (examStationAET == null) {
			if (other.examStationAET != null)
				return false;
		} else if (!examStationAET.equals(other.examStationAET))
			return false;
		if (this.examType == null) {
			if (other.examType != null)
				return false;
		} else if (!this.examType.equals(other.examType))
			return false;
		if (this.modality == null) {
			if (other.modality != null)
				return false;
		} else if (!this.modality.equals(other.modality))
			return false;
		if (patientBirthdate == null) {
			if (other.patientBirthdate != null)
				return false;
		} else if (!patientBirthdate.equals(other.patientBirthdate))
			return false;
		if (personIdentifiers == null) {
			if (other.personIdentifiers != null)
				return false;
		} else if (!personIdentifiers.equals(other.personIdentifiers))
			return false;
		if (patientName == null) {
			if (other.patientName != null)
				return false;
		} else if (!patientName.equals(other.patientName))
			return false;
		if (patientWeight == null) {
			if (other.patientWeight != null)
				return false;
		} else if (!patientWeight.equals(other.patientWeight))
			return false;
		if (patientBirthPlace == null) {
			if (other.getPatientBirthPlace() != null)
				return false;
		} else if (!this.patientBirthPlace.equals(other.getPatientBirthPlace()))
			return false;
		if (performingPhysician == null) {
			if (other.performingPhysician != null)
				return false;
		} else if (!performingPhysician.equals(other.performingPhysician))
			return false;
		if (protocolCode == null) {
			if (other.protocolCode != null)
				return false;
		} else if (!protocolCode.equals(other.protocolCode))
			return false;
		if (referringPhysicians == null) {
			if (other.referringPhysicians != null)
				return false;
		} else if (!referringPhysicians.equals(other.referringPhysicians))
			return false;
		if (seriesDescription == null) {
			if (other.seriesDescription != null)
				return false;
		} else if (!seriesDescription.equals(other.seriesDescription))
			return false;
		if (seriesID == null) {
			if (other.seriesID != null)
				return false;
		} else if (!seriesID.equals(other.seriesID))
			return false;
		if (seriesUID == null) {
			if (other.seriesUID != null)
				return false;
		} else if (!seriesUID.equals(other.seriesUID))
			return false;
		if (sex != other.sex)
			return false;
		if (status != other.status)
			return false;
		if (studyDateAndTime == null) {
			if (other.studyDateAndTime != null)
				return false;
		} else if (!studyDateAndTime.equals(other.studyDateAndTime))
			return false;
		if (studyUID == null) {
			if (other.studyUID != null)
				return false;
		} else if (!studyUID.equals(other.studyUID))
			return false;
		if (this.vipStatus != other.vipStatus) {
			return false;
		}
		if (patientHeight == null) {
			if (other.patientHeight != null) {
				return false;
			}
		} else if (!patientHeight.equals(other.patientHeight)) {
			return false;
		}
		if (referringPhysicianMedicalNumber == null) {
			if (other.referringPhysicianMedicalNumber != null) {
				return false;
			}
		} else if (!referringPhysicianMedicalNumber.equals(other.referringPhysicianMedicalNumber)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so the two must change together; 1231 and 1237 are the
		// values Boolean.hashCode gives for true and false.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((accessionNumber == null) ? 0 : accessionNumber.hashCode());
		result = prime * result
				+ ((admissionId == null) ? 0 : admissionId.hashCode());
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result
				+ ((this.examOrientation == null) ? 0 : this.examOrientation.hashCode());
		result = prime * result
				+ ((examStationAET == null) ? 0 : examStationAET.hashCode());
		result = prime * result
				+ ((this.examType == null) ? 0 : this.examType.hashCode());
		result = prime * result
				+ ((this.modality == null) ? 0 : this.modality.hashCode());
		result = prime
				* result
				+ ((patientBirthdate == null) ? 0 : patientBirthdate.hashCode());
		result = prime
				* result
				+ ((personIdentifiers == null) ? 0 : personIdentifiers
						.hashCode());
		result = prime * result
				+ ((patientName == null) ? 0 : patientName.hashCode());
		result = prime
				* result
				+ ((patientWeight == null) ? 0 : patientWeight.hashCode());
		result = prime
				* result
				+ ((patientBirthPlace == null) ? 0 : patientBirthPlace.hashCode());
		result = prime
				* result
				+ ((performingPhysician == null) ? 0 : performingPhysician
						.hashCode());
		result = prime * result
				+ ((protocolCode == null) ? 0 : protocolCode.hashCode());
		result = prime
				* result
				+ ((referringPhysicians == null) ? 0 : referringPhysicians
						.hashCode());
		result = prime
				* result
				+ ((seriesDescription == null) ? 0 : seriesDescription.hashCode());
		result = prime * result + ((seriesID == null) ? 0 : seriesID.hashCode());
		result = prime * result
				+ ((seriesUID == null) ? 0 : seriesUID.hashCode());
		result = prime * result + ((sex == null) ? 0 : sex.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime
				* result
				+ ((studyDateAndTime == null) ? 0 : studyDateAndTime.hashCode());
		result = prime * result
				+ ((studyUID == null) ? 0 : studyUID.hashCode());
		result = prime * result + ((patientHeight == null) ? 0 : patientHeight.hashCode());
		result = prime * result + ((referringPhysicianMedicalNumber == null) ? 0 : referringPhysicianMedicalNumber.hashCode());
		result = prime * result + (vipStatus ? 1231 : 1237);
		return result;
	}

	/**
	 * @return the personIdentifiers
	 */
	public PersonIdentifiers getPersonIdentifiers() {
		return personIdentifiers;
	}

	public void setPersonIdentifiers(PersonIdentifiers personIdentifiers) {
		this.personIdentifiers = personIdentifiers;
	}

	/**
	 * Flat copies that serializeToString fills and deserializeFromString reads when rebuilding
	 * identifiers; nothing else keeps them in step with personIdentifiers.
	 */
	public String getPatientIdForJsonSerialization() {
		return patientId;
	}

	public String getOtherPatientIdForJsonSerialization() {
		return this.otherPatientId;
	}
}
