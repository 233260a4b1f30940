/*
 * Turns one HL7 v2 message file into at most one patient update or merge record, using a message
 * handler to parse the file, test the message type and build the record. The record is then
 * stamped with the file's last-modified time, this reader and the file path. Configuration covers
 * only the input directory, the optional move-from directory and the file extension.
 */
package telvetro.patientModifications;

import ca.uhn.hl7v2.model.Message;

import java.io.File;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Element;

import lorratec.patientModifications.AbstractFilePatientModificationsReader;
import lorratec.patientModifications.PatientModifObject;
import lorratec.util.FileUtilities;
import lorratec.util.XmlUtilities;
import lorratec.util.XmlUtilities.XMLParsingException;

import telvetro.patientModifications.ihe.Hl7PatientModificationMessageHandler;

public class HL7PatientModificationsReader extends AbstractFilePatientModificationsReader {

	public HL7PatientModificationsReader() {
		super();
	}
	
	@Override
	public Vector readFile(String pFileName) {
		// The vector is never null. It stays empty when the message cannot be read, is not an
		// update or merge, or yields no object.
		Vector<PatientModifObject> result = new Vector<PatientModifObject>();
		File file = new File(pFileName);
		Hl7PatientModificationMessageHandler handler = new Hl7PatientModificationMessageHandler();
		Message hapiMsg = handler.readMessage(file);
		if ((hapiMsg != null) && (handler.isUpdateMergeMessage(hapiMsg)))
		{
			PatientModifObject object = handler.buildPatientModificationObject(hapiMsg);
			if (object != null)
			{
				// java.io.File.lastModified returns 0 for a missing file, which would give an
				// event time at the epoch.
				Calendar eventDate = Calendar.getInstance();
				eventDate.setTimeInMillis(file.lastModified());
				object.setEventDateTime(eventDate);
				object.setMyReader(this);
				object.setObjectURL(file.getPath());
				result.add(object);
			}
		}
		return result;
	}

	@Override
	public void fillTableModel(DefaultTableModel model) {
		model.addRow (new String[] {"Input directory",inputDirectory});
		model.addRow (new String[] {"Move From directory",moveFromDirectory});
		model.addRow (new String[] {"File extension",fileExtension});
	}

	@Override
	public void initialise (XmlUtilities inXml, Element node) {
		// These are the same directory and extension rules as the fixed-column reader, and any
		// configuration error is rethrown as an IllegalArgumentException.
		try {
			//input_directory
			inputDirectory = readStringFromNode (inXml, node, "input_directory", true);
			inputDirectory = FileUtilities.checkFile(inputDirectory, true);
			if (inputDirectory == null)
				throw new XMLParsingException("Input Directory impossible to create");
			
			//move_from_directory
			moveFromDirectory = readStringFromNode (inXml, node, "move_from_directory", false);
			if (moveFromDirectory != null && !moveFromDirectory.isEmpty()) {
				moveFromDirectory = FileUtilities.checkFile(moveFromDirectory, true);
				if (moveFromDirectory == null)
					throw new XMLParsingException("Move From Directory impossible to create");
			}
			
			//file_extension
			fileExtension = readStringFromNode (inXml, node, "file_extension", true);
		}catch (XMLParsingException e) { throw new IllegalArgumentException(e.getMessage()); }
	}

}
