/*
 * Describes an abstract imaging element that adds patient, exam, DICOM identifier, compression,
 * link and measurement data to basicElHeader, and turns that data into a study key used to group
 * elements into studies. The nested StudyIdentifier builds the key from a comma-separated list of
 * property names in the application properties, resolving each name through its own
 * getPropertyValue switch. ElMM caches its StudyIdentifier and keys. The setters for patient, exam
 * index, acquisition date and study UID clear those caches through onValueChanged. Persistence
 * uses tagged object streams, and the read order in fillFromOIS must mirror the write order in
 * writeToOOS.
 */
package lorratec.db;

import com.lorratec.annotation.repository.converter.AnnotationResourceListConverter;
import com.lorratec.annotation.repository.converter.MeasureDataModelConverter;
import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureDataModelFactory;
import com.lorratec.core.measure.model.MeasureType;
import com.lorratec.json.JsonUtil;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.model.core.enums.IdType;
import com.lorratec.model.core.resources.AnnotationResource;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;

import lorratec.awt.actions.ActionList;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.em.image.CompressionDefinition;
import lorratec.generic.AnonymousInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ViewerURL;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.DicomUidList;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.om.label.Label;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.util.CalendarUtilities;
import lorratec.util.ChronologyComparable;
import lorratec.util.DicomUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.CalendarPropertiesAdapter;
import lorratec.util.properties.IStringProperties;
import lorratec.util.properties.ListPropertiesAdapter;
import lorratec.util.properties.PropertiesException;

/**
 * Subclasses supply the concrete element. This level adds the study and DICOM fields, their stream
 * layout, the integer-coded property lookup and the walk over linked elements. The study caches
 * are transient and their two lock objects are static, so every ElMM instance synchronises on the
 * same pair of locks.
 */
abstract public class ElMM extends basicElHeader
{    
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    static final long serialVersionUID = 87654321L;

    /**
     * Holds a patient, exam index, acquisition date and study UID apart from any element, and
     * decides study membership by comparing discriminator keys rather than individual fields.
     * equals, hashCode and isSameStudy all go through getStudyDiscriminatorKey, so two identifiers
     * without a patient are equal (both keys are null) and hash alike. It has two persistence
     * forms: a tagged object stream and a text file with one field per line.
     */
    public static class StudyIdentifier implements Serializable,
                                                   IStringProperties,
                                                   ChronologyComparable
    {
        static final long serialVersionUID  = 87654321L;
        private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

        /**
         * Prefixed with "s" and "e" to form the start and end tags that bracket this object's
         * values in the object stream, so readObject can seek to its own block.
         */
        static final String serialTagName = StudyIdentifier.class.getName();

        /** Property name for the study discriminator key */
        public static final String STUDY_KEY_PROPERTY_NAME = "identification.study.key";
        /** Default value for the study discriminator key */
        public static final String DEFAULT_STUDY_KEY_VALUE = "study.patient.patientKey,study.examIndex";
        /** Property name for the study's sub-key separator */
        public static final String STUDY_SUB_KEY_SEPARATOR_PROPERTY_NAME = "identification.study.subKeySeparator";
        /** Default value for the study's sub-key separator */
        public static final String DEFAULT_STUDY_SUB_KEY_SEPARATOR_VALUE = "";

        /**
         * Static copy of the raw key property text that was last parsed, shared by all instances.
         * parseConfigurationVariable compares the current property with it and splits again only
         * when the text has changed.
         */
        private static String parsedConfigurationVariable;
        private static String[] resultOfParsedConfigurationVariable ;
        /**
         * Set once the key property has been checked, so the error logging in
         * checkStudyIdentificationProperty runs at most once per run, even if the property is
         * later changed and parsed again.
         */
        private static transient boolean isStudyIdentificationPropertyChecked = false;
        /** Patient name */
        private String patientName;
        /** Patient id */
        private String patientId;
        /** The patient fields */
        private Patient patient;
        /** Indicates the exam index in the PACS context */
        private String examIndex;
        /** acquisition date */
        private Calendar acqDate;
        /** Study instance UID */
        private String studyInstanceUid;
        /** Primary identifier of the patient */
        private transient PersonIdentifier primaryId;

        /**
         * Leaves every field null; setters or readObject fill it later, and until a patient is set
         * the discriminator key stays null.
         */
        public StudyIdentifier()
        {
        }

        /**
         * patientId is first taken from the given patient, then adaptPNandPID refreshes name,
         * primary identifier and id from that same patient. With a null patient and no earlier
         * name or identifier, all patient fields stay null.
         */
        public StudyIdentifier(Patient patient, String examIndex, Calendar acqDate, String studyInstanceUid)
        {
            this.patient = patient;
            this.patientId = patient != null ? patient.getPrimaryIdentifierValue() : null;
            adaptPNandPID();
            this.examIndex = examIndex;
            this.acqDate = acqDate;
            this.studyInstanceUid = studyInstanceUid;
        }
        
        public StudyIdentifier(ElMM element)
        {
            // A null element leaves an empty identifier whose discriminator key is null, instead
            // of throwing.
            if (element == null)
            {
                return;
            }
            
            fillFromElMM(element);
        }

        public StudyIdentifier(DocMM document)
        {
            // A null document, or a first element that is missing or not an ElMM, leaves the
            // identifier empty. Its null key then makes it equal to any other identifier without a
            // patient.
            if ((document == null) ||
                ((document != null) &&
                 (document.getFirstElement() == null)) ||
                !(document.getFirstElement() instanceof ElMM))
            {
                return;
            }
            
            fillFromElMM((ElMM)document.getFirstElement());
        }
        
        private void fillFromElMM(ElMM element)
        {
            // The patient is held by reference, so later edits to that Patient object, such as
            // clearing its key, show up the next time this identifier computes its key.
            patient = element.getPatient();            
            adaptPNandPID();
            examIndex = element.getExamIndex();
            acqDate = element.getAcquisitionDate();
            studyInstanceUid = element.getStudyInstanceUID();
        }
        public void adaptPNandPID()
        {
            // Keeps the patient object and the separate name and id fields in step. A set patient
            // overwrites the name, primary identifier and id. Without a patient but with a name or
            // primary identifier, a new Patient is built from them with no birth date. When none
            // of these are present nothing changes.
            if (patient != null)
            {
                patientName      = patient.getName();
                primaryId        = patient.getPrimaryIdentifier();
                patientId        = primaryId.getValue();
            }
            else if ((patient==null) && ((patientName !=null) || (primaryId != null)))
            {
                patient = new Patient(patientName, primaryId, null);
                patientId = patient.getPrimaryIdentifierValue();
            }
        }
        
        public static String getSubKeySeparator()
        {
            // Read on every call, so a change to the property takes effect at once. getStudyId
            // treats an empty separator as "do not split".
            return thisLorratecApplication.getProperties(STUDY_SUB_KEY_SEPARATOR_PROPERTY_NAME,
                                                        DEFAULT_STUDY_SUB_KEY_SEPARATOR_VALUE);
        }
        
        /**
         * If all Docmms are from the same Study given the rule of Study Discriminator Key
         * @param inputDocMMs
         * @return StudyIdentifier, null if not sure
         */
        public static StudyIdentifier getUniqueStudyIdentifier(List<DocMM> inputDocMMs)
        {
            if(inputDocMMs == null)
            {
                // A null list gives null. An empty list also gives null, because the loop never
                // assigns identifier.
                return null;
            }
            StudyIdentifier identifier = null;
            boolean ko = false;
            // Example: for three documents with keys k, k and j, the first sets identifier, the
            // second matches and the third differs, so the loop stops and null is returned. A
            // document whose first element is not an ElMM gives an identifier with a null key, and
            // that matches only other null keys.
            for(DocMM doc : inputDocMMs)
            {
                StudyIdentifier studyIdentifier = new StudyIdentifier(doc);
                if (identifier == null && !ko)
                {
                    identifier = studyIdentifier;
                }
                else
                {
                    // identifier is set by now, because the first pass assigns a freshly
                    // constructed object and the constructor cannot return null.
                    if(!identifier.equals(studyIdentifier))
                    {
                        identifier = null;
                        ko = true;
                    }
                }
                if(ko)
                {
                    break;
                }
            }
            if(ko)
            {
                return null;
            }
            return identifier;
        }
        
        public boolean isSameStudy(StudyIdentifier comparedStudyIdentifier)
        {
            if (comparedStudyIdentifier == null)
            {
                return false;
            }           
            
            // Compares the two configured keys ignoring case. Both keys are already lowercased,
            // and two null keys (no patient on either side) compare equal.
            return StringUtils.equalsIgnoreCase(getStudyDiscriminatorKey(), comparedStudyIdentifier.getStudyDiscriminatorKey());
        }
        

        
        private synchronized void parseConfigurationVariable()
        {
            // Re-reads the key property on every call and splits it again only when its text
            // differs from the cached copy. Example: the default
            // "study.patient.patientKey,study.examIndex" becomes the two trimmed names
            // study.patient.patientKey and study.examIndex.
            if (parsedConfigurationVariable == null || 
                    !parsedConfigurationVariable.equals(thisLorratecApplication.getProperties(STUDY_KEY_PROPERTY_NAME, 
                            DEFAULT_STUDY_KEY_VALUE)) )
            {
                final String[] split = thisLorratecApplication.getProperties(STUDY_KEY_PROPERTY_NAME,
                        DEFAULT_STUDY_KEY_VALUE).split(",");
                parsedConfigurationVariable = thisLorratecApplication.getProperties(STUDY_KEY_PROPERTY_NAME,
                        DEFAULT_STUDY_KEY_VALUE);
                for (int i = 0;  i < split.length; i++) 
                {
                    split[i] = split[i].trim();
                }
                resultOfParsedConfigurationVariable = split;
                // The check runs only the first time a value is parsed; later values are parsed
                // without being checked.
                if (!isStudyIdentificationPropertyChecked)
                {
                    checkStudyIdentificationProperty(split);
                }
            }
        }
        
        private void checkStudyIdentificationProperty(String[] split)
        {
            // Only logs problems and never rejects the value, so a malformed property is still
            // used as parsed. It flags an empty list, a list holding only the patient key (every
            // study of a patient would then share one key), names not starting with "study." and
            // empty names such as the middle one in "a,,b".
            isStudyIdentificationPropertyChecked = true;
            if (split == null || split.length == 0 )
            {
                LOGGER.error ("'identification.study.key' "  + 
                "property value" + " is empty or invalid [" + parsedConfigurationVariable + "]");
            } 
            else 
            {
                if (split.length == 1 && split[0] != null && 
                        "study.patient.patientKey".equalsIgnoreCase(split[0].trim()))
                {
                    LOGGER.error ("Property 'identification.study.key'" + " may not contain only the patientKey");   
                }
                for (String s : split) 
                {
                    if (s != null && !s.isEmpty()) 
                    {
                        if (!s.trim().startsWith("study.")) 
                        {
                            LOGGER.error ("'identification.study.key'" + 
                            " property: values must start with \"study.\" [" + parsedConfigurationVariable + "]");
                        }
                    }
                    else
                    {
                        LOGGER.error("'identification.study.key'" + " property. "
                                + "One of the values is empty or invalid [" + parsedConfigurationVariable + "]");  
                    }
                }
            }
        }

        public String[] getResultOfParsedConfigurationVariable(){
            // Returns the shared static array after bringing it in line with the current property.
            // Callers receive the array itself, not a copy, so changing its contents changes the
            // key for every identifier.
            parseConfigurationVariable();
            return resultOfParsedConfigurationVariable;
        }
        /**
         * 
         * @return if everything is fine, the unique study identifier will be returned
         *          otherwise it will be empty String
         */
        public String getStudyDiscriminatorKey()
        {
            // Without a patient the key is null.
            if (patient == null)
            {
                return null;
            }
            
            parseConfigurationVariable();
            final StringBuilder keyBuffer = new StringBuilder();
            
            try
            {
                // Each configured name is resolved through getPropertyValue. Non-null values are
                // trimmed and joined with "-", and the whole key is lowercased. Example: patient
                // key "AB12" and exam index "E7/2" with separator "/" give "ab12-e7", and a null
                // exam index gives just "ab12". An unknown name throws PropertiesException, which
                // ends the loop and returns what was built before it.
                for(String property : resultOfParsedConfigurationVariable)
                {
                    if (getPropertyValue(property) != null)
                    {
                        keyBuffer.append(getPropertyValue(property).toString().trim()).append("-");
                    }
                }
                
                if(keyBuffer.length() > 0)
                {
                    // Removes the trailing "-" left after the last value. When every value is null
                    // the buffer stays empty and the key is the empty string.
                    keyBuffer.deleteCharAt(keyBuffer.length()-1);
                }
            }
            catch(PropertiesException e)
            {
                LOGGER.error("impossible to get keys from config " + parsedConfigurationVariable);
            }
            return keyBuffer.toString().toLowerCase();           
        }
        
        // key built from the patient key and the study instance UID
        public String getStudyDiscriminatorKeyBasedOnStudyiuid()
        {            
            // Uses the same joining as getStudyDiscriminatorKey but with a fixed pair of names,
            // patient key then study UID, whatever the configuration says. Example: "AB12" and
            // "1.2.3" give "ab12-1.2.3"; a null study UID logs a warning and leaves "ab12".
            if (patient == null)
            {
                return null;
            }
            
            final StringBuilder keyBuffer = new StringBuilder();
            
            try
            {
                String[] separatesItems = {"study.patient.patientKey", "study.studyiuid"};
                for(String property : separatesItems)
                {
                    if (getPropertyValue(property) != null)
                    {
                        keyBuffer.append(getPropertyValue(property).toString().trim()).append("-");
                    }
                }
                
                if(keyBuffer.length() > 0)
                {
                    keyBuffer.deleteCharAt(keyBuffer.length()-1);
                }
            }
            catch(PropertiesException e)
            {
                LOGGER.error("impossible to get keys with 'study.patient.patientKey', 'study.studyiuid' ");
            }
            return keyBuffer.toString().toLowerCase();           
        }
        
        @Override
        public String toString()
        {            
            return "study identifier :  Patient: " + patient + " ExamIndex: " + examIndex + " AcqDate: " +
                    util_2.getStringFromDateCalendar(acqDate, 1) + " StudyInstanceUid: " + studyInstanceUid;
        }
        
        public String toShortString()
        {
            if(patient == null)
            {
                return "NULL patient  " + examIndex;
            }
            return patient.getName()+" "+patient.getPrimaryIdentifierValue()+ " " + examIndex;
        }
        
        public String getPatientName()
        {            
            if (patient == null)
            {
                return null;
            }
            return patient.getName();
        }
        
        public String getPatientId()
        {
            if (patient == null)
            {
                return null;
            }
            return patient.getPrimaryIdentifierValue();
        }
       
        public PersonIdentifier getPrimaryId()
        {
            return primaryId;
        }
       
        public String getPatientGlobalId()
        {
            // A patient without a global identifier gives null, just as a missing patient does.
            if (patient != null && patient.getGlobalId()!= null)
            {
                return patient.getGlobalId().getValue();
            }
            else
            {
                return null;
            }
        }
        
        public String getPatientKey()
        {
            if( patient == null )
            {
                return null;
            }
            return patient.getKey();
        }
        
        public Calendar getPatientBirthDate()
        {
            if (patient == null)
            {
                return null;
            }
            return  patient.getBirthDate();
        }
        
        public String getPatientBirthPlace()
        {
            if (patient == null)
            {
                return null;
            }
            return  patient.getBirthPlace();
        }
       
        // <editor-fold defaultstate="collapsed" desc=" BASIC GRID ">
        public Patient getPatient()
        {
            return patient;
        }        
        public String getExamIndex() {    return examIndex;    }
        /**
         * @param patientName the patientName to set
         */
        public void setPatientName(String patientName)
        {
            // Creates an empty patient when needed, so setting a name on a blank identifier gives
            // it a patient and therefore a non-null key. adaptPNandPID then copies the new name
            // back into the separate fields.
            if (patient == null)
            {
                patient = new Patient();
            }
            
            patient.setName(patientName);
            adaptPNandPID();
        }

        /**
         * @param patientId the patientId to set
         */
        public void setPatientId(String patientId)
        {
            if (patient == null)
            {
                patient = new Patient();
            }
            
            patient.setPrimaryIdValue(patientId);
            adaptPNandPID();
        }
        
        /**
         * Adds (only if set to deal with them)
         * the given id to the Patient's other IDs
         * @param patientOtherId 
         */
	public void setPatientOtherId(String patientOtherId)
	{
            // When the issuer manager rejects other patient ids, the call does nothing at all, not
            // even creating a patient. It skips adaptPNandPID because only the secondary
            // identifier list changes.
            if (!IssuerManager.getInstance().isRejectOtherPatientId())
            {
                if (patient == null)
                {
                    patient = new Patient();
                }

                patient.getPersonIdentifiers().addOtherPatientId(new PersonIdentifier(IdType.SECONDARY, patientOtherId, IssuerManager.getInstance().getOtherPatientIdIssuer()));
            }
	}                
        public void setPatientBirthPlace(String birthPlace)
        {
            // The birth place and birth date setters create a patient if needed but skip
            // adaptPNandPID, since name and primary id are not touched.
            if (patient == null)
            {
                patient = new Patient();
            }
            patient.setBirthPlace(birthPlace);
        }
        public void setPatientBirthDate(Calendar birthDate)
        {
            if (patient == null)
            {
                patient = new Patient();
            }
            patient.setBirthDate(birthDate);
        }
    
        /**
         * @param patient the patient to set
         */
        public void setPatient(Patient patient)
        {
            // The patient is kept by reference. Passing null does not always clear it: if a name
            // or primary identifier is still set, adaptPNandPID builds a new patient from them.
            this.patient = patient;
            adaptPNandPID();
        }        
        public void setExamIndex( String examIndex)
        {            
            this.examIndex = examIndex;
        }        
        public void setAcqDate(Calendar acqDate)
        {
            this.acqDate = acqDate;
        }
        public void setStudyInstanceUid(String studyInstanceUid)
        {
            this.studyInstanceUid = studyInstanceUid;
        }

        public String getExamIndexGeneric() {
            // Returns the exam index cut at the first configured separator and then trimmed; null
            // stays null. Example: " E7/2" with separator "/" gives " E7" and then "E7".
            String id = getStudyId(examIndex);
            if(id != null) {
                return id.trim();
            } else {
                return id;
            }
        }
        
        public Calendar getAcqDate() {    return acqDate; }
        // </editor-fold>
        
        public Calendar getDateToCompare()
        {
            return acqDate;
        }
        
        /**
         * @return the studyInstanceUid
         */
        public String getStudyInstanceUid()
        {
            return studyInstanceUid;
        }
        
        public void readObject(ObjectInputStream ois) throws ClassNotFoundException
	{
            try
            {
		// Reads back the block written by writeObject(ObjectOutputStream). It seeks the start tag,
		// then reads name, primary id, exam index, acquisition date (format code 1), study UID and
		// birth date (format code 0) in that order. Values are read by position, so this order
		// must match the writer exactly.
		TMSerialiser.seek(ois, "s" + serialTagName);
                String serialTag = "e" + serialTagName;
                String acqDateString;
                patient = new Patient();
                patient.setName((String)TMSerialiser.getNextObject(ois, serialTag) );
                patient.setPrimaryIdValue((String)TMSerialiser.getNextObject(ois, serialTag));
                examIndex    = (String)TMSerialiser.getNextObject(ois, serialTag) ;
                acqDateString = (String)TMSerialiser.getNextObject(ois, serialTag) ;
                acqDate = util_2.getCalendarFromString(acqDateString, 1 );
                studyInstanceUid = (String)TMSerialiser.getNextObject(ois, serialTag);               
                
                // birth date
                patient.setBirthDate(CalendarUtilities.getCalendarFromString((String) TMSerialiser.getNextObject(ois, serialTag), 0));

                // The full patient block follows the separate fields. When it can be filled it
                // replaces the patient built above, and otherwise the separate values remain.
                final Patient p = new Patient();
                if (p.fillFromOIS(ois,5))
                {     
                    patient = p;
                }
 
                
                // Skips to the end tag so any values left in this block are consumed before the
                // next object is read.
                TMSerialiser.seek(ois, serialTag);
            }
            catch (EOFException | OptionalDataException ouch)
            {
                // Running out of stream before the start tag is found is reported as
                // ClassNotFoundException. Reaching the end tag early is ignored and the values not
                // yet read keep their earlier state. Any other failure is only logged.
                throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
            }
            // c'est pas une vraie erreur, on a pu atteindre la fin attendue du tag e
            catch (TMSerialiser.EndTAGException ouch)
	    {
	    }
            catch (Throwable t)
            {
                LOGGER.error("In "+serialTagName, t);
            }
        }
        
        public void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException
        {
            System_Out_Display.addSaveMsg("StudyIdentifier470.writeObject(OOS): patient = " + this.patient);
            // Writes the values in the order readObject(ObjectInputStream) reads them, between a
            // start tag and an end tag. Missing patient parts are written as null objects, and a
            // missing patient is written as an empty person block, so the reader always finds a
            // patient block.
            oos.writeObject(new TMSerialiser.TAG("s" + serialTagName));
            oos.writeObject(this.patient == null ? null :this.patient.getName());
            oos.writeObject(this.patient == null ? null : this.patient.getPrimaryIdentifierValue());
            oos.writeObject(examIndex);
            oos.writeObject( util_2.getStringFromCalendar(acqDate, 1) );
            oos.writeObject(studyInstanceUid);
            
            oos.writeObject(this.patient == null ? null : CalendarUtilities.getStringFromDateCalendar(this.patient.getBirthDate(), 0));
            
            if (patient != null)
            {
                patient.writeToOOS(oos);
            }
            else
            {
                new Patient().writeEmptyPersonToOOS(oos);
            }
            
            oos.writeObject(new TMSerialiser.TAG("e" + serialTagName));
        }
        
        public void readObject (BufferedReader refFile) throws IOException
        {
            String temp;
            // Reads the text form written by writeObject(DataOutputStream): name, primary id, exam
            // index, acquisition date (code 1), study UID, birth date (code 0). A line equal to
            // "null" in any letter case becomes a Java null. This matches the writer, where string
            // concatenation prints a null as the text "null".
            temp = refFile.readLine().trim();
            patient = new Patient();
            patient.setName(StringUtils.equalsIgnoreCase("null", temp) ? null : temp);
            temp = refFile.readLine().trim();
            patient.setPrimaryIdValue(StringUtils.equalsIgnoreCase("null", temp) ? null : temp);
            
            temp = refFile.readLine().trim();
            examIndex = StringUtils.equalsIgnoreCase("null", temp) ? null : temp;

            temp = refFile.readLine().trim();
            acqDate = StringUtils.equalsIgnoreCase("null", temp) ? null : 
                    util_2.getCalendarFromString(temp, 1);
            
            temp = refFile.readLine().trim();
            studyInstanceUid = StringUtils.equalsIgnoreCase("null", temp) ? null : temp;
            
            // birthdate
            try
            {
                // If the last line is missing, readLine returns null and trim throws. The catch
                // logs the error instead of failing the whole read, and the birth date is left
                // unset.
                temp = refFile.readLine().trim();

                if (temp != null && !temp.isEmpty() && !StringUtils.equalsIgnoreCase("null",temp))
                {
                    Calendar birthDate = CalendarUtilities.getCalendarFromString(temp, 0);
                    patient.setBirthDate(birthDate);
                }
            }
            catch (Throwable t)
            {
                LOGGER.error("Error reading the patient birth date at the end of the .rim file: " + t);
            }

                    
        }

        public void writeObject (DataOutputStream refFile) throws IOException
        {
            System_Out_Display.addSaveMsg("StudyIdentifier470.writeObject(DOS): patient = " + this.patient);

            // String concatenation turns each null value into the text "null", which the reader
            // maps back to null. The acquisition date is converted explicitly with the same
            // result. One value per line, in the reader's order.
            refFile.writeBytes((this.patient == null? null : this.patient.getName()) + FileUtilities.lineSeparator);
            refFile.writeBytes((this.patient == null? null : this.patient.getPrimaryIdentifierValue()) + FileUtilities.lineSeparator);
            
            refFile.writeBytes(examIndex + FileUtilities.lineSeparator);
            String acquisitionDateString = acqDate == null ? "null" : util_2.getStringFromCalendar(acqDate, 1);
            
            refFile.writeBytes(acquisitionDateString + FileUtilities.lineSeparator);
            
            refFile.writeBytes(studyInstanceUid + FileUtilities.lineSeparator);
            
            // birthdate
            refFile.writeBytes((this.patient == null? null : CalendarUtilities.getStringFromDateCalendar(this.patient.getBirthDate(), 0))+ 
                    FileUtilities.lineSeparator);
        }
        
        @Override
        public String getCategory()
        {
            return "studyIdentifier";
        }

        @Override
        public Object getPropertyValue(String property) throws PropertiesException
        {
            // Matches the name ignoring case by lowercasing it, and several aliases share a
            // branch. Example: "Study.ExamIndex" reaches study.examindex and returns the exam
            // index cut at the separator, while "examIndex" returns the raw value. Names outside
            // the list throw PropertiesException, which getStudyDiscriminatorKey catches.
            switch (property.toLowerCase())
            {
                case "study.patient.patientkey":
                {
                    return getPatientKey();
                }

                case "study.acquisitiondate":
                case "acquisitiondate":
                {
                    // The acquisition-date names return an adapter object, not a string, and the
                    // key builder appends that object's toString. The ".date" names return a date
                    // string formatted with code 0.
                    return new CalendarPropertiesAdapter(getAcqDate());
                }

                case "study.acquisitiondate.date":
                case "acquisitiondate.date":
                {
                    return CalendarPropertiesAdapter.getStringFromDateCalendar(getAcqDate(), 0);
                }

                case "examindex":
                {
                    return getExamIndex();
                }

                case "study.examindex":
                {
                    return getExamIndexGeneric();
                }

                case "patientid":
                case "patient.id":
                case "study.patient.id":
                {
                    if (patient == null)
                    {
                        return null;
                    }

                    return getPatientId().trim();
                }

                case "patientname":
                {
                    if (patient == null)
                    {
                        return null;
                    }

                    return getPatientName().trim();
                }

                case "patient.name":
                case "study.patient.name":
                {
                    if (patient == null)
                    {
                        return null;
                    }

                    // Lowercases the trimmed name and passes "^" and a space to
                    // StringUtilities.replace, so "DOE^JOHN" gives "doe john". patientname returns
                    // only the trimmed raw name.
                    return StringUtilities.replace(getPatientName().trim().toLowerCase(), "^", " ");
                }
                case "studyinstanceuid":
                case "study.studyiuid":
                {
                    // A missing study UID returns null after a warning instead of throwing, so a
                    // key built from it leaves that part out.
                    if (getStudyInstanceUid() == null)
                    {
                        LOGGER.warn("Study instance uid is null. This should never happen.");
                        return null;
                    }
                    return getStudyInstanceUid().trim();
                }
                
                case "patient.birthdate":
                case "patient.birthdate.date":
                case "study.patient.birthdate":
                case "study.patient.birthdate.date":
                {
                    // All four birth-date names return a string formatted with code 0, or null
                    // without a patient.
                    if(patient == null)
                    {
                        return null;
                    }
                    return CalendarPropertiesAdapter.getStringFromDateCalendar(getPatientBirthDate(), 0);
                }
                    
                    
                default:
                {
                    throw new PropertiesException(this, property);
                }
            }
        }
        
        @Override
        public List<String> getAvailablePropertyNames()
        {
            // Lists the same nineteen lowercase names the getPropertyValue switch accepts. Keep
            // the two in step when adding a property.
            return Arrays.asList("study.patient.patientkey", "study.acquisitiondate", "acquisitiondate",
                                 "study.acquisitiondate.date", "acquisitiondate.date", "examindex",
                                 "study.examindex", "patientid", "patient.id", "study.patient.id",
                                 "patientname", "patient.name", "study.patient.name", "studyinstanceuid", "study.studyiuid",
                                 "patient.birthdate", "patient.birthdate.date", "study.patient.birthdate",
                                 "study.patient.birthdate.date");
        }  
        
        @Override
        public int hashCode()
        {
            // Hashes the discriminator key that equals compares, so equal identifiers hash alike.
            // Identifiers without a patient all hash the value given for a null key.
            return new HashCodeBuilder(17, 37).append(getStudyDiscriminatorKey()).toHashCode();
        }

        @Override
        public boolean equals(final Object obj)
        {
            // null or any object that is not a StudyIdentifier is unequal. Otherwise equality
            // means equal keys through isSameStudy, not equal fields.
            if (!(obj instanceof StudyIdentifier))
            {
                return false;
            }

            if (obj == this)
            {
                return true;
            }

            return isSameStudy((StudyIdentifier) obj);
        }


        /**
         * Split a list of DocMM by Study
         * @param docsToSplit
         * @return references object
         */
        public static Map<String,List<DocMM>> splitListOfDocmmIntoStudies(List<DocMM> docsToSplit)
        {
            // Groups documents by the discriminator key of their first element, using that
            // element's cached key. Documents without an ElMM first element are skipped, and
            // elements without a patient all share the null map key. Each list keeps the input
            // order. Example: documents with keys a, b, a give {a: [doc1, doc3], b: [doc2]}.
            final Map<String,List<DocMM>> splittedDocs = new HashMap<>();

            for(DocMM doc : docsToSplit)
            {
                if(doc.getFirstElement() == null || !(doc.getFirstElement() instanceof ElMM))
                {
                    continue;
                }

                String studyKey = ((ElMM)doc.getFirstElement()).getStudyDiscriminatorKey();

                List<DocMM> docsOfThisStudy = splittedDocs.get(studyKey);

                if(docsOfThisStudy == null)
                {
                    docsOfThisStudy = new ArrayList<>();
                    splittedDocs.put(studyKey,docsOfThisStudy);
                }

                docsOfThisStudy.add(doc);
            }

            return splittedDocs;
        }
        
    }
    
    
    ///////////////////////////////////////////////////////////////////////////    
    // Info
    ///////////////////////////////////////////////////////////////////////////
    /** encoding type */
    protected byte mCompressionType;
    /** encoding version */
    protected byte mCompressionVersion;
    
    ///////////////////////////////////////////////////////////////////////////    
    // Patient info
    ///////////////////////////////////////////////////////////////////////////
    /** The patient fields */
    protected Patient mPatient;
    /** Indicates the exam index in the PACS context */
    protected String mExamIndex;
    /** Indicates the ordering physician */
    protected Doctor mOrderingPhysician;
    /** Indicates the performing physician */
    protected Doctor mPerformingPhysician;

    ///////////////////////////////////////////////////////////////////////////    
    // Exam info
    ///////////////////////////////////////////////////////////////////////////
    /** exam date, i.e. the date the images were acquired (or created) */
    protected Calendar mAcquisitionDate;

    ///////////////////////////////////////////////////////////////////////////    
    // DicomNumbers
    ///////////////////////////////////////////////////////////////////////////
    /** Manufacturer Model Name */
    protected String mManufacturerModelName;
    /** Study instance UID */
    protected String mStudyInstanceUID;
    /** Study description */
    protected String mStudyDescription;
    /** series instance UID */
    protected String mSeriesInstanceUID;
    /** series description */
    protected String mSeriesDescription;
    /** Image type */
    protected String mImageType;
    /** Exam type */
    protected String mExamType; 
    
    /** External access code */
    private String externalAccessCode;
    
    /** Reference frame instance UID */
    protected String mRefFrameInstanceUID;

    /** DICOM SOP class UID */
    protected String dicomSOPClassUID;
        
    ///////////////////////////////////////////////////////////////////////////
    // Linked elements
    ///////////////////////////////////////////////////////////////////////////
    protected LinkedElementList mLinkedElMMs;
    /**
     * Ids of father elements. addLinkedFatherId creates the vector on first use and keeps entries
     * unique, and changeLinkedFatherId rewrites entries when a father's id changes.
     */
    protected Vector<String> mLinkedFatherIds;
    
    ///////////////////////////////////////////////////////////////////////////
    // External applications
    ///////////////////////////////////////////////////////////////////////////
    /** Id of the room */
    protected String room;
    protected String requestNumber;
    
    protected String mExamOrientation;
    /*
     * Cached values
     */
    private transient String mStudyDiscriminatorKey;
    /**
     * The two identifier caches are guarded by mStudyIdentifierSynchroObject and the two key
     * strings by mStudyDiscriminatorKeySynchroObject. onValueChanged clears all four.
     */
    private transient String mStudyDiscriminatorKeyBasedOnStudyiuid;
    private transient StudyIdentifier mStudyIdentifier;
    private transient StudyIdentifier mStudyIdentifierBasedOnStudyiuid;
    /**
     * Both locks are static, so all ElMM instances share them. getStudyDiscriminatorKey holds the
     * key lock while getStudyIdentifier takes the identifier lock, so code that needs both must
     * take them in that order.
     */
    private static transient Object mStudyDiscriminatorKeySynchroObject = new Object();
    private static transient Object mStudyIdentifierSynchroObject = new Object();

    /** constant used by study and first order element panels. Default label of
	the exam index combobox when no numbers are set. */
    public static final String NO_EXAM_ID = "[" + Language.translate("No study ID") + "]";
    
    /**
     * Starts as true and only setCompressionOk changes it. writeToOOS does not stream it and
     * copyFrom does not copy it.
     */
    private boolean compressionOk = true;
    /**
     * Streamed after a presence flag. fillFromOIS replaces it with a new list, and copyFrom makes
     * this element share the source element's list object.
     */
    private DicomUidList dicomUids = new DicomUidList();
    /** Contain the measures done on that image */
    private List<MeasureDataModel> measures = new ArrayList<>();
    
    
    public ElMM(String id)
    {
        super(id);
        // The link list comes from createDefaultLinkedElements, which subclasses can override. An
        // override runs here, before the subclass's own field initialisers have run.
        setLinkedElements(createDefaultLinkedElements());
    }
        
    @Override
    public void copyFrom(basicElHeader bel)
    {
        super.copyFrom(bel);
        
        // Only an ElMM source goes past the base copy. Patient and doctors go through their copy
        // helpers and the acquisition date is cloned. Exam index, acquisition date, exam type and
        // orientation are taken only when the source value is non-null, so a null there keeps this
        // element's current value.
        if( bel instanceof ElMM )
        {
            ElMM elmm = (ElMM)bel;
            
            setPatient(Patient.copy(elmm.getPatient()));
            
            if( elmm.getExamIndex() != null )
            {
                setExamIndex( elmm.getExamIndex() );
            }
            if( elmm.getAcquisitionDate() != null )
            {
                setAcquisitionDate((Calendar) elmm.getAcquisitionDate().clone());
            }
            setOrderingPhysician( Doctor.copy( elmm.getOrderingPhysician() ) );
            setPerformingPhysician( Doctor.copy( elmm.getPerformingPhysician() ) );            
            setCompressionType( elmm.getCompressionType() );
            setCompressionVersion( elmm.getCompressionVersion() );            
            setManufacturerModelName(elmm.getManufacturerModelName());
            setStudyInstanceUID( elmm.getStudyInstanceUID() );
            setStudyDescription( elmm.getStudyDescription() );
            setSeriesInstanceUID( elmm.getSeriesInstanceUID() );
            setSeriesDescription( elmm.getSeriesDescription() );
            setImageType( elmm.getImageType() );
            if( elmm.getExamType() != null )
            {
                setExamType( elmm.getExamType() );
            }
            setRefFrameInstanceUID( elmm.getRefFrameInstanceUID() );
            setDicomSOPClassUID( elmm.getDicomSOPClassUID() );
            
            setReportStatus( elmm.getReportStatus() );
            setReportDoctor( elmm.getReportDoctor() );
            setReportComment( elmm.getReportComment() );
            setReportDate( elmm.getReportDate() );
            
            // Father ids are merged through addLinkedFatherId, so ids already here stay and
            // duplicates are skipped.
            final Vector<String> fatherIds = elmm.getLinkedFatherIds();
            labels = elmm.getLabels();
            setPathology(elmm.getPathology());
            setRoom(elmm.getRoom());
            setRequestNumber(elmm.getRequestNumber());
            if (fatherIds != null)
            {
                for (String fatherId : fatherIds)
                {
                    addLinkedFatherId(fatherId);
                }
            }
                      
            // The link list is rebuilt from the source's list and replaces the one this element
            // had.
            setLinkedElements(createDefaultLinkedElements(elmm));
            // getDicomUidList returns the field itself, so after this both elements hold the same
            // DicomUidList object.
            dicomUids = elmm.getDicomUidList();
            if( elmm.getExamOrientation() != null )
            {
                setExamOrientation( elmm.getExamOrientation() );
            }
            setExternalAccessCode(elmm.getExternalAccessCode());
        }
    }
    
    /** 
     * To update the cache of the study discriminator keys and StudyIdentifiers
     */
    protected void onValueChanged()
    {
        // be sure a change does not occur during an ongoing synchronisation
        synchronized (mStudyDiscriminatorKeySynchroObject) 
        {
            // Each cache pair is cleared under the lock its getter uses, so the clearing waits for
            // any getter in progress and the next getter call recomputes. The two blocks are run
            // one after the other, not nested, so they never take the locks in the reverse of the
            // key-then-identifier order.
            mStudyDiscriminatorKey = null;
            mStudyDiscriminatorKeyBasedOnStudyiuid = null;
        }
        
        synchronized (mStudyIdentifierSynchroObject)
        {
            mStudyIdentifier = null;
            mStudyIdentifierBasedOnStudyiuid = null;
        }
    }
    
    // <editor-fold defaultstate="collapsed" desc=" BASIC GRID ">
    /**
     * @return the mExamType
     */
    public String getExamType() {
        return mExamType;
    }

    /**
     * @param examType the mExamType to set
     */
    public void setExamType(final String examType) {
        this.mExamType = examType;
    }
    
    public String getExternalAccessCode() {
        return externalAccessCode;
    }

    public void setExternalAccessCode(String externalAccessCode) {
        this.externalAccessCode = externalAccessCode;
    }

    /**
     * Get the patient fields
     *
     * @return the patient
     */
    public Patient getPatient()
    {
        return mPatient;
    }

    public void setPatient(final Patient patient)
    {
        this.mPatient = patient;
        // Only the setters whose values feed the study key (patient, exam index, acquisition date,
        // study UID) call onValueChanged. The other setters leave the caches alone.
        onValueChanged();
    }

    /**
     * @return the dicomSOPClassUID
     */
    public String getDicomSOPClassUID()
    {
        return dicomSOPClassUID;
    }

    /**
     * @param dicomSOPClassUID the dicomSOPClassUID to set
     */
    public void setDicomSOPClassUID(final String dicomSOPClassUID)
    {
        this.dicomSOPClassUID = dicomSOPClassUID;
    }
    
    /**
     * @return the mExamIndex
     */
    public String getExamIndex() {
        return mExamIndex;
    }

    /**
     * @param examIndex the mExamIndex to set
     */
    public void setExamIndex(final String examIndex) {
        this.mExamIndex = examIndex;
        onValueChanged();
    }
    
    /**
     * Get the mExamDate
     *
     * @return the exam date
     */
    public Calendar getAcquisitionDate()
    {
        return mAcquisitionDate;
    }
    
    public String getAcquisitionDateAsDicomString()
    {
        // A null date gives null rather than an empty DICOM string.
        if (mAcquisitionDate == null)
        {
            return null;
        }

        return util_2.getDicomStringFromDateCalendar(mAcquisitionDate, 0);
    }
    
    public void setAcquisitionDate( final Calendar acquisitionDate)
    {
        this.mAcquisitionDate = acquisitionDate;
        onValueChanged();
    }

    
    /**
     * @return the mOrderingPhysician
     */
    public Doctor getOrderingPhysician() {
        return mOrderingPhysician;
    }

    /**
     * @param orderingPhysician the mOrderingPhysician to set
     */
    public void setOrderingPhysician( final Doctor orderingPhysician) {
        this.mOrderingPhysician = orderingPhysician;
    }

    /**
     * @return the mPerformingPhysician
     */
    public Doctor getPerformingPhysician() {
        return mPerformingPhysician;
    }

    /**
     * @param performingPhysician the mPerformingPhysician to set
     */
    public void setPerformingPhysician( final Doctor performingPhysician) {
        this.mPerformingPhysician = performingPhysician;
    }
    
    /**
     * Get the compression type
     *
     * @return the mCompressionType
     */
    public byte getCompressionType()
    {
        return mCompressionType;
    }
    
    public String getCompressionTypeDescription()
    {
        return Correspondancies.getCompressionTypeFromI(mCompressionType);
    }
    
    public boolean isJPEG2000encoded() {
        try
        {
            // Compares the version code, not the type code, with the code Correspondancies gives
            // for "JPEG 2000". Any failure in that lookup counts as not JPEG 2000.
            return mCompressionVersion == Correspondancies.getIFromCompressionVersion("JPEG 2000");
        }
        catch (Throwable t)
        {
            return false;
        }
    }
    
    public boolean setCompressionType( byte compressionType)
    {
        // A code without a description is refused: the method returns false and keeps the previous
        // type. fillFromOIS ignores the result, so an unknown stored code leaves the old value in
        // place.
        if (Correspondancies.getCompressionTypeFromI(compressionType) == null)
        {
            return false;
        }
        
        this.mCompressionType = compressionType;
            
        return true;
    }
    
    /**
     * Get the compression version
     *
     * @return the mCompressionVersion
     */    
    public byte getCompressionVersion()
    {
        return mCompressionVersion;
    }

    /**
     * @return a CompressionDefinition based on the compression type code and
     * version code
     */
    public CompressionDefinition getCompressionDefinition()
    {
        // Builds a new definition from the two stored codes on each call, so changing it does not
        // change this element.
        CompressionDefinition def = new CompressionDefinition();
        def.setCompressionType(mCompressionType);
        def.setCompressionVersion(mCompressionVersion);
        return def;
    }


    public String getCompressionVersionDescription()
    {
        return Correspondancies.getCompressionVersionFromI(mCompressionVersion);
    }

        
    public boolean setCompressionVersion( byte compressionVersion)
    {
        // Same rule as setCompressionType: an unknown version code is refused and the old version
        // is kept.
        if (Correspondancies.getCompressionVersionFromI(compressionVersion) == null)
        {
            return false;
        }
        
        this.mCompressionVersion = compressionVersion;
        
        return true;
    }
    
    /**
     * @return the mImageType
     */
    public String getImageType() {
        return mImageType;
    }

    /**
     * @param imageType the mImageType to set
     */
    public void setImageType( final String imageType) {
        this.mImageType = imageType;
    }
    
    /**
     * @return the mExamOrientation
     */
    public String getExamOrientation() {
        return mExamOrientation;
    }

    /**
     * @param orientation the mExamOrientation to set
     */
    public void setExamOrientation(final String orientation) {
        this.mExamOrientation = orientation;
    }

    /**
     * @return the manufacturerModelName
     */
    public String getManufacturerModelName()
    {
        return mManufacturerModelName;
    }

    /**
     * @param modelName the manufacturerModelName to set
     */
    public void setManufacturerModelName(final String modelName)
    {
        this.mManufacturerModelName = modelName;
    }
    
    /**
     * @return the mSeriesDescription
     */
    public String getSeriesDescription() {
        return mSeriesDescription;
    }
    
    /**
     * @param seriesDescription the mSeriesDescription to set
     */
    public void setSeriesDescription( final String seriesDescription) {
        this.mSeriesDescription = seriesDescription;
    }
    
    /**
     * @return the mSeriesInstanceUID
     */
    public String getSeriesInstanceUID() {
        return mSeriesInstanceUID;
    }
    
    /**
     * @param seriesInstanceUID the mSeriesInstanceUID to set
     */
    public void setSeriesInstanceUID( final String seriesInstanceUID) {
        this.mSeriesInstanceUID = seriesInstanceUID;
    }
    
    /**
     * @return the mStudyDescription
     */
    public String getStudyDescription() {
        return mStudyDescription;
    }

    /**
     * @param studyDescription the mStudyDescription to set
     */
    public void setStudyDescription( final String studyDescription) {
        this.mStudyDescription = studyDescription;
    }
    
    /**
     * @return the room
     */
    public String getRoom() {
        return room;
    }

    /**
     * @param room the room to set
     */
    public void setRoom(String room) {
        this.room = room;
    }
    
    /**
     * @return the requestNumber
     */
    public String getRequestNumber() {
        return requestNumber;
    }

    /**
     * @param requestNumber the requestNumber to set
     */
    public void setRequestNumber(String requestNumber) {
        this.requestNumber = requestNumber;
    }

    /**
     * @return the mStudyInstanceUID
     */
    public String getStudyInstanceUID() {
        return mStudyInstanceUID;
    }

    /**
     * @param studyIUID the mStudyInstanceUID to set
     */
    public void setStudyInstanceUID( final String studyIUID) {
        this.mStudyInstanceUID = studyIUID;
        onValueChanged();
    }
    // </editor-fold>    
    
    @Override
    public void fillFromOIS(final ObjectInputStream ois, final String version, final String headerPath, final int streamingMethod) throws Exception
    {
        // The version string is parsed as an integer, so a non-numeric version throws
        // NumberFormatException. Versions 4 and 5 use the tagged layout, 1 to 3 use an untagged
        // prefix, and any other value throws.
        int versionInt = Integer.valueOf(version);
        
        if ((versionInt == 4) | (versionInt == 5))
        {
            {
                try
                {
                    Object obj = null;
                    // Seeks this class's start tag before the base class reads its own block.
                    // Later values are fetched against the end tag, and the EndTAGException catch
                    // below lets a block that ends early stop the read without error, keeping the
                    // fields already set.
                    TMSerialiser.seek(ois, "sElMM");
                    String tag = "eElMM";
                    
                    super.fillFromOIS(ois, version, headerPath, streamingMethod);

                    // Fill in the patient information - note that to keep 
                    // backward compatibility, all data is saved even if blank                    
                    final Patient p = new Patient();
                    // Values are read in writeToOOS order: base block, patient, exam index,
                    // acquisition date, doctors, compression codes, UID and description strings,
                    // links, father ids, labels, DICOM UIDs, room, request number, orientation,
                    // measures, SOP class UID, measures JSON, access code. A patient block that
                    // cannot be filled sets the patient to null. Change both methods together.
                    if (p.fillFromOIS(ois,versionInt))
                    {     
                        setPatient(p);
                    }
                    else
                    {
                        setPatient(null);
                    }
                    
                    // Get the exam index
                    obj = getNextObject( ois, tag);
                    setExamIndex((String) obj );
                    
                    // Get the exam date
                    obj = getNextObject( ois, tag);
                    setAcquisitionDate( util_2.getCalendarFromString( (String) obj, 0) );
                    
                    // Get the doctors
                    extractDoctors(ois, versionInt);
                    
                    // Compression type
                    obj = getNextObject( ois, tag);
                    // Compression codes arrive as Byte objects. Refused codes leave the previous
                    // values.
                    setCompressionType(  (Byte) obj );
                    
                    // Compression version
                    obj = getNextObject( ois, tag);
                    setCompressionVersion(  (Byte) obj );
                    
                    // Manufacturer Model Name
                    obj = getNextObject( ois, tag);
                    setManufacturerModelName( (String)obj);
                    
                    // Study instance UID
                    obj = getNextObject(ois, tag);
                    setStudyInstanceUID(  (String) obj );
                    
                    // Study description
                    obj = getNextObject(ois, tag);
                    setStudyDescription(  (String) obj );

                    // Series instance UID
                    obj = getNextObject(ois, tag);
                    setSeriesInstanceUID(  (String) obj );
                    
                    // Series description
                    obj = getNextObject(ois, tag);
                    setSeriesDescription(  (String) obj );
                    
                    // Image type
                    obj = getNextObject(ois, tag);
                    setImageType(   (String) obj );
                    
                    // Reference frame instance UID
                    obj = getNextObject(ois, tag);
                    setRefFrameInstanceUID(  (String) obj );
                    
                    // Linked elements
                    if( getLinkedElements() == null )
                    {
                        // Links need a list to read into. The constructor normally creates it, but
                        // finish sets it to null.
                        setLinkedElements(createDefaultLinkedElements());
                    }
                    getLinkedElements().fillFromOIS(ois, version, streamingMethod, tag);
                    setLinkedFatherIds(readStringVectorFromTMSerialisedOIS(ois, tag));

                    // labels
                    obj = getNextObject(ois, tag);
                    // Labels read here are added to the current label list, which is not cleared
                    // first.
                    int nbLabels = (Integer) obj;
                    if(nbLabels > 0 )
                    {
                        for(int i=0; i<nbLabels; i++)
                        {
                            Label label = new Label();
                            label.fillFromOIS(ois, version, headerPath, streamingMethod);
                            getLabels().add( label );
                        }
                    }
                    
                    obj = getNextObject(ois, tag);
                    // writeToOOS always writes true here. When the flag is false, the new UID list
                    // stays empty.
                    boolean uidsPresent = ((Boolean)obj).booleanValue();
                    dicomUids = new DicomUidList();
                    if( uidsPresent )
                    {
                        dicomUids.fillFromOIS(ois, version, headerPath, streamingMethod);
                    }
                    
                    obj = getNextObject(ois, tag);
                    this.setRoom((String)obj);
                    
                    obj = getNextObject(ois, tag);
                    this.setRequestNumber((String)obj);
                    
                    obj = getNextObject(ois, tag);
                    this.setExamOrientation((String) obj);
                    
                    // Each measure is stored as its type name followed by its data, and the type
                    // chooses the model the factory creates. An unknown name makes
                    // MeasureType.valueOf throw. A count of zero skips the loop.
                    final int nbMeasures = (int) getNextObject(ois, tag);
                    if (nbMeasures > 0)
                    {
                        this.measures = new ArrayList<>();
                        for(int i = 0; i < nbMeasures; i++)
                        {
                            final MeasureType type = MeasureType.valueOf((String) getNextObject(ois, tag));
                            final MeasureDataModel measure = MeasureDataModelFactory.getInstance().createMeasure(type);
                            measure.fillFromOIS(ois);
                            this.measures.add(measure);
                        }
                    }
                    
                    obj = getNextObject(ois, tag);
                    setDicomSOPClassUID((String)obj);
                    // The JSON form comes next, and setMeasures(String) replaces the list read
                    // above. A null or empty string leaves an empty list; otherwise the list is
                    // rebuilt from the JSON resources.
                    setMeasures((String) getNextObject(ois, tag));
                    
                    obj = getNextObject(ois, tag);
                    this.setExternalAccessCode((String)obj);
                    
                    // Consumes anything left before the end tag so the next reader starts at the
                    // right place.
                    seek(ois, tag);
                }

                catch (EOFException | OptionalDataException ouch)
                {
                    // A stream that ends before the start tag is found becomes
                    // ClassNotFoundException. Reaching the end tag early is treated as normal and
                    // keeps the values read so far.
                    throw new ClassNotFoundException("TAG [ElMM] not found in input stream");
                }
                // c'est pas une vraie erreur, on a pu atteindre la fin attendue du tag e
                catch (TMSerialiser.EndTAGException ouch) {}
            }
        }
        else if (versionInt > 0 && versionInt <= 3)
        {
            // The untagged layout reads values directly by position and stops after the
            // compression version. Fields that only the tagged layout carries keep their current
            // values.
            super.fillFromOIS(ois, version, headerPath, streamingMethod);
            
            // Fill in the patient information - note that to keep 
            // backward compatibility, all data is saved even if blank
            final Patient p = new Patient();
            if (p.fillFromOIS(ois,versionInt))
            {     
                setPatient(p);
            }
            else
            {
                setPatient(null);
            }

            // Get the exam index
            setExamIndex(  (String) ois.readObject() );

            // Get the exam date
            setAcquisitionDate( util_2.getCalendarFromString( (String) ois.readObject(), 0) );

            // Get the doctors
            extractDoctors(ois, versionInt); 
            
            setCompressionType(  (Byte) ois.readObject() );
            setCompressionVersion(  (Byte) ois.readObject() );

        }
        else
        {
            throw new Exception("ElMM.fillFromOIS: invalid version [" + version + "]");
        }   
    }

    private void extractDoctors(final ObjectInputStream ois, int versionInt) throws Exception
    {
        // Doctors are read ordering first, then performing, the order writeToOOS writes them. A
        // block that cannot be filled sets that doctor to null.
        Doctor doctor = new Doctor();
        if(doctor.fillFromOIS(ois, versionInt))
        {
            setOrderingPhysician(doctor);
        }
        else
        {
            setOrderingPhysician(null);
        }
        
        doctor = new Doctor();
        if(doctor.fillFromOIS(ois, versionInt))
        {
            setPerformingPhysician(doctor);
        }
        else
        {
            setPerformingPhysician(null);
        }
    }
    
    @Override
    public void writeToOOS(final ObjectOutputStream oos, final int streamingMethod) throws Exception
    {
        // Writes the tagged layout that fillFromOIS reads for versions 4 and 5, between sElMM and
        // eElMM tags. A missing patient or doctor is written as an empty person block, so every
        // block is present.
        oos.writeObject(new TMSerialiser.TAG("sElMM"));

        super.writeToOOS(oos, streamingMethod);
        
        if( getPatient() != null )
        {
            getPatient().writeToOOS(oos);
        }    
        else
        {
            new Patient().writeEmptyPersonToOOS( oos );
        } 
                
        oos.writeObject( getExamIndex() );
        oos.writeObject( util_2.getStringFromCalendar(getAcquisitionDate(), 0) );
        
        if( getOrderingPhysician() != null )
        {
            getOrderingPhysician().writeToOOS( oos );
        }    
        else
        {
            new Doctor().writeEmptyPersonToOOS( oos );
        }
        
        if( getPerformingPhysician() != null )
        {
            getPerformingPhysician().writeToOOS( oos );
        }    
        else
        {
            new Doctor().writeEmptyPersonToOOS( oos );
        }
        
        // Codes are boxed as Byte objects because fillFromOIS casts them back with (Byte).
        oos.writeObject( new Byte( getCompressionType() ) );
        oos.writeObject( new Byte( getCompressionVersion() ) );
        
        oos.writeObject( getManufacturerModelName() );
        oos.writeObject( getStudyInstanceUID() );
        oos.writeObject( getStudyDescription() );
        oos.writeObject( getSeriesInstanceUID() );
        oos.writeObject( getSeriesDescription() );
        oos.writeObject( getImageType() );
        oos.writeObject( getRefFrameInstanceUID() );
       
        getLinkedElements().writeToOOS(oos, streamingMethod);
        util_2.writeStringVectorToOOS( oos, getLinkedFatherIds() );
        
        // labels
        if ((getLabels() !=null) && (!getLabels().isEmpty()) && (streamingMethod == 2) || (streamingMethod == 1))
        {
            // By operator precedence the condition is (labels present and method 2) or method 1.
            // Method 1 always writes the count and each label, method 2 only when there are
            // labels, and any other method writes 0. Example: method 3 with five labels writes 0.
            oos.writeObject( getLabels().size() );
            for(Label l : getLabels())
            {
                l.writeToOOS(oos, streamingMethod);
            }
        }
        else
        {
            oos.writeObject( 0 );
        }
        // Always marks the UID list as present, so fillFromOIS always reads one back.
        oos.writeObject( true );
        dicomUids.writeToOOS(oos, streamingMethod );
        
        oos.writeObject( getRoom() );
        oos.writeObject( getRequestNumber() );
        oos.writeObject( getExamOrientation() );
        
        if (measures != null && !measures.isEmpty())
        {
            // Measures are written twice: here as a count and then a type name and data for each,
            // and after the SOP class UID as a JSON list. On read, fillFromOIS lets the JSON form
            // replace the first.
            oos.writeObject(measures.size());
            for(MeasureDataModel measure : measures)
            {
                oos.writeObject(measure.getType().name());
                measure.writeOos(oos);
            }
        }
        else
        {
            oos.writeObject(0);
        }
        
        oos.writeObject(getDicomSOPClassUID());
        if(measures != null && !measures.isEmpty())
        {
            oos.writeObject(JsonUtil.toJsonList(
                    AnnotationResourceListConverter.getInstance().convert(measures), AnnotationResource.class));
        }
        else
        {
            oos.writeObject(null);
        }
        oos.writeObject(getExternalAccessCode());
        oos.writeObject(new TMSerialiser.TAG("eElMM"));
    }
    
    /**
     * When ElMM goes through Java serialisation, these private hooks run in place of the default
     * field handling for this class. With empty bodies, its own fields are neither written nor
     * read that way; writeToOOS and fillFromOIS carry them.
     */
    private void writeObject(ObjectOutputStream out)
    {

    }

    private void readObject(ObjectInputStream stream)
    {
   
    }   
    
    public boolean playIt( final ViewerURL e)
    {
        // Both playIt overloads accept any URL and do nothing at this level.
        return true;
    }
    
    public boolean playIt( final ViewerURL e, final String name)
    {
        return true;
    }
    
    public String toStringEM(final boolean canDisplayVipData)
    {
        // Builds a one-line description on top of toStringBEH. Exam index, patient, study
        // description and series description print as asterisks when canDisplayVipData is false,
        // and optional fields appear only when they are set.
        StringBuilder sb = new StringBuilder( toStringBEH(canDisplayVipData) );
        
        sb.append(", acquisition date=[").append(util_2.getStringFromCalendar(getAcquisitionDate(), 0)).append("]");
        sb.append(", exam index=[").append(canDisplayVipData ? getExamIndex() : "********").append("]");
        sb.append(", examType=[").append(getExamType()).append("]");
        // Physicians
        sb.append(", ordering physician=[");
        sb.append(getOrderingPhysician() != null ? getOrderingPhysician().toString() : "null");
        sb.append("]");
        sb.append(", performing physician=[");
        sb.append(getPerformingPhysician() != null ? getPerformingPhysician().toString() : "null");
        sb.append("]");
        // Patient
        sb.append(", patient=[");
        sb.append(getPatient() != null ? (canDisplayVipData ? getPatient().toString() : "********") : "null");
        sb.append("]");
        // other
        if(getExamOrientation()!= null)
            sb.append(", examOrient=[").append(getExamOrientation()).append("]");
        if(getManufacturerModelName() != null)
            sb.append(", man.mod.name=[").append(getManufacturerModelName()).append("]");
        if (getStudyInstanceUID() != null)
            sb.append(", studyIUID=[").append( getStudyInstanceUID()).append("]");
        if( getStudyDescription() != null )
            sb.append(", study desc=[").append(canDisplayVipData ? getStudyDescription() : "********").append("]");
        if(getSeriesInstanceUID() != null)
            sb.append(", seriesIUID=[").append(getSeriesInstanceUID()).append("]");
        if (getSeriesDescription() != null )
            sb.append(", series desc=[").append(canDisplayVipData ? getSeriesDescription() : "********").append("]");
        if(getImageType() != null )
            sb.append(", image type=[").append(getImageType()).append("]");
        if(getRefFrameInstanceUID() != null )
            sb.append(", refImageIUID=[").append(getRefFrameInstanceUID()).append("]");
        sb.append(", hasLinks=[").append(getLinkedElements() != null && getLinkedElements().hasLinks() ? "yes]" : "no]");
        if(!getLabels().isEmpty())
            sb.append(", labels = [").append(getLabels()).append("]");
        if(getRoom() != null)
                sb.append(", room=[").append(getRoom()).append("]");
        if(getRequestNumber()!= null)
                sb.append(", requestNumber=[").append(getRequestNumber()).append("]");
        
        return sb.toString();
    }

    
    @Override
    public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
        // Interprets the code at position. Codes for nested objects (acquisition date, patient,
        // doctors) pass position+1, so the next code picks a field of that object. Example: {106,
        // n} reads the patient's field n. Running past the end throws, and unknown codes go to
        // basicElHeader.
        if (position >= propertyDescription.length) 
        {throw new PropertiesException("ElMM",propertyDescription);}
        switch (propertyDescription[position]) 
        {
            case 105:
            case 164:
            	return new CalendarPropertiesAdapter(getAcquisitionDate() ,Language.getLocalDateFormat()).getPropertyValue(propertyDescription, position+1);
                
            case 106:
            {             
                // A missing patient or doctor gives an empty string rather than null.
                if (getPatient() == null) return "";
                return getPatient().getPropertyValue(propertyDescription, position+1);
            }
            
            case 107:
            {
                String index = getExamIndex();
                if (index == null || index.isEmpty()) return "";
                return index;
            }
            case 108:
            {
                if (getOrderingPhysician() == null) return "";
                return getOrderingPhysician().getPropertyValue(propertyDescription, position+1);
            }
            case 109:
            {
                if(getPerformingPhysician() == null) return "";
                return getPerformingPhysician().getPropertyValue(propertyDescription, position+1);
            }
            case 110:   // compression
            {
                // Maps the type and version codes to a translated label: type 2 is lossless and
                // type 3 lossy, with known versions named and others shown by number. Example:
                // type 3 with version 9 gives the translated "Lossy compression" followed by "
                // (9)". Any other type gives an empty string.
                if (getCompressionType() == 2)
                {
                    if (getCompressionVersion() == 2)
                    {
                        return Language.translate("Lossless compression");
                    }
                    else if (getCompressionVersion() == 4)
                    {
                        return Language.translate("Lossless multi-resolution");
                    }
                    else
                    {
                        return Language.translate("Lossless compression") + " (" + getCompressionVersion() + ")";
                    }
                }
                else if (getCompressionType() == 3)
                {
                    if (getCompressionVersion() == 3)
                    {
                        return Language.translate("Lossy TM-Wavelet compression");
                    }
                    else if (getCompressionVersion() == 5)
                    {
                        return Language.translate("Lossy DCT compression");
                    }
                    else if (getCompressionVersion() == 7)
                    {
                        return Language.translate("Native DICOM-JPEG compression");
                    }
                    else
                    {
                        return Language.translate("Lossy compression") + " (" + getCompressionVersion() + ")";
                    }    
                }
                else
                {
                    return "";
                }  
            }
            case 112:
            {
                return getExamType();
            }
            case 113:
            {
                return getExamOrientation();
            }
            case 133:
            {
                return getDicomSOPClassUID();
            }
            
            case 141:
            {
                return getManufacturerModelName();
            }
            case 142:
            {
                return getStudyInstanceUID();
            }
            case 143:
            {
                return getStudyDescription();
            }
            case 144:
            {
                return getSeriesInstanceUID();
            }
            case 145:
            {
                return getSeriesDescription();
            }
            case 146:
            {
                return getImageType();
            }
            case 153:
            {
                return getRefFrameInstanceUID();
            }
            case 154:     // has links
            {
                // Gives "*" when there are links and an empty string otherwise.
                return getLinkedElements().hasLinks() ? "*" : "";
            }
            case 165:
            {
                return new ListPropertiesAdapter(labels);
            }
            case 168:
            {
                return this.getPathology();
            }    
            
            case 173:
            {
                // Returns the exam index cut at the configured separator, or an empty string when
                // the result is null or empty.
                String id = getStudyId(getExamIndex());
                if (id == null || id.isEmpty()) return "";
                return id;
            }
            case 175:
            {
                return this.getRoom();
            }
            case 176:
            {
                return this.getRequestNumber();
            }
            
            case 528:
            {
                return this.getExternalAccessCode();
            }
            default:
            {
                return super.getPropertyValue(propertyDescription, position);
            }    
        }
    }

    
    @Override
    public String getFormattedPropertyValue(int[] propertyDescription, int position) throws PropertiesException
    {
        // Uses the same codes as getPropertyValue but returns display strings with translated
        // labels. An empty exam index shows NO_EXAM_ID, a missing doctor shows only its label, and
        // a missing room or request number shows a translated "Unknown".
        if (position >= propertyDescription.length) 
        {
            throw new PropertiesException("ElMM",propertyDescription);
        }
        switch (propertyDescription[position])
        {
            case 105:
            case 164:
                if(getAcquisitionDate() != null)
                      return Language.translate("Acquisition") + ":" + util_2.getStringFromCalendar(getAcquisitionDate(), propertyDescription, position+1);
                else
                    return Language.translate("Acquisition date unknown");
                
            case 106:
            {             
                if (getPatient() == null) return "";
                return getPatient().getFormattedPropertyValue(propertyDescription, position+1);
            }
            
            case 107:
            {
                String index = getExamIndex();
                if (index == null || index.isEmpty()) return ElMM.NO_EXAM_ID;
                return index;
            }
            case 108:
            {
                if (getOrderingPhysician() == null) return Language.translate("Ordering") + ":";
                return Language.translate("Ordering") + ": " + getOrderingPhysician().getFormattedPropertyValue(propertyDescription, position+1);
            }
            case 109:
            {
		if(getPerformingPhysician() == null) return Language.translate("Performing")+":";
                return Language.translate("Performing")+": " + getPerformingPhysician().getFormattedPropertyValue(propertyDescription, position+1);
            }
            case 110:   // compression
            {
                // Same mapping as getPropertyValue, except that version 6 is also named here for
                // both types. Example: type 2 with version 6 gives the translated "Lossless JPEG
                // 2000 compression" here, but "Lossless compression (6)" from getPropertyValue.
                if (getCompressionType() == 2)
                {
                    if (getCompressionVersion() == 2)
                    {
                        return Language.translate("Lossless compression");
                    }
                    else if (getCompressionVersion() == 4)
                    {
                        return Language.translate("Lossless multi-resolution");
                    }
                    else if (getCompressionVersion() == 6)
                    {
                        return Language.translate("Lossless JPEG 2000 compression");
                    }
                    else
                    {
                        return Language.translate("Lossless compression") + " (" + getCompressionVersion() + ")";
                    }
                }
                else if (getCompressionType() == 3)
                {
                    if (getCompressionVersion() == 3)
                    {
                        return Language.translate("Lossy TM-Wavelet compression");
                    }
                    else if (getCompressionVersion() == 5)
                    {
                        return Language.translate("Lossy DCT compression");
                    }
                    else if (getCompressionVersion() == 6)
                    {
                        return Language.translate("Lossy JPEG 2000 compression");
                    }
                    else if (getCompressionVersion() == 7)
                    {
                        return Language.translate("Native DICOM-JPEG compression");
                    }
                    else
                    {
                        return Language.translate("Lossy compression") + " (" + getCompressionVersion() + ")";
                    }    
                }
                else
                {
                    return "";
                }  
            }
            case 112:
            {
                return Language.translate("Study type") + ": " + getExamType();
            }
            case 113:
            {
                return getExamOrientation();
            }
            case 141:
            {
                return Language.translate("Model") + ": " + getManufacturerModelName();
            }
            case 142:
            {
                return Language.translate("Study") + ": " + getStudyInstanceUID();
            }
            case 143:
            {
                return Language.translate("Study") + ": " + getStudyDescription();
            }
            case 144:
            {
                return Language.translate("Series") + ": " + getSeriesInstanceUID();
            }
            case 145:
            {
                return Language.translate("Series") + ": " + getSeriesDescription();
            }
            case 146:
            {
                return getImageType();
            }
            case 153:
            {
                return Language.translate("Reference frame") + ": " + getRefFrameInstanceUID();
            }
            case 154:     // has links
            {
                return Language.translate("Linked") + ": " + (getLinkedElements().hasLinks() ? "yes" : "no");
            }
            case 175:
            {
                return Language.translate("room") + ": " + (getRoom() == null ? Language.translate("Unknown") : getRoom());
            }
            case 176:
            {
                return Language.translate("request number") + ": " + (getRequestNumber() == null ? Language.translate("Unknown") : getRequestNumber());
            }
            default:
            {
                return super.getFormattedPropertyValue(propertyDescription, position);
            }    
        }
    }

    public boolean updateReportStatus(final UpdateReportStatusInfo info)
    {
        // Does nothing and returns false unless info concerns this element. The old report values
        // are saved first so the method can tell whether status, doctor, comment or date changed.
        // Pathology and the performing physician may be updated but do not count as changes.
        final boolean isEl = info.isElementConcerned(this);
        if( isEl )
        {
            final int oldReportStatus = getReportStatus();
            final ReportDoctor oldReportDoctor = getReportDoctor();
            final Calendar oldReportDate = getReportDate();
            final String oldReportComment = getReportComment();
            
            setReportStatus( info.getStatus() );
            
            if(info.getDoctor() != null)
            {
                setReportDoctor( info.getDoctor() );
                
                // When an update of the performing physician is requested, it becomes a new Doctor
                // named after the report doctor's performing name, or after the doctor's own name
                // when that is null or empty.
                if( info.mustPerformingBeUpdated() )
                {                    
                    if( info.getDoctor().getPerformingName() != null && !info.getDoctor().getPerformingName().isEmpty() )
                    {
                        setPerformingPhysician( new Doctor(info.getDoctor().getPerformingName(), null, null) );
                    }
                    else
                    {
                        setPerformingPhysician( new Doctor(info.getDoctor().getName(), null, null) );
                    }
                }
            }
            
            if(info.getComment() != null)
            {
                setReportComment( info.getComment() );
            }
            
            if( info.getPathology() != null )
            {
                setPathology( info.getPathology() );
            }
            
            // Status 1 always writes the report date, even a null one, so it can clear an existing
            // date. Other statuses write only a non-null date.
            if(info.getStatus() == 1 || info.getReportDate() != null)
            {
                setReportDate( info.getReportDate() );
            }
            
            if( oldReportStatus != getReportStatus() )
            {
                return true;
            }
            
            if(oldReportDoctor == null && getReportDoctor() != null)
            {
                return true;
            }
            else if(oldReportDoctor != null && ! oldReportDoctor.equals(getReportDoctor()) )
            {
                return true;
            }
            
            // Comments are compared ignoring case, so changing "ok" to "OK" alone returns false.
            if( ! StringUtils.equalsIgnoreCase(oldReportComment, getReportComment()) )
            {
                return true;
            }
            
            if(oldReportDate == null && getReportDate() != null)
            {
                return true;
            }
            else if(oldReportDate != null && (getReportDate() == null || !util_2.getStringFromCalendar(getReportDate(), 1).equals(util_2.getStringFromCalendar(oldReportDate, 1))) )
            {
                // Dates are compared by their strings under format code 1, so two dates that
                // format to the same text count as unchanged.
                return true;
            }
        }
        return false;
    }

    
    public static Class getPropertyType(final int[] propertyDescription, int position) throws PropertiesException
    {
        // A leading code 1 is skipped before the lookup, and with nothing after it the error names
        // El2D. Example: {1, 107} looks at position 1 and gives String. Codes not listed go to
        // basicElHeader.getPropertyType.
        if (propertyDescription[position] == 1)
        {
            position++;
            if (position >= propertyDescription.length)
            {
                throw new PropertiesException("El2D",propertyDescription);
            }
        }
        
        if (position >= propertyDescription.length)
        {
            throw new PropertiesException("ElMM.getPropertyType",propertyDescription);
        }
        
        switch(propertyDescription[position])
                {
            case 105:
            case 164:
                return CalendarPropertiesAdapter.getPropertyType(propertyDescription, position + 1);

            case 106:
            {
                return Patient.getPropertyType(propertyDescription, position + 1);
            }
            
            case 107:
            {
                return String.class;
            }
            case 108:
            case 109:
            {
                return Doctor.getPropertyType(propertyDescription, position + 1);
            }
            case 110:   // compression
            {
                return String.class;
            }    

            case 113:
            {
                return String.class;
            }
            case 141:
            {
                return String.class;
            }
            case 142:
            {
                return String.class;
            }
            case 143:
            {
                return String.class;
            }
            case 144:
            {
                return String.class;
            }
            case 145:
            {
                return String.class;
            }
            case 146:
            {
                return String.class;
            }
            case 153:
            {
                return String.class;
            }
            case 154:     // has links
            {   
                return String.class;
            }
            case 175:
            case 176:
            case 177:
            case 178:
            {
                return String.class;
            }
            case 999:     
            {   
                // Code 999 maps to ActionList, a code that getPropertyValue at this level passes
                // on to the base class.
                return ActionList.class;
            }
            default:
            {
                return basicElHeader.getPropertyType(propertyDescription, position);
            }
        }
    }

    /**
     * Get the reference image UID
     *
     * @return the reference frame UID
     */
    public String getRefFrameInstanceUID()
    {
        return mRefFrameInstanceUID;
    }
    
    /**
     * Set the reference image UID
     * @param refFrameInstanceUID
     */
    public void setRefFrameInstanceUID( final String refFrameInstanceUID)
    {
        this.mRefFrameInstanceUID = refFrameInstanceUID;
    } 

    /**
     * Tells if compression went ok
     * @param compressionOk true if ok
     */
    public void setCompressionOk(boolean compressionOk)
    {
        this.compressionOk = compressionOk;
    }    
   
    
   /**
    * Tells if compression went ok
    *
    * @return true if compression was successful
    */
    public boolean isCompressionOk()
    {
        return compressionOk;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Linked ventilated elements
    ///////////////////////////////////////////////////////////////////////////    
    public LinkedElementList getLinkedElements()
    {
    	return mLinkedElMMs;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    /**
     * a redefinir eventuellement 
     */
    protected LinkedElementList createDefaultLinkedElements()
    {
        // Also called by the constructor and by fillFromOIS when no list exists, so an override
        // changes the list type used in all three places.
        return new LinkedElementList();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    protected LinkedElementList createDefaultLinkedElements(final ElMM elem )
    {
        // Builds a list from another element's list; copyFrom relies on it.
        return new LinkedElementList(elem.getLinkedElements());
    }
    ///////////////////////////////////////////////////////////////////////////
    public void setLinkedElements( final LinkedElementList linkedElements )
    { 
        mLinkedElMMs = linkedElements;
    }


    /**
     * Deletes the byte array on disk of this element and of its linked elements.
     */
    public boolean deleteByteArrayOnDisk()
    {
        // Runs the delete on this element first and then on its links (onMe and onLinks true,
        // linksFirst false). It returns true only if every delete succeeds and nothing throws. The
        // callback calls deleteByteArrayOnDiskLocal, not this method, so each element deletes only
        // its own data instead of starting another walk over the links.
        return processMeAndLinks(new ActionOnElMM()
        {
            public boolean processElem( final ElMM elem)
            {
                return elem.deleteByteArrayOnDiskLocal();
            }
        }, true, true, false );
    }
    
    private boolean deleteByteArrayOnDiskLocal()
    {
        // Calls the basicElHeader version directly, bypassing this class's override that walks the
        // links.
        return super.deleteByteArrayOnDisk();
    }

    ///////////////////////////////////////////////////////////////////////////
    /**
     * @return true if there are father links
     */
    public boolean hasLinkedFathers()
    {
        return mLinkedFatherIds != null && !mLinkedFatherIds.isEmpty();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    /**
     * @return Returns the Father links.
     */
    public Vector<String> getLinkedFatherIds()
    {
        return mLinkedFatherIds;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Utile en chargement
     * @param linkedFatherIds
     */
    private void setLinkedFatherIds(final Vector<String> linkedFatherIds)
    {
        this.mLinkedFatherIds = linkedFatherIds;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Adds the father id if it is not already present
     */
    public void addLinkedFatherId( final String linkedFatherId)
    {
        // Creates the vector on first use and skips ids already present, compared with equals.
        if( mLinkedFatherIds == null )
        {
            mLinkedFatherIds = new Vector<>();
        }
        
        if( ! mLinkedFatherIds.contains(linkedFatherId) )
        {
            mLinkedFatherIds.addElement( linkedFatherId );
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public void resetPatientKey()
    {
        // Clears the patient's key and the cached discriminator key. The cached StudyIdentifier
        // shares this Patient object, so its next key computation also sees the cleared key.
        // Without a patient nothing happens.
        if(mPatient != null)
        {
            mPatient.setKey(null);
            mStudyDiscriminatorKey = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    protected boolean processMeAndLinks(final ActionOnElMM action, 
                                        final boolean onMe, 
                                        final boolean onLinks,
                                        final boolean linksFirst)
    {
        return processMeAndLinks(action, onMe, onLinks, linksFirst, false);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    protected boolean processMeAndLinks(final ActionOnElMM action, 
                                        final boolean onMe, 
                                        final boolean onLinks,
                                        final boolean linksFirst,
                                        final boolean onUninit)
    {
        // Results are combined with &=, which does not short-circuit, so a false result does not
        // stop later elements. With linksFirst false the order is this element and then its links;
        // with true it is links and then this element. A Throwable from an action or the link list
        // is logged, sets the result to false and ends the walk there.
        boolean result = true;
        try
        {
            if( onMe && ! linksFirst )
            {
                result &= action.processElem( this );
            }
            if( onLinks )
            {
                result &= getLinkedElements().processLinkedElems(action, linksFirst, onUninit);
            }

            // cf onMe && ! linksfirst
            if( onMe && linksFirst )
            {
                boolean retour2 = action.processElem(this);
                result &= retour2;
            }
        }
        
        catch (Throwable e)
        {
            LOGGER.error("",e);
            result = false;
        }
        return result;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    static public abstract class ActionOnElMM
    {
        /**
         * Callback for processMeAndLinks. Returning false marks the run as failed without stopping
         * it; throwing ends it.
         */
        abstract public boolean processElem( final ElMM elem ) throws Throwable;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public void generateUserCreatedLinks(final boolean force)
    {
        // pas d'action par defaut
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public void setId( final String identificator)
    {
        // The old id is read before the base class changes it, so the link list can rewrite
        // references from the old father id to the new one.
        final String oldId = getId();
        
        super.setId(identificator);
       
        if( mLinkedElMMs != null )
        {
            mLinkedElMMs.changeFatherId(oldId, identificator);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    protected void changeLinkedFatherId( final String oldId, final String newId)
    {
        if( mLinkedFatherIds != null )
        {
            for(int i=0; i<mLinkedFatherIds.size(); i++)
            {
                // Replaces every occurrence, not only the first.
                if( mLinkedFatherIds.elementAt(i).equals(oldId) )
                {
                    mLinkedFatherIds.setElementAt(newId, i);
                }
            }
        }
    }
    
    /**
     * CreateDicomNumbersAndUids
     * be sure to do that on every linked, and root elements
     * 
     *
     * @param studyUID
     * @param sUID
     */
    public void createDicomNumbersAndUids(final String studyUID, final String sUID)
    {
        // Resolves one study UID for the whole group: the given value if non-empty, else the
        // header value read from this element's first instance when it is DicomOriginated, else a
        // newly generated UID.
        String studyUIDFinal = studyUID;
        
        // Get the study UID
        if( studyUIDFinal == null || studyUIDFinal.isEmpty() )
        {
            if( this instanceof DicomOriginated )
            {
                List data = ((DicomOriginated)this).getData();
                if( data.isEmpty() == false )
                {
                    dicomHeader dh = ( (DicomInstance)data.get(0) ).getDicomHeader();
                    studyUIDFinal = (String)dh.getTlvValue( 2097165 );
                }    
            }
            
            if( studyUIDFinal == null )
	    {
		studyUIDFinal = DicomUtilities.getNewStudyInstanceUID();
	    }
        }
        
        if( getDmRef() != null )
        {
            // Loads linked elements through the reference, when there is one, before the walk so
            // they are included in it.
            getDmRef().loadLinkedElements(false, true);
        }
        
        final String studyUIDFinal2 = studyUIDFinal;
        processMeAndLinks(new ActionOnElMM()
        {
            public boolean processElem( final ElMM elem)
            {
                // A given series UID is shared by this element and every link. Without one, each
                // element gets its own new series UID under the study.
                String seriesUID = "";
                
                if(sUID != null && ! sUID.isEmpty())
                {
                    seriesUID = sUID;
                }
                else
                {   
                    // new series iuid
                    seriesUID = DicomUtilities.getNewSeriesInstanceUID(studyUIDFinal2);
                }
                
                if( elem instanceof DicomOriginated )
                {
                    final List data = ((DicomOriginated)elem).getData();
                    
                    for(int i=0; i<data.size(); i++)
                    {
                        final DicomInstance di = (DicomInstance) data.get(i);
                        final dicomHeader dh = di.getDicomHeader();
                        
                        // rewrite the instance tlvs entirely
                        dh.addNewInstanceTlvs(studyUIDFinal2, seriesUID, i + 1 );
                        
                        // instance number
                        dh.addTextTLV( 2097171, (i+1)+"");

                        // Instances are numbered from 1 in list order, and each UID is set to null
                        // after its header is rewritten. Example: three instances get numbers 1, 2
                        // and 3.
                        di.setUID(null);
                    }
                }
                elem.setSeriesInstanceUID(seriesUID);
                // setStudyInstanceUID also clears that element's cached study data.
                elem.setStudyInstanceUID(studyUIDFinal2);
                return true;
            }

        }, true, true, false, false);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public void createDicomNumbersAndUids(final String studyUID)
    {
        createDicomNumbersAndUids(studyUID, null);
    }
    
    /**
     * Returns currents uids
     * @return
     */
    public DicomUidList getDicomUidList()
    {
        return dicomUids;
    }
    
    /**
     * Sets currents uids
     */
    public void setDicomUidList(final DicomUidList list)
    {
        this.dicomUids = list;
    }
    
    public static String getStudyId(final String examIndex)
    {
        // Cuts the exam index at the first occurrence of the configured separator. Example:
        // "E7/2/1" with "/" gives "E7". An empty separator, or a value without it, is returned
        // unchanged, and null gives null. Unlike getExamIndexGeneric, nothing is trimmed.
        String studyId = examIndex;
        
        if (studyId == null) return null;
        final String studySubKeySeparator = StudyIdentifier.getSubKeySeparator();
        if( studyId != null && studySubKeySeparator != null && !studySubKeySeparator.isEmpty())
        {
            int index = studyId.indexOf(studySubKeySeparator);
            if( index >= 0 )
            {
                studyId = studyId.substring(0,index);
            }
        }
        return studyId;
    }

    @Override
    public void finish()
    {
        super.finish();
        // Drops the link list after the base cleanup. Methods that read getLinkedElements() expect
        // a list, so they are not for use after finish.
        mLinkedElMMs = null;
    }

        
    /**
     *
     * @param info   => change the patient id, the patient name and the accession number
     */
    protected void anonymizeDicomHeaders(final AnonymousInfo info)
    {
        // A null info is rejected before anything changes.
        if(info == null)
        {
            throw new IllegalArgumentException("AnonymousInfo cannot be null");
        }

        boolean anonymiseBirthdate = thisLorratecApplication.getBooleanProperty("anonymiseBirthdate", false);
        // Patient and exam index are replaced before the DicomOriginated check, so an element of
        // another type has them changed before the exception. When birth dates are kept, the
        // current patient must be set, because its birth date is read.
        setPatient(new Patient(info.getPatientName(),
                               info.getPrimaryIdentifier(), 
                               anonymiseBirthdate ? null : getPatient().getBirthDate()));

        setExamIndex(info.getAccessionNumber());

        if( !(this instanceof DicomOriginated) )
        {
            throw new IllegalArgumentException("anonymizeDicomHeaders can only be used on DicomOriginated objects");
        }

        // get the Dicom images (which are DicomInstances)
        final List<? extends DicomInstance> images = ((DicomOriginated)this).getData();
        
        // to avoid creating a study UID for each image when there isn't one
        final Map<String, String> seriesInstanceUids = new HashMap<>();
        // Study UID shared by every header that lacks one, generated at most once per call.
        String defaultStudyInstanceUid = null;
        
        for(int i = 0; i < images.size(); i++ )
        {
            // Null headers are skipped. Each other header gets the anonymous name, primary
            // identifier and accession number, optional removal of other patient data and of the
            // birth date, then a study UID, a series UID and a new SOP instance UID built from the
            // series UID and the image position.
            final DicomInstance image = images.get(i);
            dicomHeader header = image.getDicomHeader();
            
            if( header != null )
            {
                // remove every non anonymous info
                if( info.mustRemoveAllNonAnonymousInfo() )
                {
                    header.anonymiseOtherPatientInfo(info);
                }

                // set the patient name to the info object
                header.modifyTLV(1048592, info.getPatientName());

                // set the patient id to the info object
                header.writePrimaryidentifier(info.getPrimaryIdentifier());
                
                // remove the patient's birth date if the program is set to do that
                try
                {
                    if (anonymiseBirthdate)
                    {
                        header.removeTLV(1048624);
                    }
                }
                catch (Throwable t)
                {
                    LOGGER.error("Impossible to anonymise patient birth date", t);
                }
                // set the accession number to the info object

                header.modifyTLV(524368, info.getAccessionNumber());

                // get the Study Instance UID from the header. If there is none,
                // then set it with the default value (created once if needed)
                String studyInstanceUid = null;
                // Keeps the header's own study UID. Headers without one all receive the single
                // generated default.
                dicomTLV studyInstanceUidTlv = header.findATLV(2097165);

                if( studyInstanceUidTlv != null)
                {
                   studyInstanceUid = studyInstanceUidTlv.getString();
                }
                else
                {
                   if( defaultStudyInstanceUid == null )
                   {
                       defaultStudyInstanceUid = DicomUtilities.getNewStudyInstanceUID();
                   }

                    studyInstanceUid = defaultStudyInstanceUid;
                    header.addTextTLV(2097165, studyInstanceUid);
                }
                
                // get the Series Instance UID for the study UID. If there isn't one,
                // then create a new one.
                String seriesInstanceUid = seriesInstanceUids.get(studyInstanceUid);
                // One new series UID is made for each distinct study UID, so all images of a study
                // move into one series. Example: images with study A, no study and study A give
                // the first and third images series S1, and the second image the generated study
                // with series S2.
                if( seriesInstanceUid == null )
                {
                   // create a new series instance
                   seriesInstanceUid = DicomUtilities.getNewSeriesInstanceUID(studyInstanceUid);
                   seriesInstanceUids.put(studyInstanceUid, seriesInstanceUid);
                }
                header.modifyTLV(2097166, seriesInstanceUid);
                
                // set the newly generated SOP instance UID
                header.modifyTLV(524312, DicomUtilities.getNewObjectInstanceUID(seriesInstanceUid, i));
            }
        }
    }
    
    /**
    * @return the StudyIdentifier for this element
    */
    public StudyIdentifier getStudyIdentifier()
    {
        // Cached under the identifier lock. Without a patient it returns null and caches nothing,
        // so the next call tries again.
        synchronized (mStudyIdentifierSynchroObject)
        {
            // try to get the cache
            if (mStudyIdentifier != null)
            {
                return mStudyIdentifier;
            }

            // if no study identifier could be created, return null
            if (getPatient() == null)
            {
                return null;
            }

            // create the StudyIdentifier again
            mStudyIdentifier = new StudyIdentifier(this);
            
            return mStudyIdentifier;
        }
    }

    /**
     * Builds the same kind of StudyIdentifier as getStudyIdentifier but keeps it in a separate
     * cache for the iuid-based key. onValueChanged clears both.
     */
    public StudyIdentifier getmStudyIdentifierBasedOnStudyiuid()
    {
        synchronized (mStudyIdentifierSynchroObject)
        {
            // try to get the cache
            if (mStudyIdentifierBasedOnStudyiuid != null)
            {
                return mStudyIdentifierBasedOnStudyiuid;
            }

            // if no study identifier could be created, return null
            if (getPatient() == null)
            {
                return null;
            }

            // create the StudyIdentifier again
            mStudyIdentifierBasedOnStudyiuid = new StudyIdentifier(this);
            
            return mStudyIdentifierBasedOnStudyiuid;
        }
    }

    /**
    * This method returns a String representation of the study discriminator key.
    * If the patient information is not set, it returns null.
    * 
    *
    * @return the study discriminator key for this element
    */
    public String getStudyDiscriminatorKey()
    {
        // Holds the key lock, then takes the identifier lock inside getStudyIdentifier. A stored
        // null counts as missing, so it is recomputed on each call. A cached key is cleared only
        // by onValueChanged or resetPatientKey, so a later change to the key property does not
        // reach it.
        synchronized (mStudyDiscriminatorKeySynchroObject)
        {
            // try to get the cache
            if (mStudyDiscriminatorKey != null)
            {
                return mStudyDiscriminatorKey;
            }

            // if no study identifier could be created, return null
            StudyIdentifier si = getStudyIdentifier();

            if ( si != null )
            {
                mStudyDiscriminatorKey = si.getStudyDiscriminatorKey();
            }
            else
            {
                mStudyDiscriminatorKey = null;
            }

            return mStudyDiscriminatorKey;
        }
    }
    
    public String getStudyDiscriminatorKeyBasedOnStudyiuid()
    {
        // Same caching as getStudyDiscriminatorKey, but the key is the patient key plus the study
        // UID, whatever the configured property says.
        synchronized (mStudyDiscriminatorKeySynchroObject)
        {
            // try to get the cache
            if (mStudyDiscriminatorKeyBasedOnStudyiuid != null)
            {
                return mStudyDiscriminatorKeyBasedOnStudyiuid;
            }

            // if no study identifier could be created, return null
            StudyIdentifier si = getmStudyIdentifierBasedOnStudyiuid();

            if ( si != null )
            {
                mStudyDiscriminatorKeyBasedOnStudyiuid = si.getStudyDiscriminatorKeyBasedOnStudyiuid();
            }
            else
            {
                mStudyDiscriminatorKeyBasedOnStudyiuid = null;
            }

            return mStudyDiscriminatorKeyBasedOnStudyiuid;
        }
    }
    
    
    
    public List<MeasureDataModel> getMeasures()
    {
        // Returns the live list, so a caller's changes affect what writeToOOS writes.
        return measures;
    }
    public void setMeasures(final List<MeasureDataModel> measures)
    {
        this.measures = measures;
    }
    public void setMeasures(final String jsonMeasures)
    {
        // Null or empty JSON, and an IOException while parsing, leave an empty list rather than
        // null. Otherwise each annotation resource is converted to a measure, in order.
        if (jsonMeasures == null || jsonMeasures.isEmpty())
        {
            this.measures = new ArrayList<>();
            return;
        }
        try
        {
            final List<AnnotationResource> annotationResources = JsonUtil.fromJsonList(jsonMeasures, AnnotationResource.class);
            final List<MeasureDataModel> measureDataModels = new ArrayList<>();
            for (AnnotationResource annotationResource: annotationResources)
            {
                measureDataModels.add(MeasureDataModelConverter.getInstance().convert(annotationResource));
            }
            this.measures = measureDataModels;
        }
        catch (IOException e)
        {
            this.measures = new ArrayList<>();
        }
    }
}
