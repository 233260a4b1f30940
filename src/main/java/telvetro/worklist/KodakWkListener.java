/*
 * Parses a text worklist file of "tag = value" lines, where each tag is a group,element pair such
 * as (0010,0010), into a single WkObject. Each line is split at '=', the tag is normalised, the
 * value has its accents removed, and a switch copies recognised values into the object. The start
 * date and time are collected separately and combined only after the whole file has been read. The
 * result is a one-element vector, or null when reading fails or nothing usable was found.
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

public class KodakWkListener extends WorklistReader
{
    @Override
    public Vector<WkObject> readWk(WorklistData data)
    {
        //create a wko and initialize a few fields
        WkObject wko = new WkObject(true);
        // Series ID and file name are set before parsing, so they are present even when no tag in
        // the file matches.
        wko.setSeriesID("1");
        wko.setFileName(data.getFileName());

        BufferedReader br = null;  
        try
        {       
            // The content comes from the inherited getReader, based on data.
            br = getReader(data);
            String readLine;
            String date = "";
            String time = "";
            while ((readLine = br.readLine()) != null)
            {
                // StringTokenizer skips empty tokens, so a line such as "(0010,0010)=" has one
                // token and is ignored, and only the first two tokens are used: "A=b=c" yields
                // value "b".
                StringTokenizer st = new StringTokenizer(readLine, "=");
                if (st.countTokens() > 1)
                {
                    // The tag is trimmed and upper-cased, so spaces around it do not prevent a
                    // match.
                    String line = st.nextToken().trim().toUpperCase();
                    //replace accents
                    String result = WorklistProvider.supressAccent(st.nextToken().trim());
                    switch (line)
                    {
                        // The command is matched exactly after accent removal; anything other than
                        // DELETE or UPDATE, for example "delete" or "ADD", becomes NEW.
                        case "(0000,0100)":
                            //command
                            switch (result)
                            {
                                case "DELETE":
                                    wko.setCommand(WkObject.DELETE);
                                    break;
                                case "UPDATE":
                                    wko.setCommand(WkObject.UPDATE);
                                    break;
                                default:
                                    wko.setCommand(WkObject.NEW);
                                    break;
                            }
                            break;
                        case "(0010,0010)":
                            //patient Name
                            wko.setPatientName(result);
                            break;
                        case "(0010,0020)":
                            //patient ID
                            wko.setPatientId(result);
                            break;
                        case "(0040,0007)":
                            //Study description
                            wko.setDescription(result);
                            break;
                        case "(0008,0050)":
                            //Accession Number
                            wko.setAccessionNumber(result);
                            break;
                        case "(0040,0001)":
                            //ExamStation
                            wko.setExamStationAET(result);
                            break;
                        // Only the first 8 characters are kept; a shorter value leaves date empty.
                        case "(0040,0002)":
                            //Scheduled Procedure Step Start Date
                            if (result.length() >= 8)
                                date = result.substring(0, 8);
                            break;
                        // Only the first 4 characters are kept, so "143015" becomes "1430"; a
                        // shorter value leaves time empty.
                        case "(0040,0003)":
                            //Scheduled Procedure Step Start Time
                            if (result.length() >= 4)
                                time = result.substring(0, 4);
                            break;
                        case "(0008,0060)":
                            //Modality
                            wko.setModality(result);
                            break;
                        case "(0010,0030)":
                            //patient birth date
                            wko.setPatientBirthdate(result);
                            break;
                        case "(0008,0090)":
                            //Referring Physician's Name
                            wko.addReferringPhysician(result);
                            break;
                        case "(0010,0040)":
                            //patient sex
                            wko.setPatientSex(result);
                            break;
                        // Any value sets VIP status; its content is not examined.
                        case "(0040,3001)":
                            //VIP status
                            wko.setVipStatus(true);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Combining after the loop makes the order of the date and time lines irrelevant: an
            // 8-character date plus "1430" gives 12 characters, a missing part gives a shorter
            // string, and both missing gives "".
            wko.setStudyDateAndTime(date + time);
            br.close();
        }
        catch (Exception e)
        {
            // Any read error discards everything parsed so far and makes the whole file yield
            // null; an error while closing is ignored.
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
