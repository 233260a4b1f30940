/*
 * Reads one XML file per patient-modification event and turns it into a PatientModifObject typed
 * as an update (1) or a merge (2). initialise must run first: it checks the configured directories
 * and stores, as fields, the names of the XML nodes that hold each value. readFile then uses those
 * stored node names to classify a file by its discriminator node and to copy event date, time,
 * patient IDs and demographic values into the object. fillTableModel shows the same configuration
 * as label/value rows.
 */
package telvetro.patientModifications;

import java.io.File;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Element;

import lorratec.patientModifications.AbstractFilePatientModificationsReader;
import lorratec.patientModifications.PatientModifObject;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

/**
 * A PatientModificationsReader for XML PatientModifications. Each file corresponds to one object.
 */
public class XmlPatientModificationsReader extends AbstractFilePatientModificationsReader {
    /**
     * The field names the node whose presence marks an update file; when the value is non-empty,
     * the node's text must also equal it, ignoring case.
     */
    String patientUpdateDiscriminatorField = null;
    String patientUpdateDiscriminatorValue = null;
    /**
     * These hold node names to look up in each input file, not data; the ...Format fields hold
     * format strings handed to the setters together with the value found.
     */
    protected String patientUpdateEventDate = null;
    protected String patientUpdateEventDateFormat = null;
    protected String patientUpdateEventTime = null;
    protected String patientUpdateEventTimeFormat = null;
    protected String patientUpdateOldPatientID = null;
    protected String patientUpdateNewPatientID = null;
    protected String patientUpdateNewPatientName = null;
    protected String patientUpdateNewPatientBirthDate = null;
    /**
     * Read from the patient_update element, but readFile applies it to any file whose birth date
     * node is found, whatever its type.
     */
    protected String BirthDateFormat = null;
    protected String patientUpdateNewPatientSex = null;
    protected String patientUpdateNewPatientVipStatus = null;
    protected String patientUpdateOtherPatientId = null;
    protected String patientUpdateNewPatientBirthPlace;
    /**
     * Merge counterparts of the update settings; a merge file reads name, birth data, sex, VIP and
     * other ID through the update node names.
     */
    String patientMergeDiscriminatorField = null;
    String patientMergeDiscriminatorValue = null;
    protected String patientMergeEventDate = null;
    protected String patientMergeEventDateFormat = null;
    protected String patientMergeEventTime = null;
    protected String patientMergeEventTimeFormat = null;
    protected String patientMergeOldPatientID = null;
    protected String patientMergeNewPatientID = null;

    /**
     * Constructor.
     *
     */
    public XmlPatientModificationsReader() {
    } // constructor for default

    /**
     * Intializes the object.
     */
    @Override
    public void initialise(XmlUtilities xml, Element node) {
        try {
            inputDirectory = readStringFromNode(xml, node, "input_directory", true);
            // The path returned by checkFile replaces the configured one, and a null result aborts
            // configuration.
            inputDirectory = FileUtilities.checkFile(inputDirectory,true);
            if (inputDirectory == null) throw new XmlUtilities.XMLParsingException("Input Directory impossible to create");
            moveFromDirectory = readStringFromNode(xml, node, "move_from_directory", false);
            // The move-from directory is optional: null or empty skips the check and keeps the
            // value as read.
            if (moveFromDirectory != null && !moveFromDirectory.isEmpty()) {
                moveFromDirectory = FileUtilities.checkFile(moveFromDirectory,true);
                if (moveFromDirectory == null) throw new XmlUtilities.XMLParsingException("Move From Directory impossible to create");
            }
            fileExtension = readStringFromNode(xml, node, "file_extension", true);
            // Exactly one such child is accepted; none or two both raise an exception naming the
            // configuration file.
            Vector childNodes = xml.GetChildNodesByTagName(node, "patient_update_discriminator");
            if (childNodes.size() != 1)
                throw new XmlUtilities.XMLParsingException( xml.getFile(), node.getNodeName() + ": One <patient_update_discriminator> must be defined");
            Element patientUpdateDiscr = (Element) childNodes.firstElement();
            // DOM getAttribute returns an empty string for an absent attribute, so leaving out
            // "value" makes the node's presence alone decide the type in readFile.
            patientUpdateDiscriminatorField = patientUpdateDiscr.getAttribute("field");
            patientUpdateDiscriminatorValue = patientUpdateDiscr.getAttribute("value");
            
            childNodes = xml.GetChildNodesByTagName(node, "patient_update");
            if (childNodes.size() != 1)
                throw new XmlUtilities.XMLParsingException( xml.getFile(), node.getNodeName() + ": One <patient_update> must be defined");
            Element patientUpdate = (Element) childNodes.firstElement();
            // Each attribute names a node of the input file, passed later to findNodeValue.
            patientUpdateEventDate = patientUpdate.getAttribute("event_date");
            patientUpdateEventDateFormat = patientUpdate.getAttribute("event_date_format");
            patientUpdateEventTime = patientUpdate.getAttribute("event_time");
            patientUpdateEventTimeFormat = patientUpdate.getAttribute("event_time_format");
            patientUpdateOldPatientID = patientUpdate.getAttribute("old_patient_id");
            patientUpdateNewPatientID = patientUpdate.getAttribute("new_patient_id");
            patientUpdateNewPatientName = patientUpdate.getAttribute("new_patient_name");
            patientUpdateNewPatientBirthDate = patientUpdate.getAttribute("new_patient_birth_date");
            patientUpdateNewPatientBirthPlace = patientUpdate.getAttribute("new_patient_birth_place");
            BirthDateFormat = patientUpdate.getAttribute("birth_date_format");
            patientUpdateNewPatientSex = patientUpdate.getAttribute("new_patient_sex");
            patientUpdateNewPatientVipStatus = patientUpdate.getAttribute("new_patient_vip");
            patientUpdateOtherPatientId = patientUpdate.getAttribute("new_other_patient_id");
                    
            childNodes = xml.GetChildNodesByTagName(node, "patient_merge_discriminator");
            if (childNodes.size() != 1)
                throw new XmlUtilities.XMLParsingException( xml.getFile(), node.getNodeName() + ": One <patient_merge_discriminator> must be defined");
            Element patientMergeDiscr = (Element) childNodes.firstElement();
            patientMergeDiscriminatorField = patientMergeDiscr.getAttribute("field");
            patientMergeDiscriminatorValue = patientMergeDiscr.getAttribute("value");
            
            childNodes = xml.GetChildNodesByTagName(node, "patient_merge");
            if (childNodes.size() != 1)
                throw new XmlUtilities.XMLParsingException( xml.getFile(), node.getNodeName() + ": One <patient_merge> must be defined");
            Element patientMerge = (Element) childNodes.firstElement();
            patientMergeEventDate = patientMerge.getAttribute("event_date");
            patientMergeEventDateFormat = patientMerge.getAttribute("event_date_format");
            patientMergeEventTime = patientMerge.getAttribute("event_time");
            patientMergeEventTimeFormat = patientMerge.getAttribute("event_time_format");
            patientMergeOldPatientID = patientMerge.getAttribute("old_patient_id");
            patientMergeNewPatientID = patientMerge.getAttribute("new_patient_id");
        	
                
        } catch (XmlUtilities.XMLParsingException e) {
            // Turns the checked parsing error into an unchecked IllegalArgumentException with the
            // same message, so a bad configuration fails at initialise.
            throw new IllegalArgumentException(e.getMessage());
        }

    }

    /**
     * Parses a file and creates the corresponding pm object.
     *
     * @param filename
     * @return null if there was a problem, or the vector holding the created object
     */
    @Override
    public Vector readFile(String filename) {
    	// Every failure is logged through System_Out_Display and returns null, so callers must
    	// test for null; success returns a Vector holding exactly one object.
    	PatientModifObject object = new PatientModifObject();
    	File file = null;
        XmlUtilities xml = null;
        Element discriminator = null;
        int type = 0;
        try {
            // Any Throwable while opening or parsing the file, not only I/O errors, ends here with
            // a logged error.
            file = new File(filename);
            xml = new XmlUtilities(file);
        } catch (Throwable e) {
            System_Out_Display.addSaveError(e, "Impossible to open [" + filename + "]");
            return null;
        }
        // 1st identify whether the file holds a PatientUpdate or a PatientMerge
        try {
            // Update is tested before merge, so a file matching both discriminators becomes an
            // update.
            discriminator = findNode(xml, patientUpdateDiscriminatorField);
            if (discriminator != null) {
                // we must check the value of the discriminator: if value specified, then has to correspond
                if (patientUpdateDiscriminatorValue != null && !patientUpdateDiscriminatorValue.isEmpty()) {
                    // Only the configured value is trimmed before the case-insensitive compare: a
                    // configured " upd " matches node text "UPD", giving type 1.
                    if (xml.getElementCData(discriminator).equalsIgnoreCase(patientUpdateDiscriminatorValue.trim())) type = 1;
                } else type = 1;
            }
            // Merge is tried both when the update node is absent and when it was found but its
            // text did not match.
            if (type == 0) {
                discriminator = findNode(xml, patientMergeDiscriminatorField);
                if (discriminator != null) {
                    // we must check the value of the discriminator: if value specified, then has to correspond
                    if (patientMergeDiscriminatorValue != null && !patientMergeDiscriminatorValue.isEmpty()) {
                        if (xml.getElementCData(discriminator).equalsIgnoreCase(patientMergeDiscriminatorValue.trim())) type = 2;
                    } else type = 2;
                }
            }
            // The type is stored even when 0, but such an object is dropped just below.
            object.setType(type);
            object.setMyReader(this);
        } catch (Throwable e) {
            System_Out_Display.addSaveError(e, "Impossible to read [" + filename + "]");
            return null;
        }
        // Type 0 means neither discriminator matched, and the file yields no object.
        if (type == 0) { // it was neither a PatientUpdate nor a PatientMerge
            System_Out_Display.addSaveError("File [" + filename + "]: neither UPDATE nor MERGE");
            return null;
        }
        // Event date, event time, old ID and new ID are required for both types; each ternary
        // picks the update or merge node name from the type set above.
        try {
            // event date
            String n = findNodeValue(xml,
                    object.getType() == 1 ? patientUpdateEventDate : patientMergeEventDate);
            // The matching format string goes to the setter with the raw text, so date parsing
            // happens inside PatientModifObject.
            if (n != null) object.setEventDate(n,
                    	object.getType() == 1 ? patientUpdateEventDateFormat : patientMergeEventDateFormat);
            else {
            	System_Out_Display.addSaveError("Error reading the event date from [" + filename + "]");
                return null;
            }
            // event time
            n = findNodeValue(xml,
                    object.getType() == 1 ? patientUpdateEventTime : patientMergeEventTime);
            if (n != null) object.setEventTime(n,
                   	object.getType() == 1 ? patientUpdateEventTimeFormat : patientMergeEventTimeFormat);
            else {
            	System_Out_Display.addSaveError("Error reading the event Time from [" + filename + "]");
                return null;
            }
            // Old PatientID
            n = findNodeValue(xml,
                    object.getType() == 1 ? patientUpdateOldPatientID : patientMergeOldPatientID);
            if (n != null) object.setOldPatientID(n);
            else {
            	System_Out_Display.addSaveError("Error reading the event oldPatientID from [" + filename + "]");
                return null;
            }
            // New PatientID
            n = findNodeValue(xml,
                    object.getType() == 1 ? patientUpdateNewPatientID : patientMergeNewPatientID);
            if (n != null) object.setNewPatientID(n);
            else {
            	System_Out_Display.addSaveError("Error reading the event newPatientID from [" + filename + "]");
                return null;
            }
            // all the rest can be null in case of a Merge event, otherwise: too bad if not found
            // Patient Name
            n = findNodeValue(xml, patientUpdateNewPatientName);
            if (n != null) object.setNewPatientName(n);
            else if (object.getType() == 1) {
            	System_Out_Display.addSaveError("Error reading the event newPatientName from [" + filename + "]");
                return null;
            }
            // Patient Birth Date
            n = findNodeValue(xml, patientUpdateNewPatientBirthDate);
            // For an update, a missing birth date, birth place, sex, VIP status or other ID is
            // only logged, and the object is still returned without that value.
            if (n != null) object.setNewPatientBirthDate(n,BirthDateFormat);
            else if (object.getType() == 1) System_Out_Display.addSaveError("Error reading the event newPatientBirthDate from [" + filename + "]");
            // Patient Birth place
            n = findNodeValue(xml, patientUpdateNewPatientBirthPlace);
            if (n != null) object.setNewPatientBirthplace(n);
            else if (object.getType() == 1) System_Out_Display.addSaveError("Error reading the event newPatientBirthPlace from [" + filename + "]");
            // Patient Sex
            n = findNodeValue(xml, patientUpdateNewPatientSex);
            if (n != null) object.setNewPatientSex(n);
            else if (object.getType() == 1) System_Out_Display.addSaveError("Error reading the event newPatientSex from [" + filename + "]");
            // Patient Vip status
            n = findNodeValue(xml, patientUpdateNewPatientVipStatus);
            // Only "yes" or "true" in any case set VIP: "TRUE" gives true, while "1" or "Y" give
            // false.
            if (n != null) object.setNewPatientVip(n.equalsIgnoreCase("yes") || n.equalsIgnoreCase("true"));
            else if (object.getType() == 1) System_Out_Display.addSaveError("Error reading the event newPatientVip from [" + filename + "]");
            // Patient OtherPatientId
            n = findNodeValue(xml, patientUpdateOtherPatientId);
            if (n != null) object.setNewOtherPatientId(n);
            else if (object.getType() == 1) System_Out_Display.addSaveError("Error reading the event otherPatientId from [" + filename + "]");
            // The file name is stored as the object's URL, letting the object be traced back to
            // its source file.
            object.setObjectURL(filename);
        } catch (Throwable e) {
            System_Out_Display.addSaveError(e, "Error in reading [" + filename + "]");
            return null;
        }
        // The single object is wrapped in a Vector to fit the reader's return type.
        Vector result = new Vector();
        result.addElement(object);
        return result;
    }
    
    @Override
    public void fillTableModel(DefaultTableModel model) {
        // Appends one row per setting; combined rows use string concatenation, so an unset field
        // shows as "null" inside the text.
        model.addRow( new String[] {"Input directory",inputDirectory});
        model.addRow( new String[] {"Move From directory",moveFromDirectory});
        model.addRow( new String[] {"File extension",fileExtension});
        model.addRow( new String[] {"PatientUpdate discriminator field (value)",
            		patientUpdateDiscriminatorField + " (\""+patientUpdateDiscriminatorValue+"\")"});
        model.addRow( new String[] {"PatientUpdate event date (format)",
        		patientUpdateEventDate + " ("+patientUpdateEventDateFormat+")"});
        model.addRow( new String[] {"PatientUpdate event time (format)",
        		patientUpdateEventTime + " ("+patientUpdateEventTimeFormat+")"});
        model.addRow( new String[] {"PatientUpdate old patient ID",patientUpdateOldPatientID});
        model.addRow( new String[] {"PatientUpdate new patient ID",patientUpdateNewPatientID});
        model.addRow( new String[] {"PatientUpdate new Name",patientUpdateNewPatientName});
        model.addRow( new String[] {"PatientUpdate new birth date (format)",
        		patientUpdateNewPatientBirthDate+" ("+BirthDateFormat+")"});
        model.addRow( new String[] {"PatientUpdate new birth place",patientUpdateNewPatientBirthPlace});
        model.addRow( new String[] {"PatientUpdate new sex",patientUpdateNewPatientSex});
        model.addRow( new String[] {"PatientMerge discriminator field (value)",
        		patientMergeDiscriminatorField + " (\""+patientMergeDiscriminatorValue+"\")"});
        model.addRow( new String[] {"PatientMerge event date (format)",
        		patientMergeEventDate + " ("+patientMergeEventDateFormat+")"});
        model.addRow( new String[] {"PatientMerge event time (format)",
        		patientMergeEventTime + " ("+patientMergeEventTimeFormat+")"});
        model.addRow( new String[] {"PatientMerge disappearing patient ID",patientMergeOldPatientID});
        model.addRow( new String[] {"PatientMerge new patient ID",patientMergeNewPatientID});
        model.addRow( new String[] {"PatientMerge new global patient ID",patientUpdateOtherPatientId});
        // The count of objectURLs held by the superclass, turned into text for the value column.
        model.addRow( new String[] {"In-memory DB size",""+objectURLs.size()});
    }
}
