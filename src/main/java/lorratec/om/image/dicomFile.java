package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.Patient;
import lorratec.db.Person;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.om.MedicalFile;
import lorratec.util.DateUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;

/**
 * Representation of a DICOM Information Object, linked to an exam.
 *
 */

public final class dicomFile extends MedicalFile implements IProperties, DicomUtilities.DicomSortElementProvider {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final long serialVersionUID = -8387849824516995405L;
	public static final int DEFAULT_SERIES_NUMBER = 1;

	public static final int DEFAULT_INSTANCE_NUMBER = 0;

	public static final int DEFAULT_NUMBER_OF_FRAMES = 1;

	/** Study instance UID */

	private String studyInstanceUID;


	private String seriesInstanceUID;
	/** SOP instance UID */

	private String sopInstanceUID;

	/** Number of frames in the file */

	private int numberOfFrames = DEFAULT_NUMBER_OF_FRAMES;
	/** Acquisition number */
	private int acquisitionNumber;

	/** Width */
	private int width;
	/** Height */
	private int height;

	/** Slice location */
	private Float sliceLocation;

	/** Instance number */
	private Integer instanceNumber;

	/** Image position */
	private float[] imagePosition;

	/** Image orientation */
	private float[] imageOrientation;

	/** Slope for rescale (ie. CTs PET) */
	private float rescaleSlope;

	/** Intercept for rescale (ie. CTs PET) */
	private float rescaleIntercept;

	/** Number of bits stored for each pixel */
	private int bitsStored;

	/**  Computed from dicom header and images headers */

	private boolean valid = true;

	/**
	 * Internals
	 */

	private transient dicomFileManager manager = new dicomFileManager(new dicomHeader());
	/** The held manager was built on the converted copy of the file (its pixel offset is that copy's) */
	private transient boolean managerConverted;
	private PersonIdentifier originalPersonIdentifier;

	
	public dicomFile() {
		super();
	}

	public dicomFile(String fileName) {
		this(new File(fileName), false);
	}

	public dicomFile(File file) {
		this(file, false);
	}

	public dicomFile(File fileName, boolean convert) {
		super();
		// Any failure while attaching or reading the file is logged and marks the object invalid
		// instead of propagating, so callers must check isValid.
		try {
			associateFile(fileName);
			buildDicomFileManager(convert);
		} catch (Throwable t) {
			LOGGER.error("Error in handling [" + fileName + "]: " + t.getMessage(), t);
			valid = false;
		}
	}

	public dicomFile(DicomOriginated dor) {
		super();
		// Only the header of the first instance is used. The manager is built from that header
		// alone, with no file, so the size check is never run and valid is forced to true.
		dicomFileManager manager = new dicomFileManager(dor.getInstanceAt(0).getDicomHeader());
		this.manager = manager;
		fillFromDicom();
		valid = true;
	}

	/**
	 * Get the object dicomFileManager associated to the dicomFile
	 *
	 * @return The dicomFileManager
	 */

	public dicomFileManager getDicomFileManager() {
		return getDicomFileManager(false);
	}
	/**
	 * Get the object dicomFileManager associated to the dicomFile
	 *
	 * @return The dicomFileManager
	 */


	public dicomFileManager getDicomFileManager(boolean convert) {
		// Once the file is marked invalid, no manager is ever returned, even if one is still held.
		if (!valid) return null;
		// A manager built on the original file is not given back for a conversion: the converted
		// copy has its own pixel offset.
		if (manager != null && (managerConverted || !convert)) return manager;
		// The new manager is returned to the caller but not stored in this.manager, so each call
		// after cleanDicomFileManager builds a fresh one.
		dicomFileManager manager = createDicomFileManager(convert);
		if (manager.isValid()) return manager;
		return null;
	}

	/**
	 * Forces the release of the (transient) object dicomFileManager
	 *
	 */

	public void cleanDicomFileManager() {
		this.manager = null;
	}

	private dicomFileManager createDicomFileManager(boolean convert) {
		// The global replace-with-conversion setting can turn conversion on, but a caller cannot
		// turn it off.
		convert = convert || dicomFileManager.replaceFilesWithConversion();
		// Do NOT apply new Compression conversion on video files
		if (convert && DicomUtilities.isUSVideoFile(getOriginalFile()))
			convert = false;
		return new dicomFileManager(getOriginalFile(), convert);
	}
	/**
	 * Initializes a dicomFileManager linked to the dicomFile .
	 *
	 *
	 */

	private void buildDicomFileManager(boolean convert) {
		dicomFileManager tempManager = createDicomFileManager(convert);
		if (!tempManager.isValid()) {
			valid = false;
		} else {
			// The manager is assigned before fillFromDicom because that method reads this.manager
			// and returns at once when it is null.
			manager = tempManager;
			managerConverted = convert;

			fillFromDicom();
			// A converted file skips the size check. Otherwise the check uses numberOfFrames,
			// width and height, so fillFromDicom must run first to set them.
			valid = tempManager.isConverted() || checkValidity(tempManager, numberOfFrames, width, height, getFileSizeInBytes());
		}
	}

	private void fillFromDicom() {
		dicomFileManager manager = this.manager;
		if (manager == null) return;
		// Name
		fillPatientName(manager);
		// Patient ID
		fillPersonIdentifier(manager);
		// Patient birthday
		fillPatientBirthDate(manager);
		// Patient sex
		fillPatientSex(manager);
		// Patient VIP status
		fillPatientVipStatus(manager);
		// Acquisition date
		fillAcqusitionDate(manager);
		// Serie date
		fillSeriesDate(manager);
		// Study date
		fillStudyDate(manager);
		// Study description
		fillStudyDescription(manager);
		// Accession number
		fillAccessionNumber(manager);

		fillSeriesIUID(manager);
		// Modality
		fillModality(manager);
		// Manufacturer
		fillManufacturer(manager);
		// Referring physician
		fillReferringPhysician(manager);
		// Multiframe
		fillMultiframe(manager);
		// Room
		fillRoom();

		// Height
		height = manager.getHeight();
		// Width
		width = manager.getWidth();
		// Instance number
		instanceNumber = manager.getInstanceNumber();
		// Serie number
		try {
			// If the sequence value is missing or not an integer, the series number falls back to
			// DEFAULT_SERIES_NUMBER.
			setSeriesNumber(Integer.valueOf(manager.getSequence()));
		} catch (Exception e) {
			setSeriesNumber(DEFAULT_SERIES_NUMBER);
		}
		// NbFrames
		numberOfFrames = readNumberOfFrames(manager);
		// Acquisition number
		acquisitionNumber = readAcquisitionNumber(manager);
		// Slice location
		sliceLocation = manager.getSliceLocation();
		// Image Position
		imagePosition = manager.getImagePosition();
		// Image Orientation
		imageOrientation = manager.getImageOrientation();
		// Rescale slope
		rescaleSlope = readRescaleSlope(manager);
		// Rescale intercept
		rescaleIntercept = readRescaleIntercept(manager);

        studyInstanceUID = manager.getStudyIUID();
        seriesInstanceUID = manager.getSeriesIUID();
		// Instance UID
		sopInstanceUID = manager.getIUID();
		bitsStored = manager.getBitsStored();
	}
	/**
	 * set the accession number using the following rules :
	 * - the value has to be <code>!= null and not empty</code>
	 *
	 * @param tempManager the File manager
	 */
	private void fillAccessionNumber(dicomFileManager tempManager) {
		String tempAccessionNumber = tempManager.getAccessionNumber();
		if (isLegalAccessionNumber(tempAccessionNumber)) {
			setAccessionNumber(tempAccessionNumber);
		}
	}

	private void fillSeriesIUID(dicomFileManager tempManager) {
		setSeriesIUID(tempManager.getSeriesIUID());
	}


	/**
	 * sets the patient's birthdate if it is legal
	 *
	 * @param tempManager the file manager
	 */
	private void fillPatientBirthDate(dicomFileManager tempManager) {
		String tempBirthDate = tempManager.getTLV(1048624).getString();
		if (isLegalPatientBirthDate(tempBirthDate)) {
			setPatientBirthDate(tempBirthDate);
		}
	}

	/**
	 * this method get informations about the patient sex
	 * @param tempManager a dicomFileManager instance
	 */
	private void fillPatientSex(dicomFileManager tempManager) {
		String tempSex = tempManager.getTLV(1048640).getString();
		setPatientSex(Person.PersonSex.getSexFromDicomEquivalent(tempSex));
	}

	/**
	 * Reads the acquisition date and time (or only the date if the time is not usable) and sets it if legal
	 * @param tempManager the temporary dicomFileManager
	 */
	private void fillAcqusitionDate(dicomFileManager tempManager) {
		String acquisitionDate = tempManager.getAcquisitionDate();
		String aquisitionTime = tempManager.getAcquisitionTime();
		Calendar acquisitionDateAndTime = buildCalendarFromDicomDateAndTime(acquisitionDate, aquisitionTime);
		if (isLegalAcquisitionDateAndTime(acquisitionDateAndTime)) {
			setAcquisitionDateAndTime(acquisitionDateAndTime);
		}
	}
	/**
	 * Evaluates the study date time and set it using the following rules :
	 * <ul>
	 * <li>If the time is not defined, only the date is used ;</li>
	 * <li>If the value is not legal, null is set ;</li>
	 * </ul>
	 * @param tempManager the temporary dicomFileManager
	 */
	private void fillStudyDate(dicomFileManager tempManager) {
		setStudyDateAndTime(fillDateValue(tempManager.getStudyDate(), tempManager.getStudyTime()));
	}

	/**
	 * sets the study description
	 * @param tempManager the file manager
	 */
	private void fillStudyDescription(dicomFileManager tempManager) {
		String tempName = tempManager.getStudyDescription();
		if (isLegalStudyDescription(tempName)) {
			setDescription(tempName);
		}
	}

	/**
	 * Evaluates the series date time and set it using the following rules :
	 * <ul>
	 * <li>If the time is not defined, only the date is used ;</li>
	 * <li>If the value is not legal, null is set ;</li>
	 * </ul>
	 * @param tempManager the temporary dicomFileManager
	 */
	private void fillSeriesDate(dicomFileManager tempManager) {
		setSeriesDateAndTime(fillDateValue(tempManager.getSeriesDate(), tempManager.getSeriesTime()));
	}

	private Calendar fillDateValue(String seriesDate, String seriesTime) {
		Calendar seriesDateAndTime = buildCalendarFromDicomDateAndTime(seriesDate, seriesTime);
		// Both study and series dates are checked with the series legality rule, and an illegal
		// value becomes null.
		if (isLegalSeriesDateAndTime(seriesDateAndTime))
			return seriesDateAndTime;
		return null;
	}

	private Calendar buildCalendarFromDicomDateAndTime(String acquisitionDate, String aquisitionTime) {
		Calendar dateAndTime = null;
		// Falls back to the date alone when date plus time cannot be parsed. If the date is also
		// invalid, null is returned.
		try {
			dateAndTime = DateUtilities.dateAndTimeStringsToCalendar(acquisitionDate, aquisitionTime);
		} catch (DateUtilities.InvalidDateOrTimeException e) {
			try {
				dateAndTime = DateUtilities.dateStringToCalendar(acquisitionDate);
			} catch (DateUtilities.InvalidDateOrTimeException e1) {
				// Do nothing
			}
		}
		return dateAndTime;
	}

	/**
	 * sets the referring physician if defined
	 * @param tempManager the file manager
	 */
	private void fillReferringPhysician(dicomFileManager tempManager) {
		String tempReferringPhysician = tempManager.getTLV(524432).getString();
		if (isLegalReferringPhysician(tempReferringPhysician)) {
			setReferringPhysician(tempReferringPhysician);
		}
	}

	/**
	 * sets the dicom file's multiframe property using the following rules :
	 * - The header has a multiframe origin
	 * - The file contains more than one frame images
	 * @param tempManager the file manager
	 */
	private void fillMultiframe(dicomFileManager tempManager) {
		// Multiframe requires both a multiframe-origin header and more than one internal frame. A
		// single-frame file from a multiframe source is not multiframe.
		boolean isMultiframe = tempManager.getDicomHeader().isMultiFrameOrigin() &&
		(tempManager.getNumberOfInternalFrames() > 1);
		setMultiFrame(isMultiframe);

	}

	/**
	 * sets the study modality
	 * @param tempManager the file manager
	 */
	private void fillModality(dicomFileManager tempManager) {
		String tempModality = tempManager.getModality();
		if (isLegalModality(tempModality)) {
			setModality(tempModality);
		}
	}

	/**
	 * sets the manufacturer
	 * @param tempManager the file manager
	 */
	private void fillManufacturer(dicomFileManager tempManager) {
		String tempManufacturer = tempManager.getManufacturor();
		if (isLegalManufacturer(tempManufacturer)) {
			setManufacturer(tempManufacturer);
		}
	}

	/**
	 * gets the patient id from the file
	 *
	 * @param tempManager the file manager
	 *
	 */
	private void fillPersonIdentifier(dicomFileManager tempManager) {
		PersonIdentifiers personIdentifiers = tempManager.getPersonIdentifiers();
		// The original patient id is kept separately from the identifiers set on this file.
		originalPersonIdentifier = tempManager.getDicomHeader().getOriginalPatientId();
		setPersonIdentifiers(personIdentifiers);
		// getPatient builds a new Patient on every call, so this setter acts on a temporary
		// object. The identifiers used later come from setPersonIdentifiers.
		getPatient().setPersonIdentifiers(personIdentifiers);
	}

	/**
	 * gets the patient name from the file
	 *
	 * @param tempManager the file manager
	 *
	 */
	private void fillPatientName(dicomFileManager tempManager) {
		String tempName = tempManager.getName();
		if (isLegalPatientName(tempName)) {
			setPatientName(tempName);
		}
	}

	private void fillPatientVipStatus(dicomFileManager tempManager) {
		setPatientVipStatus(tempManager.getVipStatus());
	}

	/**
	 * sets the room from the parent directory name ("ROOM_xxx"), or an empty room otherwise
	 *
	 */
	private void fillRoom() {
		try {
			File parentPath = getAssociatedFile(0).getParentFile();
			String parentDirName = parentPath == null? null : parentPath.getName();
			// The length check requires at least one character after the prefix. A bare "ROOM_"
			// gives an empty room. The prefix match is case-insensitive, and the room keeps its
			// original case: "room_A12" gives "A12".
			if ((parentDirName != null) && parentDirName.toUpperCase().startsWith("ROOM_") && (parentDirName.length() > 5)) {
				String room = parentDirName.substring(5);
				setRoom(room);
			} else {
				setRoom("");
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			setRoom("");
		}
	}

	/**
	 * @return the file name if available or null
	 */
	public String getOriginalFileName() {
		String result = null;
		if (getNumberOfAssociatedFiles() > 0) {
			result = getAssociatedFile(0).getAbsolutePath();
		}
		return result;
	}

	/**
	 * @return the file if available or <code>null</code>
	 */
	public File getOriginalFile() {
		File result = null;
		if (getNumberOfAssociatedFiles() > 0) {
			result = getAssociatedFile(0);
		}
		return result;
	}

	// Utility methods

	/**
	 * @param dfm a dicomFileManager
	 * @return Number of frames read from a dicomFileManager
	 */

	private static int readNumberOfFrames(dicomFileManager dfm) {
		int result;
		// An empty frame-count element gives 1, matching DEFAULT_NUMBER_OF_FRAMES.
		if (dfm.getTLV(2621448).getLength() != 0) {
			result = dfm.getTLV(2621448).getInt();
		} else
			result = 1;
		return result;
	}

	/**
	 * @param dfm a dicomFileManager
	 * @return Acquisition number read from a dicomFileManager
	 */

	private static int readAcquisitionNumber(dicomFileManager dfm) {
		int result = 0;
		// Missing, empty or non-numeric values give 0. Parse errors are logged rather than thrown.
		try {
			String acquisitionNumberAsString = dfm.getAcquisitionNumber();
			if ((acquisitionNumberAsString != null) && !acquisitionNumberAsString.isEmpty()) {
				result = Integer.valueOf(acquisitionNumberAsString);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

		return result;
	}

	/**
	 *
	 * @param dfm a dicomFileManager
	 * @return Slope read from a dicomFileManager
	 */

	private static float readRescaleSlope(dicomFileManager dfm) {
		// An absent or unparsable slope gives 0, not 1, so callers cannot tell "no slope" from a
		// real zero.
		float result = 0;
		try {
			String rescaleSlopeAsString = dfm.getTLV(2625619).getString();
			if ((rescaleSlopeAsString != null) && (!rescaleSlopeAsString.isEmpty()))
				result = new Float(rescaleSlopeAsString);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);

		}
		return result;
	}

	/**
	 *
	 * @param dfm a dicomFileManager
	 * @return Intercept read from a dicomFileManager
	 */

	private static float readRescaleIntercept(dicomFileManager dfm) {
		// An absent or unparsable intercept gives 0.
		float result = 0;
		try {
			String rescaleSlopeAsString = dfm.getTLV(2625618).getValueAsString();
			if ((rescaleSlopeAsString != null) && (!rescaleSlopeAsString.isEmpty()))
				result = new Float(rescaleSlopeAsString);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * checks that the file is valid
	 * @param dfm a dicomFileManager instance
	 * @param numberOfFramesToCheckAgainst number of frames to check agains
	 * @param widthToCheckAgainst width to check agains
	 * @param heightToCheckAgainst height to check agains
	 * @param fileSizeInBytes file size in bytes
	 * @return validity flag
	 */
	private static boolean checkValidity(dicomFileManager dfm, int numberOfFramesToCheckAgainst,
			int widthToCheckAgainst, int heightToCheckAgainst, long fileSizeInBytes) {
		boolean result = true;
		// Check if there is enough data in the file for Uncompressed Pixels
		String transferSyntaxUIDAsString = dfm.getTLV(131088).getValueAsString();
		// The size check runs only when a transfer syntax is present and it does not start with
		// either compressed prefix. For a missing, empty or compressed syntax, the result stays
		// true.
		if ((transferSyntaxUIDAsString != null) &&  (!transferSyntaxUIDAsString.isEmpty()) && !transferSyntaxUIDAsString.startsWith("1.2.840.10008.1.2.4") && !transferSyntaxUIDAsString.startsWith("1.2.840.10008.1.2.5")) {
			// if it is not a compressed file we can verify that the file size is sufficient
			int frameNumber = numberOfFramesToCheckAgainst * (dfm.getTLV(2621696).getShort() / 8);
			// Widened to long before multiplying so large width × height × frame products cannot
			// overflow int. Example: 512 × 512 with 10 frames of 16-bit data gives frameNumber 20
			// and 5,242,880 expected bytes.
			long expectedLength = (long) widthToCheckAgainst * heightToCheckAgainst * frameNumber;
			if (LOGGER.isDebugEnabled()) {
				if (fileSizeInBytes < expectedLength) {
					LOGGER.debug("Error for file {}: file size = {} while at least {} bytes are expected (X * Y * nbFrames * bits/frame)", dfm.getDicomName(), fileSizeInBytes, expectedLength);
				}
			}
			// The file is valid only if it holds at least the uncompressed pixel byte count.
			// Header bytes are not subtracted, so this is a lower bound, not an exact size check.
			result = (expectedLength <= fileSizeInBytes);
		}

		return result;
	}


	/**
	 * @return the acquisitionNumber
	 */
	public int getAcquisitionNumber() {
		return acquisitionNumber;
	}

	/**
	 * set default value it the super class value equals 0
	 * @see lorratec.om.MedicalFile#getSeriesNumber()
	 */
	@Override
	public int getSeriesNumber() {
		// A stored series number of 0 is reported as 1.
		if (super.getSeriesNumber() == 0) {
			return 1;
		} else {
			return super.getSeriesNumber();
		}
	}

	public int getNumberOfFrames() {
		return numberOfFrames;
	}

	public String getStudyInstanceUID() {
		return studyInstanceUID;
	}

	@Override
	public String getSeriesInstanceUID() {
		return seriesInstanceUID;
	}

	@Override
	public float getSliceLocation() {
		// An undefined slice location reads as 0. Use isSliceLocationDefined to tell it apart from
		// a real 0.
		return sliceLocation != null ? sliceLocation : 0.0F;
	}

	@Override
	public boolean isSliceLocationDefined() {
		return sliceLocation != null;
	}

	/**
	 * @return the bitsStored
	 */
	public int getBitsStored() {
		return bitsStored;
	}

	@Override
	public float[] getImagePosition() {
		return imagePosition;
	}

	@Override
	public boolean isImagePositionDefined() {
		return imagePosition != null;
	}

	@Override
	public float[] getImageOrientation() {
		return imageOrientation;
	}

	@Override
	public boolean isImageOrientationDefined() {
		return imageOrientation != null;
	}


	@Override
	public int getInstanceNumber() {
		// An undefined instance number reads as 0. Use isInstanceNumberDefined to tell it apart.
		return instanceNumber != null ? instanceNumber : 0;
	}

	@Override
	public boolean isInstanceNumberDefined() {
		return instanceNumber != null;
	}


	public String getPatientBirthDateAsString() {
		return getDicomPatientBirthDate();
	}

	public float getSlope() {
		return rescaleSlope;
	}

	/**
	 * @return the iUID
	 */
	public String getIUID() {
		return sopInstanceUID;
	}

	public Patient getPatient() {
		return new Patient(getPatientName(), getPersonIdentifiers(), getPatientBirthDateAndTime(), getPatientBirthPlace(), getPatientSex(), getPatientVipStatus());
	}

	/**
	 * @param propertyDescription The first element must match an actual field of the class
	 * @param propertyPosition Starting position in the array
	 * @return One property value only
	 *
	 */

	@Override
	public Object getPropertyValue(int[] propertyDescription, int propertyPosition) throws PropertiesException {
		// Only the first value is returned. An empty list would throw here.
		return getPropertyValues(propertyDescription, propertyPosition).get(0);
	}

	/**
	 * @param propertyDescription The first element must match an actual field of the class
	 * @param propertyPosition Starting position in the array
	 * @return All possible values for a given property (useful for arrays and objects like ArrayList, Hashtable, etc)
	 * @exception PropertiesException
	 *
	 */

	@Override
	public List<Object> getPropertyValues(int[] propertyDescription, int propertyPosition) throws PropertiesException {
		List<Object> result = new Vector<>();

		int position = propertyPosition;

		// A description consumed up to its end resolves to this object itself.
		if (position == propertyDescription.length) {
			result.add(this);
			return result;
		}

		// A leading 3 is skipped as a prefix. It must be followed by another element, or an
		// exception is thrown.
		if (propertyDescription[position] == 3) {
			position++;
			if (position >= propertyDescription.length) {
				throw new PropertiesException("dicomFile", propertyDescription);
			}
		}

		// Header properties are delegated to the dicomHeader starting at the next position, which
		// requires a live manager.
		if (propertyDescription[position] == 129 && position < propertyDescription.length) {
			if (manager == null) {
				throw new PropertiesException("Impossible to test dicomHeader fields without a dicomFileManager",
				propertyDescription);
			}
			result.add(manager.getDicomHeader().getPropertyValue(propertyDescription, position+1));
		}


		switch (propertyDescription[position]) {
		// case 128 => category
		case 128:
			result.add(getCategory());
			return result;
		case 129:
			if (position < propertyDescription.length && manager == null) {
				throw new PropertiesException("Impossible to test dicomHeader fields without a dicomFileManager",
				propertyDescription);
			}
			result.add(manager.getDicomHeader().getPropertyValue(propertyDescription, position+1));
			return result;
		case 164: // DicomStudyDate
			result.add(getDicomStudyDate());
			return result;
		case 111:
			result.add(getModality());
			return result;
		case 107: // AccessionNumber
			result.add(getAccessionNumber());
			return result;
		case 106: // Patient
			// Patient properties read the sub-code that follows. A missing sub-code throws
			// ArrayIndexOutOfBoundsException.
			position++;
			switch (propertyDescription[position]) {
			case 100:
				result.add(getPatientId());
				return result;
			case 101:
				result.add(getPatientName());
				return result;
			case 200: // PatientBirthDate
				result.add(getPatientBirthDateAsString());
				return result;
			default:
				throw new PropertiesException("dicomFile.patient", propertyDescription);
			}
		case 105: // AcquisitionDate
			// Acquisition and series dates are added only when present, and the study date is
			// always last, so the list holds one to three values.
			if (getDicomAcquisitionDate() != null) {
				result.add(getDicomAcquisitionDate());
			}
			if (getDicomSeriesDate() != null) {
				result.add(getDicomSeriesDate());
			}
			// Always add the study date
			result.add(getDicomStudyDate());
			return result;
		}
		// Unknown codes are delegated to MedicalFile from the original position, so a skipped 3
		// prefix is seen again there.
		result.add(super.getPropertyValues(propertyDescription, propertyPosition).get(0));
		return result;

	}
	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return the valid
	 */
	public boolean isValid() {
		return valid;
	}

	public PersonIdentifier getOriginalPersonIdentifier() {
		return originalPersonIdentifier;
	}


}
