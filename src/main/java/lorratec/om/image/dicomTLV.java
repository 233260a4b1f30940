package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.om.image.layer.LayerUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.charset.Charsets;

/**
 * A TLV in dicom
 * Ik bevat tag, value en  i.g.v. een subsequence een vector van sequence items die zelf vectoren
 *  van dicomTLV's zijn.
 */
public class dicomTLV
implements Serializable {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	static final long serialVersionUID = 2338753038947197225L;

	/** VR is explicitly encoded in the dataset
	 *  default = 0
	 *  @see #writeToDicomFile(int, int, OutputStream, dicomHeader) 
	 */
	public static final int VALUE_EXPLICIT = 0;

	/** VR is implicitly encoded in the data set
	 * @see #writeToDicomFile(int, int, OutputStream, dicomHeader) 
	 */
	public static final int VALUE_IMPLICIT = 1;

	/** Uses -1 as length representation */
	public static final int UNDEFINED_LENGTH = -1;

	/**
	 * A validator for VR and the lenght of the related value 
	 */
	public static class LengthChecker {
		String vr = null;
		int maxLeng = -1;

		public LengthChecker(final String vRrepresentation, final int maxLength) {
			vr = vRrepresentation;
			maxLeng = maxLength;
		}

		public String getVR(){
			return vr;
		}

		public int getMaxLength(){
			return maxLeng;
		}
	}

	int group = 0;
	int sgroup = 0;
	/** VR of this tlv, as read from the data set or given at creation */
	String type = null;
	/**
	 * @see #UNDEFINED_LENGTH
	 * @see #readValue
	 * @see #writeToDicomFileExplicitVR(int, OutputStream, dicomHeader)
	 * @see #writeToDicomFileImplicitVR(int, OutputStream, dicomHeader)
	 */
	public int length = 0;
	private int nextStart = 0;
	byte[] value = null;
	private Charset encoding = Charsets.ISO_8859_1;
	private static Charset defaultEncodingValue = Charsets.ISO_8859_1;
	/** false once reading this tlv has failed
	 * @see #readGroupAndSubgroup
	 */
	private boolean valid = true;

	//----------------------used for sequences-------------------------------
	//Vector of items already read in a sq
	// Item tag is stored in the item
	public Vector<Vector<dicomTLV>> relatedTLV = null;
	//---------------------- end used for sequences---------------------------

	/** transfer syntax endianness */
	Endianness endianness = Endianness.LITTLE_ENDIAN_EXPLICIT;

	/**
	 * Creates an empty dicom TLV.
	 */
	public dicomTLV(){
		value = new byte[0];
	}

	/*
	 * Creates an empty dicom TLV with the tag g|sg
	 */
	public dicomTLV(final int tag) {
		this();
		group = getTagGroup(tag);
		sgroup = getTagSubGroup(tag);
	}

	public dicomTLV(Endianness transferSyntaxEndianness) {
		value = new byte[0];
		endianness = transferSyntaxEndianness;
	}

	/** Creates a dicom TLV.
	 * @param g the tags group number
	 * @param sg the tags subgroup number
	 * @param val the value corresponding to this tag
	 */
	public dicomTLV(final int g, final int sg, final byte[] val) {
		group   = g;
		sgroup  = sg;
		value   = val;
	}

	public dicomTLV(final int tag, final byte[] val) {
		group = getTagGroup(tag);
		sgroup = getTagSubGroup(tag);
		value = val;
	}

	/** Standard clone
	 * @return dicomTLV
	 */
	@Override
	public Object clone() {
		dicomTLV newTLV = new dicomTLV(group,sgroup,value);
		newTLV.endianness = endianness;
		newTLV.type = type;
		newTLV.length = length;
		newTLV.nextStart = nextStart;
		newTLV.relatedTLV = cloneRelatedTLV();
		return newTLV;
	}

	/** clones also the related TLV if it is a Sequence
	 * @return the related tlv <code>Vector</code> clone
	 */    
	private Vector<Vector<dicomTLV>> cloneRelatedTLV() {
		if (relatedTLV == null) {
			return null;
		}
		Vector<Vector<dicomTLV>> result = new Vector<>();
		for(int i=0;i<relatedTLV.size();i++)   {
			Vector<dicomTLV> item = relatedTLV.elementAt(i);
			Vector<dicomTLV> itemClone = new Vector<>();
			for(int j=0;j<item.size();j++)   {
				itemClone.addElement((dicomTLV) (item.elementAt(j)).clone());
			}
			result.addElement(itemClone);
		}
		return result;
	}

	/** Writes a <code>dicomTLV</code> object to a byte stream.
	 * @param oos the stream to write to.
	 * @exception IOException thrown if the file could not be written
	 * @see #writeObject(ObjectOutputStream)
	 */
	protected void toStream(ObjectOutputStream oos) throws IOException {
		writeObject(oos);
	}
	/** Reads a <code>dicomTLV</code> object from a byte stream.
	 * @param ois the stream to read from.
	 * @exception IOException thrown if the stream could not be read
	 * @see #readObject(ObjectInputStream)
	 */
	protected void fromStream(ObjectInputStream ois) throws IOException,ClassNotFoundException {
		readObject(ois);
	}

	/**
	 * Save the dicomTLV object to an object output stream
	 * The related_tlv vector is a vector containing vectors
	 * of dicomTLV's, this should only be used in the case where
	 * this value is an item from a sequence!
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			out.writeObject(group);
			out.writeObject(sgroup);
			if (type==null) {
				out.writeObject("null");
			} else {
				out.writeObject(type);
			}
			if (relatedTLV!=null) {
				out.writeObject(relatedTLV);
			}
			out.writeObject(value);
		} catch (Exception e) {
			LOGGER.error("Failed to write object",e);
		}
	}

	/**
	 * Reads the data back from an object input stream,
	 * in the same order as when writing.
	 * A type written as "null" is read back as null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		if (endianness == null) {
			endianness = Endianness.LITTLE_ENDIAN_EXPLICIT;
			valid = true;
		}
		group = (Integer)in.readObject();
		sgroup = (Integer)in.readObject();
		Object ob=in.readObject();
		if (ob instanceof java.lang.String) {
			type = (String)ob;
			if ("null".equals(type)) {
				type = null;
			}
			ob=in.readObject();
		}
		if (ob instanceof Vector) {
			relatedTLV=(Vector<Vector<dicomTLV>>)ob;
			value = (byte[])in.readObject();
		} else {
			value = (byte[])ob;
		}
	}

	public long getTimeInSeconds(){
		return getTimeInSeconds(getString());
	}

	/*
	 * Convert a time as a string in h:m:s or hhmmss to long seconds
	 */
	public static long getTimeInSeconds(final String tt){
		if(tt == null || "".equals(tt.trim())){
			return -1;
		} else{
			long result=-1;
			String t=null;
			try {
				int h = 0;
				int m = 0;
				int s = 0;
				if(tt.contains(".")){
					t = tt.substring(0, tt.indexOf("."));
				} else {
					t = tt;
				}
				if(!t.contains(":")){
					int i = 2;
					int j = 4;
					if(j != -1){
						h = Integer.parseInt(t.substring(0, i));
						m = Integer.parseInt(t.substring(i, j));
						s = t.length() > j ? Integer.parseInt(t.substring(j)) : 0;
					} else {
						h = 0;
						m = Integer.parseInt(t.substring(0, i));
						s = Integer.parseInt(t.substring(i+1));
					}
					result = h * 3600 + m * 60 + s;
					return result;
				}
				int i = t.indexOf(":");
				int j = t.indexOf(":", i+1);
				if(j != -1){
					h = Integer.parseInt(t.substring(0, i));
					m = Integer.parseInt(t.substring(i+1, j));
					s = Integer.parseInt(t.substring(j+1));
				} else {
					h = 0;
					m = Integer.parseInt(t.substring(0, i));
					s = Integer.parseInt(t.substring(i+1));
				}
				result = h * 3600 + m * 60 + s;
			} catch (Throwable e) {
				LOGGER.error("Error in extracting seconds from value [" + t + "]",e);
			}
			return result;
		}
	}

	public void setEncoding(final Charset encoding) {
		this.encoding = encoding;
	}

	/**
	 * Converts the string this tlv contains to a date.
	 * We assume that the string this tlv contains is a date in dicom format.
	 * A dicom  date format is [YYYYMMDD]
	 * @return String representation in "yyyy-mm-dd" date format.
	 */
	public String toDate() {
		String form = getString();
		form = toDigits(form);
		if (form.length() < 8){
			return form;
		}
		return form.substring(0,4)+"-"+form.substring(4,6)+"-"+form.substring(6,8);
	}

	/**
	 * Converts the dicom time string this tlv contains to
	 *  "hh:mm:ss" format
	 * @return String representation.
	 */
	public String toHour() {
		final String form = getString();
		return toHour(form);
	}
	/**
	 * Converts a dicom time string to
	 *  "hh:mm:ss" format
	 * @return String representation.
	 */
	public static String toHour(String form) {
		form = toDigits(form);
		if (form.length() >= 6){
			return form.substring(0,2)+":"+form.substring(2,4)+":"+form.substring(4,6);
		}
		if (form.length() == 4){
			return form.substring(0,2)+":"+form.substring(2,4)+":00";
		}
		return form;
	}

	//--------------------------------------helper methods----------------------

	/**
	 * Returns all digits from the <code>String s</code> only.
	 */
	private static String toDigits(final String s) {
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<s.length();i++) {
			final char c = s.charAt(i);
			if (Character.isDigit(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Converts value inside the TLV to a <code>String</code>
	 * @return
	 */
	// Should be use with care if the size of the value is big
	// Should be hidden
	@Deprecated
	public String getString() {
		return new String(value, encoding != null ? encoding:defaultEncodingValue).trim();
	}

	List<String> getStringsThrowing() {
		List result = new Vector();
		String val = getString();
		if(val!=null)
		{
			StringTokenizer st = new StringTokenizer(getString(),"\\");
			while (st.hasMoreTokens()) {
				result.add(st.nextToken().trim());
			}
		}
		return result;
	}

	public int getInt(){
		if(value.length == 0){
			return 0;
		}
		try {
			return Integer.valueOf(getValueAsString());
		} catch (Exception e) {
			LOGGER.error("Exception in conversion of tlv "+toHex()+" to int ..."+e.toString()+"  >"+getString()+"<");
			return 0;
		}
	}

	public long getLong(){
		if(value.length == 0){
			return 0;
		}
		try {
			return Long.valueOf(getValueAsString());
		} catch (Exception e) {
			LOGGER.error("Exception in conversion of tlv "+toHex()+" to long ..."+e.toString()+"  >"+getString()+"<");
			return 0;
		}
	}

	public int getIntThrowing(){
		if(value.length == 0){
			return 0;
		}
		return Integer.valueOf(getString());
	}

	public List<Integer> getIntsThrowing() {
		List<Integer> result = new Vector<>();
		List<String> values = getStringsThrowing();
		for(String val:values) {
			result.add(Integer.valueOf(val));
		}
		return result;
	}

	//------------------------------------element acces----------------------
	//  Return the value
	public byte[] getValue(){
		getVRImplicit();
		return value;
	}

	//  Change the value
	public void setValue(byte[] val){
		getVRImplicit();
		value = val;
	}

	private static boolean isPictureZone(final int g, final int s){
		return ((g == 0x7fe0) && (s == 0x10));
	}

	//---------------------------------group subgroup---------------------------
	/** read the first four bytes of a TLV and their base endianness
	 *  @return true on success, false on failure
	 */
	public boolean readGroupAndSubgroup(RandomAccessFile raf, Endianness dataEndianness) {
		try {
			long beforeGroup = raf.getFilePointer();
			group = readTwo(raf,endianness);
			if((endianness != dataEndianness) && group != 0x0002){
				endianness = dataEndianness;
				raf.seek(beforeGroup);
				group = readTwo(raf,endianness);
			}
			sgroup = readTwo(raf,endianness);
			if(!(group == 0x0002)){
			  endianness = dataEndianness;
			}
		} catch (Throwable e) {
		    LOGGER.error("Failed to read Group and SubGroup: (group is: "+group+" subgroup is: "+sgroup+")",e);
			return false;
		}
		return true;
	}

	public String getVRImplicit(){
	    String res = null;
		try{
			DicomTlvTags.DicomTlvDefinition def = DicomTlvTags.getDefinition(group,sgroup);
			if(def == null){
				return type;
			}
			res = def.getValueRepresentation().trim();
			if("OW,OB".equals(res) || "OB,OW".equals(res)){
				if((endianness == Endianness.LITTLE_ENDIAN_IMPLICIT) || type == null) {
					DicomTlvTags.DicomTlvDefinition tempDef = def;
					switch (tempDef.getTag()) {
						case 0x50003000: { // curve data
							res = "OB";
							break;
						}
						case 0x60003000: { // overlay data
							res = "OW";
							break;
						}
						case 0x7FE00010: { // pixel data
							res = "OW";
							break;
						}
						default: {
							res = "OW";
							break;
						}
					}
				} else {
					res = type;
				}
			}
		} catch (Throwable e) {
		    LOGGER.error("Failed to get VR Implicit: (VR is: "+res+") ",e);
		}
		return res;
	}

	/**
	 * Read the VR and the length.
	 *  @return true on success, false on failure
	 *  @see #readGroupAndSubgroup
	 *  @see #readValue
	 */
	boolean readVRAndLength(final RandomAccessFile raf, final Vector<dicomTLV> tlvs) throws EOFException {
	    try {
			boolean tryImplicit = false;
			if ((endianness == Endianness.LITTLE_ENDIAN_EXPLICIT) 
					|| (endianness == Endianness.BIG_ENDIAN_EXPLICIT)) {                    // explicit VR
				final long fp = raf.getFilePointer();
				value = new byte[2];
				raf.readFully(value);
				type = new String(value);

				// controleren of alles goe is
				if (Character.isLetter(type.charAt(0)) && Character.isLetter(type.charAt(1))) {
					value = new byte[0];
					if (!"OB".equals(type) && !"OW".equals(type) && !"SQ".equals(type)
							&& !"UC".equals(type) && !"UN".equals(type)
							&& !"UT".equals(type) && !"OF".equals(type)) {
						length = readTwo(raf,endianness);   // Normal 16 bit length
					} else {
						raf.skipBytes(2);           // Skip 2 bytes
						length = readFour(raf,endianness);          // 32 bit length
					}
					if (isPrivate()) {
						checkPrivateVR(tlvs);
					}
				} else {
					// no valid VR found: read it again as implicit VR
					tryImplicit = true;
					raf.seek(fp);
				}
			}

			if (tryImplicit  || (endianness == Endianness.LITTLE_ENDIAN_IMPLICIT)) {   // implicit VR
				if (isPrivate()) {
					type = "UN";
					checkPrivateVR(tlvs);
				} else {
					type = getVRImplicit();
					if(type == null) {
						type = "";
					}
				}
				length = readFour(raf,endianness);              // always 32 bit length
			}
		} catch (EOFException eof) {
			LOGGER.error("Failed to read VR and length: (VR: "+type+" length: "+length+") ",eof);
			throw eof;
		} catch (Throwable e) {
			LOGGER.error("Failed to read VR and length: (VR: "+type+" length: "+length+") ",e);
			valid = false;
			return false;
		}
		return true;
    }

	/**
	 * if the subgroup is >= 4096 the VR is only used when the private creator is Lorratec
	 */
	private void checkPrivateVR(Vector<dicomTLV> tlvs) {
		if(!isPrivate())
			return ;

		if (sgroup < 4096) {
			String vr = getVRImplicit();
			if (vr != null) {
				type = vr; // no sense to have VR for group, element < 1000
			}
		} else {
			if (tlvs == null)
				return ;
			//is this written by Lorratec
			final dicomTLV t = dicomHeader.findTLVInVector(DicomTlvTags.computeTag(group,sgroup>>8), tlvs);
			if (t != null) {
				if (t.getString().startsWith("LORRATEC")) {
					//now we can use the implicit VR
					final String temp = getVRImplicit();
					if (temp != null) {
						type = temp;
					}
				}
			}
		}
	}

	//-------------------------------------reading------------------------------
	/**
	 * Reads the <code>value</code> of this tlv.
	 * @param raf File to read from. Must be positionned on the good offset
	 * @param readValue
	 * @return true if the reading succeed
	 */
	public boolean readValue(RandomAccessFile raf, boolean readValue) throws EOFException {
		if(("SQ".equals(type) && (length > 0) && (length < 8)) ||
			(!"SQ".equals(type) && (length != UNDEFINED_LENGTH))) {
			//value of the TLV is remaining in the stream
			long curr = 0;
			long len = 0;                              //check for length errors
			try {
				curr = raf.getFilePointer();
				len = raf.length();
			} catch (Throwable e) {
				LOGGER.error("Could not get file pointer or length");
			}
			if (length <= len - curr && length >= 0) {
				value = new byte[length];
				try {
					raf.readFully(value);
				} catch (Throwable e) {
					LOGGER.error("Could not read value. Length: "+value.length);
					valid = false;
				}
			} else {
				value = new byte[0];
			}
		} else {
			if (!retrieveSequence(raf, readValue)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Should be used only in readValue
	 * @see #readValue(RandomAccessFile, boolean)
	 */
	private boolean retrieveSequence(RandomAccessFile raf, boolean readValue) throws EOFException {
		//tag item
		value = new byte[0];
		relatedTLV = new Vector();
		dicomTLV t = null;
		if (getTag()==DicomTlvTags.ATTRIBUTE_TAG_PIXEL_DATA) {
			t = new dicomTLV(endianness);
			t.readPixelDataItem(raf,true,endianness);
			dicomTLV lastTLV = t;
			while (t.getTag()!=DicomTlvTags.ATTRIBUTE_TAG_SEQUENCEDELIMITATIONITEM){
				lastTLV = t;
				t = new dicomTLV(endianness);
				t.readPixelDataItem(raf,readValue,endianness);
				if(!t.isValid()){
					valid = false;
					return false;
				}
			}
			length = lastTLV.value.length;
			value = lastTLV.value;
		} else {
			if (length==UNDEFINED_LENGTH){
				t = new dicomTLV(endianness);
				if (!t.retrieveTLV(raf,null,endianness,false)) 
					return false;
				while (t.getTag()!=DicomTlvTags.ATTRIBUTE_TAG_SEQUENCEDELIMITATIONITEM) {
					if (!retrieveSeqItem(raf,t)) {
						return false;
					}
					t = new dicomTLV(endianness);
					if(!t.retrieveTLV(raf,null,endianness,false)){
						return false;
					}
					if(!t.isValid()){
						valid = false;
						return false;
					}
				}
			} else {
				long endOfSeq = 0;
				try {
					endOfSeq = raf.getFilePointer();
				} catch (Throwable e) {
					LOGGER.error("Could not get filepointer");
				}
				endOfSeq +=  length;
				while (getFilePointer(raf)<endOfSeq){
					t = new dicomTLV(endianness);
					if(!t.retrieveTLV(raf,null,endianness,false)){
						return false;
					}
					if((!retrieveSeqItem(raf,t) && (getLength() > 0))) {
						return false;
					}
					if(!t.isValid()){
						valid = false;
						return false;
					}
				}
			}
		}
		return true;
	}

	/** RAF, exception safe,  getFilePointer
	 * @param raf
	 * @return
	 */
	private static long getFilePointer(RandomAccessFile raf){
		try {
			return raf.getFilePointer();
		} catch (Throwable e) {
			LOGGER.error("Failed to get FilePointer",e);
			return 0;
		}
	}

	/**
	 * Should be only used in retrieveSequence
	 * @param raf
	 * @param t
	 * @return
	 */
	private boolean retrieveSeqItem(final RandomAccessFile raf, final dicomTLV t) throws EOFException {
		if(t.getTag() != DicomTlvTags.ATTRIBUTE_TAG_ITEM){
			return false;
		}
		//Related TLV is a vector containing items (= vectors themselves)
		Vector seqItem = new Vector();
		relatedTLV.addElement(seqItem);
		//if length undefined expect item delimiter item
		if (t.length==UNDEFINED_LENGTH) {                                     
			dicomTLV t2 = new dicomTLV(endianness);
			if (!t2.retrieveTLV(raf, seqItem, endianness, false)){
				return false;
			}
			while (t2.getTag() != DicomTlvTags.ATTRIBUTE_TAG_ITEMDELIMITATIONITEM) {
				seqItem.addElement(t2);
				t2 = new dicomTLV(endianness);
				if (!t2.retrieveTLV(raf, seqItem, endianness, false)){
					return false;
				}
				if(!t2.isValid()){
					valid = false;
					return false;
				}
			}
		} else {
			long endOfSeqItem = 0;
			try {
				endOfSeqItem = raf.getFilePointer();
			} catch (Throwable e) {
				LOGGER.error("Could not get filepointer");
			}
			endOfSeqItem += t.length;
			while (getFilePointer(raf)<endOfSeqItem) {
				dicomTLV t2 = new dicomTLV(endianness);
				if(!t2.retrieveTLV(raf,seqItem,endianness,false)){
					return false;
				}
				seqItem.addElement(t2);
				if(!t2.isValid()){
					valid = false;
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * reads an item of encapsulated pixel data, or the sequence delimitation item<br/>
	 * @param dataEndianness 
	 */
	public void readPixelDataItem(final RandomAccessFile raf, final boolean readValue, Endianness dataEndianness) {
	    try {
			group = readTwo(raf,dataEndianness);
			sgroup = readTwo(raf,dataEndianness);
			length = readFour(raf,dataEndianness);
			if(getTag() == DicomTlvTags.ATTRIBUTE_TAG_SEQUENCEDELIMITATIONITEM){
				value = new byte[0];
				return ;
			}
			//ik ben een item
			if (getTag() != DicomTlvTags.ATTRIBUTE_TAG_ITEM) {
				LOGGER.error("JPEG encapsulated pixel data item with invalid group "
						+"or subgroup: "+this.toHex());
				return ;
			}
			if(readValue){
				if (length < 0 || length > raf.length() - raf.getFilePointer()) {
					LOGGER.error("Pixel data item length exceeds remaining data: "+length);
					value = new byte[0];
					valid = false;
					return ;
				}
				value = new byte[length];
				raf.readFully(value);
			} else {
				value = new byte[0];
				raf.skipBytes(length);
			}
		} catch (Throwable e) {
		    LOGGER.error("Failed to read PixelDataItem: (group: "+group+" subgroup: "+sgroup+" length: "+length+")",e);
			valid = false;
		}
    }
	
	public boolean retrieveTLV(final RandomAccessFile raf, final Vector tlvs, Endianness dataSetEndianness, 
			final boolean skipPixelData) throws EOFException {
		if(!retrieveTLVWithoutValue( raf,  tlvs, dataSetEndianness)){
			return false;
		}
		if(group == DicomTlvTags.getGroup(DicomTlvTags.ATTRIBUTE_TAG_ITEM)){
			// for speedup: do not look at the value of elements of a subsequence
			length = readFour(raf,endianness);
			return true;
		}
		if(skipPixelData && isPictureZone(group, sgroup)){
			try {
				skipPixelData(raf,  dataSetEndianness);
			} catch (IOException ioe) {
			    LOGGER.error("Could not skip pixel data",ioe);
				valid = false;
			}
			return true;
		}
		return readValue(raf, false);
	}

	private void skipPixelData(final RandomAccessFile raf, Endianness dataSetEndianness) throws IOException {
		if(isPictureZone(group, sgroup)){
			if(length != UNDEFINED_LENGTH){
				long lengthLong = Integer.toUnsignedLong(length);
				long current = 0;
				while (current < lengthLong) {
					int step = (int) Math.min(lengthLong - current, Math.pow(10,9)); // 1 Go
					raf.skipBytes(step);
					current += Math.pow(10,9);
				}
			} else {
				int offsetTableGroup = readTwo(raf, dataSetEndianness);
				int offsetTableSubgroup = readTwo(raf, dataSetEndianness);
				if(offsetTableGroup == DicomTlvTags.getGroup(DicomTlvTags.ATTRIBUTE_TAG_ITEM) && 
						offsetTableSubgroup == DicomTlvTags.getSubGroup(DicomTlvTags.ATTRIBUTE_TAG_ITEM)) {
					// As far as basic offset table next item is the last fragment.
					// We hust need to skip the entire stuff (we skip the whole field)

					long offsetTableLen = readFour(raf, dataSetEndianness);
					if(offsetTableLen > 0) {
						int lastFragmentPosition = 0;
						// Read the last fragment position ie its len
						for(int i = 0 ; i < offsetTableLen / Integer.BYTES ; i++) {
							lastFragmentPosition = readFour(raf, dataSetEndianness);
						}
						raf.skipBytes(lastFragmentPosition);
						
						readTwo(raf, dataSetEndianness);
						readTwo(raf, dataSetEndianness);
						int lastFragmentlen = readFour(raf, dataSetEndianness);
						raf.skipBytes(lastFragmentlen);
						
						// This is the end delimitor for the basic offset table/first item
						readTwo(raf, dataSetEndianness);
						readTwo(raf, dataSetEndianness);
						raf.skipBytes(Integer.BYTES);
					} else {
						raf.skipBytes(Integer.MAX_VALUE);
					}
				}
			}
		}
	}

	public boolean retrieveTLVWithoutValue(final RandomAccessFile raf, final Vector tlvs, Endianness dataSetEndianness)
			throws EOFException {
		if(!readGroupAndSubgroup(raf, dataSetEndianness)){
			return false;
		}
		if(group == DicomTlvTags.getGroup(DicomTlvTags.ATTRIBUTE_TAG_ITEM)){
			return true;
		}
		return readVRAndLength(raf, tlvs);
	}
	
	/**
	 * A tag is private iff the group number is odd
	 * @return <code>true</code> if the tag is private
	 */
	public boolean isPrivate() {
		return (group % 2 != 0);
	}

	public boolean isLengthTlv(){
		if(sgroup == 0){
			return true;
		}
		String name = DicomTlvTags.getName(getTag());
		if(name == null){
			return false;
		} else {
			return name.toLowerCase().contains("length to end");
		}
	}

	public Object getShortsSigned(){
		if(value.length%2 != 0){
			LOGGER.error("Length of field "+DicomTlvTags.getName(getTag())+" is not a multiple of 2");
			return null;
		}
		if(value.length > 2){
			final Vector shorts = new Vector();
			for(int i=0;i < value.length ; i+=2){
				final short sh = getShortSigned(i);
				shorts.addElement(Short.valueOf(sh));
			}
			return shorts;
		} else {
			return getShortSigned(0);
		}
	}

	public Object getShortsUnsigned(){
		if(value.length%2 != 0){
			LOGGER.error("Length of field "+DicomTlvTags.getName(getTag())+" is not a multiple of 2");
			return null;
		}
		if(value.length > 2){
			final Vector ints = new Vector();
			for(int i=0;i < value.length ; i+=2){
				int in = getShortUnsigned(i);
				ints.addElement(Integer.valueOf(in));
			}
			return ints;
		} else {
			//short
			return(getShortUnsigned(0));
		}
	}

	Object getIntegers(){
		if(value.length%4 != 0){
			LOGGER.error("Length of field "+DicomTlvTags.getName(getTag())+" is not a multiple of 4");
			return null;
		}
		if(value.length > 4){
			final Vector<Integer> ints = new Vector<>();
			for(int i=0;i < value.length ; i+=4){
				final int in =  readFour(value, i, endianness);
				ints.addElement(Integer.valueOf(in));
			}
			return ints;
		} else {
			//int
			final int in =  readFour(value, 0, endianness);
			return Integer.valueOf(in);
		}
	}

	private Object getIntegersUnsigned(){
		final Object integ = getIntegers();
		if(integ instanceof Integer){
			return((((Integer)integ).intValue() < 0) ? (((Integer)integ).intValue() + (long)(Math.pow(2,32))) :
				integ);
		}
		final Vector<Object> result = new Vector<>();
		for(int i=0;i<((Vector)integ).size();i++){
			if(((Integer)(((Vector)integ).elementAt(i))).intValue() < 0){
				result.addElement(Long.valueOf(((Integer)(((Vector)integ).elementAt(i))).intValue() + (long)(Math.pow(2,32))));
			} else {
				result.addElement(((Vector)integ).elementAt(i));
			}
		}
		return result;
	}

	public short getShort(){
		return getShortSigned(0);
	}


	/**
	 * Obtient une valeur non signée
	 * @param i
	 * @return
	 */
	private int getShortUnsigned(final int i){
		final short s = getShortSigned(i);
		if(s < 0) {
			return(int)(s + Math.pow(2,16));
		} else {
			return s;
		}
	}

	private short getShortSigned(final int i){
		return (short)readTwo(value, i, this.endianness);
	}

	Object getFloats(){
		if(value.length%4 != 0){
			LOGGER.error("dicomTLV.getFloats: length of field "+DicomTlvTags.getName(getTag())+" is not a multiple of 4");
			return null;
		}
		if(value.length > 4){
			final Vector<Float> floats = new Vector<>();
			for(int i=0;i < value.length ; i+=4){
				final float fl =  getFloat(i);
				floats.addElement(Float.valueOf(fl));
			}
			return floats;
		} else {
			//float
			final float fl =  getFloat(0);
			return Float.valueOf(fl);
		}
	}

	Object getDoubles(){
		if(value.length%8 != 0){
			LOGGER.error("dicomTLV.getDoubles: length of field "+DicomTlvTags.getName(getTag())+" is not a multiple of 8");
			return null;
		}
		if(value.length > 8){
			final Vector doubles = new Vector();
			for(int i=0;i < value.length ; i+=8){
				double fl =  getDouble(i);
				doubles.addElement(Double.valueOf(fl));
			}
			return doubles;
		} else {
			double fl =  getDouble(0);
			return Double.valueOf(fl);
		}
	}

	private float getFloat(final int i){
		final ByteBuffer buffer = ByteBuffer.allocate(value.length);
		if(endianness != Endianness.LITTLE_ENDIAN_IMPLICIT && endianness != Endianness.LITTLE_ENDIAN_EXPLICIT) {
			buffer.order(ByteOrder.BIG_ENDIAN);
		} else{
			buffer.order(ByteOrder.LITTLE_ENDIAN);
		}
		buffer.put(value);
		return buffer.getFloat(i);
	}

	private double getDouble(final int i){
		final ByteBuffer buffer = ByteBuffer.allocate(value.length);
		if(endianness != Endianness.LITTLE_ENDIAN_IMPLICIT && endianness != Endianness.LITTLE_ENDIAN_EXPLICIT) {
			buffer.order(ByteOrder.BIG_ENDIAN);
		} else{
			buffer.order(ByteOrder.LITTLE_ENDIAN);
		}
		buffer.put(value);
		return buffer.getDouble(i);
	}

	public int readFour(RandomAccessFile raf, Endianness endianness) {
		int a = readTwo(raf,endianness);
		int b = readTwo(raf,endianness);
		if (endianness != Endianness.LITTLE_ENDIAN_IMPLICIT && endianness != Endianness.LITTLE_ENDIAN_EXPLICIT) {
			// postponed test to save cpu
			return (a<<16) + b;
		}
		return a + (b<<16);
	}

	public static int readFour(final byte[] arr, final int start, final Endianness endianness) {
		int a = readTwo(arr, start, endianness);
		int b = readTwo(arr, start + 2, endianness);
		if (endianness != Endianness.LITTLE_ENDIAN_IMPLICIT && endianness != Endianness.LITTLE_ENDIAN_EXPLICIT) {
			// postponed test to save cpu
			return (a<<16) + b;
		}
		return a + (b<<16);
	}


	public static int readTwo( byte[] ret, int index, Endianness transferSyntax ) {
		int result = -1;
		if ((ret.length - index) < 2){
			return 0;
		}
		final int a = ret[(index++)] & 0x00FF;
		final int b = ret[(index++)] & 0x00FF;

		if ( transferSyntax == Endianness.LITTLE_ENDIAN_IMPLICIT || transferSyntax == Endianness.LITTLE_ENDIAN_EXPLICIT) {
			result = a | (b << 8);
		} else {
			result = b | (a << 8);
		}
		return result;
	}

	public int readTwo(RandomAccessFile raf, Endianness transferSyntax) {
		int a=0,b=0;
		int result = -1;
		try {
			a = (raf.readByte() & 0x00FF);
			b = (raf.readByte() & 0x00FF);
		} catch (Throwable e) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Could not read byte",e);
			valid = false;
		}
		if ( transferSyntax == Endianness.LITTLE_ENDIAN_IMPLICIT || transferSyntax == Endianness.LITTLE_ENDIAN_EXPLICIT) {
			result = a | (b << 8);
		} else {
			result = b | (a << 8);
		}
		return result;
	}

	// --------------------------------writing-----------------------------------
	/**
	 * Returns the length of the value.
	 * @return
	 */
	public int getLength() {
		return value.length;
	}

	/**
	 * @return a string rep of this object for dumping
	 */
	public String dumpToString() {
		return dumpToString(0);
	}

	/**
	 * Returns <code>String</code> representation of this tlv.
	 * If it is a sequence, returns <code>String</code> representation of its items.
	 * @param level <code>level</code> is the indentation level of this tlv.
	 * @return "" or items representations separated "\n\n" and items childs separated "\n"
	 */
	private String dumpToString(int level) {
		try {
			final int maxLength = 64;
			String result ="";
			for (int k=0;k<level;k++) {
				result = result+"    ";
			}
			String tagname = null;
			if(!isPrivate()) 
				tagname = DicomTlvTags.getName(group,sgroup);
			result = result+toHex()+" :\t"+(tagname==null?"Unknown tag":tagname)+(type != null ? (" ("+type+")"):"");
			if (relatedTLV == null){
				String valueString = getValueAsString();
				if (valueString.length() >= maxLength) 
					valueString = valueString.substring(0, (maxLength - 3)) + "...";
				result += " (VL "+value.length+")\t "+valueString;
			} else {
				result+=" (sequence with "+relatedTLV.size()+" items) \n";
				for (int i=0;i<relatedTLV.size();i++) {
					if (i>0) {
						result+="\n\n";
					}
					for (int j=0;j<relatedTLV.elementAt(i).size();j++) {
						if (j>0) {
							result+="\n";
						}
						result+=relatedTLV.elementAt(i).elementAt(j).dumpToString(level+1);
					}
				}
			}
			return result;
		} catch (Throwable e) {
			LOGGER.error("Failed to dump",e);
			return "error";
		}
	}

	boolean createFromShort(final int g, final int s, final short tempShort, String valueRepresentation) {
		value = new byte[2];
		value[1] = (byte)(tempShort >> 8);
		value[0] = (byte)(tempShort - ((tempShort >> 8) << 8));
		group = g;
		sgroup = s;
		type = valueRepresentation;
		return true;
	}

	public boolean createFromShort(final int tag, final short tempShort){
		return createFromShort(getTagGroup(tag), getTagSubGroup(tag), tempShort, null);
	}

	public boolean createFromShort(final int tag, final short tempShort, String valueRepresentation){
		return createFromShort(getTagGroup(tag), getTagSubGroup(tag), tempShort, valueRepresentation);
	}

	public boolean createFromInt(final int g, final int s, final int tempShort) {
		value = makeA4Byte(tempShort);
		group = g;
		sgroup = s;
		return true;
	}

	boolean createFromString(final int g, final int s, final String toCreate, final String valueRepresentation) {
		try {
			value = (toCreate != null ? toCreate.getBytes("ISO8859_1") : new byte[0]);
		} catch (UnsupportedEncodingException e) {
			value = new byte[0];
		}
		group = g;
		sgroup = s;
		type = valueRepresentation;
		return true;
	}

	public void createFromString(int tag, String toCreate, final String valueRepresentation) {
		sgroup = getTagSubGroup(tag);
		createFromString(getTagGroup(tag), sgroup, toCreate, valueRepresentation);
	}

	public boolean createFromString(int tag, final String toCreate){
		sgroup = getTagSubGroup(tag);
		return createFromString(getTagGroup(tag), sgroup, toCreate, null);
	}

	/**
	 * Creates a tlv from a String
	 * @return
	 */
	public static dicomTLV createEvenTLVFromString(final int tag, final String text){
		dicomTLV t = new dicomTLV();
		t.createFromString(tag, text);
		t.makeItEven();
		return t;
	}

	// --------------------------------other methods-----------------------------
	/**
	 * @return String    Hexadecimal representation of the tag
	 */
	public String toHex(){
		return String.format("(%04X,%04X)",Integer.valueOf(group),Integer.valueOf(sgroup));
	}

	/**
	 * Adjusts the value length to be even by adding spaces to <code>value</code>
	 * thru the <code>String</code> representation
	 */
	public void makeItEven() {
		if (((value.length/2)*2)!=value.length) {
			String thisValue = getString();
			Charset cs = (encoding != null ? encoding : defaultEncodingValue);
			thisValue = thisValue+" ";
			if ((thisValue.getBytes(cs).length % 2) != 0) {
				thisValue += " ";
			}
			value = thisValue.getBytes(cs);
		}
	}

	/**
	 * Adjusts the value length to be even by adding a null character to <code>value</code>
	 * thru the <code>String</code> representation
	 */
	public void trailWithNull() {
		if (((value.length/2)*2) != value.length) {
			String thisValue = getString();
			thisValue += "\0";
			value = thisValue.getBytes();
		}
	}

	public int getGroup() {
        return group;
    }
	public int getSubGroup() {
        return sgroup;
    }

	/**
	 * Get the tag back <code>(group, subgroup)</code>
	 * @return <code>int</code> tag back
	 */
	public int getTag(){
		return (group << 16) | sgroup;
	}

	public static int getTagGroup(final int tag){
		return (tag >> 16) & 0xffff;
	}

	public static int getTagSubGroup(final int tag){
		return tag & 0xffff;
	}

	/**
	 * Returns the <code>String</code> representation of this tlv.
	 * @return String representation.
	 */
	@Override
	public String toString() {
		DicomTlvTags.DicomTlvDefinition tagDefinition = DicomTlvTags.getDefinition(getTag());
		String valueRepresentation = this.type;
		if(valueRepresentation == null && tagDefinition != null) {
			valueRepresentation = tagDefinition.getValueRepresentation();
		}
		return "<TLV (" + Integer.toHexString(group) + " - " + Integer.toHexString(sgroup) + "): " +
				(DicomTlvTags.getName(getTag()) != null ? DicomTlvTags.getName(getTag()) : "Unknown tag") +
				((valueRepresentation != null) ? " (" + valueRepresentation + ")"  : "") +
				": " + ((value == null) ? null : ("\"" + getValueAsString() + "\"")) + ">";
	}

	/**
	 * @return Vector      Vector with <code>dicomTLV</code> items
	 */
	public Vector<Vector<dicomTLV>> getRelatedTLV() {
		return relatedTLV;
	}

	public int calculateNonValueLength(final int vrRep, dicomHeader dh) {
		if(vrRep == dicomTLV.VALUE_IMPLICIT) {
			return 8; //Is sqitem tlv in VR implicit
		}

		String theType = dh.getVRImplicit(this);

		if(isPrivate() && sgroup >= 0x1000) {
			if((type == null) || type.isEmpty()) {
				theType = "UN";
			} else {
				theType = type;
			}
		}

		if(theType == null) {
			theType = "UN";
		}

		if(theType.contains("OB") || theType.contains("OW") || theType.contains("SQ") || theType.contains("UN") || 
				theType.contains("UT") || theType.contains("UC") || theType.contains("OF")) {
			return 12 ;
		}

		return 8;
	}

	public int calculateValueLength(int vrRep, final int lenRep, dicomHeader dh) {
		if(relatedTLV == null) {
			length = value.length;
			return value.length;
		}

		int len = 0;

		if(Endianness.LITTLE_ENDIAN_EXPLICIT.equals(endianness)) {
			String theType = computeExplicitType(dh);

			if("UN".equals(theType)) { 
				changeEndiannessRecursive(relatedTLV, Endianness.LITTLE_ENDIAN_IMPLICIT);

				vrRep = dicomTLV.VALUE_IMPLICIT;
			}
		}

		for(int i=0; i<relatedTLV.size(); i++) {
			Vector item = relatedTLV.elementAt(i);
			len = len + 8;	// item

			for(int j=0; j<item.size(); j++) {
				dicomTLV t  = (dicomTLV)item.elementAt(j);
				int tmpLen = t.calculateNonValueLength( vrRep, dh);
				if(tmpLen != 0) {   // Zero if in an encapsulated item TLV. VR is not found in the dicomHeader
					len = len + tmpLen;
					len = len + t.calculateValueLength( vrRep, lenRep, dh);
				}
			}

			if(lenRep == 1) {
				len = len + 8;	// item delimitor
			}
		}

		if(lenRep == 1) {
			len = len + 8;	// sequence delimitor
		}

		length = len;
		return len;
	}

	private void changeEndiannessRecursive(Vector<Vector<dicomTLV>> tlvs, Endianness newEndianness) {
		for(int i=0; i<tlvs.size(); i++) {
			Vector item = tlvs.elementAt(i);
			for(int j=0; j<item.size(); j++) {
				dicomTLV t  = (dicomTLV)item.elementAt(j);
				if(t.getRelatedTLV() != null) {
					changeEndiannessRecursive(t.getRelatedTLV(), newEndianness);
				}
				t.endianness = newEndianness;
			}
		}
	}

	public boolean writeToDicomFile(final int valueRep, final int lengthRep, final OutputStream fos, dicomHeader dh) {
		switch(valueRep) {
			case dicomTLV.VALUE_EXPLICIT: {
				return writeToDicomFileExplicitVR(lengthRep, fos, dh);
			}

			case dicomTLV.VALUE_IMPLICIT: {
				return writeToDicomFileImplicitVR(lengthRep, fos, dh);
			}
		}
		return false;
	}

	private String computeExplicitType(dicomHeader dh) {
		String theType = dh.getVRImplicit( this);

		if(isPrivate() && (sgroup >= 0x1000)) {
			if((type == null) || type.isEmpty()) {
				theType = "UN";
			} else {
				theType = type;
			}
		}

		if(theType == null) {
			theType = "UN";
		}
		return theType;
	}

	// lenRep 1: sequences and items are written with undefined length
	public boolean writeToDicomFileExplicitVR( final int lenRep, OutputStream fos, dicomHeader dh) {
		try {
			String theType = computeExplicitType(dh);

			if(theType.length() != 2) {
				LOGGER.error("dicomTLV.writeExplicit: VR is not 2 chars: "+theType+
						" for field "+DicomTlvTags.getName(group,sgroup));
				return false;
			}
			fos.write(makeA2Byte(group));
			fos.write(makeA2Byte(sgroup));
			fos.write(theType.getBytes());
			if(theType.contains("OB") ||theType.contains("OW") || theType.contains("SQ") || theType.contains("UN") 
					|| theType.contains("UT") || theType.contains("UC") || theType.contains("OF")) {	 //2 reserved bytes then 4 byte length
				fos.write("\u0000\u0000".getBytes());

				if( relatedTLV == null) { //Sequence length is written below
					fos.write(makeA4Byte(this.length));
				}
			} else {
				fos.write(makeA2Byte(this.length)); //2 L
			}

			if(relatedTLV == null) {
				fos.write(value); // v (length)
				return true;
			}

			if(lenRep == 1) {
				fos.write(makeA4Byte(-1));
			} else {
				fos.write(makeA4Byte(this.length));
			}

			int sequenceEncodingVR = dicomTLV.VALUE_EXPLICIT;

			if("UN".equals(theType)) {
				sequenceEncodingVR = dicomTLV.VALUE_IMPLICIT;
			}

			for(int i=0; i<relatedTLV.size(); i++) {
				// item tag
				fos.write(makeA2Byte(0xfffe));
				fos.write(makeA2Byte(0xe000));
				Vector tlv = relatedTLV.elementAt(i);
				if(lenRep == 1) {
					fos.write(makeA4Byte(-1));
				} else {
					int len = 0;
					for(int j=0; j < tlv.size(); j++) {
						dicomTLV t = (dicomTLV)tlv.elementAt(j);
						int tmpLen = t.calculateNonValueLength(sequenceEncodingVR, dh);

						if(tmpLen != 0) {  // Zero if in an encapsulated item TLV. VR is not found in the dicomHeader
							len = len + tmpLen;
							len = len + t.length;
						}
					}
					fos.write(makeA4Byte(len));
				}

				if(sequenceEncodingVR == dicomTLV.VALUE_EXPLICIT) {
					for(int j=0;j<tlv.size();j++) {
						if(!((dicomTLV)tlv.elementAt(j)).writeToDicomFileExplicitVR(lenRep, fos, dh)) {
							throw new DicomTlvException("Failed to write element (" +
									((dicomTLV)tlv.elementAt(j)).getGroup()+"," +
									((dicomTLV)tlv.elementAt(j)).getSubGroup()+")");
						}
					}
				} else {
					for(int j=0;j<tlv.size();j++) {
						((dicomTLV)tlv.elementAt(j)).writeToDicomFileImplicitVR(lenRep, fos, dh);
					}
				}

				if(lenRep == 1) {
					fos.write(makeA2Byte(0xfffe));
					fos.write(makeA2Byte(0xe00d));
					fos.write(makeA4Byte(0));
				}
			}

			if(lenRep == 1) {
				fos.write(makeA2Byte(0xfffe));
				fos.write(makeA2Byte(0xe0dd));
				fos.write(makeA4Byte(0));
			}
			return true;
		} catch (Throwable e) {
			LOGGER.error("Exception in writeToDicomFileExplicitVR and length "+lenRep,e);
			try {
				fos.close();
			} catch (Exception e1) {
			}
			fos = null;
			return false;
		}
	}

	boolean writeToDicomFileImplicitVR(final int lenRep, OutputStream fos, dicomHeader dh) {
	    try {
			fos.write(makeA2Byte(group));
			fos.write(makeA2Byte(sgroup));

			if(relatedTLV == null) {
				fos.write(makeA4Byte(value.length));
				fos.write(value);
				return true;
			}

			if(lenRep == 1) {
				fos.write(makeA4Byte(-1)); //4 L : 0xffffffff
			} else {
				fos.write(makeA4Byte(this.length));
			}

			for(int i=0; i<relatedTLV.size(); i++) {
				Vector tlv = relatedTLV.elementAt(i);

				fos.write(makeA2Byte(0xfffe)); //Item tag
				fos.write(makeA2Byte(0xe000));
				if(lenRep == 1) {
					fos.write(makeA4Byte(-1)); //4 L : 0xffffffff
				} else {
					int len = 0;
					for(int j=0; j < tlv.size(); j++) {
						len = len + ((dicomTLV)tlv.elementAt(j)).length + 8 ;
					}
					fos.write(makeA4Byte(len));
				}
				for(int j=0; j < tlv.size(); j++) {
					((dicomTLV)tlv.elementAt(j)).writeToDicomFileImplicitVR(lenRep, fos, dh);
				}

				if(lenRep == 1) {
					fos.write(makeA2Byte(0xfffe)); //Item delimitation
					fos.write(makeA2Byte(0xe00d));
					fos.write(makeA4Byte(0x0000)); //4 L : 0x00000000
				}
			}

			if(lenRep == 1) {
				fos.write(makeA2Byte(0xfffe)); //Seq delimitation
				fos.write(makeA2Byte(0xe0dd));
				fos.write(makeA4Byte(0)); //4 L : 0x00000000
			}
			return true;
		} catch (Throwable e) {
			LOGGER.error("Exception in writeToDicomFileImplicitVR and length "+lenRep,e);
			try {
				fos.close();
			} catch (Exception e1) {
			}
			fos = null;
			return false;
		}
	}

	// two byte representation of an integer
	public static byte[] makeA2Byte(final int t) {
		byte[] res = new byte[2];
		res[0] = (byte)(t & 0xFF);
		res[1] = (byte)((t & 0xFF00) >> (8*1));
		return res;
	}

	// four byte representation of an integer
	public static byte[] makeA4Byte(final int t) {
		byte[] res = new byte[4];
		res[0] = (byte)(t & 0xFF);
		res[1] = (byte)((t & 0xFF00) >> (8*1));
		res[2] = (byte)((t & 0xFF0000) >> (8*2));
		res[3] = (byte)((t & 0xFF000000) >> (8*3));
		return res;
	}

	public static dicomTLV findATLVInSequenceItem(final int tag, final Vector<dicomTLV> related) {
	    try {
			Vector<dicomTLV> tlvs = related;
			for(int i=0;i<tlvs.size();i++){
				dicomTLV t = (dicomTLV)((Vector)tlvs).elementAt(i);
				if(t.getTag() == tag)
					return t;
			}
			return null;
		} catch (Throwable e) {
		    LOGGER.error("Failed to findATLVInRelated "+DicomTlvTags.tagToString(tag),e);
			return null;
		}
    }

	//-------------------------------setters------------------------------
	public void setGroup(final int group) {
		this.group = group;
	}

	public void setSubgroup(final int subgroup) {
		this.sgroup = subgroup;
	}

	/**
	 * Sets the tag represented as a 32 bits value
	 * @param tag in hexa (e.g. 0x00110002)
	 */
	public void setTag(final int tag) {
		group = getTagGroup(tag);
		sgroup = getTagSubGroup(tag);
	}

	/**
	 * The value of the block in which the private attribute is reserved.
	 * @param block. Should be between 0x0010 and 0x00FF
	 * @return <b>true</b> it the block value is valid. 
	 */
	public boolean setPrivateTLVBlock(final int block) {
		if((block < 16) || (block > 255)) {
			return false;
		}
		sgroup = (block * 256) + sgroup;
		return true;
	}

	// ------------------necessary only with concateneted pdv----------------------
	boolean containsHiddenSequence() {
		String vr = getVRImplicit();
		return (vr != null) && "SQ".equals(vr) && (relatedTLV == null);
	}

	boolean extractSequence(RandomAccessFile raf) throws EOFException {
		final Endianness lastMode = endianness;
		endianness = Endianness.LITTLE_ENDIAN_IMPLICIT;
		try{
			long fp = raf.getFilePointer();
			raf.write(value);
			raf.seek(fp);
		} catch (Throwable e){
			LOGGER.error("Failed to extract sequence",e);
		}
		length = value.length;
		final boolean res = retrieveSequence(raf, true);
		endianness = lastMode;
		return res;
	}

	//---------------------------------------------------
	public Endianness getEndianness(){
		return endianness;
	}

	/**
	 * Format the value of this tlv depending on the value representation.
	 *  This does not change the VR stored in the data set imported from
	 *  @param tlv context tlvs for private data
	 *  @see #getVRImplicit
	 */
	public void adjustValueForVR(final Vector tlv) {
		if(isPrivate() && !dicomHeader.isLorratecPrivateGroup(getGroup(), tlv)) {
			return;
		}
		String trailingNull[] = {"OB", "UI"};
		String trailingSpace[] = {"AE", "AS", "CS", "DA", "DS", "DT", "IS", "LO", "LT", "PN", "SH", "ST", "TM", "UN", "UT"};
		LengthChecker lengthMax[] =
		{ 
				new LengthChecker("IS", 12), 
				new LengthChecker("AE", 16), 
				new LengthChecker("CS", 16),
				new LengthChecker("DS", 16),
				new LengthChecker("SH", 16),
				new LengthChecker("TM", 16),                             	
				new LengthChecker("DT", 26),
				new LengthChecker("PN", 64),
				new LengthChecker("LO", 64),
				new LengthChecker("UI", 64)
		};

		String vr = getVRImplicit();
		if (vr != null) {
			for (String aTrailingNull : trailingNull) {
				if (vr.equals(aTrailingNull)) {
					trailWithNull();
				}
			}
			for (LengthChecker aLengthMax : lengthMax) {
				if (vr.equals(aLengthMax.getVR())) {
					truncateTo(aLengthMax.getMaxLength());
				}
			}
			for (String aTrailingSpace : trailingSpace) {
				if (vr.equals(aTrailingSpace)) {
					makeItEven();
				}
			}
		}
		if (relatedTLV != null) {
			for(int i=0; i < relatedTLV.size(); i++){
				Vector v = relatedTLV.elementAt(i);
				for(int j=0;j < v.size(); j++){
					dicomTLV t = (dicomTLV) v.elementAt(j);
					t.adjustValueForVR(v);
				}
			}
		}
	}

	private void truncateTo(int numberOfChars) {
		String thisValue = getString();
		int nbParts = StringUtilities.countOccurenciesOf("\\", thisValue);
		int maxNbChars = numberOfChars * (nbParts + 1) + nbParts;
		if (thisValue.length() > maxNbChars) {
			if ((getTag()==0x00401001)          // requested procedure id
					|| (getTag()==0x00200010)){ // study id
				// drop a leading "DEM" prefix
				if (thisValue.startsWith("DEM")) {
					thisValue = thisValue.substring(3);
				}
				if (thisValue.length() > maxNbChars) {
					thisValue = thisValue.substring(0, maxNbChars);
				}
			}
			thisValue = thisValue.substring(0, Math.min(maxNbChars, thisValue.length()));
			value = thisValue.getBytes(encoding != null ? encoding : defaultEncodingValue);
		}
	}

	public Object getValueFromVR() {
		DicomTlvTags.DicomTlvDefinition tagDefinition = DicomTlvTags.getDefinition(getTag());
		String valueRepresentation = null;
		if(tagDefinition != null) {
			valueRepresentation = tagDefinition.getValueRepresentation();
		} else if(type != null) {
			valueRepresentation = type;
		}
		
		if(valueRepresentation != null) {
			try {
				if("SQ".equals(valueRepresentation)) {
					return getRelatedTLV();
				} else if((value == null) || value.length == 0) {
					return null;
				} else if("SH".equals(valueRepresentation) || "LO".equals(valueRepresentation) ||
						"LT".equals(valueRepresentation) || "AS".equals(valueRepresentation) ||
						"ST".equals(valueRepresentation) || "UC".equals(valueRepresentation) ||
						"UI".equals(valueRepresentation) || "UT".equals(valueRepresentation) ||
						"AE".equals(valueRepresentation) || "CS".equals(valueRepresentation) ||
						"PN".equals(valueRepresentation)) {
					return getString();
				} else if("IS".equals(valueRepresentation)) {
					//Decode multi-valued IS
					String s = getString();
					if(s.indexOf('\\') == -1) { // Mono-valued : returns the IS as an Integer
						s = removePlus(s);
						return Integer.valueOf(s);
					} else {
						return LayerUtilities.decodeString(s,0);
					}
				} else if("SS".equals(valueRepresentation)) {
					return getShortsSigned();
				} else if("US".equals(valueRepresentation) || "AT".equals(valueRepresentation)) {
					return getShortsUnsigned();
				} else if("UL".equals(valueRepresentation)) {
					return getIntegersUnsigned();
				} else if("SL".equals(valueRepresentation)) {
					return getIntegers();
				} else if("DS".equals(valueRepresentation)) {
					//decode multi-valued DS
					String s = getString();
					if(s.indexOf('\\') == -1) { // Mono-valued : return a FLoat
						s = removePlus(s);
						return new Float(s);
					} else {
						return LayerUtilities.decodeString(s,1);
					}
				} else if(valueRepresentation.contains("OW") || valueRepresentation.contains("OB")) {
					return getValue();
				} else if("DA".equals(valueRepresentation)) {
					return util_2.getCalendarFromDicomString(getString(),0);
				} else if("TM".equals(valueRepresentation)) {
					try{
						Object o = util_2.getCalendarFromDicomHour(getString(),0);
						if(o != null){
							return o;
						}
						return getString();
					} catch (Exception rr){
						return getString();
					}
				} else if("FL".equals(valueRepresentation)) {
					return getFloats();
				} else if("FD".equals(valueRepresentation)) {
					return getDoubles();
				} else if("DT".equals(valueRepresentation)) {
					return util_2.getCalendarFromDicomDateTime(getString());
				}
			} catch (Throwable e) {
			    LOGGER.error("Failed to get value from VR("+Integer.toHexString(group)+" - "+Integer.toHexString(sgroup)+"): "+
						"Could not get value for "+valueRepresentation,e);
			}
		}
		return null;
	}

	public static String removePlus(final String s) {
		if(s != null && s.startsWith("+") && s.length() > 1){
			return s.substring(1);
		}
		return s;
	}

	public String getValueAsString() {
		DicomTlvTags.DicomTlvDefinition tagDefinition = DicomTlvTags.getDefinition(getTag());
		String valueRepresentation = null;
		if(tagDefinition != null) {
			valueRepresentation = tagDefinition.getValueRepresentation();
		} else if(type != null) {
			valueRepresentation = type;
		}

		if(valueRepresentation != null) {
			if("SQ".equals(valueRepresentation) || "OW".equals(valueRepresentation)) {
				return "<data>"; //Sequences can contain non printable data
			} else if("DA".equals(valueRepresentation) || "TM".equals(valueRepresentation) || "DT".equals(valueRepresentation)) {
				return getString();
			} else {
				Object obj = getValueFromVR();
				if(obj != null){
					if("AT".equals(valueRepresentation) && obj instanceof Vector) {
						List shorts = (Vector) obj;
						StringBuilder sb = new StringBuilder();
						for(int i= 0; i<shorts.size()/2; i++) {
							if(i != 0) {
								sb.append(" ");
							}
							sb.append(Integer.toString(((Integer)shorts.get(2 * i)), 16) + "," +
									Integer.toString(((Integer)shorts.get(2 * i + 1)), 16));
						}
						return sb.toString();
					} else if(obj instanceof Vector) {
						String s= "";
						for(int i=0; i<((Vector)obj).size(); i++){
							s=s+((Vector)obj).elementAt(i).toString()+'\\';
						}
						if(!s.isEmpty()) {
							s = s.substring(0, (s.length()-1));
						}
						return s;
					} else {
						return obj.toString();
					}
				}
			}
		}
		return "";
	}

	/**
	 * Return the value of a decimal field with the wanted accurancy
	 * i.e. 1.23456 with accurancy=4 -> 1.2345
	 * @param numberOfDigits : the accurancy (0 means int)
	 * @return a <code>Float</code>
	 */
	public Float getDecimalFloat(final int numberOfDigits) {
		String temp = getValueAsString();
		if ((temp == null) || temp.isEmpty()) {
			return null;
		}
		int mult = (int) Math.pow(10,numberOfDigits);
		int i = (int)(new Float(temp)*mult);
		return (float)i/mult;
	}

	/**
	 * @return Number of items in the sequence, 0 if it is not a sequence
	 * @see #getItem(int)
	 */
	public int getItemCount() {
		if (relatedTLV == null) {
			return 0;
		} else {
			return relatedTLV.size();
		}
	}

	/**
	 * @return The selected item, null if it is not sequence 
	 */
	public dicomHeader getItem(final int itemNumber) {
		if ((relatedTLV != null) && (relatedTLV.size() > itemNumber)) {
			return new dicomHeader(relatedTLV.elementAt(itemNumber));
		} else {
			return null;
		}
	}

	/**
	 * @return All items in the sequence, null if it is not sequence 
	 */
	public Vector getItems() {
		if (relatedTLV == null) {
			return null;
		}
		Vector items = new Vector();
		for(int i=0; i<relatedTLV.size(); i++){
			Vector item = relatedTLV.elementAt(i);
			dicomHeader itemH = new dicomHeader(item);
			items.addElement(itemH);
		}
		return items;
	}

	// compares the values, or the items for a sequence
	@Override
	public boolean equals(final Object obj){
		if((obj==null) || !(obj instanceof dicomTLV)) {
			return false;
		}
		dicomTLV tlv = (dicomTLV) obj;
		if((relatedTLV == null) || relatedTLV.isEmpty()){
			if((tlv.relatedTLV != null) && (!tlv.relatedTLV.isEmpty()))
				return false;
			if((value==null) && (tlv.value==null))
				return true;
			if((value==null) ||(tlv.value==null))
				return false;
			return Arrays.equals(value,tlv.value);
		} else {
			if((tlv.relatedTLV == null) || (relatedTLV.size()!=tlv.relatedTLV.size()))
				return false;
		}
		if(((value!=null) && (value.length > 0)) || ((tlv.value!=null) && (tlv.value.length > 0)))
			return false;
		for(int i=0; i<relatedTLV.size(); i++) {
			Vector item1 = relatedTLV.get(i);
			Vector item2 = tlv.relatedTLV.get(i);
			if(dicomHeader.equalsTLV(item1,item2) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tells whether this tag comes before the given tag
	 * @param groupElement
	 * @return
	 */
	public boolean amIBeforeThisTag(final int groupElement)
	{
		int group = (groupElement >> 16) & 0xffff;
		int element = (groupElement - (group << 16)) & 0xffff;
		if(group == this.group)
			return  this.sgroup < element;
		else
			return this.group<group;
	}

	/**@see #readGroupAndSubgroup(RandomAccessFile, Endianness)**/
	public boolean isValid(){
		return valid;
	}

	public enum Endianness {
		LITTLE_ENDIAN_IMPLICIT(0),
		LITTLE_ENDIAN_EXPLICIT(1),
		BIG_ENDIAN_EXPLICIT(2),
		UNDEFINED(99);
		
		private int value;
		
		Endianness(int value) {
			this.value = value;
		}
		
		public int getValue() { 
			return this.value;
		}
	}
}
