/*
 * Reads one report-status update from a key=value text file and returns it as a one-element Vector
 * holding an UpdateReportStatusInfo tagged with the admin user. initialise reads the input
 * directory, an optional move-from directory and the file extension from an XML node.
 * fillTableModel shows those settings together with the size of objectURLs. These fields are
 * inherited and are only assigned here in initialise.
 */
package telvetro.patientModifications;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Element;

import lorratec.db.ReportDoctor;
import lorratec.db.UserIdentification;
import lorratec.db.util_2;
import lorratec.generic.SearchModelProperties;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.patientModifications.AbstractFilePatientModificationsReader;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

public class UpdateReportStatusReader extends AbstractFilePatientModificationsReader {

	@Override
	public java.util.Vector readFile(java.lang.String fileName) {
		BufferedReader bufr = null;
		String line = null;
		int i;
		Vector file = new Vector();

		// Every object built by this reader is attributed to the admin user, whatever the file
		// contains.
		UpdateReportStatusInfo object = new UpdateReportStatusInfo();
		object.setUserIdentification(UserIdentification.getAdminUserIdentification());
		
		Vector result = new Vector();
		
		try {
			bufr = new BufferedReader(new FileReader(fileName));
			// All lines are read into memory first and parsed afterwards, so the file is closed
			// before parsing starts.
			while (bufr.ready()) {
				file.addElement(bufr.readLine());
			}
			bufr.close();
			bufr = null;

			for (int lineIndex = 0; (lineIndex < file.size()); lineIndex++) {
				line = (String)file.elementAt(lineIndex);
				// Search for "="
				i = line.indexOf("=");

				String variable = null;
				String value = null;
				// The line is split at the first "=", so "comment=a=b" gives the value "a=b". A
				// line without "=" leaves variable null, matches no key and is ignored. When a key
				// appears twice, the later line wins.
				if (i >= 0) {
					variable = line.substring(0, i).trim().toLowerCase();
					value = line.substring(i + 1).trim();
				}
				if("patientname".equals(variable)) {
					object.setPatientName(value);
				} else if("patientid".equals(variable)) {
					object.setPatientId(value);
				} else if("examindex".equals(variable)) {
					object.setExamIndex(value);
				} else if("acqdate".equals(variable)) {
					object.setAcqDate(util_2.getCalendarFromString(value, 0));
				} else if("studyinstanceuid".equals(variable)) {
					object.setStudyInstanceUid(value);
				} else if("status".equals(variable)) {
					object.setStatus(SearchModelProperties.getReportStatusFromParameter(value));
				} else if("comment".equals(variable)) {
					object.setComment(value);
				} else if("doctorname".equals(variable)) {
					object.setDoctor(new ReportDoctor(value));
				} else if("reportdate".equals(variable)) {
					object.setReportDate(util_2.getCalendarFromString(value, 0));
				}
			}

		} catch (Throwable e) {
			System_Out_Display.addSaveError(e, "Impossible to open [" + fileName+ "]");
			return null; 
		}
		// The source file name becomes the object's URL.
		object.setObjectURL(fileName);
		
		result.addElement(object);
		return result;
	}

	@Override
	public void fillTableModel(DefaultTableModel model) {
		model.addRow(new String[] {"Input directory", inputDirectory});
		model.addRow(new String[] {"Move From directory", moveFromDirectory});
		model.addRow(new String[] {"File format", fileExtension});
		model.addRow(new String[] {"In-memory DB size", ""+ objectURLs.size()});
	}

	@Override
	public void initialise(XmlUtilities xml, Element node) {
		try {
			// input_directory is required and must pass FileUtilities.checkFile; a null result is
			// reported as a parsing error.
			inputDirectory = readStringFromNode(xml, node, "input_directory", true);

			inputDirectory = FileUtilities.checkFile(inputDirectory, true);
			if (inputDirectory == null) {
				throw new XmlUtilities.XMLParsingException("Input Directory impossible to create");
			}
			
			moveFromDirectory = readStringFromNode(xml, node, "move_from_directory", false);
			// The move-from directory is optional and only checked when a non-empty value was
			// given.
			if (moveFromDirectory != null && !moveFromDirectory.isEmpty()) {
				moveFromDirectory = FileUtilities.checkFile(moveFromDirectory, true);
				if (moveFromDirectory == null) {
					throw new XmlUtilities.XMLParsingException("Move From Directory impossible to create");
				}
			}
			fileExtension = readStringFromNode(xml, node, "file_extension", true);

		} catch (XmlUtilities.XMLParsingException e) {
			// Parsing errors are rethrown as IllegalArgumentException, keeping only the message.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

}
