/*
 * Turns HL7 ADT messages into patient-modification XML files. readMessage parses a file's text
 * into a Message. isUpdateMergeMessage accepts exactly ADT A08, A40 and A31.
 * buildPatientModificationObject reads PID, MRG and PV1 fields through a Terser into a
 * PatientModifObject. writeUpdateXML calls that builder and writes the result as one XML event,
 * under an unused file name, in the directory named by the hl7PatientUpdatePath property. Failures
 * are logged and reported as null or false rather than thrown.
 */
package telvetro.patientModifications.ihe;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.primitive.CommonDT;
import ca.uhn.hl7v2.parser.Parser;
import ca.uhn.hl7v2.util.Terser;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.hl7.hapi.LorratecPipeParserFactory;
import lorratec.patientModifications.PatientModifObject;
import lorratec.util.FileUtilities;
import lorratec.util.HL7DateToCalendar;
import lorratec.util.SafeFileWriter;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecProperties;
import lorratec.util.charset.Charsets;

import telvetro.worklist.ihe.Hl7Server;

public class Hl7PatientModificationMessageHandler {
	
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**Reads a message sent through the hl7 system, from a specific File
     * @param f corresponds to a specific file to read
     * @return The message parsed by the Lorratec pipe parser, or null if there was an error
     */
    public Message readMessage(File f) {
        try {
            // The charset is taken from the HL7 server's configured encoding.
            String text = FileUtilities.getText(f,Charsets.getCharset(Hl7Server.getHL7Encoding()));
            Parser parser = LorratecPipeParserFactory.getNoValidationPipeParser();
            return parser.parse(text);
        } catch (IOException | HL7Exception e) {
            LOGGER.error("Problem while reading message", e);
            return null;
        }
    }
    
	/**Check if the message is a supported patient update/merge HL7 message
	 * @param msg Message to check
	 * @return true if the reason of the messages is supported
	 */
	public boolean isUpdateMergeMessage(Message msg)
	{
		try
		{
			Terser terser = new Terser(msg);
			// MSH-9-1 is the message type and MSH-9-2 the trigger event, so "ADT^A08" yields "ADT"
			// and "A08".
			String messageId1 = terser.get("/.MSH-9-1");
			String messageId2 = terser.get("/.MSH-9-2");
			
			if ( !"ADT".equals(messageId1) ){
				return false;
			}
			// These four events are rejected without logging, unlike other unrecognised events,
			// which reach the error log below.
			if ( "A02".equals(messageId2) || "A03".equals(messageId2) || "A06".equals(messageId2) || "A07".equals(messageId2) ){
				return false;
			}
			// Example: ADT^A40 returns true here, while ADT^A01 falls through to the log and
			// returns false.
			if ( "A08".equals(messageId2) || "A40".equals(messageId2) || "A31".equals(messageId2) ){
				return true;
			}
			else{
				LOGGER.error("Unknown MSH : (" + messageId1 + "," + messageId2 + ").");
				return false;
			}
		}
		catch (HL7Exception e) {
            LOGGER.error("Error while parsing the HL7 message", e);
            return false;
        }
	}
	
	public PatientModifObject buildPatientModificationObject(Message msg){
		try
		{
			Terser terser = new Terser(msg);
			// Only A40 counts as a merge; for A08 and A31 the message's own PID-3 becomes both the
			// old and the new ID.
			boolean merge = terser.get("/.MSH-9-2").equals("A40"); // Merge 
			
			PatientModifObject object = new PatientModifObject();
			String patientFirstName = terser.get("/.PID-5-2");
			String patientSecondFirstName = terser.get("/.PID-5-3");
			// Builds family^given^second given and drops empty parts, so "DOE", "JOHN" and an
			// empty third component give "DOE^JOHN".
			String patientName = terser.get("/.PID-5-1") + ((patientFirstName != null && !patientFirstName.isEmpty()) ? "^" + patientFirstName : "") + ((patientSecondFirstName != null && !patientSecondFirstName.isEmpty()) ? "^" + patientSecondFirstName : "");
			String patientId = terser.get("/.PID-3-1");
			
			String patientSex = terser.get("/.PID-8-1");
			
			String patientBirthdateString = terser.get("/.PID-7-1");
			CommonDT patientBirthdate = null;
			// An empty or absent birth date leaves patientBirthdate null, so writeUpdateXML later
			// omits BIRTH_DATE.
			if(patientBirthdateString!=null && !"".equals(patientBirthdateString)){
				patientBirthdate = new CommonDT(patientBirthdateString);
			}
			
			// Récupération de l'ID patient à modifier
			String patientIdOld = null;
			if(merge){
				// For a merge, the old ID comes from MRG-4-1, and from MRG-1-1 when that is empty.
				patientIdOld = terser.get("/.MRG-4-1");
				if(patientIdOld == null || "".equals(patientIdOld)){
					patientIdOld = terser.get("/.MRG-1-1");
				}
			}
			else{
				patientIdOld = patientId;
			}

			object.setType(1); // Modification of patient data
			object.setOldPatientID(patientIdOld);
			object.setNewPatientID(patientId);
			object.setNewPatientName(patientName);
			if(patientBirthdate!=null){
				object.setNewPatientBirthDate((new HL7DateToCalendar(patientBirthdate)).getCalendar());
			}
			object.setNewPatientSex(patientSex);
			// PV1-16 = VIP
			String patientVipString = terser.get("/.PV1-16-1");
			// Only a case-insensitive "yes" in PV1-16 sets VIP. Any other value, including none,
			// gives false, so the XML always gets VIP yes or no.
			if(StringUtils.isNotBlank(patientVipString) && "yes".equalsIgnoreCase(patientVipString)){
				object.setNewPatientVip(true);
			}
			else{
				object.setNewPatientVip(false);
			}
			// PID-4 = autre PID
			String otherPatientId = terser.get("/.PID-4");
			// PID-4 is read whole rather than by component. A blank value leaves the field unset,
			// so OTHER_PATIENT_ID is omitted.
			if(StringUtils.isNotBlank(otherPatientId)){
				object.setNewOtherPatientId(otherPatientId);
			}
			// PID-23 = Lieu naissance
			String patientBirthPlace = terser.get("/.PID-23-1");
			// isNotEmpty, unlike the isNotBlank checks above, keeps a whitespace-only birthplace,
			// and that value is then written.
			if(StringUtils.isNotEmpty(patientBirthPlace)){
				object.setNewPatientBirthplace(patientBirthPlace);
			}
			
			return object;
		}
		catch (HL7Exception e) {
            LOGGER.error("Error while building the PatientModificationObject", e);
            return null;
        }
	}
	
	public boolean writeUpdateXML(Message msg){
		
		// May return null on an HL7 error; nothing is written in that case.
		PatientModifObject object = buildPatientModificationObject(msg);
		if(object == null){
			return false;
		}
		
		Writer out = null;
		try{
			// getMandatoryProperty throws NoSuchPropertyException when the path is unset; the
			// catch below turns that into a false result.
			File patientUpdatePath = new File(thisLorratecApplication.getMandatoryProperty("hl7PatientUpdatePath"));
			// Find a non existing file name in the directory
			File file =  FileUtilities.getTempFileName(patientUpdatePath, "patientUpdate", ".xml");
			// The file is encoded as ISO-8859-1 to match the encoding named in the XML declaration
			// written next.
			SafeFileWriter safeFileWriter = new SafeFileWriter(file, Charsets.ISO_8859_1);
			out = new BufferedWriter(safeFileWriter); 
			// Writes the message
			out.write("<?xml version=\"1.0\" encoding=\"" + Charsets.ISO_8859_1.name() + "\"?>\n");
			out.write("<!DOCTYPE EVENT	SYSTEM \"patientModification.dtd\">\n");
			out.write("<EVENT>\n");
			out.write("	<EVENT_TYPE>UPDATE</EVENT_TYPE>\n");
			Calendar now = Calendar.getInstance();
			// Builds yyyyMMdd from the local clock. Calendar months start at 0, hence the +1, so
			// month index 2 is written as "03"; padding to two digits leaves a four-digit year
			// unchanged.
			out.write("	<EVENT_DATE>"+StringUtilities.fillWithPrecedingZero(now.get(Calendar.YEAR) + "",2)+StringUtilities.fillWithPrecedingZero((now.get(Calendar.MONTH) + 1) + "",2)+StringUtilities.fillWithPrecedingZero(now.get(Calendar.DAY_OF_MONTH) + "",2) + "</EVENT_DATE>\n");
			// Builds HHmmss in 24-hour form, so 9:05:07 becomes "090507".
			out.write("	<EVENT_TIME>"+StringUtilities.fillWithPrecedingZero(now.get(Calendar.HOUR_OF_DAY) + "",2)+StringUtilities.fillWithPrecedingZero(now.get(Calendar.MINUTE) + "",2)+StringUtilities.fillWithPrecedingZero(now.get(Calendar.SECOND) + "",2) + "</EVENT_TIME>\n");
			out.write("	<OLD_PATIENT>\n");
			// IDs, names and other values are XML-escaped because they come straight from the HL7
			// message.
			out.write("		<ID>"+StringEscapeUtils.escapeXml10(object.getOldPatientID())+"</ID>\n");
			out.write("	</OLD_PATIENT>\n");
			out.write("	<NEW_PATIENT>\n");
			out.write("		<ID>"+StringEscapeUtils.escapeXml10(object.getNewPatientID())+"</ID>\n");
			out.write("		<NAME>"+StringEscapeUtils.escapeXml10(object.getNewPatientName())+"</NAME>\n");
			Calendar patientBirthdate = object.getNewPatientBirthDate();
			if(patientBirthdate!=null){
				// With leniency off, an out-of-range date field makes get throw
				// IllegalArgumentException, which is caught below.
				patientBirthdate.setLenient(false);
				out.write("		<BIRTH_DATE>"+StringUtilities.fillWithPrecedingZero(""+patientBirthdate.get(Calendar.YEAR),2)+StringUtilities.fillWithPrecedingZero(""+(patientBirthdate.get(Calendar.MONTH) + 1),2)+StringUtilities.fillWithPrecedingZero(""+patientBirthdate.get(Calendar.DAY_OF_MONTH),2)+"</BIRTH_DATE>\n");
			}
			out.write("		<SEX>"+StringEscapeUtils.escapeXml10(object.getNewPatientSex())+"</SEX>\n");
			if(object.getNewPatientVip()!=null && object.getNewPatientVip()){
				out.write("		<VIP>yes</VIP>\n");
			}
			else{
				out.write("		<VIP>no</VIP>\n");
			}
			if(object.getNewOtherPatientId()!=null){
				out.write("		<OTHER_PATIENT_ID>"+StringEscapeUtils.escapeXml10(object.getNewOtherPatientId())+"</OTHER_PATIENT_ID>\n");
			}
			if(object.getNewPatientBirthplace()!=null){
				out.write("		<BIRTH_PLACE>"+StringEscapeUtils.escapeXml10(object.getNewPatientBirthplace())+"</BIRTH_PLACE>\n");
			}
			out.write("	</NEW_PATIENT>\n");
			out.write("</EVENT>\n");
			
			// The finally block still runs after this return, closing the buffered writer and
			// flushing what was written.
			return true;
		}
		catch (LorratecProperties.NoSuchPropertyException | IOException ex) {
			LOGGER.error("Error while writing XML", ex);
		}
		catch ( IllegalArgumentException e){
			LOGGER.error("Error with arguments, probably a problem with date value", e);
		}
		finally {
			// out is still null if opening the file failed, and then there is nothing to close.
			if(out != null){
				try {
					out.close();
				} catch (IOException ex) {
					LOGGER.error("Error while closing the stream",ex);
				}
			}
		}
		return false;
	}

}
