/*
 * Holds one report status change for a study: patient, exam index, acquisition date, study UID,
 * user, status code, doctor, comment, pathology, report date, originating server and ip. It
 * converts this data to and from two stored forms. writeObject and readObject on object streams
 * wrap the fields between start and end TMSerialiser tags. writeObject(DataOutputStream) and
 * readObject(BufferedReader) write one value per line, with "null" marking absent values and a
 * line count placed before the comment. Each pair must keep the same field order on both sides.
 * isElementConcerned, isDocumentConcerned and equalStudy compare studies through
 * ElMM.StudyIdentifier discriminator keys.
 */
package lorratec.om.routingDm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.ReportDoctor;
import lorratec.db.TMSerialiser;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.om.pathology.PathologyInformation;
import lorratec.patientModifications.PM_ObjectURL;
import lorratec.util.CalendarUtilities;
import lorratec.util.DateUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;

public class UpdateReportStatusInfo extends PM_ObjectURL
{
   static final long serialVersionUID = 123456;
    /**
     * The tag text is built from ReportDoctor's class name. writeObject emits "s" plus this name
     * first and "e" plus this name last, and readObject seeks those same two tags.
     */
    static final String serialTagName = ReportDoctor.class.getName();

    private Patient patient= null;

    private String examIndex = null;
    private Calendar acqDate = null;
    private String studyInstanceUid = null;
    private UserIdentification user =null;
    /**
     * Stays 0 after the empty constructor until a read fills it in.
     */
    private int status;
    /** Comment to be appended to the results */
    private String comment = null;

    private ReportDoctor doctor = null;
    private PathologyInformation pathology = null;
    private Calendar reportDate = null;
    // Server the report status change originated from
    private String originatingServer = null;
    /**
     * Set only by the ten-argument constructor or by the stream readers; no setter is shown.
     */
    private String ip;

    public UpdateReportStatusInfo(
            Patient patient, String examIndex, Calendar acqDate, String studyInstanceUid,
            UserIdentification user,
            int status,
            ReportDoctor doctor, String comment,
            PathologyInformation pathology
            )
    {
        // Accepts only the codes 0 through 8; for example, 9 or -1 throws
        // IllegalArgumentException("status"). The order in which the codes are listed does not
        // matter. reportDate and originatingServer are not constructor parameters and must be set
        // through their setters.
        if (
                (status != 0) &&
                (status != 1) &&
                (status != 2) &&
                (status != 3) &&
                (status != 4) &&
                (status != 5) && 
                (status != 7) &&
                (status != 6) &&
                (status != 8)
           )
            throw new IllegalArgumentException("status");

        this.patient = patient;
        this.examIndex = examIndex;
        this.acqDate = acqDate;
        this.studyInstanceUid = studyInstanceUid;
        this.user = user;
        this.status = status;
        this.comment = comment;
        this.doctor = doctor;
        this.pathology = pathology;
    }

    /**
     * Constructor that also stores the ip.
     * @param ip the ip of the user
     */
    public UpdateReportStatusInfo(
            Patient patient, String examIndex, Calendar acqDate, String studyInstanceUid,
            UserIdentification user,
            int status,
            ReportDoctor doctor, String comment,
            PathologyInformation pathology,
            String ip
               )
    {
        this(patient, examIndex, acqDate, studyInstanceUid, user, status, doctor, comment, pathology);
        // The nine-argument constructor has already validated status before ip is assigned.
        this.ip = ip;
    }

    /**
     * Empty constructor, used before reading the object from a file.
     */
    public UpdateReportStatusInfo()
    {
    }

     /**
      * Writes the fields in a fixed order that readObject(ObjectInputStream) reads back one by
      * one, so adding or moving a field requires the same change on both sides. Status is written
      * as a boxed Integer, and a null patient or user writes null in place of each derived value.
      */
     private void writeObject(ObjectOutputStream oos) throws
    java.io.IOException, ClassNotFoundException
    {

        oos.writeObject(new TMSerialiser.TAG("s"+serialTagName));
        oos.writeObject(patient == null ? null : patient.getName());
        oos.writeObject(patient == null ? null : patient.getPrimaryIdentifierValue());
        oos.writeObject(examIndex);
        oos.writeObject(util_2.getStringFromCalendar(acqDate, 1));
        oos.writeObject(studyInstanceUid);
        oos.writeObject(user == null ? null :user.getUserId());
        oos.writeObject(status);
        oos.writeObject(doctor);
        oos.writeObject(comment);
        oos.writeObject(util_2.getStringFromCalendar(reportDate, 1));
        // A null server is written as the text "null", and readObject leaves originatingServer
        // unset when it reads that text.
        oos.writeObject(originatingServer == null ? "null" : originatingServer );
        oos.writeObject(pathology);
        oos.writeObject(user == null ? null : user.getVectorFromData());
        oos.writeObject(patient == null ? null : CalendarUtilities.getStringFromDateCalendar(patient.getBirthDate(), 0));
        oos.writeObject(ip);
        oos.writeObject(patient == null ? null : patient.getOldOtherPatientIdValue());
        // A null patient still writes the empty person identifier block, so the reader finds the
        // same layout whether or not a patient was present.
        if (patient == null)
            Patient.writeEmptyPersonIdentifiersToOSS(oos);
        else
            patient.writePersonIdentifierToOOS(oos);
        oos.writeObject(new TMSerialiser.TAG("e"+serialTagName));
    }

    private void readObject(ObjectInputStream ois) throws java.io.IOException, ClassNotFoundException
    {
        try
        {
           String acqDateString;
           String serialTag;
           TMSerialiser.seek(ois, "s"+serialTagName);
           serialTag = "e"+serialTagName;
           // A Patient is always created, so an object written with a null patient comes back with
           // an empty Patient whose name and id are null.
           patient = new Patient();
           patient.setName((String)TMSerialiser.getNextObject(ois, serialTag));
           patient.setPrimaryIdValue((String) TMSerialiser.getNextObject(ois, serialTag));
           examIndex = (String) TMSerialiser.getNextObject(ois, serialTag);
           acqDateString = (String) TMSerialiser.getNextObject(ois, serialTag);
           acqDate = util_2.getCalendarFromString(acqDateString, 1);
           studyInstanceUid = (String) TMSerialiser.getNextObject(ois, serialTag);
           // This user is built from the id alone. The vector read further down replaces it with
           // the user rebuilt from the full data.
           user = new UserIdentification((String)TMSerialiser.getNextObject(ois, serialTag));
           // Unboxes the Integer written by writeObject. A null here would throw and end up in the
           // Throwable catch below.
           status = ((Integer) TMSerialiser.getNextObject(ois, serialTag)).intValue();
           doctor = (ReportDoctor) TMSerialiser.getNextObject(ois, serialTag);
           comment = (String) TMSerialiser.getNextObject(ois, serialTag);
           String reportDateString =  (String) TMSerialiser.getNextObject(ois, serialTag);
           reportDate = util_2.getCalendarFromString(reportDateString, 1);
           String origServer = (String) TMSerialiser.getNextObject(ois, serialTag);
           // Only the exact text "null" leaves the field unset; any other value, including "NULL",
           // is kept.
           if(!"null".equals(origServer)){
               originatingServer = origServer;
           }
           pathology = (PathologyInformation) TMSerialiser.getNextObject(ois, serialTag);
           user = UserIdentification.buildObjectFromVector((Vector)TMSerialiser.getNextObject(ois, serialTag));
           patient.setBirthDate(CalendarUtilities.getCalendarFromString((String) TMSerialiser.getNextObject(ois, serialTag), 0));
           ip = (String) TMSerialiser.getNextObject(ois, serialTag);

           patient.addOtherPatientId((String) TMSerialiser.getNextObject(ois,serialTag));
           patient.fillPersonIdentifierFromOIS(ois, serialTag);

            // Seeking the end tag matches the TAG that writeObject writes last.
            TMSerialiser.seek(ois, serialTag);

        }
        catch (EOFException | OptionalDataException eof)
        {
            // Running out of data, or finding primitive data where an object was expected, is
            // reported as the start tag not being found.
            throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
        }
        catch (TMSerialiser.EndTAGException e)
        {
        }
        catch (Throwable t)
        {
            // Any other failure is logged with the tag name and not rethrown, so the caller gets a
            // partly filled object.
            System_Out_Display.addSaveError(t, "In " + serialTagName);
        }

    }



    /**
     * Write this object to the given file reference
     * This method is designed to "save to disk" all the data so that reading the file
     * is meant to recreated an identical object
     *
     * @param refFile  The DataOutputStream reference
     * @throws IOException If an error SHOULD occur
     */
    public void writeObject(DataOutputStream refFile) throws IOException
    {
        //patient (name, primary id)
        refFile.write(((patient == null ? null : patient.getName()) + FileUtilities.lineSeparator).getBytes());
        // Patient name and id use String.getBytes in the default charset, while most other lines
        // use writeBytes, which keeps only the low byte of each char. Non-ASCII names therefore
        // survive only on these lines.
        refFile.write(((patient == null ? null : patient.getPrimaryIdentifierValue()) + FileUtilities.lineSeparator).getBytes());


        //examIndex
        refFile.writeBytes(examIndex + FileUtilities.lineSeparator);

        //study date
        refFile.writeBytes((acqDate == null ? "null" : util_2.getStringFromCalendar(acqDate, 1)) + FileUtilities.lineSeparator);

        //StudyInstanceUid
        refFile.writeBytes(studyInstanceUid + FileUtilities.lineSeparator);
        
        //user
        user.writeToFile(refFile);

        //status
        refFile.writeBytes(status + FileUtilities.lineSeparator);

        //doctor
        refFile.write(((doctor == null ? "null" : doctor.getName()) + FileUtilities.lineSeparator).getBytes());

        //comment
        if (comment != null)
         {
            //compute number of lines
            BufferedReader reader = new BufferedReader(new StringReader(comment + FileUtilities.lineSeparator));
            // Counts the comment's own line breaks plus the one appended separator. For example,
            // "a" + LF + "b" yields the lines "a" and "b", so 2 is written and the reader takes
            // the next 2 lines as the comment.
            int lineCount = 0;
            while (reader.readLine() != null)
                lineCount++;

            // Write even if empty String
            if (comment.isEmpty()) // Encounter with an empty comment
                lineCount = 1; // Write that 1 line instead the others
            // An empty comment still produces one written line, so its count is 1 to keep the
            // reader aligned. The count above includes the separator written after the comment.
            refFile.writeBytes(lineCount + FileUtilities.lineSeparator);
            // Written after the count, so the reader can take exactly that many lines. reportDate
            // and originatingServer are not part of this text form.
            refFile.write((comment + FileUtilities.lineSeparator).getBytes());
         }
        else
            refFile.writeBytes("null" + FileUtilities.lineSeparator);

        // Only the pathology's unique id is stored, and readObject rebuilds the pathology with
        // PathologyInformation.createFromUniqueId.
        refFile.writeBytes((pathology == null ? "null" : pathology.getUniqueId()) + FileUtilities.lineSeparator);

        //patient.BirthDate
        refFile.writeBytes((patient == null || patient.getBirthDate() == null ?	"null" + FileUtilities.lineSeparator :
           CalendarUtilities.getStringFromDateCalendar(patient.getBirthDate(), 0) + FileUtilities.lineSeparator));

        //ip
        refFile.writeBytes(ip + FileUtilities.lineSeparator);

        //otherPatientId
        refFile.write((patient == null || patient.getOldOtherPatientIdValue() == null ?
           "null" + FileUtilities.lineSeparator: patient.getOldOtherPatientIdValue() + FileUtilities.lineSeparator).getBytes());
        
        //PersonIdentifier
        if (patient != null)
        	patient.writePersonIdentifiersToFile(refFile);
        
    }


    /**
     * Read data from the given Reader which is assumed to be in the correct position
     * The assumption is that the data has previously been write by the same class
     * i.e by writeObject(DataOutputStream)
     *
     * @param refFile  The BufferedReader source of the data
     * @throws IOException
     */
    public void readObject(BufferedReader refFile) throws IOException
    {
       int lineCount;
       String temp;
       String comment;

        //patient
        patient = new Patient();

        temp = refFile.readLine().trim();
        // "null" is compared ignoring case, so a stored name "NULL" also becomes null.
        patient.setName(StringUtils.equalsIgnoreCase("null", temp) ? null : temp);
        
        temp = refFile.readLine().trim();
        patient.setPrimaryIdValue(StringUtils.equalsIgnoreCase("null", temp) ? null : temp);

        //examIndex
        temp = refFile.readLine().trim();
        examIndex = StringUtils.equalsIgnoreCase("null", temp) ? null : temp;

        //study date
        temp = refFile.readLine().trim();
        // The date is parsed with the same format code 1 that writeObject used to produce it.
        acqDate = StringUtils.equalsIgnoreCase("null", temp) ? null :
            util_2.getCalendarFromString(temp, 1);

        //StudyInstanceUid
        temp = refFile.readLine().trim();
        studyInstanceUid = StringUtils.equalsIgnoreCase("null", temp) ? null : temp;

        //user
        user = UserIdentification.readFromFile(refFile);

        //status
        status = Integer.parseInt(refFile.readLine());

        //doctor
        String doctorName = refFile.readLine().trim();
        if (StringUtils.equalsIgnoreCase(doctorName,"null"))
            doctor = null;
        else
            doctor = new ReportDoctor(doctorName);

        //comment
        String lineCountString = refFile.readLine();

        // The comment is absent only for the exact text "null"; any other line is parsed as a
        // count.
        if (!"null".equals(lineCountString))
        {
            try
            {
                lineCount = Integer.parseInt(lineCountString);
                comment = "";
                // Each line is trimmed and rejoined with the separator, which is added only once
                // the comment is non-empty. For example, the lines "", "x" come back as "x", so
                // leading blank lines and edge spaces are lost.
                while (lineCount-- > 0  )
                {
                    if (!"".equals(comment))
                        comment += FileUtilities.lineSeparator;
                    comment += refFile.readLine().trim(); // read line by line
                }
                this.comment = comment;
            }
            catch (Throwable t)
            {
                // A bad count or a failed read is logged and the comment is set to null. Lines
                // already consumed are not put back.
                System_Out_Display.addSaveError(t, "Error while reading UpdateReportStatusReceiver comment :" + patient);
                this.comment = null;
            }
        }
        else
            this.comment = null;

        String pathologyDesc = refFile.readLine();
        // A null result from readLine at end of stream is treated the same as the text "null".
        if(pathologyDesc != null && !"null".equalsIgnoreCase(pathologyDesc)){
            pathology = PathologyInformation.createFromUniqueId(pathologyDesc);
        }else{
            pathology = null;
        }
        
        
        //this is the "birthDate of the patient" stored inside the .rim file
        try
        {
           // At end of stream readLine returns null and trim throws. The catch below logs that,
           // and the birth date stays unset.
           temp = refFile.readLine().trim();
           if (temp != null && !temp.isEmpty() && !StringUtils.equalsIgnoreCase("null", temp))
           {
              patient.setBirthDate(CalendarUtilities.getCalendarFromString(temp, 0));
           }
        }
        catch(Throwable t) {System_Out_Display.addSaveError("Error reading the patient birth date of the .rim file: " +t);}
       
        try
        {
           temp = refFile.readLine().trim();
           if (temp != null && !temp.isEmpty() && !StringUtils.equalsIgnoreCase("null", temp))
           {
              // A blank or "null" line leaves ip at its current value.
              ip = temp;
           }
        }
        catch(Throwable t) {System_Out_Display.addSaveError("Error reading the ip of the .rim file: " +t);}
        
        //this is the otherPatientId
        try
        {
           temp = refFile.readLine().trim();
           // Uses contains rather than equals, so any line containing "null" in any case, or
           // containing the identifier marker, is not taken as an other patient id.
           if (temp != null && !temp.isEmpty() && !StringUtils.containsIgnoreCase(temp, "null") && !StringUtils.containsIgnoreCase(temp, "#<PersonIdentifiers>"))
           {
              patient.addOtherPatientId(temp);
           }
           // If this line already holds the marker, completePersonIdentifiersFromFile continues
           // from the following lines. Otherwise readPersonIdentifierFromFile reads the section
           // from the next line.
           if (StringUtils.containsIgnoreCase(temp, "#<PersonIdentifiers>")){
        	   patient.completePersonIdentifiersFromFile(refFile);
           } else{
        	   patient.readPersonIdentifierFromFile(refFile);
           }
        }
        catch(Throwable t) {System_Out_Display.addSaveError("Error reading the otherPatientId of the .rim file: " +t);}
    }

    public void setAcqDate(Calendar acqDate) {
        this.acqDate = acqDate;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDoctor(ReportDoctor doctor) {
        this.doctor = doctor;
    }

    public void setExamIndex(String examIndex){
        this.examIndex = examIndex;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public void setPatientId(String patientId){
        // Creates the patient on first use, so the patient id and name setters work in either
        // order on an empty object.
        if (patient == null) patient = new Patient();
        patient.setPrimaryIdValue(patientId);
    }

    public void setPatientName(String patientName){
        if (patient == null) patient = new Patient();
        patient.setName(patientName);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStudyInstanceUid(String studyInstanceUid){
        this.studyInstanceUid = studyInstanceUid;
    }
    
    public void setPathology(PathologyInformation pathology){
        this.pathology = pathology;
    }

    public void setUserIdentification(UserIdentification user)
    {
     this.user = user;
    }
    
    public Calendar getAcqDate() {
        return acqDate;
    }

    public String getComment() {
        return comment;
    }

    public ReportDoctor getDoctor() {
        return doctor;
    }

    public String getExamIndex() {
      return examIndex;
    }
    
    public String getPatientId() {
      return patient == null ? null : patient.getPrimaryIdentifierValue();
    }

    public String getOtherPatientId() {
      // Returns the patient's global patient id value, not the old other patient id that the
      // stored forms carry.
      return patient == null ? null : patient.getGlobalPatientIdValue();
    }

    public String getPatientName() {
      return patient == null ? null :patient.getName();
    }

    public Patient getPatient()
    {
      return patient;
    }

    public PathologyInformation getPathology(){
        return pathology;
    }

   /**
    * Get the status
    */
    public int getStatus()
    {
     return status;
    }

    public String getStudyInstanceUid()
    {
     return studyInstanceUid;
    }

    public UserIdentification getUserIdentification()
    {
     return user;
    }

    public Calendar getReportDate() {
        return reportDate;
    }

    public void setReportDate(Calendar reportDate) {
        this.reportDate = reportDate;
    }

    @Override
    public String toString()
    {
     // The status appears as the text from basicElHeader.getReportStatusString. The report date is
     // formatted only when it is set.
     return "reportStatusChange : " + basicElHeader.getReportStatusString(status) + ",Patient:" + patient  + ",ExamIndex:" + examIndex
             + ",AcqDate:" + util_2.getStringFromDateCalendar(acqDate, 1)
             + ",Doctor:" + doctor + ",StudyIUID=" + studyInstanceUid + ",User:" + user + ",OriginatingServer:" +  originatingServer
             + ",ReportDate:" + (reportDate != null ? DateUtilities.formatDateAndHours(reportDate, true) : null);
    }

    public boolean isElementConcerned(ElMM el)
    {
        // Builds a study key from this object's fields and compares it with the key derived from
        // the element. Matching keys mean the element belongs to this study.
        ElMM.StudyIdentifier studyId1 = new ElMM.StudyIdentifier(patient, examIndex, acqDate, studyInstanceUid);

        ElMM.StudyIdentifier studyId2 = new ElMM.StudyIdentifier(el);

        return studyId1.getStudyDiscriminatorKey().equals(studyId2.getStudyDiscriminatorKey());
    }

    public boolean isDocumentConcerned(DocMM doc)
    {
     // Only ElMM entries are checked; other basicElHeader types are skipped. The loop returns
     // false at the first ElMM that does not match, and a document with no ElMM entries gives
     // true.
     for (int i=0; i<doc.getElementsVector().size(); i++)
       {
        basicElHeader bel = doc.getElementsVector().elementAt(i);

        if (bel instanceof  ElMM)
         {
          ElMM el = (ElMM) bel;
          if (!isElementConcerned(el))
            return false;
         }
       }
     // All elements have to be concerned
     return true;
    }

    /**
     * Get the current value of ip
     */
    public String getIp() {
        return ip;
    }

    public String getOriginatingServer() {
        return originatingServer;
    }

    public void setOriginatingServer(String originatingServer) {
        this.originatingServer = originatingServer;
    }

    public boolean equalStudy(Object obj) {
        if (obj != null && obj instanceof UpdateReportStatusInfo) {
            UpdateReportStatusInfo ursi = (UpdateReportStatusInfo) obj;
            ElMM.StudyIdentifier studyId1 = new ElMM.StudyIdentifier(patient, examIndex, acqDate, studyInstanceUid );
            ElMM.StudyIdentifier studyId2 = new ElMM.StudyIdentifier(ursi.getPatient(), ursi.getExamIndex(), ursi.getAcqDate(), ursi.getStudyInstanceUid() );
            // A null key on this side gives false, even when the other side's key is also null.
            // Any object that is not an UpdateReportStatusInfo also gives false.
            return (studyId1.getStudyDiscriminatorKey() != null && studyId1.getStudyDiscriminatorKey().equals(studyId2.getStudyDiscriminatorKey()));
        }
        return false;
    }

    public boolean mustPerformingBeUpdated() {
        // True only for status codes 2, 4 and 5.
        return (status == 4 ||
                status == 5 ||
                status == 2);
    }

    public ElMM.StudyIdentifier getStudyIdentifier(){
        return new ElMM.StudyIdentifier(patient, examIndex, acqDate, studyInstanceUid);
    }

    public boolean hasReportDoctor() {
        // A null doctor, a null or empty name, or a name that is exactly one space counts as no
        // doctor; a name of two spaces still counts.
        return doctor != null && StringUtils.isNotEmpty(doctor.getName()) && !" ".equals(doctor.getName());
    }
}
