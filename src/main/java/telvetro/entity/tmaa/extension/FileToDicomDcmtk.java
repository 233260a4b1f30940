package telvetro.entity.tmaa.extension;

import com.drew.metadata.MetadataException;
import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.audit.model.atna.AuditSourceTypeEnum;
import com.lorratec.core.utils.ObjectDifferencesUtils;
import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.identifier.PersonIdentifiers;
import lorratec.db.util_2;
import lorratec.entity.tmaa.DMManagerProvider;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.message.GetUserIdFromLoginMessage;
import lorratec.net.ClientSession;
import lorratec.net.Message;
import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.dicomFile;
import lorratec.om.image.dicomTLV;
import lorratec.util.DateUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.ExecuteCommand;
import lorratec.util.FileUtilities;
import lorratec.util.enums.DicomSrCompletionFlag;
import lorratec.util.enums.DicomSrVerificationFlag;
import lorratec.worklist.WkObject;
import lorratec.worklist.WkObjectExtended;

/**
 * Abstract class used to convert a file to a Dicom file
 */
public abstract class FileToDicomDcmtk {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private static final String DCMMODIFY_PROCESS = "dcmodify.exe";

    private static final String REPORT_COMPLETED_FLAG = "F";


    /**
     * Convert the input files to Dicom. The input files will first be converted by an intermediate process, then by
     * dcmodify. Input files will be left as they are (not modified)
     *
     * @param files         Files to convert
     * @param baseDicomFile Base name of the Dicom file that will be created. A new extension will be appended. Should
     *                      have a name that doesn't exist
     * @param wkObject      Worklist object used to modify the Dicom file
     * @return List of DICOM files
     */
    public List<File> file2dicom(List<File> files, String baseDicomFile, WkObject wkObject, String userLogin) {
        List<File> dicomFiles = new ArrayList<File>();
        // This is set before the loop, so every file is modified with the worklist values
        // overriding the existing DICOM values.
        wkObject.setOverwriteDicomValues(true);
        for (File file : files) {
            try {
                // postProcessFile may return a new temporary file. It is deleted after
                // modification only when it differs from the input, so the input file is never
                // deleted.
                File fileToConvert = postProcessFile(file);

                // The name is the base name plus the input's base name plus .dcm. Two inputs with
                // the same base name, such as a.jpg and a.png, get a numeric suffix to stay distinct.
                File dicomFile = new File(baseDicomFile + "." + FilenameUtils.getBaseName(file.getName()) + ".dcm");
                int suffix = 1;
                while (dicomFiles.contains(dicomFile)) {
                    dicomFile = new File(baseDicomFile + "." + FilenameUtils.getBaseName(file.getName()) + "." + suffix++
                            + ".dcm");
                }
                convertToDicom(fileToConvert, dicomFile);
                // Auditing is off for batch conversion. The UIDs are regenerated unless the
                // worklist holds valid ones.
                modifyDicom(wkObject, dicomFile, userLogin, false, true);

                if (!fileToConvert.equals(file)) {
                    // the file was post-processed, delete the temp file
                    fileToConvert.delete();
                }
                dicomFiles.add(dicomFile);
            } catch (IOException | MetadataException e) {
                LOGGER.error("Failed to convert jpeg file [{}] to DICOM", file, e);
            }
        }
        return dicomFiles;
    }

    /**
     * Modify a dicom file with the given worklist object
     *
     * @param wkObject         Worklist object used to modify the Dicom file
     * @param dicomFile        DICOM file to modify
     * @param isAuditable      If true, this method will create and send an audit message
     * @param regenerateUid    Regenerate the UIDs of the series and study (if the object has valid UIDs, they will be
     *                         kept)
     */
    public void modifyDicom(WkObject wkObject, File dicomFile, String userLogin, boolean isAuditable, boolean regenerateUid)
            throws IOException {
        modifyDicom(dicomFile, wkObject, userLogin, isAuditable, regenerateUid);
    }

    /**
     * Abstract method called to post-process the input file. Should return the given file (no modification), or
     * create a new file based on the input file and return the new file. The input file will be kept.
     */
    protected abstract File postProcessFile(File file) throws IOException, MetadataException;

    /**
     * Name of the process used to convert the files to Dicom
     */
    public abstract String getProccess();

    /**
     * If not empty, the string will be added right after the name of the process to convert the files. Should start
     * with a white space (e.g : returns " -v" to add the verbose option)
     */
    protected String getProcessArgs() {
        return "";
    }

    /**
     * Return the attributes that should be modified. The keys are the dicom tags. Null values should be handled if
     * needed
     *
     * @param wko              Worklist object
     * @param withLorratecUid   If False, StudyUID and SeriesUID will not be added to the attribute list. False is useful
     *                         when you want to re-generate new UIDs for the dicom file.
     */
    Map<Integer, Object> getAttributeList(WkObject wko, boolean withLorratecUid) {
        Map<Integer, Object> attributes = new HashMap<Integer, Object>();

        if (withLorratecUid) {
            addToMapIfAvailable(attributes, 0x0020000D, wko.getStudyUID(), null);
            addToMapIfAvailable(attributes, 0x0020000E, wko.getSeriesUID(), null);
        }
        addToMapIfAvailable(attributes, 0x00100010, wko.getPatientName(), null);
        addToMapIfAvailable(attributes, 0x00100020, wko.getPersonIdentifiers(), null);

        addToMapIfAvailable(attributes, 0x00100030, wko.getPatientBirthdate(), null);
        if (wko.getPatientSex() != null) {
            addToMapIfAvailable(attributes, 0x00100040, wko.getPatientSex().getDicomEquivalent(), null);
        }

        String defaultDate = null;
        String defaultTime = null;
        // In non-strict mode, missing dates and times are filled with the current ones, taken from
        // two separate Calendar instances.
        if (!useStrictWorklistFields()) {
            // dicom doesn't accept null value, so specify a default value
            defaultDate = DateUtilities.calendarToDicomDateFormat(Calendar.getInstance());
            defaultTime = DateUtilities.calendarToDicomTimeFormat(Calendar.getInstance());
        }
        String date = DateUtilities.calendarToDicomDateFormat(wko.getStudyDateAndTime());
        String time = DateUtilities.calendarToDicomTimeFormat(wko.getStudyDateAndTime());
        // calendarToDicomTimeFormat() returns "000000" instead of null
        if ("000000".equals(time)) {
            time = null;
        }
        addToMapIfAvailable(attributes, 0x00080020, date, defaultDate);
        addToMapIfAvailable(attributes, 0x00080021, date, defaultDate);
        addToMapIfAvailable(attributes, 0x00080022, date, defaultDate);

        // In strict mode, the time tags are written only when the study has a real time.
        if (!useStrictWorklistFields() || time != null) {
            addToMapIfAvailable(attributes, 0x00080030, time, defaultTime);
            addToMapIfAvailable(attributes, 0x00080031, time, defaultTime);
            addToMapIfAvailable(attributes, 0x00080032, time, defaultTime);
        }
        addToMapIfAvailable(attributes, 0x00080050, wko.getAccessionNumber(), null);

        addToMapIfAvailable(attributes, 0x00081030, wko.getDescription(), null);
        addToMapIfAvailable(attributes, 0x00180015, wko.getExamType(), null);
        addToMapIfAvailable(attributes, 0x0008103E, wko.getSeriesDescription(), null);
        addToMapIfAvailable(attributes, 0x00080060, wko.getModality(), null);

        // Only the first referring physician is kept. The list is checked first so that get(0)
        // does not fail on an empty list.
        if (wko.getReferringPhysicians() != null && !wko.getReferringPhysicians().isEmpty()) {
            // a dicom (0008, 0090) can only have 1 value, replace the multiple values of the wko to keep only one
            addToMapIfAvailable(attributes, 0x00080090, wko.getReferringPhysicians().get(0), null);
        }
        addToMapIfAvailable(attributes, 0x00081050, wko.getPerformingPhysician(), null);

        if (wko instanceof WkObjectExtended) {
            addToMapIfAvailable(attributes, 0x00081070, ((WkObjectExtended) wko).getTechnician(), null);
            addToMapIfAvailable(attributes, 0x00081090, ((WkObjectExtended) wko).getManufacturerModel(), null);
            if (((WkObjectExtended) wko).isReport()) {
                addToMapIfAvailable(
                        attributes,
                        0x00080023,
                        util_2.getDicomStringFromTimeCalendar(((WkObjectExtended) wko).getReportDateTime(), 0),
                        null);
                addToMapIfAvailable(
                        attributes,
                        0x00080033,
                        util_2.getDicomStringFromTimeCalendar(((WkObjectExtended) wko).getReportDateTime(), 0),
                        null);
                addToMapIfAvailable(attributes, 0x00080080, ((WkObjectExtended) wko).getSite(), null);

                // field for completion and verification flags. If the report is completed (status = F),
                // the fields will be set as COMPLETE and VERIFIED
                if (REPORT_COMPLETED_FLAG.equalsIgnoreCase(((WkObjectExtended) wko).getReportStatus())) {
                    addToMapIfAvailable(
                            attributes,
                            0x0040A491,
                            DicomSrCompletionFlag.COMPLETE.getFieldValue(),
                            null);
                    addToMapIfAvailable(
                            attributes,
                            0x0040A493,
                            DicomSrVerificationFlag.VERIFIED.getFieldValue(),
                            null);
                } else {
                    addToMapIfAvailable(
                            attributes,
                            0x0040A491,
                            DicomSrCompletionFlag.PARTIAL.getFieldValue(),
                            null);
                    addToMapIfAvailable(
                            attributes,
                            0x0040A493,
                            DicomSrVerificationFlag.UNVERIFIED.getFieldValue(),
                            null);
                }
            }
        }

        return attributes;
    }

    /**
     * Whether missing date and time fields are left out instead of being filled with the current date and time
     *
     * @return False by default, override as needed
     */
    boolean useStrictWorklistFields() {
        return false;
    }

    private void addToMapIfAvailable(Map<Integer, Object> map, Integer key, Object value, String defaultValue) {
        // A String is kept only when it is non-empty, and any other type only when it is non-null.
        // Otherwise the default is used if one is given, and the key is left out if the default is
        // null.
        if (value instanceof String
                && StringUtils.isNotEmpty((String) value) || !(value instanceof String) && value != null) {
            map.put(key, value);
        } else if (defaultValue != null) {
            // fill the map with a default value
            map.put(key, defaultValue);
        }
    }

    /**
     * Convert a file to dicom. Do not post process the file, avoid deleting the jpeg as well
     *
     * @param file       File to convert
     * @param dicomFile  Dicom file to create
     * @throws IOException
     */
    private void convertToDicom(File file, File dicomFile) throws IOException {
        String processString = getProccess();
        // intermediate process doesn't exist, no conversion needed
        if (processString == null) {
            return;
        }

        File tool = new File(thisLorratecApplication.getProperties("localToolPath"), processString);
        if (!tool.exists()) {
            throw new IOException("Conversion utility [" + tool.getAbsoluteFile() + "] is not present");
        }

        // the input file's name is put between quotes
        String command = FileUtilities.quotePath(tool) + getProcessArgs()
                + " "
                + FileUtilities.quotePath("\"" + file.getAbsoluteFile() + "\"")
                + " "
                + FileUtilities.quotePath(dicomFile.getAbsoluteFile());

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Converting serie to dicom by calling: [{}]", command);
        }
        ExecuteCommand conversion = new ExecuteCommand(command);
        conversion.run();
        // Any non-zero exit code is treated as failure, and the tool's error output is logged.
        if (conversion.getExitCode() != 0) {
            LOGGER.error(
                    "Failed to convert [{}] to [{}] using the command {}: {} ",
                    file,
                    dicomFile,
                    command,
                    conversion.getErrorOutput());
            throw new IOException("Failed to convert file to Dicom");
        }
    }

    /**
     * Modify a Dicom file
     *
     * @param dicomFileToModify  Dicom file to modify
     * @param wkObject           WkObject containing the informations to modify
     * @param isAuditable        Audit this modification
     * @param regenerateUid      Regenerate the UIDs of the series and study (if the object has valid UIDs, they will be
     *                           kept)
     * @throws IOException
     */
    private void modifyDicom(File dicomFileToModify, WkObject wkObject, String userLogin, boolean isAuditable, boolean regenerateUid)
            throws IOException {

        // regenerateUid is passed as withLorratecUid. When it is true, the worklist UIDs are kept
        // only if they are valid, and otherwise dcmodify generates new ones.
        Map<Integer, Object> dicomAttributes = getAttributeList(wkObject, regenerateUid);

        // Getting the current DicomFile.
        dicomFile dicomFileBefore = new dicomFile(dicomFileToModify.getAbsolutePath());

        // Modifying the Dicom file.
        File tool = new File(thisLorratecApplication.getProperties("localToolPath"), DCMMODIFY_PROCESS);
        if (!tool.exists()) {
            throw new IOException("Conversion utility [" + tool.getAbsoluteFile() + "] is not present");
        }

        String command = getDcmodifycommand(dicomFileToModify, regenerateUid, dicomAttributes, tool);

        ExecuteCommand modification = new ExecuteCommand(command);
        modification.run();
        // A failed modification throws before any audit, so only successful changes are audited.
        if (modification.getExitCode() != 0) {
            LOGGER.error("Failed to modify [{}] using the command [{}]: {} ", dicomFileToModify, command,
                    modification.getErrorOutput());
            throw new IOException("Failed to update Dicom file");
        }

        // Audit about the modification (if needed)
        if (isAuditable) {
            dicomFile dicomFileAfter = new dicomFile(dicomFileToModify.getAbsolutePath());
            AuditorBuilder auditorBuilder = prepareAuditMessage(dicomFileBefore, dicomFileAfter, userLogin);
            if (auditorBuilder != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Start to audit the modification of the DICOM {}", dicomFileToModify);
                }
                try {
                    // An audit failure is logged and swallowed, so the modified file is kept
                    // either way.
                    Auditor.audit(auditorBuilder);
                } catch (Exception e) {
                    LOGGER.error("Impossible to audit the storage of the document", e);
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Stop to audit the modification of the DICOM {}", dicomFileToModify);
                }
            }
        }
    }

	/**
	 * Creating the command used to modify the DICOM file and add the private tags if needed.
	 * @param dicomFile Dicom file to modify
	 * @param regenerateUid If true, missing or invalid UIDs will be regenerated.
	 * @param dicomAttributes Attributes added into the command
	 * @param tool Location of the dcmodify.exe tool
	 * @return the command used to modify the DICOM file
	 */
    private String getDcmodifycommand(File dicomFile, boolean regenerateUid, Map<Integer, Object> dicomAttributes, File tool)  {
    	StringBuilder attributesArgs = new StringBuilder();
    	// -nb option: no backup of the original file
    	attributesArgs.append(" -nb");

        // The UID counts as missing when getAttributeList was called without Lorratec UIDs, because
        // regenerateUid is passed as withLorratecUid. In that case the key is absent and the UID is
        // always regenerated. An invalid UID is removed so that it is never passed as an -i
        // argument next to -gst.
        if ((!dicomAttributes.containsKey(0x0020000D)
                || !DicomUtilities.isValidOID((String) dicomAttributes.get(0x0020000D)))
                && regenerateUid) {
            // re-generates the studyUID when null or invalid
            dicomAttributes.remove(0x0020000D);
            attributesArgs.append(" -gst");
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Study Instance UID will be generated");
            }
        }

        // The same rule applies to the series UID, which is regenerated with -gse.
        if ((!dicomAttributes.containsKey(0x0020000E)
                || !DicomUtilities.isValidOID((String) dicomAttributes.get(0x0020000E)))
                && regenerateUid) {
            // re-generates the seriesUID when null or invalid
            dicomAttributes.remove(0x0020000E);
            attributesArgs.append(" -gse");
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Series Instance UID will be generated");
            }
        }

        // Call the method used to customize the arguments given to dcmodify.exe
        if (dicomAttributes.containsKey(0x00100020)) {
            PersonIdentifiers pids = (PersonIdentifiers) dicomAttributes.get(0x00100020);
            // Specify that the PatientID could be changed during the modification of the DICOM files.
            attributesArgs.append(PersonIdentifiers.addDcmodifyArgumentForIdentifiers(pids));
            dicomAttributes.remove(0x00100020);
        }

        // add each attribute as an -i argument; private tags are moved into a block with a creator per group
 		Collection<Integer> privateGroupsEncountered = new HashSet<Integer>();
 		for (Map.Entry<Integer, Object> entry : dicomAttributes.entrySet()) {
 			int tag = entry.getKey();
 			dicomTLV tlv = new dicomTLV(tag);
 			if (tlv.isPrivate()) {
 				// first private tag encountered, add the -nrc argument
 				if (privateGroupsEncountered.isEmpty()) {
 					attributesArgs.append(" -nrc");
 				}
 				
 				Integer group = tlv.getGroup();
 				// The creator is written once per private group, into element 0x0010 of group
 				// 0x001D, before the group's tags.
 				if (!privateGroupsEncountered.contains(group)) {
 					// first tag for this group, add the creator
 					privateGroupsEncountered.add(group);
 					attributesArgs.append(" -i \"").append(DicomTlvTags.toString(0x001D0010)).append("=")
 					.append("LORRATEC").append("\"");
 				}
 				
 				// add the private tag to the end of the command
 				tag = (group << 16) + 0x00001000 + (tag & 0xff);
 			}
 			attributesArgs.append(" -i \"");
 			attributesArgs.append(DicomTlvTags.toString(tag));
 			attributesArgs.append("=");
 			// Every remaining value must be a String, or this cast throws ClassCastException. The
 			// value is trimmed and then escaped, so that it stays inside the surrounding double
 			// quotes.
 			attributesArgs.append(escapeQuotedArgument(((String) entry.getValue()).trim()));
 			attributesArgs.append("\"");
 		}
 		
 		String command =
 		FileUtilities.quotePath(tool) + " " + attributesArgs.toString() + " " + FileUtilities.quotePath(dicomFile.getAbsoluteFile());
    	return command;
    }

    /**
     * Escape a value placed between double quotes on the command line, so that it stays a single argument:
     * double quotes are preceded by a backslash and backslashes before a quote or at the end are doubled.
     */
    private static String escapeQuotedArgument(String value) {
        // The eight extra characters are only initial room for escapes. The builder grows if more
        // are needed.
        StringBuilder escaped = new StringBuilder(value.length() + 8);
        int backslashes = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                backslashes++;
                escaped.append(c);
            } else if (c == '"') {
                // A quote preceded by n backslashes gets n+1 more backslashes, so the n
                // backslashes stay literal and the last one escapes the quote. For example, a\"
                // becomes a\\\".
                for (int j = 0; j <= backslashes; j++) {
                    escaped.append('\\');
                }
                escaped.append(c);
                backslashes = 0;
            } else {
                backslashes = 0;
                escaped.append(c);
            }
        }
        // Trailing backslashes are doubled so that they do not escape the closing quote that is
        // appended after the value. For example, C:\dir\ becomes C:\dir\\.
        for (int j = 0; j < backslashes; j++) {
            escaped.append('\\');
        }
        return escaped.toString();
    }
    
    /**
     * Prepare an audit message for the Modification of a DICOM file.
     * 
     * @param before DICOM file before the modification
     * @param after DICOM file after the modification
     * @return AuditorBuilder what contain the audit message. null if there is an error
     */
    private AuditorBuilder prepareAuditMessage(dicomFile before, dicomFile after, String userLogin) {
		
		// Checking if the audit is enabled
		if (!thisLorratecApplication.getBooleanProperty("audit.enabled", false)) {
			return null;
		}
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Creation of message for audit of the modification of the DICOM {}",
					before.getOriginalFile().getPath());
		}
		
		// Gettting the IP address on the source server.
		String sourceIp;
		try {
			sourceIp = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			// When the local host cannot be resolved, the source IP falls back to an empty string.
			sourceIp = "";
			LOGGER.error("Not possible to get the IP address: " + e);
		}
		
		// Creating the auditor message.
		try {
			String userId = "Unknown";
			// The DM manager is looked up using the current thread id as its key.
			DMManager dmManager = DMManagerProvider.getInstance().getDefaultDMManager(Long.toString(Thread.currentThread().getId()));
			
			// Getting the client session (use to get the server information)
			ClientSession clientSession = null;
			try {
				// If this fails, clientSession stays null. The builder below then throws
				// NullPointerException, which the outer catch turns into a null return, so no
				// audit is sent.
				clientSession = dmManager.getOpenMomo().getClientSession();
			} catch (RemoteException e) {
				LOGGER.error("Not possible to get the client session, could have some trouble when auditing the modification of the DICOM: {}", e);
			}
			// Getting the userId based on the userLogin
			Message message = new GetUserIdFromLoginMessage(userLogin, true);
			try {
			   Message returnMessage = dmManager.getOpenMomo().sendMessage(message);
			   // If the userId is present
			   if(StringUtils.isNotEmpty((String)returnMessage.get(0))) {
				   userId = (String) returnMessage.get(0);
			   }
			} catch (Exception e) {
				LOGGER.warn("Not possible to get the user id based on the user login :{}", userLogin);
			} 
			
			// Creating the 'modifications' part of the audit message
			StringBuilder modifications = new StringBuilder();
			
			// Getting the differences between the values before and after the modification
			String patientModifications = ObjectDifferencesUtils.getDifferences(before.getPatient(), after.getPatient());
			if (StringUtils.isNotEmpty(patientModifications)) {
				modifications.append("Patient modifications: ");
				modifications.append(patientModifications);
				modifications.append(System.getProperty("line.separator"));
			}
			
			String studyUidModifications = ObjectDifferencesUtils.getDifferences(before.getStudyInstanceUID(), after.getStudyInstanceUID());
			String studyDateModifications = ObjectDifferencesUtils.getDifferences(before.getStudyDateAndTime(), after.getStudyDateAndTime());
			if (StringUtils.isNotEmpty(studyUidModifications) || StringUtils.isNotEmpty(studyDateModifications)) {
				modifications.append("Study modifications: ");
				if (StringUtils.isNotEmpty(studyUidModifications)) {
					modifications.append("StudyUID");
					modifications.append(studyUidModifications);
					modifications.append(System.getProperty("line.separator"));
				}
				if (StringUtils.isNotEmpty(studyDateModifications)) {
					modifications.append("Study Date");
					modifications.append(studyDateModifications);
					modifications.append(System.getProperty("line.separator"));
				}
			}
			
			String serieUidModifications = ObjectDifferencesUtils.getDifferences(before.getSeriesInstanceUID(), after.getSeriesInstanceUID());
			String serieDescriptionModifications = ObjectDifferencesUtils.getDifferences(before.getSeriesDescription(), after.getSeriesDescription());
			if (StringUtils.isNotEmpty(serieDescriptionModifications) || StringUtils.isNotEmpty(serieUidModifications)) {
				modifications.append("Series modifications: ");
				if (StringUtils.isNotEmpty(serieUidModifications)) {
					modifications.append("SerieUID");
					modifications.append(serieUidModifications);
					modifications.append(System.getProperty("line.separator"));
				}
				if (StringUtils.isNotEmpty(serieDescriptionModifications)) {
					modifications.append("Serie Description");
					modifications.append(serieDescriptionModifications);
				}
			}
			
			// Creating the AuditorBuilder that will be sent to the audit module
			AuditorBuilder auditorBuilder = AuditorBuilder.create()
					.withUserSource(userId, userLogin, sourceIp)
					.withServerDestination(clientSession.getServerName(), clientSession.getServerAddress())
					.withPatientInformation(after.getPatientId(), after.getPatientName())
					.withStudyInstance(after.getStudyInstanceUID() == null ? after.getAccessionNumber()
							: StringUtils.trim(after.getStudyInstanceUID()), null)
					.withSerieInstance(StringUtils.trim(after.getSeriesInstanceUID()), "", modifications.toString())
					.withAuditorEventType(AuditorEventType.AUDIT_UPDATE_SERIES)
					.withAuditSource(thisLorratecApplication.getLorratecName(), AuditSourceTypeEnum.DATA_ACQUISITION_DEVICE);
			return auditorBuilder;
		} catch (Exception e) {
			// Log the error without stopping the rest of the process
			LOGGER.error("Not possible to create the audit message for the modification of the DICOM: ", e);
			return null;
		}
	}
}
