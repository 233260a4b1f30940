/*
 * Turns fixed-column text files into patient update or merge records, one record per line.
 * initialise reads every column range and discriminator from the XML configuration into the
 * position fields, and it must run before readFile, which slices each line with those positions.
 * Each range is written as inclusive "start,end" and stored with an exclusive end, so
 * fillTableModel subtracts one to show it again in the configured form. readFile first decides
 * from a discriminator column whether a line is an update or a merge, and then reads the ID, name,
 * birth date and sex columns that belong to that type.
 */
package telvetro.patientModifications;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Element;

import lorratec.patientModifications.AbstractFilePatientModificationsReader;
import lorratec.patientModifications.PatientModifObject;
import lorratec.util.FileUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;
import lorratec.util.XmlUtilities.XMLParsingException;

public class AsciiInLinePatientModificationsReader extends
		AbstractFilePatientModificationsReader {
	
	/**
	 * Every position is a zero-based character offset that goes straight into String.substring.
	 * Start positions are inclusive, and end positions are already exclusive (configured end + 1).
	 * All stay at -1 until initialise assigns them.
	 */
	int patientUpdateDiscriminatorFieldStartPos = -1, patientUpdateDiscriminatorFieldEndPos = -1;
	String patientUpdateDiscriminatorValue = null;
	int patientUpdateOldPatientIDStartPos = -1, patientUpdateOldPatientIDEndPos = -1;
	int patientUpdateNewPatientIDStartPos = -1, patientUpdateNewPatientIDEndPos = -1;
	int patientUpdateNewPatientNameStartPos = -1, patientUpdateNewPatientNameEndPos = -1;
	int patientUpdateNewPatientBirthDateStartPos = -1, patientUpdateNewPatientBirthDateEndPos = -1;
	/**
	 * Passed unchanged to setNewPatientBirthDate for every line and shown by fillTableModel.
	 * initialise stores the attribute without checking it.
	 */
	String BirthDateFormat = null;
	int patientUpdateNewPatientSexStartPos = -1, patientUpdateNewPatientSexEndPos = -1;	
	int patientMergeDiscriminatorFieldStartPos = -1, patientMergeDiscriminatorFieldEndPos = -1;
	String patientMergeDiscriminatorValue = null;
	int patientMergeOldPatientIDStartPos = -1, patientMergeOldPatientIDEndPos = -1;
	int patientMergeNewPatientIDStartPos = -1, patientMergeNewPatientIDEndPos = -1;

	public AsciiInLinePatientModificationsReader() {
		super();
	}

	/**
	 * Lit la configuration dans l'élément "node" du fichier de configuration
	 */
	@Override
	public void initialise (XmlUtilities inXml, Element node) {
		// Any XMLParsingException raised below is rethrown as an IllegalArgumentException carrying
		// the same message, so a bad configuration stops initialisation at the first faulty
		// element.
		try {
			Element patientUpdateDiscr = null;
			Element patientMergeDiscr = null;
			Element patientUpdate = null;
			Element patientMerge = null;
			Vector childNodes = null;
	        String value = null;
	        
			//input_directory
			inputDirectory = readStringFromNode (inXml, node, "input_directory", true);
			// A null result from checkFile is treated as a directory that cannot be created and
			// aborts the configuration.
			inputDirectory = FileUtilities.checkFile(inputDirectory, true);
			if (inputDirectory == null)
				throw new XMLParsingException("Input Directory impossible to create");
			
			//move_from_directory
			moveFromDirectory = readStringFromNode (inXml, node, "move_from_directory", false);
			// move_from_directory is optional and is checked only when a non-empty value is given.
			if (moveFromDirectory != null && !moveFromDirectory.isEmpty()) {
				moveFromDirectory = FileUtilities.checkFile(moveFromDirectory, true);
				if (moveFromDirectory == null)
					throw new XMLParsingException("Move From Directory impossible to create");
			}
			
			//file_extension
			fileExtension = readStringFromNode (inXml, node, "file_extension", true);


			// Patient_update_discriminator
			childNodes = inXml.GetChildNodesByTagName (node, "patient_update_discriminator");
			// Exactly one such element is required. Zero or several both fail, so firstElement
			// below always has a single candidate.
			if (childNodes.size() != 1)
				throw new XMLParsingException (inXml.getFile(), node.getNodeName() + ": One <patient_update_discriminator> must be defined");
	        patientUpdateDiscr = (Element)childNodes.firstElement();
	        value = patientUpdateDiscr.getAttribute ("field");
	        // The || short-circuits, so when the start fails to parse the end field is not
	        // assigned. The exception is thrown in either case. Example: field="0,2" stores start
	        // 0 and end 3.
	        if (((patientUpdateDiscriminatorFieldStartPos = getStartPos(value)) == -1) ||
	        		((patientUpdateDiscriminatorFieldEndPos = getEndPosExclusive(value)) == -1))
				throw new XMLParsingException (inXml.getFile(), node.getNodeName() + ": <patient_update_discriminator> syntax must be 'start,end'");
	        patientUpdateDiscriminatorValue = patientUpdateDiscr.getAttribute ("value");
			// A DOM getAttribute call returns an empty string for a missing attribute, so the
			// isEmpty test is what actually rejects an absent value.
			if ((patientUpdateDiscriminatorValue == null) || patientUpdateDiscriminatorValue.isEmpty())
				throw new XMLParsingException (inXml.getFile(), node.getNodeName() + ": patient_update_discriminator.value is mandatory");
			
			// patient_update
			childNodes = inXml.GetChildNodesByTagName (node, "patient_update");
			if (childNodes.size() != 1)
				throw new XMLParsingException (inXml.getFile(), node.getNodeName() + ": One <patient_update> must be defined");
	        patientUpdate = (Element)childNodes.firstElement();
	        value = patientUpdate.getAttribute ("old_patient_id");
	        if (((patientUpdateOldPatientIDStartPos = getStartPos(value)) == -1) ||
	        		((patientUpdateOldPatientIDEndPos = getEndPosExclusive(value)) == -1))
				throw new XMLParsingException (inXml.getFile(), node.getNodeName() + ": <patient_update> syntax of old_patient_id must be 'start,end'");
	        value = patientUpdate.getAttribute ("new_patient_id");
	        if (((patientUpdateNewPatientIDStartPos = getStartPos(value)) == -1) ||
	        		((patientUpdateNewPatientIDEndPos = getEndPosExclusive(value)) == -1))
				throw new XMLParsingException (inXml.getFile(), node.getNodeName() + ": <patient_update> syntax of new_patient_id must be 'start,end'");
	        value = patientUpdate.getAttribute ("new_patient_name");
	        if (((patientUpdateNewPatientNameStartPos = getStartPos(value)) == -1) ||
	        		((patientUpdateNewPatientNameEndPos = getEndPosExclusive(value)) == -1))
				throw new XMLParsingException (inXml.getFile(), node.getNodeName() + ": <patient_update> syntax of new_patient_name must be 'start,end'");	
	        value = patientUpdate.getAttribute ("new_patient_birth_date");
	        if (((patientUpdateNewPatientBirthDateStartPos = getStartPos(value)) == -1) ||
	        		((patientUpdateNewPatientBirthDateEndPos = getEndPosExclusive(value)) == -1))
				throw new XMLParsingException (inXml.getFile(), node.getNodeName() + ": <patient_update> syntax of new_patient_birth_date must be 'start,end'");	
	        // Unlike the position attributes, birth_date_format is neither mandatory nor validated
	        // here.
	        BirthDateFormat = patientUpdate.getAttribute ("birth_date_format");
	        value = patientUpdate.getAttribute ("new_patient_sex");
	        if (((patientUpdateNewPatientSexStartPos = getStartPos(value)) == -1) ||
	        		((patientUpdateNewPatientSexEndPos = getEndPosExclusive(value)) == -1))
				throw new XMLParsingException (inXml.getFile(), node.getNodeName() + ": <patient_update> syntax of new_patient_sex must be 'start,end'");	

			//Patient_merge_discriminator
			childNodes = inXml.GetChildNodesByTagName (node, "patient_merge_discriminator");
			// The merge elements follow the same exactly-one and "start,end" rules as the update
			// elements above.
			if (childNodes.size() != 1)
				throw new XMLParsingException (inXml.getFile(), node.getNodeName() + ": One <patient_merge_discriminator> must be defined");
	        patientMergeDiscr = (Element)childNodes.firstElement();
	        value = patientMergeDiscr.getAttribute ("field");
	        if (((patientMergeDiscriminatorFieldStartPos = getStartPos(value)) == -1) ||
	        		((patientMergeDiscriminatorFieldEndPos = getEndPosExclusive(value)) == -1))
				throw new XMLParsingException (inXml.getFile(), node.getNodeName() + ": <patient_merge_discriminator> syntax must be 'start,end'");
	        patientMergeDiscriminatorValue = patientMergeDiscr.getAttribute ("value");
			if ((patientMergeDiscriminatorValue == null) || patientMergeDiscriminatorValue.isEmpty())
				throw new XMLParsingException (inXml.getFile(), node.getNodeName() + ": patient_merge_discriminator.value is mandatory");
			
			// patient_merge
			childNodes = inXml.GetChildNodesByTagName (node, "patient_merge");
			if (childNodes.size() != 1)
				throw new XMLParsingException (inXml.getFile(), node.getNodeName() + ": One <patient_merge> must be defined");
	        patientMerge = (Element)childNodes.firstElement();
	        value = patientMerge.getAttribute ("old_patient_id");
	        if (((patientMergeOldPatientIDStartPos = getStartPos(value)) == -1) ||
	        		((patientMergeOldPatientIDEndPos = getEndPosExclusive(value)) == -1))
				throw new XMLParsingException (inXml.getFile(), node.getNodeName() + ": <patient_merge> syntax of old_patient_id must be 'start,end'");
	        value = patientMerge.getAttribute ("new_patient_id");
	        if (((patientMergeNewPatientIDStartPos = getStartPos(value)) == -1) ||
	        		((patientMergeNewPatientIDEndPos = getEndPosExclusive(value)) == -1))
				throw new XMLParsingException (inXml.getFile(), node.getNodeName() + ": <patient_merge> syntax of new_patient_id must be 'start,end'");
	        
		} catch (XMLParsingException e) { throw new IllegalArgumentException(e.getMessage()); }
	}


	/**
	 * Cherche dans value la premiere virgule et retourne la valeur comme int placée avant
	 * @param value : une valeur pouvant contenir des précision sur position de début et de fin en format "posDébut,posFin"
	 * @return la valeur retournée par la lecture de la configuration du reader du paramètre "start"
	 */
	private int getStartPos(String value) {
		// Any parse failure is logged and reported as -1, which initialise treats as bad syntax. A
		// start that is really configured as -1 therefore cannot be told apart from an error.
		try {
			if (value == null) return -1;
			int i = value.indexOf(',');
			if (i == -1) return -1;
			// Only the text before the first comma is parsed, without trimming. Example: "12,20"
			// gives 12, while " 12,20" throws NumberFormatException and the method returns -1.
			return Integer.parseInt(value.substring(0,i));
		}
		catch (Throwable t) { 
			System_Out_Display.addSaveError (t, "asciiInLinePatientModificationReader.getStartPos(" + value + ")");
			return -1;
		}
	}
	
	/**
	 * Cherche dans value la premier virgule et retourne la valeur comme int placée après + 1 
	 * @param value une valeur pouvant contenir des précision sur position de début et de fin en format "posDébut,posFin"
	 * @return la valeur retournée par la lecture de la configuration du reader du paramètre "stop" +1
	 */
	private int getEndPosExclusive(String value) {
		try {
			if (value == null) return -1;
			int i = value.indexOf(',');
			if (i == -1) return -1;
			// Converts the inclusive configured end to an exclusive substring end. Example:
			// "12,20" gives 21, so substring(12, 21) returns nine characters. Text after the comma
			// is parsed untrimmed, so "12, 20" fails and yields -1.
			return Integer.parseInt(value.substring(i+1)) + 1;
		}
		catch (Throwable t) { 
			System_Out_Display.addSaveError (t, "asciiInLinePatientModificationReader.getEndPosExclusive(" + value + ")");
			return -1;
		}
	}

	@Override
	public Vector readFile(String pFileName) {
		// Every line is loaded into content and the reader is closed before any parsing starts. A
		// failure to open or read returns null, while an empty file reaches the end with an empty
		// vector.
		BufferedReader bufr = null;
		Vector content = new Vector();
		Vector newPatientObjects = null;
		
		try {
			bufr = new BufferedReader (new FileReader (pFileName));
			while (bufr.ready())
				content.addElement(bufr.readLine());
			bufr.close();
			bufr = null;
		} catch (Throwable e) {
			System_Out_Display.addSaveError (e, "Impossible to open ["+ pFileName +"]");
			return null;
		}
		
		int i;
		String line = null;
		String item = null;
		Calendar eventDateTime = null;
		PatientModifObject object = null;
		try{
			// The file's last-modified time becomes the event time. The same Calendar instance is
			// passed to every object built from this file.
			File f = new File(pFileName);
			eventDateTime = Calendar.getInstance();
			eventDateTime.setTime(new Date(f.lastModified()));
		}
		catch (Throwable t) {
			System_Out_Display.addSaveError (t, "Impossible to get date&time from [" + pFileName +"]");
			return null;
		}
		newPatientObjects = new Vector();
		// Each line becomes one PatientModifObject. The error paths inside the loop either abandon
		// the whole file (return null) or drop just the current line (the final catch).
		for (i=0; i<content.size(); i++) {
			line = (String)content.elementAt(i);
			object = new PatientModifObject();
			// 0 = unknown, 1 = update, 2 = merge
			int type = 0;
			try {
				// This runs for every line, merge lines included. A line shorter than the update
				// discriminator's end throws here, and the catch below abandons the whole file.
				item = line.substring(patientUpdateDiscriminatorFieldStartPos, patientUpdateDiscriminatorFieldEndPos);
				if ((item != null) && (item.trim().equalsIgnoreCase(patientUpdateDiscriminatorValue)))
					type = 1;
				// The update discriminator is tested first, so a line that matches both values is
				// treated as an update. The match is case-insensitive and ignores surrounding
				// blanks.
				if (type == 0) {
					item = line.substring(patientMergeDiscriminatorFieldStartPos, patientMergeDiscriminatorFieldEndPos);
					if ((item != null) && (item.trim().equalsIgnoreCase(patientMergeDiscriminatorValue)))
						type = 2;
				}
				object.setType (type);
				object.setMyReader (this);
			} catch(Throwable e) {
				System_Out_Display.addSaveError (e, "Impossible to read [" + pFileName +"]");
				return null;
			}
			// A single line that is neither an update nor a merge discards the whole file,
			// including the records already built from earlier lines.
			if (type == 0)
			{
				System_Out_Display.addSaveError ("File [" + pFileName + "]: neither UPDATE nor MERGE"); 
				return null;
			}
			try {						
				if (eventDateTime != null)
					object.setEventDateTime(eventDateTime);
				// The column pair is chosen by type: 1 takes the patientUpdate positions and 2
				// takes the patientMerge positions.
				item = line.substring (object.getType() == 1 ? patientUpdateOldPatientIDStartPos : patientMergeOldPatientIDStartPos, object.getType() == 1 ? patientUpdateOldPatientIDEndPos : patientMergeOldPatientIDEndPos);
				if (item == null) {
					System_Out_Display.addSaveError ("Error reading the oldPatientID from [" + pFileName+"], line "+ i); 
					return null;
				}
				object.setOldPatientID (item.trim ());
				item = line.substring (object.getType() == 1 ? patientUpdateNewPatientIDStartPos : patientMergeNewPatientIDStartPos, object.getType() == 1 ? patientUpdateNewPatientIDEndPos : patientMergeNewPatientIDEndPos);
				if (item == null) {
					System_Out_Display.addSaveError ("Error reading the newPatientID from [" + pFileName+"], line "+ i); 
					return null;
				}
				object.setNewPatientID (item.trim ());
				// Name, birth date and sex are read from the update columns, and for merges only
				// when the line is long enough. substring never returns null, so the type == 1 error
				// branches are never taken. A short update line throws instead and is handled by the
				// catch below.
				item = (object.getType() == 1 || line.length() >= patientUpdateNewPatientNameEndPos) ? line.substring (patientUpdateNewPatientNameStartPos, patientUpdateNewPatientNameEndPos) : null;
				if (item != null)
					object.setNewPatientName (StringUtilities.removeMultipleSpaces(item.trim ()));
				else if (object.getType() == 1) {
					System_Out_Display.addSaveError ("Error reading the newPatientName from [" + pFileName+"], line "+ i); 
					return null;
				}
				item = (object.getType() == 1 || line.length() >= patientUpdateNewPatientBirthDateEndPos) ? line.substring (patientUpdateNewPatientBirthDateStartPos, patientUpdateNewPatientBirthDateEndPos) : null;
				if (item != null)
					object.setNewPatientBirthDate (item.trim (), BirthDateFormat);
				else if (object.getType() == 1) {
					System_Out_Display.addSaveError ("Error reading the newPatientBirthDate from [" + pFileName+"], line "+ i); 
					return null;
				}
				item = (object.getType() == 1 || line.length() >= patientUpdateNewPatientSexEndPos) ? line.substring (patientUpdateNewPatientSexStartPos, patientUpdateNewPatientSexEndPos) : null;
				if (item != null)
					object.setNewPatientSex (item.trim ());
				else if (object.getType() == 1) {
					System_Out_Display.addSaveError ("Error reading the event newPatientSex from [" + pFileName +"]"); 
					return null;
				}
				// Every record from the file carries the same file name as its object URL.
				object.setObjectURL (pFileName);
				newPatientObjects.addElement (object);
			} catch (Throwable e) {
				// Failures from this point drop only the current line. The loop goes on with the
				// next one, so the returned vector can hold fewer records than the file has lines.
				System_Out_Display.addSaveError (e, "Error in reading [" + pFileName +"], line "+ i);
			}
		}		
		// The result can be empty when the file has no lines or when every line failed in the
		// block above.
		return newPatientObjects;
	}
	
	
	@Override
	public void fillTableModel(DefaultTableModel model) {
		model.addRow (new String[] {"Input directory",inputDirectory});
		model.addRow (new String[] {"Move From directory",moveFromDirectory});
		model.addRow (new String[] {"File format",fileExtension});
		// Subtracting one turns the stored exclusive end back into the inclusive form used in the
		// configuration. Example: a stored end of 20 is shown as "10,19".
		model.addRow (new String[] {"PatientUpdate discriminator field (value)",patientUpdateDiscriminatorFieldStartPos+","+(patientUpdateDiscriminatorFieldEndPos-1)+" (\""+patientUpdateDiscriminatorValue+"\")"});
		model.addRow (new String[] {"PatientUpdate old patient ID",patientUpdateOldPatientIDStartPos+","+(patientUpdateOldPatientIDEndPos-1)});
		model.addRow (new String[] {"PatientUpdate new patient ID",patientUpdateNewPatientIDStartPos+","+(patientUpdateNewPatientIDEndPos-1)});
		model.addRow (new String[] {"PatientUpdate new Name",patientUpdateNewPatientNameStartPos+","+(patientUpdateNewPatientNameEndPos-1)});
		model.addRow (new String[] {"PatientUpdate new birth date (format)",patientUpdateNewPatientBirthDateStartPos+","+(patientUpdateNewPatientBirthDateEndPos-1)+" ("+BirthDateFormat+")"});
		model.addRow (new String[] {"PatientUpdate new sex",patientUpdateNewPatientSexStartPos+","+(patientUpdateNewPatientSexEndPos-1)});
		model.addRow (new String[] {"PatientMerge discriminator field (value)",patientMergeDiscriminatorFieldStartPos+","+(patientMergeDiscriminatorFieldEndPos-1)+" (\""+patientMergeDiscriminatorValue+"\")"});
		model.addRow (new String[] {"PatientMerge disappearing patient ID",patientMergeOldPatientIDStartPos+","+(patientMergeOldPatientIDEndPos-1)});
		model.addRow (new String[] {"PatientMerge new patient ID",patientMergeNewPatientIDStartPos+","+(patientMergeNewPatientIDEndPos-1)});
		// Shows the current size of the inherited objectURLs collection.
		model.addRow (new String[] {"In-memory DB size",""+objectURLs.size()});
	}
}
