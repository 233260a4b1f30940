/*
 * Sorts the DICOM files found under a configured input directory into three output directories,
 * according to whether a key read from each header matches a row of the MMel table. The
 * constructor reads the four directories, creating any that are missing, and picks the key from
 * the field_to_check attribute. perform lists the input tree and loads each header through
 * loadDicomFileAndGetDicomHeader. It then queries the database, moves the file, and collects a CSV
 * line for each unmatched file, written at the end as a timestamped log under localSysInfoPath.
 * getTableModel exposes the configured directories for display.
 */
package lorratec.entity.tms.dailyactions;

import java.io.File;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.db.util_2;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.DateUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

/**
 * Daily action in charge of checking if a dicom file is already
 * in the PACS or not.
 */
public class CheckDicomFileInPacsDailyAction extends DailyAction {

	/**
	 * Set once by the constructor and never null afterwards; perform moves every listed file into
	 * exactly one of the three output directories.
	 */
	private File directoryIn = null;
	private File directoryOutNotFound = null;
	private File directoryOutFoundInPacs = null;
	private File directoryOutError = null;
	
	/**
	 * True matches the StudyInstanceUID tag against the studyIUID column; false matches the
	 * AccessionNumber tag against examIndex.
	 */
	private boolean checkStudyIUID = true;
	
   
public CheckDicomFileInPacsDailyAction(XmlUtilities xml) {
		super(xml);
        try {
        	Node actionNode = findActionNode(xml);
        					
			// A missing or blank attribute is rejected before the directory is touched.
			String directoryInS = ((Element)actionNode).getAttribute("directory_in");
			if (directoryInS == null || directoryInS.isEmpty()) {
				throw new IllegalArgumentException("CheckDicomFileInPacsDailyAction action must have a 'directory_in' variable defined");
			}
			directoryIn = new File(directoryInS);
			// A missing directory is created with its parents; only a failed creation aborts
			// construction.
			if (!directoryIn.exists() && !directoryIn.mkdirs()) {
				throw new IllegalArgumentException("CheckDicomFileInPacsDailyAction action must have a 'directory_in' variable correctly defined (["+directoryIn+"] is wrong)");
			}
			
			String directoryOutNotFoundS = ((Element)actionNode).getAttribute("directory_out_not_found");
			if (directoryOutNotFoundS == null || directoryOutNotFoundS.isEmpty()) {
				throw new IllegalArgumentException("CheckDicomFileInPacsDailyAction action must have a 'directory_out_not_found' variable defined");
			}
			directoryOutNotFound = new File(directoryOutNotFoundS);
			if (!directoryOutNotFound.exists() && !directoryOutNotFound.mkdirs()) {
				throw new IllegalArgumentException("CheckDicomFileInPacsDailyAction action must have a 'directory_out_not_found' variable correctly defined (["+directoryOutNotFound+"] is wrong)");
			}
			
			String directoryOutFoundS = ((Element)actionNode).getAttribute("directory_out_found_in_pacs");
			if (directoryOutFoundS == null || directoryOutFoundS.isEmpty()) {
				throw new IllegalArgumentException("CheckDicomFileInPacsDailyAction action must have a 'directory_out_found_in_pacs' variable defined");
			}
			directoryOutFoundInPacs = new File(directoryOutFoundS);
			if (!directoryOutFoundInPacs.exists() && !directoryOutFoundInPacs.mkdirs()) {
				throw new IllegalArgumentException("CheckDicomFileInPacsDailyAction action must have a 'directory_out_found_in_pacs' variable correctly defined (["+directoryOutFoundInPacs+"] is wrong)");
			}
			
			String directoryOutErrorS = ((Element)actionNode).getAttribute("directory_out_error");
			if (directoryOutErrorS == null || directoryOutErrorS.isEmpty()) {
				throw new IllegalArgumentException("CheckDicomFileInPacsDailyAction action must have a 'directory_out_error' variable defined");
			}
			directoryOutError = new File(directoryOutErrorS);
			if (!directoryOutError.exists() && !directoryOutError.mkdirs()) {
				throw new IllegalArgumentException("CheckDicomFileInPacsDailyAction action must have a 'directory_out_error' variable correctly defined (["+directoryOutError+"] is wrong)");
			}
			
			
			String fieldToCheckS = ((Element)actionNode).getAttribute("field_to_check");
			if (fieldToCheckS == null || fieldToCheckS.isEmpty()) {
				throw new IllegalArgumentException("CheckDicomFileInPacsDailyAction action must have a 'fieldToCheckS' variable defined");
			}
			// Only the exact lower-case value "accessionnumber" switches the key; any other
			// non-blank value keeps the study UID check.
			if ("accessionnumber".equals(fieldToCheckS)) {
				checkStudyIUID = false;
			}
			

        } catch (IllegalArgumentException iae) {
        	throw iae;			
		} catch (XmlUtilities.XMLParsingException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	/*-------------------------------------------------------*/
	/* Methods 												 */
	/*-------------------------------------------------------*/
	
	@Override
	public TableModel getTableModel() {
		
		// The superclass model is cast to DefaultTableModel, and the four directory rows are
		// appended after whatever rows it already holds.
		DefaultTableModel model = (DefaultTableModel) super.getTableModel();
		
		model.addRow(new String[] { "DICOM input directory" 				, "" + directoryIn });
		model.addRow(new String[] { "DICOM output directory if found in PACS" 			, "" + directoryOutFoundInPacs });
		model.addRow(new String[] { "DICOM output directory if NOT found in PACS" 			, "" + directoryOutNotFound });
		model.addRow(new String[] { "Output directory for incorrect input files" 			, "" + directoryOutError });
		
		return model;
	}
	
	
	@Override
	protected boolean perform() throws Exception {

		List<File> listOfFiles = null;
		List<String> listOfNotFoundDescription = new ArrayList<String>();
		// The first entry is the CSV header, so the list holds more than one entry only when some
		// file was not found in the PACS; the report test below relies on this.
		listOfNotFoundDescription.add("STATUS,PATIENT NAME,PATIENT ID,EXAM INDEX,STUDY IUID,EXAM DATE");
		
		
		try {
			// A listing failure ends the run with false before any file is moved.
			listOfFiles = FileUtilities.listRecursive(directoryIn, null);
		} catch (Throwable t) {
			System_Out_Display.addSaveError("CheckDicomFileInPacsDailyAction.perform: impossible to read content of directory [" + directoryIn + "]: " + t);
			return false;
		}

		// An empty input tree takes the else branch and is logged as a read failure returning
		// false, just like a null listing.
		if ( listOfFiles!=null && !listOfFiles.isEmpty()) {
			
			System_Out_Display.addSaveMsg("CheckDicomFileInPacsDailyAction.perform: " + listOfFiles.size() + " files to check");
			
			
			// DICOM tags: StudyInstanceUID (0020,000D) or AccessionNumber (0008,0050)
			int dicomTlvDef = (checkStudyIUID) ? 0x0020000D : 0x00080050 ;
			// Label used only in log messages; the tag and column chosen alongside it always
			// follow the same flag.
			String fieldToCheckDefS = (checkStudyIUID) ? "StudyInstanceUID (0x20, 0xD)" : "AccessionNumber (0x08, 0x50)";				
			String dbFieldToCheck = (checkStudyIUID) ? "studyIUID" : "examIndex";				
			
			for (File file : listOfFiles) {
				
				// For each file, we check header ==> does it contain study IUID field?	
				// If yes, does it exist in PACS?
				// If yes ==> move to directoryOutFoundInPacs
				// If no ==> move to directoryOutNotFound
				// If no Study IUID field ==> move to directoryOutError

				
				dicomHeader header = loadDicomFileAndGetDicomHeader(file);
				// The destination keeps only the file name, so files found in subdirectories of
				// directory_in land flat in the output directory.
				if (header==null) {
					// Problem loading this file
					System_Out_Display.addSaveError("CheckDicomFileInPacsDailyAction.perform: Impossible to load dicomHeader of ["+file+"]");
					FileUtilities.moveFile(file, new File(directoryOutError, file.getName()));
					continue;
				} 
				
				
				// check Study IUID header presence
				dicomTLV tlv = header.getTLV(dicomTlvDef);
				
				// A missing tag, a null value and an empty string value are all treated alike and
				// send the file to the error directory.
				if (tlv==null || tlv.getValue()==null || tlv.getValueAsString().isEmpty()) {
					System_Out_Display.addSaveError("CheckDicomFileInPacsDailyAction.perform: No "+fieldToCheckDefS+" field in [" + file + "]. Impossible to check it.");
					FileUtilities.moveFile(file, new File(directoryOutError, file.getName()));

				} else {
					
					// Check if it's in PACS or not
					ResultSet rs = DailyActionManager.getLorratecSQL().executeQuery("SELECT count(*) FROM MMel WHERE "+dbFieldToCheck+"="+util_2.Quote(tlv.getValueAsString())+";");
					if (rs.next() && rs.getInt(1) > 0) {
						// It exists already in PACS
						// dest file
						FileUtilities.moveFile(file, new File(directoryOutFoundInPacs, file.getName()));
					} else {
						// It DOESN'T exist in PACS
						// dest file
						FileUtilities.moveFile(file, new File(directoryOutNotFound, file.getName()));

						// add to error report file: patient name, patient ID, accession number, study IUID, study date
						listOfNotFoundDescription.add(new StringBuilder("NOT FOUND IN PACS").append(",")
								.append(header.getTLV(0x00100010).getValueAsString()).append(",")
								.append(header.getTLV(0x00100020).getValueAsString()).append(",")
								.append(header.getTLV(0x00080050).getValueAsString()).append(",")
								.append(header.getTLV(0x0020000D).getValueAsString()).append(",")
								.append(header.getTLV(0x00080020).getValueAsString()).toString());
					}
				}

			}	// for files

			
			// Written only when at least one file was not found; the timestamp in the name gives
			// each run its own report, and each entry ends with a newline.
			if (listOfNotFoundDescription.size() > 1) {
				// Create report file
				String date = DateUtilities.dateTimeToFileNameDateTimeFormat(new Date());
				File f = new File(thisLorratecApplication.getProperties("localSysInfoPath"),"checkDicomFilesInPacs_errors_"+ date + ".log");
				FileWriter fw = new FileWriter(f);
				for (String line : listOfNotFoundDescription) {
		            fw.write(line+"\n");
				}
				fw.close();
			}

			// The run counts as successful once the loop ends, even if some files went to the
			// error directory.
			return true;
			
		} else {
			System_Out_Display.addSaveError("CheckDicomFileInPacsDailyAction.perform: impossible to read content of directory [" + directoryIn + "]");
			return false;
		}
	}
	
	/**
	 * Returns the parsed header, or null when the dicomFileManager constructor throws or the
	 * manager reports itself invalid. Both cases are logged, and perform then moves the file to
	 * directoryOutError.
	 */
	private dicomHeader loadDicomFileAndGetDicomHeader(File fileToRetrieve) {
		dicomFileManager dfm=null;
		try {
			dfm = new dicomFileManager(fileToRetrieve.getPath());
		} catch (Exception e) {
			System_Out_Display.addSaveError(e, "CheckDicomFileInPacsDailyAction.loadDicomFileAndGetDicomHeader: dicomFileManager is null or invalid for file ["+fileToRetrieve+"]");
			return null;
		}
		
		if (dfm == null || !dfm.isValid()) {
			System_Out_Display.addSaveError("CheckDicomFileInPacsDailyAction.loadDicomFileAndGetDicomHeader: dicomFileManager is null or invalid for file ["+fileToRetrieve+"]");
			return null;
		} 
		
		return dfm.getDicomHeader();
		
	}

}
