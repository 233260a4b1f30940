package telvetro.worklist;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecProperties;
import lorratec.util.XmlUtilities;
import lorratec.util.XmlUtilities.XMLParsingException;
import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistData;
import lorratec.worklist.WorklistDiscretionaryData;
import lorratec.worklist.WorklistReader;

/**
 * @brief Class that enables the reading of a worklist message from a file
 * <p>
 * This holds information that allows the loading of a format type for a worklist
 * The format type is held in an xml file in the local.cfg directory named worklistReader.xml
 * Each format type is defined as a group of information fields.  Each information field
 * is the location from which data is extracted.  This location depends upon the type of worklist (i.e. hl7, xml, tagvalue, etc.)
 */
public class WkReader extends WorklistReader
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_WORKLIST);

    private static final String XML_NODE_DISCRETIONARY_DATA_LIST = "DISCRETIONARY_DATA_LIST";
    private static final String XML_NODE_DISCRETIONARY_DATA = "DISCRETIONARY_DATA";
    private static final String XML_ATTR_DICOM_ATTRIBUTE = "DICOM_ATTRIBUTE";

    private MessageReader reader;
    private InformationField fieldCommand;
    private InformationField fieldPatientId;
    private InformationField fieldOtherPatientId;
    private InformationField fieldPatientName;
    private InformationField fieldPatientBirthDate;
    private InformationField fieldPatientSex;
    private InformationField fieldPatientVipStatus;
    private InformationField fieldPatientWeight;
    private InformationField fieldPatientBirthPlace;
    private InformationField fieldRefPhysician;
    private InformationField fieldExamId;
    private InformationField fieldExamStation;
    private InformationField fieldExamDate;
    private InformationField fieldDescription;
    private InformationField fieldProtocolCode;
    private InformationField fieldExamOrientation;
    private InformationField fieldModality;
    private InformationField fieldPerfPhysician;
    private InformationField fieldStudyUID;
    private InformationField fieldAdmissionId;
    private InformationField fieldPatientHeight;

    private List<String> commandNew = new ArrayList<String>();
    private List<String> commandUpdate = new ArrayList<String>();
    private List<String> commandDelete = new ArrayList<String>();
    /**
     * Holds all of the discretionary data fields that should be used to load discretionary data
     */
    private List<InformationField> discretionaryDataList = new ArrayList<InformationField>();

    private String formatType = "";
    private String formatName = "";

    /**
     * Constructor that retrieves information for the message type and format that is to be used.  This parses out the different
     * elements of the type string passed and extracts the discretionary data list from the worklistReader.xml file
     *
     * @param type   - The worklist type (i.e. hl7, xml, tagvalue, etc.)
     * @param format - The worklist format - Refers to section in the worklistReader.xml file with information for fields
     */
    public WkReader(String type, String format) throws Exception
    {
        // The field is cleared first so that it never holds a reader from an earlier attempt if
        // the checks below throw.
        reader = null;

        // The type string is "readerType[,encoding]", for example "hl7,ISO-8859-1" gives reader
        // type "hl7" and encoding "ISO-8859-1".
        List<String> typeList = StringUtilities.getTokensList(type, ",");
        if (typeList.isEmpty() || typeList.get(0).isEmpty()
                || format.isEmpty())
            throw new Exception("Properties wkReaderType and/or wkReaderFormat are incomplete");

        LOGGER.info("WkReader: loading type " + type + " with format " + format);

        // The reader must exist before loadFormat runs, because loadFormat hands the REPEATER
        // value to it.
        reader = getMessageReader(typeList.get(0));

        // The encoding is optional; an empty second token leaves the default encoding unchanged.
        if (typeList.size() > 1 && !typeList.get(1).isEmpty())
            setEncoding(typeList.get(1));

        // An unknown type makes getMessageReader return null, so construction fails here instead
        // of later in loadFormat.
        if (reader == null)
            throw new Exception("Worklist reader type is null.  Bad worklist type in configuration.");

        this.formatType = typeList.get(0);
        this.formatName = format;
        loadFormat(format);
    }

    /**
     * This will open the worklistReader.xml configuration file.  It will then use
     * the formatNameToLoad variable to determine the section of the xml file
     * that it needs to load information from.  Information loaded includes
     * fields, discretionary data list, repetitions, and the command string
     *
     * @param formatNameToLoad - The worklist format - Refers to section in the worklistReader.xml file with information for fields
     * @throws XMLParsingException thrown when there is an issue parsing or retrieving information from the xml document
     * @throws IOException         thrown when there was an issue reading/writing to a file or IO stream
     */
    private void loadFormat(String formatNameToLoad) throws Exception
    {
        // The file name is fixed; only its directory comes from the localCfgPath property.
        File file = new File(thisLorratecApplication.getProperties("localCfgPath"), "worklistReader.xml");
        try
        {
            XmlUtilities xml = new XmlUtilities(file, false);
            Element batchElem = xml.getDocumentElement();
            Vector<Node> batches = xml.GetChildNodesByTagName(batchElem, "FORMAT");

            for (int i = 0; i < batches.size(); i++)
            {
                Element elem = (Element) batches.elementAt(i);
                String formatName = xml.getElementCData(elem, "NAME", false);
                // Only the first FORMAT whose NAME matches is loaded. If none matches, nothing is
                // loaded: every field stays null and only the default empty command lists remain.
                if (formatName.equals(formatNameToLoad))
                {
                    Element format = xml.getElement(elem, "FIELDS", false);
                    // Fields are loaded before the command lists, so a missing FIELDS or COMMAND
                    // element stops the load with the fields already set.
                    loadFields(xml, format);

                    /* Get the discretionary data list from the worklistReader.xml configuration file */
                    Element discretionaryDataList = xml.getElement(elem, XML_NODE_DISCRETIONARY_DATA_LIST, true);
                    loadDiscretionaryDataList(xml, discretionaryDataList);

                    // An absent REPEATER passes null to the reader, so each reader type must
                    // handle a null repeater.
                    reader.setRepeater(xml.getElementCData(elem, "REPEATER", true));

                    Element commands = xml.getElement(elem, "COMMAND", false);
                    loadCommandStrings(xml, commands);

                    break;
                }
            }
        }
        catch (XMLParsingException e)
        {
            LOGGER.error("WkReader.loadFormat: problem with XML file " + file.getAbsolutePath() + ": ", e);
            throw e;
        }
        catch (IOException e1)
        {
            LOGGER.error("WkReader.loadFormat: problem with XML file " + file.getAbsolutePath() + ": ", e1);
            throw e1;
        }
        catch (RuntimeException re)
        {
            LOGGER.error("WkReader.loadFormat: problem with XML file " + file.getAbsolutePath() + ": ", re);
            throw new IOException("Error while loading file " + file.getAbsolutePath(), re);
        }
    }

    /**
     * This will load the information fields for each of the fields from the worklistReader.xml configuration file
     * for the given format type
     *
     * @param xml    - The XML utilities class used to parse and read information from a given XML document
     * @param format - The XML element holding the format information
     * @throws XMLParsingException thrown when there is an issue parsing or retrieving information from the xml document
     */
    private void loadFields(XmlUtilities xml, Element format) throws XMLParsingException
    {
        // COMMAND is the only mandatory field; every other field may be absent, and an absent
        // field leaves its value null.
        fieldCommand = getField(xml, format, "COMMAND", false);
        fieldPatientId = getField(xml, format, "PATIENT_ID", true);
        fieldOtherPatientId = getField(xml, format, "OTHER_PATIENT_ID", true);
        fieldPatientName = getField(xml, format, "PATIENT_NAME", true);
        fieldPatientBirthDate = getField(xml, format, "PATIENT_BD", true);
        fieldPatientSex = getField(xml, format, "PATIENT_SEX", true);
        fieldPatientVipStatus = getField(xml, format, "PATIENT_VIP", true);
        fieldPatientWeight = getField(xml, format, "PATIENT_WEIGHT", true);
        fieldPatientBirthPlace = getField(xml, format, "PATIENT_BIRTH_PLACE", true);
        fieldRefPhysician = getField(xml, format, "REF_PHYSICIAN", true);
        fieldPerfPhysician = getField(xml, format, "PERF_PHYSICIAN", true);
        fieldExamId = getField(xml, format, "EXAM_ID", true);
        fieldExamStation = getField(xml, format, "EXAM_STATION", true);
        fieldExamDate = getField(xml, format, "EXAM_DATE", true);
        fieldDescription = getField(xml, format, "DESCRIPTION", true);
        fieldProtocolCode = getField(xml, format, "PROTOCOL_CODE", true);
        fieldExamOrientation = getField(xml, format, "EXAM_ORIENTATION", true);
        fieldModality = getField(xml, format, "MODALITY", true);
        fieldStudyUID = getField(xml, format, "STUDY_UID", true);
        fieldAdmissionId = getField(xml, format, "ADMISSION_ID", true);
        fieldPatientHeight = getField(xml, format, "PATIENT_HEIGHT", true);
    }

    /**
     * Returns an information field retrieved from the worklistReader.xml configuration file
     * based upon the given element name
     * @param xml - The XML utilities class used to parse and read information from a given XML document
     * @param format - The XML element holding the format information
     * @param elemName - The name of the element to be retrieved
     * @param optional - Boolean denoting if the element is optional or not
     * @return InformationField holding the read data
     * @throws XMLParsingException thrown when there is an issue parsing or retrieving information from the xml document
     */
    private InformationField getField(XmlUtilities xml, Element format, String elemName, boolean optional) throws XMLParsingException
    {
        // For optional elements, a missing element comes back as null and the field is left unset.
        Element elem = xml.getElement(format, elemName, optional);
        if (elem != null)
            return new InformationField(xml, elem, elemName);

        return null;
    }

    /**
     * This extracts the command field tag such into a readable list. (i.e. new, update, delete)
     *
     * @param xml      - The XML utilities class used to parse and read information from a given XML document
     * @param commands - The XML element holding the commands
     * @throws XMLParsingException thrown when there is an issue parsing or retrieving information from the xml document
     */
    private void loadCommandStrings(XmlUtilities xml, Element commands) throws XMLParsingException
    {
        // NEW is mandatory and always replaces the default list. UPDATE and DELETE keep their
        // empty defaults when they are absent.
        commandNew = StringUtilities.getTokensList(xml.getElementCData(commands, "NEW", false), ",", false);

        List<String> listUpdate = StringUtilities.getTokensList(xml.getElementCData(commands, "UPDATE", true), ",", false);
        if (listUpdate != null)
            commandUpdate = listUpdate;

        List<String> listDelete = StringUtilities.getTokensList(xml.getElementCData(commands, "DELETE", true), ",", false);
        if (listDelete != null)
            commandDelete = listDelete;
    }

    /**
     * This is used to parse out the discretionary data list that is to be used to
     * read information from the worklist
     *
     * @param xml                        - The XML utilities class used to parse and read information from a given XML document
     * @param discreationaryDataListElem - The XML element holding a discretionary data information field
     * @throws XMLParsingException thrown when there is an issue parsing or retrieving information from the xml document
     */
    private void loadDiscretionaryDataList(XmlUtilities xml, Element discreationaryDataListElem) throws XMLParsingException
    {
        if (discreationaryDataListElem != null)
        {
            // Each entry's InformationField is named after its DICOM_ATTRIBUTE, which later
            // becomes the destination attribute of the discretionary data.
            for (Node node : xml.GetChildNodesByTagName(discreationaryDataListElem, XML_NODE_DISCRETIONARY_DATA))
            {
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    // An element without a DICOM_ATTRIBUTE attribute makes getNamedItem return
                    // null here, so the load fails.
                    String dicomDestintation = node.getAttributes().getNamedItem(XML_ATTR_DICOM_ATTRIBUTE).getNodeValue();

                    InformationField info = new InformationField(xml, (Element) node, dicomDestintation);

                    discretionaryDataList.add(info);
                }
            }
        }
    }

    /**
     * This retrieves the information from the loaded worklist so that this information can be used to populate the WkObject
     * returned.  Please note that the discretionary data list is also used to populate the discretionary data objects in the
     * returned WkObject.
     *
     * @param data - The loaded worklist file
     * @return A vector of WkObject in which the read information from the worklist is stored into
     */
    @Override
    public Vector<WkObject> readWk(WorklistData data)
    {
        Vector<WkObject> result = new Vector<WkObject>();

        // The file is parsed in full before the stream is closed, so later getInformation calls
        // read only from the reader's parsed state.
        BufferedReader breader = null;
        try
        {
            breader = getReader(data);
            reader.loadFile(breader);
        }
        catch (Throwable e)
        {
            LOGGER.error("WkReader.readWko: problem while loading file " + data.getFileName() + ": ", e);
            // When loading fails, an empty vector is returned and nothing is processed for this
            // file.
            return result;
        }
        finally
        {
            try
            {
                if (breader != null)
                    breader.close();
            }
            catch (IOException e)
            {
                // ignore
            }
        }

        // Each repetition becomes its own WkObject. The series ID is 1-based, so repetition 0 gets
        // series "1".
        int nbRep = reader.getNumberOfRepetitions();
        for (int i = 0; i < nbRep; i++)
        {
            WkObject wko = readWko(i);
            wko.setFileName(data.getFileName());
            wko.setSeriesID("" + (i + 1));
            result.addElement(wko);
        }

        return result;
    }

    /**
     * This retrieves the information from the worklist and puts it into the
     * WkObject returned through the use of the InformationField objects
     *
     * @param repetition - The number of times the information is to be repeated to account for multiple items
     *                   from the worklist
     * @return WkObject populated with information read from the worklist
     */
    private WkObject readWko(int repetition)
    {
        WkObject wko = new WkObject(true);

        // An unset command field gives null, and getCommand maps anything it does not recognise to
        // NEW.
        wko.setCommand(getCommand(getInformationForField(fieldCommand, repetition)));
        wko.setPatientId(getInformationForField(fieldPatientId, repetition));
        wko.setOtherPatientId(getInformationForField(fieldOtherPatientId, repetition));
        wko.setPatientName(getInformationForField(fieldPatientName, repetition));
        wko.setPatientBirthdate(getInformationForField(fieldPatientBirthDate, repetition));
        wko.setPatientSex(getInformationForField(fieldPatientSex, repetition));

        String readWeight = getInformationForField(fieldPatientWeight, repetition);

        try
        {
            // Weight and height are normalised through Float, so "70" is stored as "70.0". An
            // absent or non-numeric value is stored as null.
            Float weight = Float.valueOf(readWeight != null ? readWeight : "");
            wko.setPatientWeight(weight.toString());
        }
        catch (NumberFormatException nfe)
        {
            wko.setPatientWeight(null);
        }

        String s = getInformationForField(fieldPatientVipStatus, repetition);
        // VIP is set only for the text "yes" in any case; any other value or no value counts as
        // not VIP.
        wko.setVipStatus(s != null && s.toLowerCase().equals("yes"));
        wko.setPatientBirthPlace(getInformationForField(fieldPatientBirthPlace, repetition));
        wko.addReferringPhysician(getInformationForField(fieldRefPhysician, repetition));
        wko.setPerformingPhysician(getInformationForField(fieldPerfPhysician, repetition));
        wko.setAccessionNumber(getInformationForField(fieldExamId, repetition));
        wko.setExamStationAET(getInformationForField(fieldExamStation, repetition));
        wko.setStudyDateAndTime(getInformationForField(fieldExamDate, repetition));
        wko.setDescription(getInformationForField(fieldDescription, repetition));
        wko.setProtocolCode(getInformationForField(fieldProtocolCode, repetition));
        wko.setExamOrientation(getInformationForField(fieldExamOrientation, repetition));
        wko.setModality(getInformationForField(fieldModality, repetition));
        wko.setStudyUID(getInformationForField(fieldStudyUID, repetition));
        wko.setAdmissionId(getInformationForField(fieldAdmissionId, repetition));

        String readHeight = getInformationForField(fieldPatientHeight, repetition);

        try
        {
            Float height = Float.valueOf(readHeight != null ? readHeight : "");
            wko.setPatientHeight(height.toString());
        }
        catch (NumberFormatException nfe)
        {
            wko.setPatientHeight(null);
        }

        /* Load discretionary data */
        for (InformationField infoField : discretionaryDataList)
        {
            WorklistDiscretionaryData discretionaryData = new WorklistDiscretionaryData();

            String value = getInformationForField(infoField, repetition);

            // Empty values are skipped, so no discretionary data entry is created for something
            // the message does not contain.
            if (StringUtils.isNotEmpty(value))
            {                
                discretionaryData.setValue(value);
                
                // The source is each component spec followed by a space, for example specs "PID-3"
                // and "PID-5" give "PID-3 PID-5 ".
                String source = "";
                for (InformationField.FieldSpec spec : infoField.specs)
                    source += spec.spec + " ";
                discretionaryData.setSourceOfData(source);
                
                discretionaryData.setDestinationDicomAttribute(infoField.fieldName);
                wko.addDiscretionaryData(discretionaryData);
            }
        }

        return wko;
    }

    /**
     * This is used to get all of the information for a set of components representing
     * an information field
     *
     * @param field      - InformationField holding a component spec list with info on the components
     * @param repetition - The number of times the information is to be repeated to account for multiple items
     *                   from the worklist
     * @return A String containing the information retrieved
     */
    private String getInformationForField(InformationField field, int repetition)
    {
        String result = "";

        // A field that is not configured returns null, unlike a configured field with no data,
        // which returns "".
        if (field == null)
            return null;
        
        if (field.specs == null)
            return null;

        // The components are joined with no separator, so specs "A" and "B" holding "12" and "34"
        // give "1234".
        for (int i = 0; i < field.specs.length; i++)
        {
            result = result + getInformationForField(field, i, repetition);
        }

        return result;
    }

    /**
     * Gets the information for a single information field component.  Used by
     * the getInformationForField function
     * @param field InformationField holding a component spec list with info on the components
     * @param componentNumber - Integer representing the component spec to be retrieved
     * @param repetition  - The number of times the information is to be repeated to account for multiple items
     *                    from the worklist
     * @return String containing the information retrieved
     */
    private String getInformationForField(InformationField field, int componentNumber, int repetition)
    {
        if (field == null)
            return "";

        // A field without REPEAT="yes" always reads repetition 0, so values such as patient data
        // are shared by every item.
        String result = reader.getInformation(field.specs[componentNumber].spec, field.repeat ? repetition : 0);
        result = field.specs[componentNumber].getConvertedValue(result);

        return result;
    }

    /**
     * Returns a MessageReader object for the given worklist file type (i.e. hl7, xml, tagVaule, etc.)
     * @param typeToRead - Identifier String for the worklist file type
     * @return MessageReader object
     */
    private MessageReader getMessageReader(String typeToRead)
    {
        // The match ignores case, so "HL7" and "FixedWidth" are also accepted.
        if (typeToRead.toLowerCase().equals("hl7"))
            return new FastHl7WkReader();
        else if (typeToRead.toLowerCase().equals("xml"))
            return new XmlWkReader();
        else if (typeToRead.toLowerCase().equals("tagvalue"))
            return new TagValueWkReader();
        else if (typeToRead.toLowerCase().equals("fixedWidth".toLowerCase()))
            return new FixedWidthWkReader();

        LOGGER.error("WkReader.getMessageReader: unknown type " + typeToRead);
        return null;
    }

    /**
     * Returns the command as an integer based upon the command menemonic that is passed into the function.
     * @param com - The command menemonic
     * @return An integer representing a command
     */
    private int getCommand(String com)
    {
        // The lists are checked in the order new, update, delete, so a mnemonic listed in more
        // than one place resolves to the first of these.
        if (commandNew.contains(com))
            return WkObject.NEW;

        if (commandUpdate.contains(com))
            return WkObject.UPDATE;

        if (commandDelete.contains(com))
            return WkObject.DELETE;

        return WkObject.NEW;
    }

    /**
     * A parser for one message format. loadFile is called once before any getInformation or
     * getNumberOfRepetitions call.
     */
    protected static abstract class MessageReader
    {
        /**
         * This holds the REPEATER path from the format. It may be null when the format defines
         * none.
         */
        protected String repeater = null;

        protected abstract void loadFile(BufferedReader fileContents) throws Exception;

        void setRepeater(String repeater)
        {
            this.repeater = repeater;
        }

        protected abstract String getInformation(String spec, int repetition);

        protected abstract int getNumberOfRepetitions();
    }

    private static class InformationField
    {
        FieldSpec[] specs = null;
        boolean repeat = false;
        /**
         * For discretionary data this is the destination DICOM attribute rather than an XML tag
         * name.
         */
        String fieldName;  // name of the object we are trying to get data for

        InformationField(XmlUtilities xml, Element elem, String fieldName) throws XMLParsingException
        {
            this.fieldName = fieldName;
            Vector<Node> components = xml.GetChildNodesByTagName(elem, "COMPONENT");
            specs = new FieldSpec[components.size()];
            for (int i = 0; i < components.size(); i++)
            {
                Element component = (Element) components.elementAt(i);
                specs[i] = new FieldSpec(xml, component);
            }

            // Only the exact lowercase value "yes" turns on repetition.
            String doRepeat = elem.getAttribute("REPEAT");
            if (doRepeat != null && doRepeat.equals("yes"))
            {
                repeat = true;
            }
        }

        private static class FieldSpec
        {
            String spec = null;
            /**
             * A value of -1 or 0 means no zero padding.
             */
            int prependZero = -1;
            int startAtChar = 0;
            private LorratecProperties convert = null;

            FieldSpec(XmlUtilities xml, Element component) throws XMLParsingException
            {
                spec = xml.getElementCData(component);
                if (spec == null)
                {
                    spec = "";
                }

                String zero = component.getAttribute("PREPENDZERO");
                if (zero != null && !zero.isEmpty())
                {
                    prependZero = Integer.parseInt(zero);
                }

                String conv = component.getAttribute("CONVERT");
                if (conv != null && !conv.isEmpty())
                {
                    LorratecProperties properties = ConfigurationFile.loadConfigurationFile(
                            thisLorratecApplication.getProperties("localBasePath"), conv, "\t");
                    if (properties != null)
                    {
                        convert = properties;
                    }
                    else
                    {
                        // If the table cannot be loaded, values pass through unconverted instead
                        // of failing construction.
                        LOGGER.error("WkReader.FielSpec: error while reading correspondancy table from " + conv);
                    }
                }

                String startAt = component.getAttribute("START_AT_CHAR");
                if (startAt != null && !startAt.isEmpty())
                {
                    startAtChar = Integer.parseInt(startAt);
                }
            }

            /**
             * The steps run in this order: cut, then pad, then look up in the table. For example,
             * "12345" with START_AT_CHAR=2 and PREPENDZERO=5 gives "345" and then "00345", and
             * that padded value is the key used in the table.
             */
            String getConvertedValue(String before)
            {
                if (startAtChar > 0)
                {
                    // If the cut point is past the end of the value, the result is an empty string
                    // instead of an exception.
                    before = before.substring(Math.min(startAtChar, before.length()));
                }
                if (prependZero > 0)
                {
                    while (before.length() < prependZero)
                    {
                        before = "0" + before;
                    }
                }
                if (convert == null)
                {
                    return before;
                }
                String after = convert.getProperty(before);
                // A key that is missing from the table, or maps to an empty value, keeps the
                // unconverted value.
                if (after == null || after.isEmpty())
                {
                    return before;
                }

                return after;
            }

        }
    }

    public String getFormatType() {
        return formatType;
    }

    public String getFormatName() {
        return formatName;
    }
}
