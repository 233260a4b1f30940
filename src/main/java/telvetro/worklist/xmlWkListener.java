/*
 * Reads an XML worklist into a DOM and turns it into worklist objects. Patient, examination and
 * ordering-physician data fill one base WkObject. That object is then cloned once for each ELEMENT
 * child of EXAMINATION/DETAILS, and each clone gets its own modality, description, accession
 * number, date, AET and DICOM field updates. An examination with status TRT instead yields a
 * single DELETE object. Element lookup only looks at direct children. A missing mandatory element,
 * or any parse error, makes readWk return null.
 */
package telvetro.worklist;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.BufferedReader;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistData;
import lorratec.worklist.WorklistDicomField;
import lorratec.worklist.WorklistReader;

public class xmlWkListener extends WorklistReader {

    private static final Logger WORKLIST_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_WORKLIST);

    /**
     * Read the xml worklist
     *
     * @param wkd
     * @return null if none
     */
    @Override
    public Vector readWk(WorklistData wkd) {
        // Returns null both when the file cannot be parsed and when createFromDOMDocument throws
        // because a mandatory element is absent.
        try {
            Vector wkov = null;
            // Reading
            Document xmlDoc = loadDOMFromFile(wkd);
            if (xmlDoc != null) {
                wkov = createFromDOMDocument(xmlDoc, wkd.getFileName());
                return wkov;
            }
            WORKLIST_LOGGER.info("Impossible to read " + wkd.getFileName());
            return null;
        } catch (Exception e) {
            WORKLIST_LOGGER.error("Problem while reading", e);
            return null;
        }
    }

    /**
     * Load a XML file
     *
     * @param wkd
     * @return doc
     */
    private synchronized Document loadDOMFromFile(WorklistData wkd) {
        // The parser does no validation, drops comments and ignorable whitespace, and keeps CDATA
        // as separate nodes.
        boolean validation = false;
        boolean ignoreComments = true;
        boolean ignoreWhitespace = true;
        boolean putCDATAIntoText = false;
        boolean createEntityRefs = false;
        DocumentBuilderFactory dbf;
        dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setValidating(validation);
        dbf.setIgnoringComments(ignoreComments);
        dbf.setIgnoringElementContentWhitespace(ignoreWhitespace);
        dbf.setCoalescing(putCDATAIntoText);
        // createEntityRefs is false, so entity references are expanded inline instead of kept as
        // nodes.
        dbf.setExpandEntityReferences(!createEntityRefs);
        // never resolve external entities or DTDs
        try {
            // Each feature is set in turn, so a parser that rejects one skips the rest of this
            // block and only logs a warning.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            WORKLIST_LOGGER.warn("Unable to disable external entities", e);
        }
        dbf.setXIncludeAware(false);
        DocumentBuilder db = null;
        Document doc = null;
        try {
            db = dbf.newDocumentBuilder();
            // The handler turns errors into exceptions, so a malformed file ends up as a logged
            // failure and a null document.
            db.setErrorHandler(new XMLErrorHandler());
            BufferedReader reader = getReader(wkd);
            doc = db.parse(new InputSource(reader));
            return doc;
        } catch (Throwable e) {
            WORKLIST_LOGGER.error("Problem while loading", e);
        }
        return null;
    }

    /**
     * Build the worklist objects described by the document, one per DETAILS
     * element.
     */
    private synchronized Vector createFromDOMDocument(Document doc, String filename) throws Exception {
        // Builds the shared base object first; fields set on wko before the loop are present in
        // every clone.
        Vector result = new Vector();
        WkObject wko = new WkObject(true);
        //
        Element docElement = doc.getDocumentElement();
        //
        wko.setFileName(filename);
        Element patient = getElement(docElement, "PATIENT");
        //
        // PATIENT RELATED
        //
        wko.setPatientName(getElementCData(patient, "NAME"));
        wko.setPatientId(getElementCData(patient, "ID"));
        wko.setPatientBirthdate(getElementCData(patient, "BIRTHDATE"));
        wko.setPatientSex(getElementCData(patient, "SEX"));
        // Any non-empty VIP text sets the flag. A missing or empty element gives false, because
        // getElementCData returns "" in that case.
        wko.setVipStatus(!getElementCData(patient, "VIP").isEmpty());
        //
        // EXAMINATION RELATED
        //
        Element examination = getElement(docElement, "EXAMINATION");
        if (examination == null) {
            throw new Exception("Mandatory <EXAMINATION> field is missing");
        }
        wko.setAccessionNumber(getElementCData(examination, "ID"));
        String temps, dpt, intExt;
        String status = getElementCData(examination, "STATUS");
        // A TRT status returns one DELETE object with only patient data and the accession number.
        // PHYSICIAN and DETAILS are not required in that case.
        if (status.equals("TRT")) {
            //
            // DELETE !!!!!!!!!!!!!
            //
            wko.setCommand(WkObject.DELETE);
            result.addElement(wko);
            return result;
        }
        String date = getElementCData(examination, "DATE");
        // Spaces are removed, e.g. "20060623 0623" becomes "200606230623"; a missing DATE gives
        // "".
        if (date != null) {
            StringTokenizer st = new StringTokenizer(date, " ");
            String newDate = "";
            while (st.hasMoreElements()) {
                newDate += st.nextToken();
            }
            wko.setStudyDateAndTime(newDate);
        }
        Element physician = getElement(docElement, "PHYSICIAN");
        if (physician == null) {
            throw new Exception("Mandatory <PHYSICIAN> field is missing");
        }
        Element ordering = getElement(physician, "ORDERING");
        if (ordering == null) {
            throw new Exception("Mandatory <ORDERING> field is missing");
        }
        // The ordering ID is used when present, otherwise the NAME.
        temps = getElementCData(ordering, "ID");
        if ((temps == null) || (temps.isEmpty())) {
            temps = getElementCData(ordering, "NAME");
            if (temps == null) {
                temps = "";
            }
        }
        if (temps != null) {
            wko.addReferringPhysician(temps);
        }
        dpt = getElementCData(ordering, "DEPARTMENT");
        // Department and internal/external status are added as extra entries in parentheses, e.g.
        // "CARDIO" becomes "(CARDIO)".
        if ((dpt != null) && (!dpt.isEmpty())) {
            wko.addReferringPhysician("(" + dpt + ")");
        }
        intExt = getElementCData(ordering, "STATUS");
        if ((intExt != null) && (!intExt.isEmpty())) {
            wko.addReferringPhysician("(" + intExt + ")");
        }
        Element details = getElement(examination, "DETAILS");
        if (details == null) {
            throw new Exception("Mandatory <DETAILS> field is missing");
        }
        // A DETAILS element with no ELEMENT children gives an empty result list.
        Vector detailsList = GetChildNodesByTagName(details, "ELEMENT");
        if (detailsList != null) {
            // Add as much as in the list
            for (int i = 0; i < detailsList.size(); i++) {
                Element oneDetail = (Element) detailsList.elementAt(i);
                // Each detail starts from a clone of the base object, so one detail's values never
                // affect the next.
                WkObject temp = wko.cloneThis();
                // Don't copy the id unless DETAILS->ID is not null
                //
                // MODALITY
                //
                temp.setModality(getElementCData(oneDetail, "MODALITY"));
                //
                // DESCRIPTION
                //
                temp.setDescription(getElementCData(oneDetail, "DESCRIPTION"));
                //
                // ID
                //
                String id = getElementCData(oneDetail, "ID");
                // A non-empty detail ID replaces the examination ID as the accession number.
                if ((id != null) && (!id.isEmpty())) {
                    temp.setAccessionNumber(id);
                }
                // DATETIME is read only when the examination DATE left the clone without a study
                // date.
                if ((temp.getDicomStudyDate() == null) || (temp.getDicomStudyDate().isEmpty())) {
                    date = getElementCData(oneDetail, "DATETIME");
                    if (date != null) {
                        StringTokenizer st = new StringTokenizer(date, " ");
                        String newDate = "";
                        while (st.hasMoreElements()) {
                            newDate += st.nextToken();
                        }
                        temp.setStudyDateAndTime(newDate);
                    }
                }
                temp.setExamStationAET(getElementCData(oneDetail, "AETITLE"));
                // Series IDs count from 1 in document order.
                temp.setSeriesID("" + (i + 1));
                try {
                    Vector updateDF = GetChildNodesByTagName(oneDetail, "DICOM_UPDATE");
                    if (updateDF != null) {
                        for (int j = 0; j < updateDF.size(); j++) {
                            Element oneUpdate = (Element) updateDF.elementAt(j);
                            WorklistDicomField DF = new WorklistDicomField();
                            // Integer.decode accepts decimal or 0x-prefixed hex. Boolean.valueOf
                            // is true only for "true" in any case. A bad value stops the remaining
                            // updates for this detail but keeps the ones already added.
                            DF.field = Integer.decode(oneUpdate.getAttribute("field"));
                            DF.forceOverwrite = Boolean.valueOf(oneUpdate.getAttribute("forceOverwrite"));
                            DF.value = oneUpdate.getAttribute("value");
                            temp.addDicomFieldToUpdate(DF);
                        }
                    }
                } catch (Throwable t) {
                    WORKLIST_LOGGER.error("Reading WkO [" + filename + "]", t);
                }
                temp.setCommand(WkObject.NEW);
                result.addElement(temp);
            }
        } else {
            wko.setCommand(WkObject.NEW);
            wko.setSeriesID("1");
            result.addElement(wko);
        }
        return result;
    }

    //
    // ERROR HANDLER CLASS !!!!!!!!!
    //
    private class XMLErrorHandler implements ErrorHandler {

        XMLErrorHandler() {

        }

        /**
         * Warnings are only logged, and parsing continues.
         */
        @Override
        public void warning(SAXParseException spe) throws SAXException {
            WORKLIST_LOGGER.info("XMLErrorHandler: " + getParseExceptionInfo(spe));
        }

        // treat validation errors as fatal
        @Override
        public void error(SAXParseException spe) throws SAXException {
            // Throwing here aborts the parse, so recoverable errors are treated like fatal ones.
            String message = "Error: " + getParseExceptionInfo(spe);
            throw new SAXException(message);
        }

        @Override
        public void fatalError(SAXParseException spe) throws SAXException {
            String message = "Fatal Error: " + getParseExceptionInfo(spe);
            throw new SAXException(message);
        }

        private String getParseExceptionInfo(SAXParseException spe) {
            // The document is parsed from a reader, so the system ID can be absent and is then
            // shown as "null".
            String systemId = spe.getSystemId();

            if (systemId == null) {
                systemId = "null";
            }

            String info = "In \"" + systemId + "\" Line="
                    + spe.getLineNumber() + ": " + spe.getMessage();

            return info;
        }
    } // XMLErrorHandler

    /**
     * private routines part.
     */
    // Node getText retrieval
    private String getElementCData(Element parentElement, String name) {
        // Returns the trimmed text of the first direct child with this name, or "" when it is
        // missing or empty. It also returns "" when its first child is not text, e.g. a nested
        // element, which is logged.
        try {
            Element element = getElement(parentElement, name);
            if (element == null) {
                return "";
            }
            if (!element.hasChildNodes()) {
                if (WORKLIST_LOGGER.isDebugEnabled()) {
                    WORKLIST_LOGGER.debug("Missing  text " + name + " in " + parentElement.getTagName());
                }
                return "";
            }
            CharacterData textData = (CharacterData) element.getFirstChild();
            return textData.getData().trim();
        } catch (ClassCastException e) {
            WORKLIST_LOGGER.error("Problem when retrieving " + name + " in " + parentElement.getTagName(), e);
        }
        return "";
    }

    /**
     * Returns the trimmed text of the element's first child, or null when there is none or it is
     * not text.
     */
    private String getElementCData(Element element) {
        try {
            if (!element.hasChildNodes()) {
                if (WORKLIST_LOGGER.isDebugEnabled()) {
                    WORKLIST_LOGGER.debug("Missing  text in " + element.getTagName());
                }
            }
            CharacterData textData = (CharacterData) element.getFirstChild();
            return textData.getData().trim();
        } catch (Throwable e) {
            if (!element.hasChildNodes()) {
                if (WORKLIST_LOGGER.isDebugEnabled()) {
                    WORKLIST_LOGGER.debug("Missing  text in " + element.getTagName());
                } else {
                    WORKLIST_LOGGER.info("Missing  text in " + element.getTagName());
                }
            }
        }
        return null;
    }

    /**
     * Returns the first direct child with this name, or null when there is none.
     */
    private Element getElement(Element parentElement, String name) {
        try {
            Vector elements = GetChildNodesByTagName(parentElement, name);
            if ((elements == null) || (elements.isEmpty())) {
                return null;
            }
            Element element = (Element) elements.elementAt(0);
            return element;
        } catch (ClassCastException e) {
            WORKLIST_LOGGER.error("Problem when retrieving " + name + " in " + parentElement.getTagName(), e);
        }
        return null;
    }

    // Element location.
    private Vector GetChildNodesByTagName(Element element, String tagname) {
        // Matches on getNodeName among direct children only, unlike getElementsByTagName, which
        // searches all descendants. It always returns a list, possibly empty.
        NodeList children = element.getChildNodes();
        Vector result = new Vector();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeName().equals(tagname)) {
                result.addElement(child);
            }
        }
        return result;
    }
}
