/*
 * Builds a single WkObject from a key=value text message. Each line is split on =, the key is
 * trimmed and uppercased, and known keys fill patient and exam fields while any other key is
 * ignored. The object always gets series ID 1 and the message's file name. A read error is
 * recorded through System_Out_Display and null is returned instead of a list.
 */
package telvetro.worklist;

import java.io.BufferedReader;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.util.System_Out_Display;
import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistData;
import lorratec.worklist.WorklistReader;

public class basicWkListener extends WorklistReader
{

    @Override
    public Vector<WkObject> readWk(WorklistData data)
    {

        WkObject wko = new WkObject(true);
        wko.setSeriesID("1");
        wko.setFileName(data.getFileName());

        BufferedReader br = null;
        try
        {
            br = getReader(data);

            String readLine = null;
            while ((readLine = br.readLine()) != null)
            {
                StringTokenizer st = new StringTokenizer(readLine, "=");
                // A blank line has no token and is skipped.
                if (!st.hasMoreTokens())
                {
                    continue;
                }
                // StringTokenizer skips leading and repeated =, so ==NAME=x still gives key NAME;
                // uppercasing lets patient_name=Doe match as well.
                String line = st.nextToken().trim().toUpperCase();
                // A key with an empty value has no second token and is skipped.
                if (!st.hasMoreTokens())
                {
                    continue;
                }
                if (line.compareTo("PATIENT_NAME") == 0)
                {
                    // The value is the second token only and is not trimmed, so text after a
                    // further = is dropped; a later line with the same key overwrites the earlier
                    // value.
                    wko.setPatientName(st.nextToken());
                }
                else if (line.compareTo("PATIENT_ID") == 0)
                {
                    wko.setPatientId(st.nextToken());
                }
                else if (line.compareTo("OTHER_PATIENT_ID") == 0)
                {
                    wko.setOtherPatientId(st.nextToken());
                }
                else if (line.compareTo("EXAM_ID") == 0)
                {
                    wko.setAccessionNumber(st.nextToken());
                }
                else if (line.compareTo("EXAM_DATE") == 0)
                {
                    wko.setStudyDateAndTime(st.nextToken());
                }
                else if (line.compareTo("MODALITY") == 0)
                {
                    wko.setModality(st.nextToken());
                }
                else if (line.compareTo("PATIENT_BIRTHDATE") == 0)
                {
                    wko.setPatientBirthdate(st.nextToken());
                }
                else if (line.compareTo("REFERRING_PHYSICIAN") == 0)
                {
                    wko.addReferringPhysician(st.nextToken());
                }
                else if (line.compareTo("SEX") == 0)
                {
                    wko.setPatientSex(st.nextToken());
                }
            }
            br.close();
        }
        catch (Exception e)
        {
            System_Out_Display.addSaveError(e, "basicWkL.readFrom " + e.getMessage());
            try
            {
                // When getReader itself failed, br is still null and the exception from this close
                // is swallowed below.
                br.close();
            }
            catch (Exception e1)
            {

            }
            // Null, not an empty vector, marks the failure for the caller.
            return null;
        }
        Vector<WkObject> results = new Vector<WkObject>();
        results.addElement(wko);
        return results;
    }
}
