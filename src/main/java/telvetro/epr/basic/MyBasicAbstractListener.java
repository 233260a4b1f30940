/*
 * Writes one small text notification file for each exam element of a document into a configured
 * export directory. handleParameters must run first with a non-empty ExportPath; until then handle
 * writes nothing and returns false. handle reads the patient and exam data from each ElMM element
 * and puts placeholders in place of missing values. It then picks a fresh file name from the
 * document id with findAName, and writeInformation writes the key = value lines.
 */
package telvetro.epr.basic;

import java.io.File;
import java.io.RandomAccessFile;

import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.om.dm;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;

public class MyBasicAbstractListener {
	
	protected String exportPath = null;
	/**
	 * Reads the export path from the properties
	 * @param propP
	 * @return true
	 */
	public   boolean    handleParameters(LorratecProperties propP) {
		// A missing or empty ExportPath leaves any earlier value in place.
		String property = propP.getProperty("ExportPath");
		if (property!= null && !property.isEmpty() )
			exportPath =property;
		return true;
	}
	


	protected final boolean handle(dm theDocument, String command)
	{
		if (theDocument == null) return false;
		if (exportPath == null) return false;
		basicElHeader bel = null;
		
		// Elements that are not ElMM are skipped. A document with several ElMM elements yields
		// several files, each with its own counter suffix. The result of writeInformation is not
		// checked, so true comes back even when a write fails or no file is written.
		for (Object objectbel : theDocument.getElementsVector()) {
			bel  = (basicElHeader) objectbel;
			if (bel instanceof ElMM) 
			{
				ElMM em = (ElMM) bel;
				Patient p =em.getPatient();
				String patientName=null;
				String patientID = null;
				
				// A missing patient, name or identifier becomes "Unknown" or "00000" in the file.
				if (p != null) {
					
					if (p.getName() != null) patientName = p.getName();
					else patientName="Unknown";
					if (p.getPrimaryIdentifierValue() != null ) patientID = p.getPrimaryIdentifierValue();
					else patientID = "00000";
					
				}
				else {
					patientID="00000";
					 patientName="Unknown";
				}

				String examID = null;
				if ( em.getExamIndex()!=null ) examID = em.getExamIndex();
				else examID="00000";
				
				String nameOfTheFile = findAName(exportPath, theDocument.getId());
				writeInformation(nameOfTheFile, theDocument, patientName, patientID, examID, command);
		}
		
		
			
		}
		
		return true;
	}
	
	
	public String findAName(String export, String orig){
		
		// The counter makes names unique: if export/ID.0.lorratec exists, ID.1.lorratec is tried
		// next, and so on. Checking and creating the file are separate steps, so two writers can
		// still pick the same name.
		String nameOfTheFile = export+ File.separator+ orig;
		int counter = 0;
		boolean exit = false;
		String current = null;
		File f = null;
		// Stops at the first counter whose file does not exist yet; the returned name includes the
		// export directory.
		while (!exit)
		{
			current = nameOfTheFile+"."+counter+".lorratec";
			f = new File(current);
			if (!f.exists())
			{
				exit=true;
			}
			else {
				counter++;
			}
		}
		return current;
}	
	
	public boolean writeInformation(final String nameOfTheFile, dm doc, String patientName, String patientID, String examID, String command)
	{
		try {
    	      RandomAccessFile dos = new SentinelRandomAccessFile(nameOfTheFile,"rw");
			  // writeBytes writes one byte per character, its low eight bits.
			  dos.writeBytes("command = "+command+" \n");
			  dos.writeBytes("identifier = "+doc.getId()+"\n");
			  dos.writeBytes("patientName = "+patientName+"\n");
			  dos.writeBytes("patientId = "+patientID+"\n");
			  dos.writeBytes("examId = "+examID+"\n");
			  dos.writeBytes("description = "+doc.getName()+"\n");
			  dos.close();
		}
		catch(Exception e){
			// Any I/O error is logged together with the command and reported as false.
			System_Out_Display.addSaveError("MyDelete/InsertListener.writeInofrmation: "+command+" : impossible to write the notification "+e.toString());
			return false;
		}
		return true;
	}

}
