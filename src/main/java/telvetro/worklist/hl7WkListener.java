/*
 * Turns a line-based HL7 order message into a list of worklist objects, one for each ORC segment.
 * readWk reads the file line by line and hands each line to readSegment, which picks the PID, ORC
 * or OBR parser by the segment name. Each parser walks the '|' fields in order with nextToken and
 * skipField and writes what it finds into the current WkObject. Segments before the first ORC
 * (such as PID) fill the first object. Each later ORC starts a new object from cloneThis() of the
 * previous one, so the patient data carries over.
 */
package telvetro.worklist;

import java.io.BufferedReader;
import java.util.StringTokenizer;
import java.util.Vector;

import lorratec.util.StringTokenizerHE;
import lorratec.util.System_Out_Display;
import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistData;
import lorratec.worklist.WorklistProvider;
import lorratec.worklist.WorklistReader;

public class hl7WkListener extends WorklistReader {

    /**
     * Returns every object built from the file, or null if anything throws while reading; a partly
     * built list is dropped in that case. For the lines PID, ORC, OBR, ORC, OBR it returns two
     * objects with series IDs "1" and "2", and both hold the PID data.
     */
    @Override
    public Vector<WkObject> readWk(WorklistData wkd) {
        Vector<WkObject> result = new Vector<>();
        // br stays null if getReader throws, which is why the close after a failure is wrapped in
        // its own try.
        BufferedReader br = null;
        int stepID = 1;
        try {
            br = getReader(wkd);
            WkObject wko = new WkObject(true);
            wko.setFileName(wkd.getFileName());
            wko.setSeriesID("" + stepID);
            String line = null;
            boolean newOneHasBegun = false, newOneThisTime = false;
            while ((line = br.readLine()) != null) {
                newOneThisTime = checkNewOneThisLine(line);
                // The first ORC only sets newOneHasBegun, so PID data read before it stays in
                // object 1 instead of producing an empty leading object.
                if (newOneThisTime & newOneHasBegun) {
                    result.addElement(wko);
                    stepID++;
                    wko = wko.cloneThis();
                    wko.setSeriesID("" + stepID);
                }
                // The ORC line is parsed after the flush, so its fields land in the new object and
                // not the one just stored.
                readSegment(wko,line);
                if (newOneThisTime) {
                    newOneHasBegun = true;
                }
            }
            // The last object is added after the loop, so a file with no ORC still returns a
            // single object.
            result.addElement(wko);
            br.close();
            return result;
        } catch (Throwable e) {
            System_Out_Display.addSaveError(e, "hl7.readWK " + e.getMessage());
        }
        // Only reached on failure; the close error is ignored and the method returns null.
        try {
            br.close();
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * The Exception catch below means a bad segment only loses the fields after the failing token;
     * the object and the rest of the file are still processed.
     */
    public void readSegment(WkObject wko,String line) {
        try {
            StringTokenizerHE sthe = new StringTokenizerHE(line, "|");
            String field = "";
            field = sthe.nextToken();
            // Each segment parser begins by consuming the segment name itself: PID and ORC check
            // it, OBR skips it.
            sthe.initResearch();
            if (field.compareTo("MSG") == 0) {
                readSegmentMSH(wko,sthe);
            } else if (field.compareTo("PID") == 0) {
                readSegmentPID(wko,sthe);
            } else if (field.compareTo("ORC") == 0) {
                readSegmentORC(wko,sthe);
            } else  if (field.compareTo("OBR") == 0) {
                readSegmentOBR(wko,sthe);
            }
        } catch (Exception e) {
            WORKLIST_LOGGER.error("Impossible to read this one... " +  e.getMessage(),e);
        }
    }

    public void readSegmentMSH(WkObject wko,StringTokenizerHE line) {
    }

    /**
     * Reads the patient ID, name, birth date, sex and birthplace; a first token other than "PID"
     * leaves the object untouched.
     */
    public void readSegmentPID(WkObject wko,StringTokenizerHE line) {
        String temp = line.nextToken();
        if (temp.compareTo("PID") != 0) {
            return;
        }
        // patient ID
        line.skipField(2);
        // Only the first '^' component of this field becomes the patient ID.
        temp = line.nextToken();
        StringTokenizer st = new StringTokenizer(temp, "^");
        wko.setPatientId(st.nextToken());
        // patient Name: keep at most the first five components
        line.skipField(1);
        // The delimiters are returned as tokens and kept, and the loop stops after the fifth '^'.
        // So "DOE^JOHN^A^^DR^X" gives "DOE^JOHN^A^^DR^", and accents are then removed.
        st = new StringTokenizer(line.nextToken(), "^", true);
        int nbChevrons = 0;
        String name = "";
        while ((nbChevrons < 5) && (st.hasMoreElements())) {
            String temp3 = st.nextToken();
            name = name + temp3;
            if (temp3.equals("^")) {
                nbChevrons++;
            }
        }
        wko.setPatientName(WorklistProvider.supressAccent(name));
        line.skipField(1);
        String birth = line.nextToken();
        // Only the first eight characters are kept, e.g. "19700101120000" becomes "19700101"; a
        // shorter value leaves the birth date unset.
        if ((birth != null) && (birth.length() >= 8)) {
            wko.setPatientBirthdate(birth.substring(0, 8));
        }
        wko.setPatientSex(line.nextToken());
        line.skipField(14);
        // Patient Birthplace
        String birthPlace = line.nextToken();
        // An empty birthplace field keeps whatever value the object already had.
        if ((birthPlace != null) && (!birthPlace.isEmpty())) {
            wko.setPatientBirthPlace(birthPlace);
        }
    }

    /**
     * Fills command, accession number, exam orientation, study date and referring physician from
     * an ORC segment.
     */
    public void readSegmentORC(WkObject wko,StringTokenizerHE line) {
        String temp = line.nextToken();
        if (temp.compareTo("ORC") != 0) {
            return;
        }
        // f1      Order control
        temp = line.nextToken().trim();
        // Any order control other than SC, CA or NW leaves the command as it was on the object.
        if (temp.compareTo("SC") == 0)
        wko.setCommand(WkObject.UPDATE);
        else if (temp.compareTo("CA") == 0)
        wko.setCommand(WkObject.DELETE);
        else if (temp.compareTo("NW") == 0)
        wko.setCommand(WkObject.NEW);
        // f2      Placer ORDER Number
        temp = line.nextToken();
        // An empty field yields no tokens, so the accession number is only set when the field has
        // text.
        StringTokenizer st2 = new StringTokenizer(temp, "^");
        if (st2.hasMoreElements()) {
            wko.setAccessionNumber(st2.nextToken());
        }
        // f3      Filler ORDER Number
        line.skipField(1);
        // f4      Placer Group Number
        wko.setExamOrientation(line.nextToken());
        // f5      Order Status
        // f6      Response Flag
        // f7      Quantity/Timing
        // f8      Parent
        // f9      Date/Time of transaction
        line.skipField(4);
        temp = line.nextToken();
        // on tronque les seconde  20060623062353
        if ((temp != null) && (temp.length() >= 8)) {
            // A value of 12 or more characters keeps yyyyMMddHHmm, e.g. "20060623062353" gives
            // "200606230623". A value of 8 to 11 characters keeps only the date. An OBR parsed
            // afterwards can replace this value with its f36.
            if (temp.length() < 12) {
                wko.setStudyDateAndTime(temp.substring(0, 8));
            } else {
                wko.setStudyDateAndTime(temp.substring(0, 12));
            }
        }
        // f10     Entered By
        // f11     Verified By
        line.skipField(2);
        temp = line.nextToken();
        // f12     Ordering Provider => referring physician
        StringTokenizer st = null;
        String temp2 = null;
        // Only the first component of the ordering provider is added as referring physician.
        if (temp != null) {
            st = new StringTokenizer(temp, "^");
            if (st.hasMoreElements()) {
                temp2 = st.nextToken();
                wko.addReferringPhysician(temp2);
            }
        }
    }

    /**
     * Fills accession number, exam code and description, station AET, referring physician,
     * modality and study date from an OBR segment. Later fields override what the ORC set.
     */
    public void readSegmentOBR(WkObject wko,StringTokenizerHE line) {
        // segment name and f1 Set ID - OBR
        line.skipField(2);
        // f2      Placer Order Number
        String temp = line.nextToken();
        StringTokenizer st = new StringTokenizer(temp, "^");
        if (st.hasMoreElements()) {
            wko.setAccessionNumber(st.nextToken());
        }
        // f3      Filler ORDER Number
        String temp2 = line.nextToken();
        // The filler number is read after the placer number, so a non-empty filler number wins; an
        // empty one leaves the placer value in place.
        StringTokenizer st2 = new StringTokenizer(temp2, "^");
        if (st2.hasMoreElements()) {
            wko.setAccessionNumber(st2.nextToken());
        }
        // f4      Universal Service Identifier
        temp = line.nextToken();
        st = new StringTokenizer(temp, "^");
        // Requires a code and a text component. The code is left-padded to five digits and
        // appended to the orientation from ORC f4, e.g. "42^CHEST" appends "00042" and sets the
        // description to "CHEST".
        if (st.countTokens() > 1) {
            String s = st.nextToken();
            while (s.length() < 5) {
                s = "0" + s;
            }
            wko.setExamOrientation(wko.getExamOrientation() + s);
            wko.setDescription(st.nextToken());
        }
        // f5 to f18 skipped
        line.skipField(14);
        // f19     Placer field 2
        String room = line.nextToken();
        // f19 is set even when it is empty, and f24 then replaces it only if f24 has text.
        if (room != null) {
            wko.setExamStationAET(room);
        }
        // f20 to f23 skipped
        line.skipField(4);
        // f24     Diagnostic Service Sect ID
        room = line.nextToken();
        if ((room != null) && (!room.isEmpty())) {
            wko.setExamStationAET(room);
        }
        // f25 to f27 skipped
        line.skipField(3);
        // f28     Result Copies To
        temp = line.nextToken();
        if (temp != null) {
            st = new StringTokenizer(temp, "^");
            String temp3 = null;
            if (st.hasMoreElements()) {
                temp3 = st.nextToken();
                wko.addReferringPhysician(temp3);
            }
        }
        // f29 and f30 skipped
        line.skipField(2);
        // f31     Reason for Study
        String desc = line.nextToken();
        // Reason for study is a fallback, used only when f4 gave no description.
        if ((desc != null) && (!desc.isEmpty()) && ((wko.getDescription() == null) || (wko.getDescription().isEmpty()))) {
            wko.setDescription(desc);
        }
        // f32 and f33 skipped
        line.skipField(2);
        // f34     Technician
        String mod = line.nextToken();
        if (mod != null) {
            wko.setModality(mod);
        }
        // f35 skipped
        line.skipField(1);
        // f36     Scheduled Date/Time
        temp = line.nextToken();
        // The full f36 value replaces the study date, with no truncation.
        if (temp != null) {
            wko.setStudyDateAndTime(temp);
        }
    }

    /**
     * A line counts as starting a new object when it begins with "ORC".
     */
    public boolean checkNewOneThisLine(String line) {
        if (line.startsWith("ORC")) {
            return true;
        } else {
            return false;
        }
    }
}
