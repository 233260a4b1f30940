/*
 * Holds the settings of one worklist client, keyed by its AET, and keeps them in a small XML file.
 * readFromFile parses a file into the fields and remembers that file. writeToFile serialises the
 * fields back to the remembered file or, if none was read, to a file named after the AET under
 * FILE_PATH. Text settings pass through readString and escapeXml, and flags pass through
 * readBoolean and their Java string form. The two filter lists use readStringList and
 * writeStringList with one NAME element per entry, and getProperty exposes each setting as text
 * keyed by the names in PROPERTY_NAMES.
 */
package lorratec.entity.tmwkl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.StringUtilities;
import lorratec.util.XmlUtilities;
import lorratec.util.XmlUtilities.XMLParsingException;

public class WorklistQueryingModality {
	/**
	 * Element names are shared by the reader, the writer and getProperty. CONFIGURATION is only
	 * written as the root, since readFromFile takes whatever document element it finds.
	 */
	private static final String CONFIGURATION = "CONFIGURATION";
	private static final String NAME = "NAME";
	private static final String PROTOCOL_CODE_CODING_SCHEME = "PROTOCOL_CODE_CODING_SCHEME";
	private static final String IGNORE_PROTOCOL_CODE = "IGNORE_PROTOCOL_CODE";
	private static final String ADD_REQUESTED_PROC_ID = "ADD_REQUESTED_PROC_ID";
	private static final String GROUP_BY_STUDY = "GROUP_BY_STUDY";
	private static final String UPPER_CASE = "UPPER_CASE";
	private static final String TODAY_ONLY = "TODAY_ONLY";
	private static final String FORCE_MODALITY = "FORCE_MODALITY";
	private static final String FILTER_ON_MODALITIES = "FILTER_ON_MODALITIES";
	private static final String FILTER_ON_ROOMS = "FILTER_ON_ROOMS";
	private static final String AET = "AET";
	
	private String aet=null;
	/**
	 * Both filter lists start empty so writeToFile can iterate them before any read; readFromFile
	 * replaces them with new lists.
	 */
	private List<String> rooms=new ArrayList<>();
	private List<String> modalities=new ArrayList<>();
	private String forceModality="";
	private boolean todayOnly=false;
	private boolean upperCase=false;
	private boolean groupByStudy=false;
	private boolean addRequestedProcedureID=false;
	
	/**
	 * Set by readFromFile or by the first writeToFile. Once set, a later change of aet does not
	 * change the target file name.
	 */
	private File file=null;
	/**
	 * Defaults apply only until readFromFile runs; after a read, a missing element yields null
	 * here rather than "LORRATEC".
	 */
	private String protocolCodeCodingScheme="LORRATEC";
	private boolean ignoreProtocolCodeForModality=true;
	private static final String DESCRIPTION = "DESCRIPTION";
	private String description="";

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Computed once when the class loads, from the application property localCfgPath plus a
	 * clients subdirectory.
	 */
	public static final File FILE_PATH = new File (thisLorratecApplication.getProperties("localCfgPath"),"clients");
	public static final String FILE_SUFFIX = ".worklistClient.xml";
	/**
	 * Each name here has a matching case in getProperty, so iterating this array yields every
	 * setting as text.
	 */
	public static final String[] PROPERTY_NAMES = new String[]{DESCRIPTION,AET,FILTER_ON_ROOMS,FILTER_ON_MODALITIES,FORCE_MODALITY,TODAY_ONLY,UPPER_CASE,GROUP_BY_STUDY,ADD_REQUESTED_PROC_ID,PROTOCOL_CODE_CODING_SCHEME,IGNORE_PROTOCOL_CODE};
	
	/**
	 * @return the aetCaller
	 */
	public String getAet() {
		return aet;
	}
	/**
	 * @param aetCaller the aetCaller to set
	 */
	public void setAet(String aetCaller) {
		this.aet = aetCaller;
	}
	/**
	 * @return the modalities
	 */
	public List<String> getModalities() {
		// Returns the stored list itself rather than a copy, so edits by the caller change this
		// configuration.
		return modalities;
	}
	/**
	 * @param modalities the modalities to set
	 */
	public void setModalities(List<String> modalities) {
		this.modalities = modalities;
	}
	/**
	 * @return the rooms
	 */
	public List<String> getRooms() {
		return rooms;
	}
	/**
	 * @param rooms the rooms to set
	 */
	public void setRooms(List<String> rooms) {
		this.rooms = rooms;
	}

	public boolean isTodayOnly() {
		return todayOnly;
	}
	public void setTodayOnly(boolean todayOnly) {
		this.todayOnly = todayOnly;
	}
	public boolean isUpperCase() {
		return upperCase;
	}
	public void setUpperCase(boolean upperCase) {
		this.upperCase = upperCase;
	}
	/**
	 * @return the groupPerStudy
	 */
	public boolean isGroupByStudy() {
		return groupByStudy;
	}
	/**
	 * @param groupPerStudy the groupPerStudy to set
	 */
	public void setGroupByStudy(boolean groupPerStudy) {
		this.groupByStudy = groupPerStudy;
	}
	public String getForceModality() {
		return forceModality;
	}
	public void setForceModality(String forcedModality) {
		this.forceModality = forcedModality;
	}
	public boolean isAddRequestedProcedureID() {
		return addRequestedProcedureID;
	}
	public void setAddRequestedProcedureID(boolean addRequestedProcedureID) {
		this.addRequestedProcedureID = addRequestedProcedureID;
	}
	public String getProtocolCodeCodingScheme() {
		return protocolCodeCodingScheme;
	}
	public void setProtocolCodeCodingScheme(String protocolCodeCodingScheme) {
		this.protocolCodeCodingScheme = protocolCodeCodingScheme;
	}
	/**
	 * Fields are assigned in sequence after file is set. If parsing or a lookup throws, file
	 * already points at the new file, fields assigned so far hold new values, and the rest keep
	 * their old ones.
	 */
	public void readFromFile(File file) throws XMLParsingException, IOException{
		this.file=file;
		final XmlUtilities xml  = new XmlUtilities(file,false);
		final Element mainElem  = xml.getDocumentElement();
		
		description=xml.getElementCData(mainElem,DESCRIPTION,true);
		
		// AET is the only scalar looked up with the optional flag false; every other scalar
		// setting passes true.
		aet=xml.getElementCData(mainElem,AET,false);

		// The filter containers are also looked up with the optional flag false, and their NAME
		// children become the list entries.
		Element father=xml.getElement(mainElem,FILTER_ON_ROOMS,false);
		rooms=readStringList(xml, father, NAME);
		
		father=xml.getElement(mainElem,FILTER_ON_MODALITIES,false);
		modalities=readStringList(xml, father, NAME);
		
		// An absent or empty element yields null here, so a FORCE_MODALITY written as an empty tag
		// reads back as null rather than "".
		forceModality=readString(xml,mainElem,FORCE_MODALITY,true);
		
		todayOnly=readBoolean(xml,mainElem,TODAY_ONLY,true,false);
		upperCase=readBoolean(xml,mainElem,UPPER_CASE,true,false);
		groupByStudy=readBoolean(xml,mainElem,GROUP_BY_STUDY,true,false);
		addRequestedProcedureID=readBoolean(xml,mainElem,ADD_REQUESTED_PROC_ID,true,false);
		protocolCodeCodingScheme=readString(xml,mainElem,PROTOCOL_CODE_CODING_SCHEME,true);
		
		// Unlike the other flags, a missing IGNORE_PROTOCOL_CODE defaults to true.
		ignoreProtocolCodeForModality=readBoolean(xml,mainElem,IGNORE_PROTOCOL_CODE,true,true);
	}
	
	/**
	 * The comparison is case-insensitive: "Yes" or "TRUE" give true, and any other text such as
	 * "1" or "no" gives false. Only a missing value returns defaultValue.
	 */
	private boolean readBoolean(final XmlUtilities xml,final Element father, final String propertyName,boolean optional,boolean defaultValue)throws XMLParsingException{
		final String value  = xml.getElementCData(father,propertyName,optional);
		if (value!=null)
			return "yes".equals(value.toLowerCase()) || "true".equals(value.toLowerCase());
		else
			return defaultValue;
	}
	
	/**
	 * Takes only the first child node's value. An element with no children, such as an empty
	 * FORCE_MODALITY tag, returns null, as does a null from getElement.
	 */
	private String readString(final XmlUtilities xml,final Element father, final String propertyName, boolean optional) throws XMLParsingException{
		final Element element = xml.getElement(father,propertyName,optional);
		if (element!=null && element.getFirstChild()!=null)
			return element.getFirstChild().getNodeValue();
		else
			return null;
	}
	
	private List<String> readStringList(final XmlUtilities xml,final Element father, final String propertyName) throws XMLParsingException{
		List<String> result=new ArrayList<String>();
		
		final Vector<Node> childNodes = xml.GetChildNodesByTagName(father,propertyName);
		for (final Node node : childNodes)
			result.add(xml.getElementCData((Element)node));
		
		return result;
	}
	
	/**
	 * Writes the XML by plain string concatenation; text values are escaped so that "<" or "&"
	 * can be parsed back.
	 */
	public void writeToFile() throws IOException{
		// Checked before the file name is derived, because that name is built from aet; an empty
		// aet would give a name made of the suffix alone.
		if (aet==null || aet.isEmpty())
			throw new IOException("WorklistQueryingModality may not have null or empty aet");
		
		if (file==null)
			file=new File(FILE_PATH,aet+FILE_SUFFIX);
		
		BufferedWriter writer=null;
		try{
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(tagStart(CONFIGURATION)  +"\n");
			
			// A null or empty description is omitted entirely, which matches DESCRIPTION being
			// read with the optional flag true.
			if (description!=null && !description.isEmpty())
				writer.write(tagStart(DESCRIPTION)+escapeXml(description)+tagEnd(DESCRIPTION));
			writer.write(tagStart(AET)+escapeXml(aet)+tagEnd(AET));
			
			
			writeStringList(writer,FILTER_ON_ROOMS,rooms);
			
			writeStringList(writer,FILTER_ON_MODALITIES,modalities);

			// A null forceModality is written as an empty element, which readString turns back
			// into null.
			writer.write(tagStart(FORCE_MODALITY)+(forceModality!=null?escapeXml(forceModality):"")+tagEnd(FORCE_MODALITY));
			
			// Flags are written as "true" or "false", both of which readBoolean recognises.
			writer.write(tagStart(TODAY_ONLY)+todayOnly+tagEnd(TODAY_ONLY));
			writer.write(tagStart(UPPER_CASE)+upperCase+tagEnd(UPPER_CASE));
			writer.write(tagStart(GROUP_BY_STUDY)+groupByStudy+tagEnd(GROUP_BY_STUDY));
			writer.write(tagStart(ADD_REQUESTED_PROC_ID)+addRequestedProcedureID+tagEnd(ADD_REQUESTED_PROC_ID));
			writer.write(tagStart(PROTOCOL_CODE_CODING_SCHEME)+(protocolCodeCodingScheme!=null?escapeXml(protocolCodeCodingScheme):"")+tagEnd(PROTOCOL_CODE_CODING_SCHEME));
			
			writer.write(tagStart(IGNORE_PROTOCOL_CODE)+ignoreProtocolCodeForModality+tagEnd(IGNORE_PROTOCOL_CODE));
			
			writer.write(tagEnd(CONFIGURATION));
		}
		finally{
			// Closing flushes the buffered output; an IOException thrown by close is caught and
			// dropped here.
			try{if (writer!=null) writer.close();}catch(IOException e){}
		}
	}
	
	/**
	 * Writes the container tag on its own line, then one tab-indented NAME line per value. An
	 * empty list gives an empty container.
	 */
	private void writeStringList(BufferedWriter writer, String fatherName, List<String> values) throws IOException{
		writer.write(tagStart(fatherName) + "\n");
		for (final String value : values)
			writer.write("\t"+tagStart(NAME)+escapeXml(value)+tagEnd(NAME));
		
		writer.write(tagEnd(fatherName));
	}
	
	private String tagStart(String tag){
		return "<"+tag+">";
	}
	
	private String escapeXml(String value){
		if (value==null)
			return null;
		// "&" is replaced first so that the ampersands introduced by "&lt;" and "&gt;" are not
		// escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c", and quotes are left
		// unchanged.
		return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
	}
	
	private String tagEnd(String tag){
		return "</"+tag+">\n";
	}

	/**
	 * A null propertyName throws NullPointerException from the string switch, and a name with no
	 * case returns null. Flags come back as "true" or "false", and each list is passed with "," to
	 * StringUtilities.concatenateStrings.
	 */
	public String getProperty(String propertyName) {
		switch (propertyName){
			case AET				:return getAet();
			case FILTER_ON_ROOMS	:return StringUtilities.concatenateStrings(rooms, ",");
			case FILTER_ON_MODALITIES:return StringUtilities.concatenateStrings(modalities, ",");
			case FORCE_MODALITY		:return forceModality;
			case TODAY_ONLY	:return todayOnly+"";
			case UPPER_CASE	:return upperCase+"";
			case GROUP_BY_STUDY:return groupByStudy+"";
			case ADD_REQUESTED_PROC_ID:return addRequestedProcedureID+"";
			case PROTOCOL_CODE_CODING_SCHEME :return protocolCodeCodingScheme;
			case IGNORE_PROTOCOL_CODE: return ignoreProtocolCodeForModality+"";
			case DESCRIPTION :return description;
		}
		return null;
	}

	public File getFile() {
		return file;
	}
	public boolean isIgnoreProtocolCodeForModality() {
		return ignoreProtocolCodeForModality;
	}
	public void setIgnoreProtocolCodeForModality(boolean ignoreProtocolCodeForMadality) {
		this.ignoreProtocolCodeForModality = ignoreProtocolCodeForMadality;
	}
}
