/*
 * Runs DICOM query and retrieve operations by launching the DCMTK command-line tools findscu and
 * movescu as external processes. Each public operation checks the peer address, then has
 * buildProcessingString and buildKey produce both a readable command string and a matching
 * argument list. executeCommand runs these, and parseOutput turns the exit code and console text
 * into a QueryRetrieveResult. Query responses are written as files into a working directory that
 * is created lazily and kept per instance; getFindScuResults reads them as headers and deletes
 * them. Both operations then send an audit event, and an audit failure is only logged.
 */
package lorratec.dicom.qr;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.audit.model.atna.MediaTypeEnum;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.enums.PacsLoggerSubCategory;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.util.DicomUtilities;
import lorratec.util.ExecuteCommand;
import lorratec.util.FileUtilities;
import lorratec.util.ICancelMonitor;

/**
 *
 * QR Dcmtk provider.<br>
 * Executes QR commands on DCMTK binaries (command line)
 *
 */

public class QrDcmtkProvider implements QueryRetrieveProvider {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM_QR, PacsLoggerSubCategory.PACS_DICOM_QR);

    /**
     * Only file names; the constructor joins them to the tool directory and wraps each full path
     * in quotes to form the command head.
     */
    private String findScuProgram = "findscu.exe";
    private String moveScuProgram = "movescu.exe";

    private String queryCommand;
    private String retrieveCommand;
    private String myAeTitle;
    private Process myProcess;
    private boolean verboseMode = true;
    private File workingDirectory = null;

    /**
     * Used on single output lines such as "I: DIMSE Status : 0xC000: Failed: Unable to process".
     * The lazy group stops at the first colon, giving group 1 = "0xC000" and group 2 = "Failed:
     * Unable to process".
     */
    private Pattern dcmtkOutputPattern = Pattern.compile(".*DIMSE Status\\s*:\\s*(.+?):\\s*(.+)");

    /**
     * Also requests key 20,d with no value; the StudyInstanceUID tag is 0x20000D, so each response
     * carries that UID.
     */
    private static final String QUERY_STATIC_ARGS = " -S -X -k 20,d "; // -S-> STUDY ROOT / -X-> WRITE RESPONSES TO FILES

    /**
     * Evaluated once when the class loads, so a change to the property only takes effect after a
     * restart.
     */
    private static final String RETRIEVE_STATIC_ARGS = thisLorratecApplication.getBooleanProperty("useDAQueryRetrieveAtStudyLevel", false)
	    ? " +xa -S "
	    : " -S ";

    private static final String KEY_PARAMETER_ARG = " -k ";

    private static final String KEY_VALUE_SEPARATOR = "=";
    /**
     * Quotes wrap values in the command string only; the argument list built by buildKey carries
     * the value unquoted.
     */
    private static final String KEY_VALUE_DELIMETER = "\"";

    private static final String MY_AE_TITLE_PARAMETER_NAME = " -aet ";
    private static final String PEER_AE_TITLE_PARAMETER_NAME = " -aec ";
    private static final String MOVE_AE_TITLE_PARAMETER_NAME = " -aem ";

    private static final String VERBOSE_PARAMETER_NAME = " -v ";

    /**
     * Constructor
     * 
     * @param aeTitle
     */
    public QrDcmtkProvider(String aeTitle) {
	// Tool binaries are looked up in the directory named by the localToolPath property.
	this(aeTitle, thisLorratecApplication.getProperties("localToolPath"));
    }

    private QrDcmtkProvider(String aetTitle, String execPath) {
	// Quoting keeps a tool path that contains spaces together as the first token of the command
	// string.
	queryCommand = "\"" + new File(execPath, findScuProgram).getPath() + "\"";
	retrieveCommand = "\"" + new File(execPath, moveScuProgram).getPath() + "\"";
	myAeTitle = aetTitle;
    }

    @Override
    public QueryRetrieveResult executeRetrieveCommand(String peerAeTitle, String destinationAeTitle, String peerHostname, String peerPort, QueryRetrieveLevel level, List<QueryRetrieveKey> keys, ICancelMonitor cancelMonitor, int maxDurationOneRetrieve) throws QueryRetrieveProviderException {
	LOGGER.debug("Starting retrieve command on {} ({}:{})", peerAeTitle, peerHostname, peerPort);

	if (peerAeTitle == null || peerAeTitle.isEmpty()) {
	    throw new QueryRetrieveProviderException("Peer AE title is not set");
	}
	if (peerHostname == null || peerHostname.isEmpty()) {
	    throw new QueryRetrieveProviderException("Peer hostname is not set");
	}
	if (peerPort == null || peerPort.isEmpty()) {
	    throw new QueryRetrieveProviderException("Peer peerPort is not set");
	}

	List<String> arguments = new ArrayList<>();
	// false selects movescu, adds the -aem destination and uses RETRIEVE_STATIC_ARGS.
	String processingString = buildProcessingString(false, peerAeTitle, destinationAeTitle, peerHostname, peerPort, level, keys, arguments);

	LOGGER.debug("Executing retrieve command: {}", processingString);
	// maxDurationOneRetrieve becomes the process timeout; on expiry the result is ERROR with "Time
	// out".
	QueryRetrieveResult retrieveResult = executeCommand(processingString, arguments, cancelMonitor, maxDurationOneRetrieve);
	
	LOGGER.info("QR finished with result = {}", retrieveResult);

	// The audit runs whatever the retrieve outcome was. Any exception is caught, so auditing can
	// never change the returned result.
	try {
	    AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder()
		    .withAuditorEventType(AuditorEventType.AUDIT_IMPORT)
		    .withMediaSource("multiple files", MediaTypeEnum.DCM_URI);
	    switch (level) {
	    case PATIENT:
		// The first key with the PatientID tag wins; without one the audit gets null.
		String patientId = keys.stream().filter(element -> element.getDicomTag() == 0x100020 /* patientId */).map(QueryRetrieveKey::getValue).findFirst().orElse(null);
		String patientName = keys.stream().filter(element -> element.getDicomTag() == 0x100010 /* patientName */).map(QueryRetrieveKey::getValue).findFirst().orElse(null);
		
		auditorBuilder.withPatientInformation(patientId, patientName);
		break;
	    case STUDY:
		String studyIUID = keys.stream().filter(element -> element.getDicomTag() == 0X20000D /* StudyInstanceUID */).map(QueryRetrieveKey::getValue).findFirst().orElse(null);
		// StringUtils.trim returns null for a null UID, so a missing key does not throw here.
		auditorBuilder.withStudyInstance(StringUtils.trim(studyIUID), null);
		break;
	    case SERIES:
		String seriesInstanceUID = keys.stream().filter(element -> element.getDicomTag() == 0X20000E /* SeriesInstanceUID */).map(QueryRetrieveKey::getValue).findFirst().orElse(null);
		auditorBuilder.withSerieInstance(StringUtils.trim(seriesInstanceUID), "N/A");
		break;
	    // Other levels are logged but still audited, only without patient or instance details.
	    default:
		LOGGER.error("{} level not supported for the audit", level);
	    }
	    Auditor.audit(auditorBuilder);
	} catch (Exception e) {
	    LOGGER.error("Impossible to audit", e);
	}
	LOGGER.debug("Retrieve command ended");
	return retrieveResult;
    }
    
    @Override
    public QueryRetrieveResult executeQueryAndWaitCommand(String peerAeTitle, String peerHostname, String peerPort, QueryRetrieveLevel level,
	    List<QueryRetrieveKey> keys, ICancelMonitor cancelMonitor) throws QueryRetrieveProviderException {
	LOGGER.debug("Starting query command on {} ({}:{})", peerAeTitle, peerHostname, peerPort);

	if (peerAeTitle == null || peerAeTitle.isEmpty()) {
	    throw new QueryRetrieveProviderException("Peer AE title is not set");
	}
	if (peerHostname == null || peerHostname.isEmpty()) {
	    throw new QueryRetrieveProviderException("Peer hostname is not set");
	}
	if (peerPort == null || peerPort.isEmpty()) {
	    throw new QueryRetrieveProviderException("Peer peerPort is not set");
	}

	List<String> arguments = new ArrayList<>();
	// Queries have no move destination and pass -1 as the duration.
	String processingString = buildProcessingString(true, peerAeTitle, null, peerHostname, peerPort, level, keys, arguments);
	
	QueryRetrieveResult queryResult = executeCommand(processingString, arguments, cancelMonitor, -1);
	LOGGER.info("QR finished with result = {}", queryResult);

	// Response files are read only on SUCCESS.
	if (queryResult.getReturnCode() == QueryRetrieveResult.QRReturnCode.SUCCESS) {
	    queryResult.setResultList(getFindScuResults());
	}
	
	try {
	    AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder()
		    .withDicomQueryInformation(processingString);
	    auditorBuilder.withAuditorEventType(AuditorEventType.AUDIT_DICOM_QUERY);
	    Auditor.audit(auditorBuilder);
	} catch (Exception e) {
	    LOGGER.error("Impossible to audit the dicom query", e);
	}
	LOGGER.debug("Query command ended");
	return queryResult;
    }

    private QueryRetrieveResult executeCommand(String processingString, List<String> arguments, ICancelMonitor cancelMonitor, int maxDurationOneRetrieve) throws QueryRetrieveProviderException {
	QueryRetrieveResult finalResult = new QueryRetrieveResult();
	// A one-element array lets the anonymous condition record cancellation for the code after
	// run().
	final boolean[] hasBeenCanceled = {false};
	ExecuteCommand cmd = new ExecuteCommand(getWorkingDirectory(), processingString, maxDurationOneRetrieve, new ExecuteCommand.Condition() {
	    @Override
	    public boolean test() {
		// A null monitor means the process is never canceled.
		boolean result = cancelMonitor != null && cancelMonitor.isCanceled();
		if (result) {
		    LOGGER.debug("Command has been canceled");
		    hasBeenCanceled[0] = true;
		}
		return result;
	    }
	});
	// The split arguments, not the quoted display string, are the tokens handed to the process.
	cmd.setCommands(arguments.toArray(new String[0]));

	if (thisLorratecApplication.isMacOsX()) {
	    String[] envp = DicomUtilities.getMacEnvironment();
	    cmd.setEnvp(envp);
	}

	LOGGER.debug("Executing command: {}", processingString);
	try {
	    // Blocks until the process exits, times out or is canceled, so the results below are
	    // final.
	    cmd.setMustWaitUntilEndOfProcess(true);
	    cmd.run();
	} catch (IOException e) {
	    LOGGER.error("Failed to execute command: {}", processingString, e);
	    throw new QueryRetrieveProviderException("Failed to execute command", e);
	}

	// Timeout is checked first, then cancellation; output is parsed only when neither happened.
	if (cmd.isTimeout()) {
	    finalResult.setReturnCode(QueryRetrieveResult.QRReturnCode.ERROR);
	    finalResult.setNativeErrorMessage("Time out");
	    LOGGER.error("Failed to execute command: {}: time out reached", processingString);
	} else {
	    if (!hasBeenCanceled[0]) {
		finalResult = parseOutput(cmd);
	    } else {
		finalResult.setReturnCode(QueryRetrieveResult.QRReturnCode.CANCEL);
		finalResult.setNativeErrorMessage("Canceled");
	    }
	}
	return finalResult;
    }

    private List<dicomHeader> getFindScuResults() {
	List<dicomHeader> headers = new ArrayList<>();
	// Only files named rsp*.dcm count as query responses. File.list gives no ordering guarantee,
	// so header order is unspecified.
	String results[] = getWorkingDirectory().list(new FilenameFilter() {
	    @Override
	    public boolean accept(File dir, String name) {
		return name.startsWith("rsp") && name.endsWith(".dcm");
	    }
	});
	for (String result : results) {
	    File resultFile = new File(getWorkingDirectory(), result);
	    dicomFileManager dfm = new dicomFileManager(resultFile.getAbsolutePath());
	    headers.add(dfm.getDicomHeader());
	    // Each file is deleted after parsing so a later query on this instance does not read it
	    // again.
	    FileUtilities.deleteFileAndRetry(resultFile, 100, 2);
	}
	return headers;
    }

    private QueryRetrieveResult parseOutput(ExecuteCommand com) {
	// The result starts as SUCCESS and is only downgraded below.
	QueryRetrieveResult result = new QueryRetrieveResult();
	result.setReturnCode(QueryRetrieveResult.QRReturnCode.SUCCESS);
	result.setNativeErrorMessage("Success");
	result.setNativeReturnCode("0x0000");

	String stdOutput = com.getOutput();
	String errOutput = com.getErrorOutput();

	// The "Failed" checks already cover "Status=Failed". In dev mode, output containing
	// "Association Release Failed" keeps SUCCESS even with a non-zero exit code.
	if (com.getExitCode() != 0 ||  errOutput.contains("Status=Failed") || stdOutput.contains("Status=Failed") || errOutput.contains("Failed") || stdOutput.contains("Failed")) {
	    // In dev mode, an association release failure is ignored
	    if (!thisLorratecApplication.isDevModeEnabled() || ! stdOutput.contains("Association Release Failed")) {

		// CRLF is normalized so the split on "\n" leaves no trailing carriage returns that would
		// block a full-line match.
		stdOutput = stdOutput.replaceAll("\r\n", "\n");
		// This sets code "0x42", but a later failing DIMSE status line overwrites the code and
		// message.
		if (errOutput.contains("Association Request Failed") || stdOutput.contains("Association Request Failed")) {
		    result.setReturnCode(QueryRetrieveResult.QRReturnCode.ERROR);
		    result.setNativeErrorMessage("Failed");
		    result.setNativeReturnCode("0x42");
		}
		String[] lines = stdOutput.split("\n");

		for (String line : lines) {
		    Matcher m = dcmtkOutputPattern.matcher(line);
		    // matches() needs the whole line to fit the pattern. The break keeps the first failing
		    // status line, and lines whose message lacks "Failed" are skipped.
		    if (m.matches()) {
			String returnCode = m.group(1);
			String message = m.group(2);

			if (message.contains("Failed")) {
			    result.setReturnCode(QueryRetrieveResult.QRReturnCode.ERROR);
			    result.setNativeReturnCode(returnCode);
			    result.setNativeErrorMessage(message);

			    break;
			}

		    }
		}
		// A non-zero exit with no recognized failure falls back to the exit code itself; exit 1
		// gives native code "1".
		if (com.getExitCode() != 0 && result.getReturnCode() == QueryRetrieveResult.QRReturnCode.SUCCESS) {
		    result.setReturnCode(QueryRetrieveResult.QRReturnCode.ERROR);
		    result.setNativeErrorMessage("Failed");
		    result.setNativeReturnCode(String.valueOf(com.getExitCode()));
		}
		LOGGER.info("Error running command: {}. Exit code: {}.  Details: {}", com.getCommand(), com.getExitCode(), stdOutput);
	    }
	}
	return result;
    }

    /**
     * The display string and the argument list are filled in parallel in three parts. Head tokens
     * are split from the string, key tokens are added by buildKey, and tail tokens are split from
     * the text after keysEnd. Example query: "\"<path>findscu.exe\" -S -X -k 20,d  -v  -k
     * <tag>=\"<level>\" ... -aet ME -aec PEER host 104".
     */
    private String buildProcessingString(final boolean queryMode, final String peerAeTitle, final String moveAeTitle
	    , final String peerHostname, final String peerPort, QueryRetrieveLevel level, List<QueryRetrieveKey> keys, List<String> arguments) {
	String processingString = "";
	if (queryMode) {
	    processingString = queryCommand + QUERY_STATIC_ARGS;
	} else {
	    processingString = retrieveCommand +RETRIEVE_STATIC_ARGS;
	}
	    
	processingString +=  isVerboseMode() ? VERBOSE_PARAMETER_NAME : "";
	// Splitting happens before keys are appended, so key values are never split again here.
	arguments.addAll(Arrays.asList(ExecuteCommand.splitCommandLine(processingString)));
	
	// The Query/Retrieve Level key is always first, ahead of the caller's keys.
	processingString +=   buildKey(0x00080052 /* Query/Retrieve Level */, level.getLevel(), arguments);
	
	for (QueryRetrieveKey key : keys) {
	    processingString += buildKey(key.getDicomTag(), key.getValue(), arguments);
	}
	// keysEnd marks where the key text stops, so only the AE titles, host and port are split into
	// the tail.
	int keysEnd = processingString.length();

	// -aet is omitted when this provider's own AE title is null or empty.
	processingString += myAeTitle != null && !myAeTitle.isEmpty() ? MY_AE_TITLE_PARAMETER_NAME + myAeTitle : "";
	if (! queryMode) {
	    processingString += MOVE_AE_TITLE_PARAMETER_NAME + moveAeTitle;
	}
	processingString += PEER_AE_TITLE_PARAMETER_NAME + peerAeTitle;

	// Host and port go last as positional arguments.
	processingString += " " + peerHostname + " " + peerPort;
	arguments.addAll(Arrays.asList(ExecuteCommand.splitCommandLine(processingString.substring(keysEnd))));

	return processingString;
    }
    
    /**
     * A null value yields the bare tag, which asks the peer to return that attribute. Otherwise
     * the argument is "tag=value", and the display string quotes the value.
     */
    private String buildKey(int key, String value, List<String> arguments) {
	String keyValue = KEY_PARAMETER_ARG + DicomTlvTags.tagToString(key);
	arguments.add(KEY_PARAMETER_ARG.trim());
	arguments.add(DicomTlvTags.tagToString(key) + (value != null ? KEY_VALUE_SEPARATOR + value : ""));
	if (value != null) {
	    keyValue += KEY_VALUE_SEPARATOR + KEY_VALUE_DELIMETER + value + KEY_VALUE_DELIMETER;
	}
	return keyValue;
    }
    
    /**
     * @return the myProcess
     */
    public Process getProcess() {
	return myProcess;
    }

    private File getWorkingDirectory() {
	// Created once per instance under localTempPath with prefix "QR_" and reused by every later
	// call.
	if (workingDirectory == null) {
	    try {
		workingDirectory = FileUtilities.createTempDirectory(new File(thisLorratecApplication.getProperties("localTempPath")), "QR_");
		workingDirectory.mkdirs();
	    } catch (IOException e) {
		LOGGER.error("Could not get working directory", e);
		// On failure it falls back to the process's current directory, where response files are
		// then written and read.
		workingDirectory = new File(".");
	    }
	}
	return workingDirectory;
    }

    /**
     * @return the verboseMode
     */
    private boolean isVerboseMode() {
	return verboseMode;
    }

    /**
     * @param verboseMode the verboseMode to set
     */
    public void setVerboseMode(boolean verboseMode) {
	// Default is true; the setting applies to commands built after this call.
	this.verboseMode = verboseMode;
    }
}
