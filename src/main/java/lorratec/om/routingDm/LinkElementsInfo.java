/*
 * Holds the criteria that decide which elements a link concerns: a target element id, an optional
 * source element id, and patient, study, series and frame identifiers. It can be written in two
 * forms. One is Java serialization framed by TMSerialiser start and end tags; the other is a plain
 * seven-line text form. Each form reads the fields back in the same order they were written.
 * isElementConcerned accepts an element when any one criterion matches, and isDocumentConcerned
 * requires every ElMM element of a document to be accepted.
 */
package lorratec.om.routingDm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.TMSerialiser;
import lorratec.db.basicElHeader;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;

public class LinkElementsInfo implements Serializable
{
	static final long serialVersionUID = 654321L;
	/**
	 * Prefixed with s for the start tag and e for the end tag that frame the serialized fields.
	 */
	static final String serialTagName = "LINKELEMENTSINFO";
	
	private String elIdTo;
	private String patientName;
	private String patientId;
	private String studyIUID;
	private String seriesIUID;
	private String refFrameUID;
	private String elIdFrom;
	
	/**
	 * Leaves elIdFrom null.
	 */
	public LinkElementsInfo(String elIdTo, String patientName, String patientId, String studyIUID, String seriesIUID, String frameIUID) {
		this.elIdTo=elIdTo;
		this.patientName=patientName;
		this.patientId=patientId;
		this.studyIUID=studyIUID;
		this.seriesIUID=seriesIUID;
		this.refFrameUID=frameIUID;	
	}
	
	/**
	 * Leaves the study, series and frame identifiers null.
	 */
	public LinkElementsInfo(String elIdFrom, String elIdTo, String patientName, String patientId) {
		this.elIdTo=elIdTo;
		this.patientName=patientName;
		this.patientId=patientId;
		this.elIdFrom=elIdFrom;
	}
	
	/**
	 * Constructor for beans
	 */
	public LinkElementsInfo() {}
	
	/**
	 * Java serialization hook that writes the start tag, the seven fields, then the end tag; the
	 * field order must stay the same as in readObject.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException, ClassNotFoundException
	{
	    s.writeObject(new TMSerialiser.TAG("s"+serialTagName));

	    s.writeObject(elIdTo);
	    s.writeObject(patientName);
	    s.writeObject(patientId);
	    s.writeObject(studyIUID);
	    s.writeObject(seriesIUID);
	    s.writeObject(refFrameUID);
	    s.writeObject(elIdFrom);
	    
	    s.writeObject(new TMSerialiser.TAG("e"+serialTagName));
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException 
	{
        try {
            /* find beginning of the serialized object */
            TMSerialiser.seek(s, "s" + serialTagName);

            // If TMSerialiser.EndTAGException is raised, the fields already read are kept and the
            // rest keep their current values.
            elIdTo=(String)TMSerialiser.getNextObject(s, "e" + serialTagName);
            patientName=(String)TMSerialiser.getNextObject(s, "e" + serialTagName);
            patientId=(String)TMSerialiser.getNextObject(s, "e" + serialTagName);
            studyIUID=(String)TMSerialiser.getNextObject(s, "e" + serialTagName);
            seriesIUID=(String)TMSerialiser.getNextObject(s, "e" + serialTagName);
            refFrameUID=(String)TMSerialiser.getNextObject(s, "e" + serialTagName);
            elIdFrom=(String)TMSerialiser.getNextObject(s, "e" + serialTagName);

            /* find end of serialized object */
            TMSerialiser.seek(s, "e" + serialTagName);
        }
        catch (EOFException | OptionalDataException eof) {
            // Reaching the end of the stream or unexpected primitive data is reported as
            // ClassNotFoundException naming the tag.
            throw new ClassNotFoundException("TAG ["+serialTagName+"] not found in input stream");
        }
        catch (TMSerialiser.EndTAGException e) {}
        catch (Throwable t) {
        	// Any other failure is only logged, and the object keeps whatever fields were read.
        	System_Out_Display.addSaveError(t,"In "+serialTagName);
        }
	}
	
	/**
	 * Text form: one line per field in the order readObject(BufferedReader) reads them.
	 */
	public void writeObject(DataOutputStream refFile) throws IOException
	{
		writeValue(refFile,elIdTo);
		writeValue(refFile,patientName);
		writeValue(refFile,patientId);
		writeValue(refFile,studyIUID);
		writeValue(refFile,seriesIUID);
		writeValue(refFile,refFrameUID);
		writeValue(refFile,elIdFrom);		
	}
	
	private void writeValue(DataOutputStream refFile, String value) throws IOException {
		// A null is written as an empty line, and readValue turns an empty line back into null.
		// Surrounding spaces are trimmed when read back. The default charset is the one the .rim
		// file is read back with.
		refFile.write(((value!=null?value:"")+FileUtilities.lineSeparator).getBytes());
	}

	public void readObject(BufferedReader refFile) throws IOException {
		elIdTo=readValue(refFile);
		patientName=readValue(refFile);
		patientId=readValue(refFile);
		studyIUID=readValue(refFile);
		seriesIUID=readValue(refFile);
		refFrameUID=readValue(refFile);
		elIdFrom=readValue(refFile);
	}

	private String readValue(BufferedReader refFile) throws IOException {
		String value=refFile.readLine().trim();
		if (value.isEmpty())
			return null;
		return value;
	}
	
	public boolean isElementConcerned(ElMM el) {
		// A single equal value is enough; a criterion left null never matches, since equals(null)
		// is false. For example, an element of another patient but in the same series is still
		// concerned.
		return 
			el.getId().equals(elIdTo)
			|| el.getPatient().getName().equals(patientName)
			|| el.getPatient().getPrimaryIdentifierValue().equals(patientId)
			|| el.getStudyInstanceUID().equals(studyIUID)
			|| el.getSeriesInstanceUID().equals(seriesIUID)
			|| el.getRefFrameInstanceUID().equals(refFrameUID)
			|| el.getId().equals(elIdFrom);
	}
	
	public boolean isDocumentConcerned(DocMM doc) {
		// Elements that are not ElMM are skipped, so a document with no ElMM element counts as
		// concerned.
		for (int i=0;i<doc.getElementsVector().size();i++) {
			basicElHeader bel=doc.getElementsVector().elementAt(i);
			if (bel instanceof ElMM) {
				ElMM el=(ElMM)bel;
				if (!isElementConcerned(el)) {
					return false;
				}
			}
		}
		return true;
	}

	public String getElIdTo() {
		return elIdTo;
	}

	public String getPatientId() {
		return patientId;
	}

	public String getPatientName() {
		return patientName;
	}

	public String getRefFrameUID() {
		return refFrameUID;
	}

	public String getSeriesIUID() {
		return seriesIUID;
	}

	public String getStudyIUID() {
		return studyIUID;
	}

	public String getElIdFrom() {
		return elIdFrom;
	}
	
	@Override
	public String toString() {
		// Leaves out the study and frame identifiers.
		return "LinkElementsInfo: from: '"+elIdFrom+"' to: '"+elIdTo+"' patientId: '"+patientId+"' patientName: '"+patientName+"' seriesUID: '"+seriesIUID;
	}
}
