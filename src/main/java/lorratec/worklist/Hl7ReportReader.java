package lorratec.worklist;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.primitive.CommonDT;
import ca.uhn.hl7v2.parser.EncodingNotSupportedException;
import ca.uhn.hl7v2.parser.Parser;
import ca.uhn.hl7v2.util.Terser;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.hl7.hapi.LorratecPipeParserFactory;
import lorratec.util.FileUtilities;
import lorratec.util.HL7DateToCalendar;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.charset.Charsets;

import telvetro.worklist.ihe.Hl7Server;

/**
 * This is code to read a hl7 message containing a report
 * 
 */
public class Hl7ReportReader {

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  /**
   * @param file the file containing the hl7 message, not null, not empty
   * @param accessionNumberLocation the location in the HL7 message of the accession number, or null for default
   * @param studyIUIDLocation the location in the HL7 message of the studyIUID, or null.
   * @param siteLocation the location in the HL7 message of the site
   * @return a ReportMessage built from the content of the file, or null
   */
  public ReportMessage readFile(File file, String accessionNumberLocation, String studyIUIDLocation, String siteLocation, 
                                String referringPhysicianLocation, String performingPhysician, String reportDateTimeLocation) {
    try {
      LOGGER.info("reading file [" + file + "]"); //$NON-NLS-1$ //$NON-NLS-2$

      String text = FileUtilities.getText(file, Charsets.getCharset(Hl7Server.getHL7Encoding()));
      // Strips leading character 11 block markers, one character at a time, so that the parser
      // sees MSH first.
      while (text.startsWith(String.valueOf(Character.toChars(11)))) {
        text = text.substring(1);
      }
      Parser p = LorratecPipeParserFactory.getNoValidationPipeParser();
      Message hapiMsg = p.parse(text);
      Terser terser = new Terser(hapiMsg);
      String messageId1 = terser.get("/.MSH-9-1"); //$NON-NLS-1$
      String messageId2 = terser.get("/.MSH-9-2"); //$NON-NLS-1$
      ReportMessage res = null;
      if ("ORU".equals(messageId1)) { //$NON-NLS-1$
        if ("R01".equals(messageId2) || "R02".equals(messageId2)) { //$NON-NLS-1$ //$NON-NLS-2$
          res = buildReportMessageObject(hapiMsg, text, file, messageId2, accessionNumberLocation,
                                         studyIUIDLocation, siteLocation, referringPhysicianLocation, performingPhysician, reportDateTimeLocation);  
        } else {
          LOGGER.error("unknown MSH : (" + messageId1 + "," + messageId2 + ")."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
      }
      if (res == null) {
        return null;
      }
      return res;
    } catch (EncodingNotSupportedException e) {
      LOGGER.error("For file [" + file + "]", e); //$NON-NLS-1$ //$NON-NLS-2$
      return null;
    } catch (HL7Exception | IOException e) {
      LOGGER.info("Error", e); //$NON-NLS-1$
      return null;
    }
  }

  /**
   * A segment counts as present when some line starts with its name followed by "|".
   */
  private boolean doesHl7GroupExist(String[] linesOfHl7File, String group) {
    for (int i = 0; i < linesOfHl7File.length; i++) {
      if (linesOfHl7File[i].startsWith(group + "|")) { //$NON-NLS-1$
        return true;
      }
    }
    return false;
  }

  /**
   * Location parameters look like "PID-3-1": a three-letter segment, the field, then the
   * component; values shorter than 7 characters count as unset.
   */
  private ReportMessage buildReportMessageObject(Message msg, String hl7Text, File file, String format, 
                                                 String accessionNumberLocation, String studyIUIDLocation, String siteLocation, 
                                                 String referringPhysicianLocation, String performingPhysician, 
                                                 String reportDateTimeLocation) throws HL7Exception {
    Terser terser = new Terser(msg);
    ReportMessage reportObject = new ReportMessage();
    String[] linesOfHl7Text = StringUtilities.extractLinesFromString(hl7Text);
    // Get message date MSH-7
    reportObject.setMessageDate(util_2.getCalendarFromDicomDateTime(terser.get("/.MSH-7-1"))); //$NON-NLS-1$

    WkObject worklist = new WkObject();
    reportObject.setManufacturer(terser.get("/.MSH-5-1")); //$NON-NLS-1$
    // PID
    if (doesHl7GroupExist(linesOfHl7Text, "PID")) { //$NON-NLS-1$
      // PID-5 : Patient Name (0010,0010) / PID-5-1 + "^" + PID-5-2
      String patientName = terser.get("/.PID-5-1"); //$NON-NLS-1$
      if (terser.get("/.PID-5-2") != null) { //$NON-NLS-1$
        patientName += "^" + terser.get("/.PID-5-2"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      worklist.setPatientName(patientName);
      // PID-3 : Patient Id (0010,0020)
      worklist.setPatientId(terser.get("/.PID-3-1")); //$NON-NLS-1$
      // PID-8 : Patient sex (0010,0040)
      worklist.setPatientSex(terser.get("/.PID-8-1")); //$NON-NLS-1$
      // PID-23 : Patient Birthplace
      worklist.setPatientBirthPlace(terser.get("/.PID-23-1")); //$NON-NLS-1$
      // PID-7 : Patient Birthdate (0010,0030)
      String patientBirthdateString = terser.get("/.PID-7-1"); //$NON-NLS-1$
      CommonDT patientBirthdate = null;
      if ((patientBirthdateString != null) && !patientBirthdateString.isEmpty()) {
        patientBirthdate = new CommonDT(patientBirthdateString);
      }
      if (patientBirthdate != null) {
        worklist.setPatientBirthdate(new HL7DateToCalendar(patientBirthdate).getCalendar());
      }
    }
    // If no accession number location in the host parameter, we use ORC-2-1
    if ((accessionNumberLocation == null) || (accessionNumberLocation.length() < 7)) {
      accessionNumberLocation = "ORC-2-1"; //$NON-NLS-1$
    }
    // Get the accession number
    String anField = accessionNumberLocation.substring(0, 3);
    if (doesHl7GroupExist(linesOfHl7Text, anField)) {
      worklist.setAccessionNumber(terser.get("/." + accessionNumberLocation)); //$NON-NLS-1$
    } else {
      LOGGER.error("impossible to get the accession number from location [" + accessionNumberLocation + "] in file [" + file + "]");  //$NON-NLS-1$ //$NON-NLS-2 //$NON-NLS-3 //$NON-NLS-4
    }

    // Get the study iuid if we have one (optional)
    if ((studyIUIDLocation != null) && (studyIUIDLocation.length() >= 7)) {
      String studyIUIDField = studyIUIDLocation.substring(0, 3);
      if (doesHl7GroupExist(linesOfHl7Text, studyIUIDField)) {
        worklist.setStudyUID(getHl7Field(linesOfHl7Text, studyIUIDLocation));
      } else {
        // The studyIUID is optional, and we just log it
        LOGGER.error("impossible to get the studyIUID from location [" + studyIUIDLocation + "] in file [" + file + "]"); //$NON-NLS-1$ //$NON-NLS-2 //$NON-NLS-3 //$NON-NLS-4
      }

    }
    if ((siteLocation != null) && (siteLocation.length() >= 7)) {
      String siteField = siteLocation.substring(0, 3);
      if (doesHl7GroupExist(linesOfHl7Text, siteField)) {
        reportObject.setSite(getHl7Field(linesOfHl7Text, siteLocation));
      } else {
        // The Site is optional, and we just log it
        LOGGER.error("impossible to get the Site from location [" + siteLocation + "] in file [" + file + "]"); //$NON-NLS-1$ //$NON-NLS-2 //$NON-NLS-3 //$NON-NLS-4
      }
    }
    
    if ((referringPhysicianLocation != null) && (referringPhysicianLocation.length() >= 7)) {
      String refPhysField = referringPhysicianLocation.substring(0, 3);
      if (doesHl7GroupExist(linesOfHl7Text, refPhysField)) {
        worklist.setReferringPhysicians( VectorUtilities.newVector( getHl7Field(linesOfHl7Text, referringPhysicianLocation) ));
      } else {
        // The referring physician is optional, and we just log it
        LOGGER.error("impossible to get the referring physician from location [" + referringPhysicianLocation + "] in file [" + file + "]");  //$NON-NLS-1$ //$NON-NLS-2 //$NON-NLS-3 //$NON-NLS-4
      }
    }
    // Common Order (ORC) - not mandatory, not always the Referring Physician
    if (doesHl7GroupExist(linesOfHl7Text, "ORC") && !((referringPhysicianLocation != null) && (referringPhysicianLocation.length() >= 7) && doesHl7GroupExist(linesOfHl7Text, referringPhysicianLocation.substring(0, 3)))) { //$NON-NLS-1$
      // ORC-12-2 "+" ORC-12-3
      String refer = terser.get("/.ORC-12-2"); //$NON-NLS-1$
      if (refer != null) {
        if (terser.get("/.ORC-12-3") != null) { //$NON-NLS-1$
          refer += "^" + terser.get("/.ORC-12-3"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        worklist.setReferringPhysicians(VectorUtilities.newVector(refer));
      }
    }
    // Observation request
    if (doesHl7GroupExist(linesOfHl7Text, "OBR")) {  //$NON-NLS-1$
      // OBR-32-2: Performing Physician Name (0008,1050) 
      worklist.setPerformingPhysician(terser.get("/.OBR-32-2")); //$NON-NLS-1$
      // OBR-4-2: Study Description (0032,1060) 
      worklist.setDescription(terser.get("/.OBR-4-2")); //$NON-NLS-1$
      // OBR-25-1: Result Status
      reportObject.setResultStatus(terser.get("/.OBR-25-1")); //$NON-NLS-1$
      // Report date time: custom location, else OBR-8-1, OBR-7-1 or MSH-7-1
      String reportDateTime = null;
      // Unlike the other locations this one has no minimum length check, so a value shorter than 3
      // characters makes substring throw.
      if ((reportDateTimeLocation != null) && !reportDateTimeLocation.isEmpty()) {
        String reportDatimField = reportDateTimeLocation.substring(0, 3);
        if (doesHl7GroupExist(linesOfHl7Text, reportDatimField)) {
          reportDateTime = getHl7Field(linesOfHl7Text, reportDateTimeLocation);
        }
        if ((reportDateTime == null) || reportDateTime.isEmpty()) {
          // The report date time parser is optional, and we just log it
          LOGGER.error("impossible to get the report date time from custom location [" + reportDateTimeLocation + "] in file [" + file + "]");  //$NON-NLS-1$ //$NON-NLS-2 //$NON-NLS-3 //$NON-NLS-4
        }
      }
      // Date fallback order: custom location, then OBR-8-1, then OBR-7-1, then MSH-7-1.
      if ((reportDateTime == null) || reportDateTime.isEmpty()) {
        // If custom report date time did not work (or not defined)  we use the default
        reportDateTime = terser.get("/.OBR-8-1"); //$NON-NLS-1$
        // If we have no report date time we get the observation date time
        if ((reportDateTime == null) || reportDateTime.isEmpty()) {
          reportDateTime = terser.get("/.OBR-7-1"); //$NON-NLS-1$
        }
        // Not possible to get the report date, we use the message date
        if ((reportDateTime == null) || reportDateTime.isEmpty()) {
          reportDateTime = terser.get("/.MSH-7-1"); //$NON-NLS-1$
        }
      }
      // Get a calendar object
      reportObject.setReportDateTime(util_2.getCalendarFromDicomDateTime(reportDateTime));

      String studyDateTime = terser.get("/.OBR-36-1"); //$NON-NLS-1$
      // Without OBR-36, the report date is used as study date unless it came from the message date
      if (((studyDateTime == null) || studyDateTime.isEmpty()) &&  
          (reportDateTime != null) && !reportDateTime.equals(terser.get("/.MSH-7-1"))) { //$NON-NLS-1$
        studyDateTime = reportDateTime;
      }
      worklist.setStudyDateAndTime(studyDateTime);
      // OBR-16-2 + OBR-16-3 replace OBR-32-2
      String perfPhysName = terser.get("/.OBR-16-2"); //$NON-NLS-1$
      String perfPhysFirstName = terser.get("/.OBR-16-3"); //$NON-NLS-1$
      // If only one of the two parts is set, the other is left empty in the name.
      if (perfPhysName != null || perfPhysFirstName != null) {
        worklist.setPerformingPhysician((perfPhysName != null ? perfPhysName : "") + "^" + (perfPhysFirstName != null ? perfPhysFirstName : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
      // A configured location is read last, so it overrides OBR-16 and OBR-32.
      if ((performingPhysician != null) && (performingPhysician.length() >= 7)) {
        String refPerformingPhysicianField = performingPhysician.substring(0, 3);
        if (doesHl7GroupExist(linesOfHl7Text, refPerformingPhysicianField)) {
          worklist.setPerformingPhysician(getHl7Field(linesOfHl7Text, performingPhysician));
        } else {
          // The performing physician is optional, and we just log it
          LOGGER.error("impossible to get the performing physician from location [" + performingPhysician + "] in file [" + file + "]");  //$NON-NLS-1$ //$NON-NLS-2 //$NON-NLS-3 //$NON-NLS-4
        }
      }
    }
    worklist.setFileName(file.getPath());
    reportObject.setWorklist(worklist);
    String report = null;
    // R01 takes the report text from the OBX lines and R02 from NTE-3-1; without report text the
    // whole message is dropped.
    if ("R01".equals(format) && doesHl7GroupExist(linesOfHl7Text, "OBX")) { //$NON-NLS-1$ //$NON-NLS-2$
      report = getObxString(linesOfHl7Text);
    } else if ("R02".equals(format) && doesHl7GroupExist(linesOfHl7Text, "NTE")) { //$NON-NLS-1$ //$NON-NLS-2$
      report = terser.get("/.NTE-3-1"); //$NON-NLS-1$
    }
    if ((report == null) || report.isEmpty()) {
      return null;
    }
    // In the HL7 file, carriage returns are in the form \.br\ => change them to
    // real carriage returns characters
    report = StringUtilities.replace(report, "\\.br\\", "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
    // Remove any remaining \r's
    if (report != null) {
      report = StringUtilities.replace(report, "\r\n", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    reportObject.setReport(report);
    return reportObject;
  }

  /**
   * Joins field 5 of each OBX line containing "TX", one line per segment; the contains test
   * matches "TX" anywhere in the line.
   */
  private String getObxString(String[] linesOfHl7File) {
    String report = ""; //$NON-NLS-1$
    for (int i = 0; i < linesOfHl7File.length; i++) {
      if (linesOfHl7File[i].startsWith("OBX|") && linesOfHl7File[i].contains("TX")) { //$NON-NLS-1$ //$NON-NLS-2$
        String[] elements = linesOfHl7File[i].split("\\|"); //$NON-NLS-1$
        String field = ""; //$NON-NLS-1$
        if (elements.length > 5) {
          field = elements[5];
        }
        if (field != null) {
          report += field + "\n"; //$NON-NLS-1$
        }
      }
    }
    report = report.trim();
    return report;
  }

  /**
   * Reads a raw field from the first line of the segment. Example: "PID-5-2" on
   * "PID|1||X||Doe^John" gives "John". The component number starts at 1, and a field without "^"
   * comes back whole.
   */
  public static String getHl7Field(String[] linesOfHLl7File, String definition) {
    if ((definition == null) || (linesOfHLl7File == null)) {
      return null;
    }
    StringTokenizer st = new StringTokenizer(definition, "-"); //$NON-NLS-1$
    String group = null;
    int position = -1;
    int subPosition = -1;
    if (st.hasMoreTokens()) {
      group = st.nextToken();
      if (st.hasMoreTokens()) {
        try {
          position = Integer.parseInt(st.nextToken());
        } catch (Exception e) {
          LOGGER.error("impossible to getHL7Field 'position' from definition [" + definition + "]"); //$NON-NLS-1$ //$NON-NLS-2
        }
        if (st.hasMoreTokens()) {
          try {
            subPosition = Integer.parseInt(st.nextToken());
          } catch (Exception e) {
            LOGGER.error("impossible to getHL7Field 'sub-position' from definition [" + definition + "]"); //$NON-NLS-1$ //$NON-NLS-2
          }
        }
      }
    }
    // Both numbers are required, so a two-part definition such as "PID-5" always yields null.
    if ((position == -1) || (subPosition == -1)) {
      return null;
    }
    // MSH-1 is the field separator itself, so the items of MSH are one field behind
    if ("MSH".equals(group)) { //$NON-NLS-1$
      position--;
    }
    for (int i = 0; i < linesOfHLl7File.length; i++) {
      // find the group
      if (linesOfHLl7File[i].startsWith(group + "|")) { //$NON-NLS-1$
        String[] elements = linesOfHLl7File[i].split("\\|"); //$NON-NLS-1$
        if (elements.length <= position) {
          LOGGER.error("HL7 file doesn't contain enough items on the line"); //$NON-NLS-1$
          return null;
        }
        String item = elements[position];
        if (!item.contains("^")) { //$NON-NLS-1$
          // The item is not split in sub-items.
          return item;
        }
        String[] itemContents = item.split("\\^"); //$NON-NLS-1$
        if (itemContents.length <= subPosition - 1) {
          LOGGER.error("HL7 file doesn't contain enough sub-item in the item"); //$NON-NLS-1$
          return null;
        }
        return itemContents[subPosition - 1];
      }
    }
    return null;
  }

}
