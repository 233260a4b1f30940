/*
 * Parses a fixed-column worklist file into a single WkObject. In each line the first 14 characters
 * hold the tag followed by space-separated text, and the value starts at index 15. Recognised tags
 * are copied into the object with their accents removed. Unlike the "tag = value" format, there is
 * no command field and the start date-time is stored as written. The result is a one-element
 * vector, or null on a read error or when nothing usable was found.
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

public class Radio3000WkListener extends WorklistReader
{
    @Override
    public Vector<WkObject> readWk(WorklistData data) 
    {       
        //create a wko and initialize a few fields
        WkObject wko = new WkObject(true);
        wko.setSeriesID("1");
        wko.setFileName(data.getFileName());
        
        BufferedReader br = null;
        try
        {
            br = getReader(data);

            String originalLine = null;
            String firstPart = null;
            String secondPart = null;

            while ((originalLine = br.readLine()) != null) 
            {
                // Lines under 15 characters get empty parts and are skipped. Index 14 is the
                // separator: "(0010,0010) PN value" gives firstPart "(0010,0010) PN" and
                // secondPart "value".
                if (originalLine.length() < 15)
                {
                    firstPart = "";
                    secondPart = "";
                }
                else
                {
                    firstPart = originalLine.substring(0, 14);
                    secondPart = originalLine.substring(15);
                }
                
                StringTokenizer st = new StringTokenizer(firstPart, " ");
                // At least two space-separated tokens are required within the first 14 characters,
                // so a line holding only the tag there is ignored even when a value follows.
                if (st.countTokens() > 1)
                {
                    String line = st.nextToken().trim().toUpperCase();
                    // The rest of the line is the value, with inner spaces kept.
                    String result = WorklistProvider.supressAccent(secondPart.trim()); 

                    if (line.compareTo("(0010,0010)") == 0)
                    {//patient Name
                        wko.setPatientName(result);
                    }
                    else if (line.compareTo("(0010,0020)") == 0)
                    {//patient ID
                        wko.setPatientId(result);
                    }                       
                    else if (line.compareTo("(0040,0007)") == 0)
                    {//Study description
                        wko.setDescription(result);
                    }                       
                    else if (line.compareTo("(0008,0050)") == 0)
                    {//Accession Number
                        wko.setAccessionNumber(result);
                    }                       
                    else if (line.compareTo("(0040,0002)") == 0)
                    {//Procedure step start date and time
                        // The whole value is passed as the combined date and time, with no
                        // truncation.
                        wko.setStudyDateAndTime(result);
                    } 
                    else if (line.compareTo("(0008,0060)") == 0)
                    {//Modality
                        wko.setModality(result);
                    } 
                    else if (line.compareTo("(0010,0030)") == 0)
                    {//patient birth date
                        wko.setPatientBirthdate(result);
                    }                   
                    else if (line.compareTo("(0008,0090)") == 0)
                    {//Referring Physician's Name
                        wko.addReferringPhysician(result);
                    }  
                    else if (line.compareTo("(0010,0040)") == 0)
                    {//patient sex
                        wko.setPatientSex(result);
                    }
                    else if (line.equals("(0040,3001)"))
                    {//VIP status
                        // Any value sets VIP status; its content is not examined.
                        wko.setVipStatus(true);
                    }
                }
            }
            br.close();
        }
        catch (Exception e)
        {
            // Any read error discards the partial result and returns null; an error while closing
            // is ignored.
            System_Out_Display.addSaveError(e, "KodakWkL.readFrom " + e.getMessage());
            try { br.close(); } catch (Exception t) {};  
            return null;
        }
        // An object with no content produces null rather than an empty vector.
        if (!wko.isEmpty())
        {
            //return singleton vector
            Vector<WkObject> results = new Vector<>();
            results.addElement(wko);
            return results;
        }
        return null;
    }

}
