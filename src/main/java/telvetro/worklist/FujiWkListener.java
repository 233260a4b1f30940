/*
 * Turns one Fuji worklist file into a single worklist object. Each line with at least three
 * comma-separated tokens is keyed by its first two tokens, trimmed, upper-cased and wrapped as
 * "(group,element)". The third token, with accents removed, is stored in the matching field. Lines
 * with fewer tokens or an unknown key are ignored.
 */
package telvetro.worklist;

import java.io.BufferedReader;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.util.System_Out_Display;
import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistData;
import lorratec.worklist.WorklistProvider;
import lorratec.worklist.WorklistReader;

/**
 * Reads a Fuji worklist file whose lines are "group,element,value".
 * 
 * (0008,0060) MODALITY
 * (0010,0010) PATIENT NAME
 * (0010,1001) OTHER PATIENT NAME (appended to the patient name)
 * (0010,0020) PATIENT ID
 * (0010,0030) PATIENT BIRTH DATE
 * (0010,0040) PATIENT SEX
 * (0040,0007) STUDY DESCRIPTION
 * (0040,3001) VIP STATUS
 * (0040,0002) DATE (YYYY?MM?DD)
 * (0008,0090) REFERRING PHYSICIAN NAME
 * (0019,4000) ACCESSION NUMBER
 */
public class FujiWkListener extends WorklistReader
{
	@Override
	public Vector<WkObject> readWk(WorklistData data)
	{
		// One object is built per file, with series ID "1". Fields absent from the file keep
		// whatever the WkObject constructor sets.
		WkObject wko = new WkObject(true);
		wko.setSeriesID("1");
	    wko.setFileName(data.getFileName());
	    BufferedReader br=null;
		try 
		{			
			// First open the file and read the fields
			br = getReader(data);
			String readLine=null;
			while ((readLine=br.readLine())!=null) {
				StringTokenizer st = new StringTokenizer(readLine,",");
				if (st.countTokens()>2) {
				    String line = "("+st.nextToken().trim().toUpperCase()+","+st.nextToken().trim().toUpperCase()+")";
				    // Only the third token is taken, so a value that itself contains a comma is
				    // cut at that comma.
				    String result = WorklistProvider.supressAccent(st.nextToken().trim());
				    if (line.compareTo("(0010,0010)")==0) {
				    	wko.setPatientName(result);
				    }
				    else if (line.compareTo("(0010,1001)")==0) {
				    	// Appends to the name seen so far, after a space. A later (0010,0010) line
				    	// replaces the whole name again.
				    	wko.setPatientName(wko.getPatientName()+" "+result);
				    }
				    else if (line.compareTo("(0010,0020)")==0) {
				    	wko.setPatientId(result);					
				    }
				    else if (line.compareTo("(0040,0007)")==0) {
				    	wko.setDescription(result);					
				    }
				    else if (line.compareTo("(0019,4000)")==0) {
				    	wko.setAccessionNumber(result);					
				    }		   
				    else if (line.compareTo("(0040,0002)")==0) {
				    	// Expects at least ten characters with single separators at positions 4
				    	// and 7, so YYYY?MM?DD becomes YYYYMMDD. A shorter value throws into the
				    	// handler below.
				    	String temp = result.substring(0,4);
				    	temp+=result.substring(5,7);
				    	temp+=result.substring(8,10);	
				    	wko.setStudyDateAndTime(temp);
				    }
				    else if (line.compareTo("(0008,0060)")==0) {
				    	wko.setModality(result);
				    }
				    else if (line.compareTo("(0010,0030)")==0) {
						wko.setPatientBirthdate(result);				    	
				    }
				    else if (line.compareTo("(0008,0090)")==0) {
						wko.addReferringPhysician(result);				    	
				    }
				    else if (line.compareTo("(0010,0040)")==0) {
						wko.setPatientSex(result);				    	
				    }
				    else if (line.equals("(0040,3001)")) {
				    	// The tag's presence alone marks the patient as VIP; its value is not
				    	// read.
				    	wko.setVipStatus(true);
				    }
				}
			}
			br.close();
		}
		catch(Exception e) {
			// Any read or parse failure discards the partial object and returns null. The close is
			// attempted again, and a failure there is ignored.
			System_Out_Display.addSaveError(e,"KodakWkL.readFrom "+e.getMessage());
			try  {br.close();} catch(Exception ex) {}
			return null;
		}	
		Vector<WkObject> results = new Vector<WkObject>();
		results.addElement(wko);
		return results;
	}
}
