/*
 * Turns non-DICOM files whose names follow a configured template into studies.
 * performLoadingOperations must succeed first: it upper-cases the 'file_template' argument, parses
 * it into filenameProperties and refuses any variable outside MedicalFile.ALL_VARIABLES.
 * processFiles then matches each file name against that template, parses its values and checks
 * them in fillBundle. Image files go through the XML extension's series processing with a worklist
 * object copied from the bundle, while every other matching file becomes its own study. A failure
 * on one file is logged and the loop moves on to the next.
 */
package telvetro.entity.tmaa.extension;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.db.Person;
import lorratec.db.util_2;
import lorratec.entity.tmaa.AcquisitionDirectoryReader;
import lorratec.entity.tmaa.TMAAExtension;
import lorratec.om.BundleStudy;
import lorratec.om.MedicalFile;
import lorratec.util.ArrayUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.PropertyString;
import lorratec.util.LorratecProperties;
import lorratec.worklist.WkObjectExtended;

import telvetro.entity.tmaa.extension.descriptor.DescriptorInfo;

/**
 * This extension support any non DICOM file with a file name containing enough 
 * DICOM equivalent information to create a valid study. 
 * 
 * The required 'file_template' extension argument defines how the system can
 * retrieve DICOM equivalent data from the file name. Every variable of the
 * template must be one of the variables known by the system, an unknown
 * variable stops the loading of the extension.
 */
public class TMAANonDicomFilenameExtension extends TMAAExtension {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	static final String TEMPLATE_PARAM = "file_template";
	/**
	 * Although it ends in ".xml", this path is used as a directory: the constructor creates it,
	 * and image series get their root file names beneath it.
	 */
	private static final String WORKDIR = "./temp/nondicomFileName.xml";

	protected PropertyString filenameProperties;
	protected String fileTemplate;

	public TMAANonDicomFilenameExtension() {
		// mkdirs also creates missing parent directories; its false result when the directory
		// already exists is ignored.
		new File(WORKDIR).mkdirs();
	}

	/**
	 * Processes the list of files matching the file template.
	 * <ul>
	 * <li>Non image files are passed to the study handler directly. One study
	 * per file.</li>
	 * 
	 * <li>Image files are processed one by one as a serie through
	 * {@link TMAANonDicomXmlExtension}.</li>
	 * </ul>
	 * 
	 */
	@Override
	public boolean processFiles(List<File> allAvailableFiles, AcquisitionDirectoryReader.IMedicalStudyHandler studyHandler,
			AcquisitionDirectoryReader readerToNotify) {
		// Counts only files that matched and were handed on without an exception; a single one
		// makes processFiles return true.
		int nbProcessedFiled = 0;
		for (File file : allAvailableFiles) {
			try {
				// The name is upper-cased because the template was upper-cased at load time.
				if (filenameProperties.matches(file.getName().toUpperCase())) {
					Map<String, String> properties = filenameProperties.parse(file.getName());
					BundleStudy bundle = new BundleStudy(file);
					// A FormatException here skips the file: it is neither counted nor marked as
					// processed.
					fillBundle(bundle, properties);
					if (TMAANonDicomXmlExtension.isImageFile(file)) {
						DescriptorInfo descriptor = new DescriptorInfo();
						descriptor.setWkObject(getWkObjectFromBundle(bundle));
						descriptor.setFiles(Collections.singletonList(file));
						// For example, "scan.jpg" gives the root WORKDIR/scan, built by
						// getPrefixFilename.
						String rootFileName = WORKDIR + File.separator + getPrefixFilename(file);
						// The image path has no markAsProcessed call here; processSerie is handed
						// the reader to notify instead.
						TMAANonDicomXmlExtension.processSerie(descriptor, file, readerToNotify, rootFileName,
								NonDicomType.IMAGE, true);
					} else {
						// One study per file: the handler receives the study first, then the
						// reader records the file under that bundle.
						studyHandler.handleStudy(bundle);
						readerToNotify.markAsProcessed(file, bundle);
					}
					// increment number of processed files so we ensure
					// that this rule have been executed
					nbProcessedFiled++;
				}
			} catch (MedicalFile.FormatException e) {
				LOGGER.error("(" + file + "): bad file name", e);
			} catch (Throwable e) {
				// Any other failure is logged, and the file stays unmarked for this pass.
				LOGGER.error("e(" + file + "): ", e);
			}
		}
		return nbProcessedFiled != 0;
	}

	@Override
	protected boolean isDescriptorFile(File file) {
		// Every match comes from the file name alone, so no file is treated as a descriptor.
		return false;
	}

	private String getPrefixFilename(File triggerFile) {
		String name = triggerFile.getName();
		int extensionLocation = name.lastIndexOf(".");
		// A dot at index 0 or 1 keeps the whole name, so ".png" and "a.jpg" stay as they are;
		// "scan.1.tif" gives "scan.1"; with no dot, lastIndexOf returns -1 and the whole name is
		// kept.
		if (extensionLocation > 1) {
			return name.substring(0, extensionLocation);
		}
		return name;
	}

	private WkObjectExtended getWkObjectFromBundle(BundleStudy bundle) {
		WkObjectExtended wkObject = new WkObjectExtended();
		wkObject.setAccessionNumber(bundle.getAccessionNumber());
		wkObject.setDescription(bundle.getDescription());
		wkObject.setManufacturerModel(bundle.getManufacturerModelName());
		wkObject.setModality(bundle.getModality());
		wkObject.setPatientBirthdate(bundle.getPatientBirthDateAndTime());
		wkObject.setPersonIdentifiers(bundle.getPersonIdentifiers());
		wkObject.setPatientName(bundle.getPatientName());
		wkObject.setPatientSex(bundle.getPatientSex());
		wkObject.setPatientBirthPlace(bundle.getPatientBirthPlace());
		// The performing physician is copied into the referring physicians list as its only entry.
		wkObject.setReferringPhysicians(Collections.singletonList(bundle.getPerfPhys()));
		wkObject.setStudyDateAndTime(bundle.getStudyDateAndTime());
		wkObject.setStudyUID(bundle.getStudyIUID());
		wkObject.setSeriesDescription(bundle.getSeriesDescription());
		wkObject.setSeriesUID(bundle.getSeriesIUID());
		wkObject.setExamType(bundle.getStudyType());
		wkObject.setTechnician(bundle.getTechnician());
		return wkObject;
	}

	@Override
	protected boolean performLoadingOperations(Map<String, String> args) {
		// Loading of the base extension must succeed before the template is considered.
		if (!super.performLoadingOperations(args)) {
			return false;
		}
		// loading template
		if (args != null && args.get(TEMPLATE_PARAM) != null) {
			this.fileTemplate = args.get(TEMPLATE_PARAM);
			// extracting template properties and checking them
			try {
				// Upper-casing makes the template's variable names match the upper-case keys that
				// fillBundle reads, such as "ACCESSION_NR"; a malformed template fails loading.
				this.filenameProperties = new PropertyString(fileTemplate.toUpperCase());
			} catch (PropertyString.PropertyStringFormatException e) {
				LOGGER.error("bad file template, " + e);
				return false;
			}
			// The first variable missing from MedicalFile.ALL_VARIABLES stops loading, so
			// processFiles never runs with an unknown variable.
			for (String name : filenameProperties.getPropertyNameList()) {
				if (!ArrayUtilities.contains(MedicalFile.ALL_VARIABLES, name)) {
					LOGGER.error("bad file template, unknown variable '" + name + "' in template: '" + fileTemplate
							+ "'");
					return false;
				}
			}
			return true;
		} else {
			// Reached both when args is null and when the argument is absent or null.
			LOGGER.error("missing required '" + TEMPLATE_PARAM + "' extension argument!");
			return false;
		}
	}

	/**
	 * Verifies the correctness of the values and fill up the bundle
	 * 
	 * @throws MedicalFile.FormatException if a value is not legal
	 */
	protected void fillBundle(BundleStudy bundle, Map<String, String> properties) throws MedicalFile.FormatException {
		// verifying values that are not written that way in the system
		// and to produce eventual errors readings
		if (properties.get("ACCESSION_NR") != null) {
			// An absent key is skipped. The first illegal value throws, which leaves fields set
			// before it already in the bundle.
			if (!BundleStudy.isLegalAccessionNumber(properties.get("ACCESSION_NR"))) {
				throw new MedicalFile.FormatException("bad acession number value '"
						+ properties.get("ACCESSION_NR") + "'");
			} else {
				bundle.setAccessionNumber(properties.get("ACCESSION_NR"));
			}
		}
		if (properties.get("DESCRIPTION") != null) {
			bundle.setDescription(properties.get("DESCRIPTION"));
		}
		if (properties.get("SERIE_DESCRIPTION") != null) {
			bundle.setSeriesDescription(properties.get("SERIE_DESCRIPTION"));
		}

		if (properties.get("MODALITY") != null) {
			if (!BundleStudy.isLegalModality(properties.get("MODALITY"))) {
				throw new MedicalFile.FormatException("bad modality value '" + properties.get("MODALITY") + "'");
			} else {
				bundle.setModality(properties.get("MODALITY"));
			}
		}
		if (properties.get("BIRTH_DATE") != null) {
			if (!BundleStudy.isLegalDate(properties.get("BIRTH_DATE"))) {
				throw new MedicalFile.FormatException("bad patient birthday value '" + properties.get("BIRTH_DATE")
						+ "', should be yyyymmdd, yyyy.mm.dd, yyyy-mm-dd or yyyy-mm-dd hh:mm:ss");
			} else {
				// Stored as the raw string once isLegalDate accepts one of the listed formats.
				bundle.setPatientBirthDate(properties.get("BIRTH_DATE"));
			}
		}
		if (properties.get("SEX") != null) {
			if (!Person.PersonSex.isValidSex(properties.get("SEX"))) {
				throw new MedicalFile.FormatException("bad patient sex value '" + properties.get("SEX") + "'");
			} else {
				// The value is validated, then converted from its DICOM code to the sex type the
				// bundle uses.
				bundle.setPatientSex(Person.PersonSex.getSexFromDicomEquivalent(properties
						.get("SEX")));
			}
		}
		if (properties.get("VIP") != null) {
			// getBoolean returns null for text it does not recognise, and that case is rejected.
			Boolean b = LorratecProperties.getBoolean(properties.get("VIP"));
			if (b == null) {
				throw new MedicalFile.FormatException("bad vip status value '" + properties.get("VIP") + "'");
			} else {
				bundle.setPatientVipStatus(b);
			}
		}
		if (properties.get("PATIENT_ID") != null) {
			if (!BundleStudy.isLegalPatientId(properties.get("PATIENT_ID"))) {
				throw new MedicalFile.FormatException("bad patient id value '" + properties.get("PATIENT_ID")
						+ "'");
			} else {
				bundle.setLocalPatientIdValue(properties.get("PATIENT_ID"));
			}
		}
		if (properties.get("OTHER_PATIENT_ID") != null) {
			// Added to the bundle's identifiers as an extra patient ID, unlike PATIENT_ID, which
			// sets the local ID.
			bundle.getPersonIdentifiers().addOtherPatientId(properties.get("OTHER_PATIENT_ID"));
		}
		// NAME takes precedence. Without it, both parts build a "LAST^FIRST" name, for example
		// LAST_NAME=DOE and FIRST_NAME=JOHN give "DOE^JOHN".
		if (properties.get("NAME") != null) {
			if (!BundleStudy.isLegalPatientName(properties.get("NAME"))) {
				throw new MedicalFile.FormatException("bad patient name value '" + properties.get("NAME")
						+ "'");
			} else {
				bundle.setPatientName(properties.get("NAME"));
			}
		}
		// names separated into firstName and lastName
		else if (properties.get("FIRST_NAME") != null
				&& properties.get("LAST_NAME") != null) {
			bundle.setPatientName(properties.get("LAST_NAME") + "^"
					+ properties.get("FIRST_NAME"));
		} else if (properties.get("FIRST_NAME") != null
				^ properties.get("LAST_NAME") != null) {
			// The XOR is true when exactly one of the two parts is present, and that case is
			// rejected; with neither, the name is left unset.
			throw new MedicalFile.FormatException("first name (" + properties.get("FIRST_NAME")
					+ ") and last name (" + properties.get("LAST_NAME")
					+ ") must be provided together.");
		}
		if (properties.get("STUDY_DATE") != null) {
			// The text is first turned into a Calendar, and the legality check runs on that parsed
			// value.
			Calendar dateTime = util_2.getCalendarFromDicomDateTime(properties.get("STUDY_DATE"));
			if (!BundleStudy.isLegalStudyDateAndTime(dateTime)) {
				throw new MedicalFile.FormatException("bad study date  value '" + properties.get("STUDY_DATE")
						+ "', shoud be 'yyyymmdd'");
			} else {
				bundle.setStudyDateAndTime(dateTime);
			}
		}
		// studyIUID
		if (properties.get("STUDY_UID") != null) {
			bundle.setStudyIUID(properties.get("STUDY_UID"));
		}
		// An explicit series UID wins. Otherwise a new one is derived from the study UID, and with
		// neither the series UID is left as the bundle has it.
		if (properties.get("SERIE_UID") != null) {
			bundle.setSeriesIUID(properties.get("SERIE_UID"));
		} else if (properties.get("STUDY_UID") != null) {
			bundle.setSeriesIUID(DicomUtilities.getNewSeriesInstanceUID(properties.get("STUDY_UID")));
		}
		if (properties.get("STUDY_TYPE") != null) {
			bundle.setStudyType(properties.get("STUDY_TYPE"));
		}
	}
}
