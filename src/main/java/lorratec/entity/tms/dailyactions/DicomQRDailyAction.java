package lorratec.entity.tms.dailyactions;

import com.lorratec.core.config.model.objects.DicomEntityConfig;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.dicom.qr.QrDcmtkProvider;
import lorratec.dicom.qr.QueryRetrieveKey;
import lorratec.dicom.qr.QueryRetrieveLevel;
import lorratec.dicom.qr.QueryRetrieveProvider;
import lorratec.dicom.qr.QueryRetrieveProviderException;
import lorratec.dicom.qr.QueryRetrieveResult;
import lorratec.entity.tms.dailyactions.prefetcher.RetrieveMode;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.XmlUtilities;

/**
 * This daily action allows to retrieve some images from a DICOM QR
 * <br/><b>Note</b> : The image source location can be parametrized.
 * <br/><b>Note</b> : The application supports only the DCMTK provider
 */
public class DicomQRDailyAction extends DailyActionOnDocument
{
    //<editor-fold defaultstate="collapsed" desc="ATTRIBUTES">

    //FINAL ATTRIBUTES
    private static final Logger DAILY_ACTIONS_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DAILY_ACTIONS);
    /**
     * Tag names looked up under the action node of the configuration; the "lorratec",
     * "dicomRetrieve" and "max_duration_one_Retrieve" sections are read as optional, "source" and
     * "destination" as required.
     */
    private static final String SECTION_LORRATEC = "lorratec";
    private static final String SECTION_SOURCE = "source";
    private static final String SECTION_DESTINATION = "destination";
    private static final String SECTION_DICOM_RETRIEVE = "dicomRetrieve";
    private static final String SECTION_DURATION_ONE_RETRIEVE = "max_duration_one_Retrieve";
    //SOURCE DICOM ARCHIVE
    private DicomEntityConfig sourceDicomArchive;
    //DICOM DESTINATION (LORRATEC ALSO)
    private DicomEntityConfig dicomDestination;
    /**
     * Stays null when no "lorratec" section is given; the constructor passes it to the DCMTK
     * provider as it is.
     */
    private String lorratecAET = null;
    //DICOM QR PROVIDER
    private QueryRetrieveProvider dicomQR;
    //DICOM RETRIEVE MODE
    private RetrieveMode retrieveMode = RetrieveMode.SERIES;
    /**
     * Kept in step with retrieveMode by loadPropertiesFromXML; only the PATIENT mode reads it, and
     * there it must be "patientId" or "otherPatientId" (case-insensitive).
     */
    private String retrieveIdentifier = "seriesInstanceUid";
    //SECURITY
    private int maxDurationOneRetrieve = 600;
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="CONSTRUCTORS">

    /**
     * Main constructor
     *
     * @param xml configuration document for the current daily action
     * @throws IllegalArgumentException if anything is wrong regarding the configuration file provided
     */
    public DicomQRDailyAction ( XmlUtilities xml ) throws IllegalArgumentException
    {
        //MANDATORY
        super(xml);
        //LOADING DICOM PROPERTIES
        loadPropertiesFromXML(xml);
        //INSTANTIATE DICOM QR PROVIDER
        dicomQR = new QrDcmtkProvider(lorratecAET);
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="MAIN METHODS">
    QueryRetrieveResult lastRetrieveResult;

    /**
     * This is the main method of the daily action. Always called in the thread of the TM.
     *
     * @see DailyAction#perform()
     */
    @Override
    protected boolean perform () throws Exception
    {
        //GET DOCUMENTS CONCERNS BY THE CURRENT SQL WHERE
        Vector<DocMM> docmms = this.retrieveDocumentHeaders();
        // Turns false as soon as one document fails, but the loop keeps going over the other
        // documents unless the failure was a timeout.
        boolean isAllOk = true;
        //PERFORM RETRIEVE IF ANY
        if (docmms != null && !docmms.isEmpty())
        {
            // Documents are handled one by one, so each retrieve replaces lastRetrieveResult
            // before the timeout check below reads it.
            for (DocMM doc : docmms)
            {
                //DEFAULT RESULT
                boolean result = false;
                //VERIFY DOC CONTAINS ELMM
                if (doc.getFirstElement() != null && doc.getFirstElement() instanceof ElMM)
                {
                    // Only the first element of the document supplies the UIDs and patient data
                    // for the retrieve.
                    ElMM header = (ElMM) doc.getFirstElement();

                    //DICOM RETRIEVE
                    switch (retrieveMode)
                    {
                        case PATIENT:
                            result = performDicomRetrievePatientLevel(header);
                            break;
                        case STUDY:
                            result = performDicomRetrieveStudyLevel(header);
                            break;
                        case SERIES:
                            result = performDicomRetrieveSeriesLevel(header);
                            break;
                        default:
                            // Only reachable if RetrieveMode gains a value not listed above; the
                            // exception leaves perform() and skips the remaining documents.
                            throw new IllegalArgumentException("The Dicom retrieve mode [" + retrieveMode + "] is not supported.");
                    }

                    //VERIFY IF NECESSARY TO PERFORM LABELS MANAGEMENT
                    if (result)
                    {
                        // Labels are handled only after a successful retrieve; a failed document
                        // keeps its labels, so it can be selected again on the next run.
                        processLabelManagementOnDocument(doc.getId());
                    }
                    else
                    {
                        // lastRetrieveResult is still null here when the key was empty or the
                        // provider threw, so those failures never count as a timeout.
                        isAllOk = false;
                        //VERIFY TIMEOUT
                        if (lastRetrieveResult != null && lastRetrieveResult.getReturnCode() == QueryRetrieveResult.QRReturnCode.ERROR && lastRetrieveResult.getNativeErrorMessage().contains("Time out"))
                        {
                            // A timeout stops the whole run because the same archive would most
                            // likely time out again for every remaining document.
                            DAILY_ACTIONS_LOGGER.warn("Timeout in QR ==> aborting this daily action");
                            return isAllOk;
                        }
                    }
                }
                else
                {
                    DAILY_ACTIONS_LOGGER.warn("The element [" + doc + "] is skipped because itsn't valid (not an ElMM)");
                }
            }
        }
        //FINAL
        return isAllOk;
    }

    /**
     * This method allows to performe a dicom retrieve on SERIES level using the provided elmmHeader
     * <p/>
     * Only a series iuid value will be send to the Dicom archive. The level use is SERIES or STUDIE's level according the thisLorratecApplication property "useDAQueryRetrieveAtStudyLevel"
     *
     * @param header that contains the retrieve parameters
     * @return true if everything goes well, else false
     * @see QueryRetrieveLevel
     */
    private boolean performDicomRetrieveSeriesLevel ( ElMM header )
    {
        //CONSTRUCT RETRIEVE KEY LIST
        String seriesIUID = getValueFromIdKey(header, "seriesInstanceUid", QueryRetrieveLevel.SERIES);
        // An empty UID is logged and counted as a failure instead of sending a retrieve with no
        // key.
        if (StringUtils.isEmpty(seriesIUID) == true)
        {
            DAILY_ACTIONS_LOGGER.warn("The seriesIUID to retrieve is empty");
            return false;
        }
        //(0020,000E) SERIES INSTANCE UID
        List<QueryRetrieveKey> keys = Arrays.asList(new QueryRetrieveKey(0x0020000E, seriesIUID));
        //USE STUDY LEVEL OR NOT
        QueryRetrieveLevel level = (thisLorratecApplication.getBooleanProperty("useDAQueryRetrieveAtStudyLevel", false)) ? QueryRetrieveLevel.STUDY : QueryRetrieveLevel.SERIES;
        //PERFORM RETRIEVE
        return performDicomRetrieve(level, keys);
    }

    /**
     * This method allows to performe a dicom retrieve on STUDY level using the provided elmmHeader
     * <p/>
     * Only a study iuid value will be send to the Dicom archive
     *
     * @param header that contains the retrieve parameters
     * @return true if everything goes well, else false
     * @see QueryRetrieveLevel
     */
    private boolean performDicomRetrieveStudyLevel ( ElMM header )
    {
        //CONSTRUCT RETRIEVE KEY LIST
        String studyIUID = getValueFromIdKey(header, "studyInstanceUid", QueryRetrieveLevel.STUDY);
        // An empty study UID is counted as a failure; no request reaches the archive.
        if (StringUtils.isEmpty(studyIUID) == true)
        {
            DAILY_ACTIONS_LOGGER.warn("The studyIUID to retrieve is empty");
            return false;
        }
        //(0020,000D) STUDY INSTANCE UID
        List<QueryRetrieveKey> keys = Arrays.asList(new QueryRetrieveKey(0x0020000D, studyIUID));
        //PERFORM RETRIEVE
        return performDicomRetrieve(QueryRetrieveLevel.STUDY, keys);
    }

    /**
     * This method allows to performe a dicom retrieve on PATIENT level using the provided elmmHeader and the retrieve id from the configuration file.
     * <p/>
     * @param header that contains the retrieve parameters
     * @return true if everything goes well, else false
     * @see QueryRetrieveLevel
     */
    private boolean performDicomRetrievePatientLevel ( ElMM header )
    {
        //CONSTRUCT RETRIEVE KEY LIST
        String patientIdentifier = getValueFromIdKey(header, retrieveIdentifier, QueryRetrieveLevel.PATIENT);
        // The message names the configured identifier, e.g. "The otherPatientId to retrieve is
        // empty".
        if (StringUtils.isEmpty(patientIdentifier) == true)
        {
            DAILY_ACTIONS_LOGGER.warn("The " + retrieveIdentifier + " to retrieve is empty");
            return false;
        }
        //TODO ==> a bit dangerous with search using patient's name...
        //(0010,0020) PATIENT ID AND (0010,0010) PATIENT NAME
        List<QueryRetrieveKey> keys = Arrays.asList(
                new QueryRetrieveKey(0x00100020, patientIdentifier),
                new QueryRetrieveKey(0x00100010, header.getPatient().getName())
        );
        //PERFORM RETRIEVE
        return performDicomRetrieve(QueryRetrieveLevel.PATIENT, keys);
    }

    /**
     * This method allows to perform a dicom retrieve using provided parameters
     *
     * @param level of the retrieve
     * @param keys values to be provided to the retrieve
     * @return true if everything goes well, else false
     */
    private boolean performDicomRetrieve ( QueryRetrieveLevel level, List<QueryRetrieveKey> keys )
    {
        // Cleared first so a failure on this call never leaves the result of the previous document
        // for perform() to inspect.
        lastRetrieveResult = null;
        try
        {
            //DEBUG MESSAGE
            if (DAILY_ACTIONS_LOGGER.isDebugEnabled() == true)
            {
                // The message is written at info level even though the guard tests for debug, so
                // it appears only when debug is enabled.
                DAILY_ACTIONS_LOGGER
                        .info("Performing Dicom Retrieve at [" + level + "] level for [" + keys.stream().map(QueryRetrieveKey::getValue).collect(Collectors.joining(",")) + "] from [" + sourceDicomArchive.getAETitle() + "] to [" + dicomDestination.getAETitle()
                                + "]");
            }
            //RETRIEVE
            lastRetrieveResult = dicomQR.executeRetrieveCommand(sourceDicomArchive.getAETitle(), dicomDestination.getAETitle(), sourceDicomArchive.getIp(), Integer.toString(sourceDicomArchive.getPort()), level, keys, null, maxDurationOneRetrieve);
            //DEBUG MESSAGE
            if (DAILY_ACTIONS_LOGGER.isDebugEnabled() == true)
            {
                // Reads lastRetrieveResult without a null check; the provider is expected to
                // return a result whenever it does not throw.
                DAILY_ACTIONS_LOGGER.debug("Dicom Retrieve at [" + level + "] level has finished whith return code : " + lastRetrieveResult.getReturnCode() + " (" + lastRetrieveResult.getNativeReturnCode() + "::" + lastRetrieveResult.getNativeErrorMessage() + ")");
            }
        } catch (QueryRetrieveProviderException e)
        {
            // The keys are joined for the log, e.g. a patient retrieve logs "id,name".
            DAILY_ACTIONS_LOGGER.error("An error occurs during the retrieve at [" + level + "] level of [" + keys.stream().map(QueryRetrieveKey::getValue).collect(Collectors.joining(",")) + "]", e);
            return false;
        }

        //FINAL
        return lastRetrieveResult.getReturnCode() == QueryRetrieveResult.QRReturnCode.SUCCESS;
    }

    /**
     * This method allows to return an identifier value from the provided element file
     *
     * @param header     that contains requested identifier
     * @param identifier to be retrieved ==> one of the followings [studyInstanceUid,seriesInstanceUid,patientId,otherPatientId]
     * @param level      of the dicom objet in regard to the identifier
     * @return the identifier value
     * @throws IllegalArgumentException if provided header is null, if identifier is empty, if the identifier is not valid for the level
     */
    private String getValueFromIdKey ( ElMM header, String identifier, QueryRetrieveLevel level ) throws IllegalArgumentException
    {
        // Throws for bad arguments instead of returning null, while an empty value from the header
        // is left to the caller to reject.
        if (header == null)
        {
            throw new IllegalArgumentException("The provided header cannot be null");
        }
        if (StringUtils.isEmpty(identifier) == true)
        {
            throw new IllegalArgumentException("The retrieve id key must be defined.");
        }

        String value = null;
        //DEPENDING ON MODE AND IDENTIFIER TYPE
        if (level == QueryRetrieveLevel.SERIES)
        {
            // The identifier is matched case-insensitively, so "seriesInstanceUid" and
            // "SERIESINSTANCEUID" are both accepted.
            if ("seriesinstanceuid".equalsIgnoreCase(identifier) == false)
            {
                throw new IllegalArgumentException("The identifier [" + identifier + "] is not valid at SERIES level");
            }
            value = header.getSeriesInstanceUID();
        }
        else if (level == QueryRetrieveLevel.STUDY)
        {
            if ("studyinstanceuid".equalsIgnoreCase(identifier) == false)
            {
                throw new IllegalArgumentException("The identifier [" + identifier + "] is not valid at STUDY level");
            }
            value = header.getStudyInstanceUID();
        }
        else if (level == QueryRetrieveLevel.PATIENT)
        {
            // PATIENT is the only level with two accepted identifiers; any other name throws here,
            // at retrieve time, not when the configuration is loaded.
            if ("patientid".equalsIgnoreCase(identifier) == true)
            {
                value = header.getPatient().getPrimaryIdentifierValue();
            }
            else if ("otherPatientId".equalsIgnoreCase(identifier) == true)
            {
                value = header.getPatient().getOldOtherPatientIdValue();
            }
            else
            {
                throw new IllegalArgumentException("The identifier [" + identifier + "] is not valid at PATIENT level");
            }
        }
        //FINAL
        return value;
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="UTILITIES METHODS">

    /**
     * Allows to load current class's attributes from the xml configuration file
     *
     * @param xml the configuration file
     */
    private void loadPropertiesFromXML ( XmlUtilities xml )
    {
        // Any failure while parsing, including a bad number in max_duration_one_Retrieve, is
        // rethrown as IllegalArgumentException so the constructor reports a single error type.
        try
        {
            if (DAILY_ACTIONS_LOGGER.isDebugEnabled() == true)
            {
                DAILY_ACTIONS_LOGGER.debug("DicomQRDailyAction : loading configuration file");
            }
            Node actionNode = findActionNode(xml);
            //LORRATEC AET
            Element lorratecNode = xml.getElement((Element) actionNode, SECTION_LORRATEC, true);
            if (lorratecNode != null)
            {
                lorratecAET = lorratecNode.getAttribute("aet");
            }
            //DICOM SOURCES
            Element sourceArchiveNode = xml.getElement((Element) actionNode, SECTION_SOURCE, false);
            if (sourceArchiveNode != null)
            {
                String aet = sourceArchiveNode.getAttribute("aet");
                String ip = sourceArchiveNode.getAttribute("ip");
                String portAsString = sourceArchiveNode.getAttribute("port");
                // A DOM getAttribute returns "" for a missing attribute, so a missing port fails
                // in parseInt below, not in this check.
                if (portAsString == null)
                {
                    throw new IllegalArgumentException("The provided port cannot be null!");
                }
                int port;
                try
                {
                    port = Integer.parseInt(portAsString);
                } catch (NumberFormatException e)
                {
                    throw new IllegalArgumentException("The provided port [" + portAsString + "] is not a valid integer!");
                }
                sourceDicomArchive = new DicomEntityConfig(aet, ip, port);
            }
            //DICOM RETRIEVE MODE
            Element retrieveModeNode = xml.getElement((Element) actionNode, SECTION_DICOM_RETRIEVE, true);
            if (retrieveModeNode != null)
            {
                String retrieveModeString = retrieveModeNode.getAttribute("mode");
                if (StringUtils.isNotEmpty(retrieveModeString))
                {
                    // An unknown text can give null, which falls back to SERIES below without
                    // changing retrieveIdentifier.
                    retrieveMode = RetrieveMode.getModeFromString(retrieveModeString);
                }
                if (retrieveMode == null)
                {
                    retrieveMode = RetrieveMode.SERIES;
                }
                else if (retrieveMode == RetrieveMode.SERIES)
                {
                    retrieveIdentifier = "seriesInstanceUid";
                }
                else if (retrieveMode == RetrieveMode.STUDY)
                {
                    retrieveIdentifier = "studyInstanceUid";
                }
                else if (retrieveMode == RetrieveMode.PATIENT)
                {
                    String retrieveIdentifierString = retrieveModeNode.getAttribute("identifier");
                    // The identifier is only checked for presence here; its value is checked
                    // later, in getValueFromIdKey.
                    if (StringUtils.isNotEmpty(retrieveIdentifierString) == false)
                    {
                        throw new IllegalArgumentException("The retrieve identifier must be define at PATIENT level ('patientId' or 'otherPatientId')");
                    }
                    retrieveIdentifier = retrieveIdentifierString;
                }
            }
            //DICOM DESTINATIONS
            Element destinationNode = xml.getElement((Element) actionNode, SECTION_DESTINATION, false);
            if (destinationNode != null)
            {
                String aet = destinationNode.getAttribute("aet");
                dicomDestination = new DicomEntityConfig(aet);
            }
            Element maxDurationOneRetrieveNode = xml.getElement((Element) actionNode, SECTION_DURATION_ONE_RETRIEVE, true);
            if (maxDurationOneRetrieveNode != null)
            {
                if (maxDurationOneRetrieveNode.getTextContent() != null)
                {
                    // The text is parsed as it stands, so surrounding whitespace makes parseInt
                    // fail and the whole configuration is rejected.
                    maxDurationOneRetrieve = Integer.parseInt(maxDurationOneRetrieveNode.getTextContent());
                }
            }

            if (DAILY_ACTIONS_LOGGER.isDebugEnabled() == true)
            {
                DAILY_ACTIONS_LOGGER.debug("DicomQRDailyAction : configuration file ");
            }
        }
        catch (Throwable e)
        {
            DAILY_ACTIONS_LOGGER.error("DicomQRDailyAction : error during the parsing of the XML configuration file", e);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="GETTERS / SETTERS">

    /**
     * Add values to the super class one
     *
     * @see DailyAction#getTableModel()
     */
    @Override
    public TableModel getTableModel ()
    {
        // A missing source or destination throws inside this block and returns null, not a partial
        // model.
        try
        {
            DefaultTableModel model = (DefaultTableModel) super.getTableModel();
            model.addRow(new String[]{"Dicom source archive", sourceDicomArchive.toString()});
            model.addRow(new String[]{"Dicom destination", dicomDestination.toString()});
            model.addRow(new String[]{"Dicom retrieve mode", retrieveMode.getText()});
            return model;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    //</editor-fold>

}
