package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.ShortIdsHelper;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;

/**
 * basicHeader represents the minimal description of a basic object.
 * 
 * <P>Main attributes: id, name, creator, description, containerTms
 */

public abstract class basicHeader extends TMSerialiser implements IProperties {

// *********************************************************************************************
//	Debut de la partie statique
// *********************************************************************************************

	static final long serialVersionUID = 87654321L;

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

// *********************************************************************************************
//	Debut de la partie dynamique
// *********************************************************************************************

	protected boolean mIsHeader = TYPE_HEADER;

	// Attributes //////////////////////////////////////////////////////////

	/** the database object identifier */
	protected int mElI;
	/** the public identifier, saved in DB (and in UserParam, Group structures) */
	protected String mId;
	/** the object name (required, saved in DB) */
	protected String mName;
	/** the creator address (required, saved in DB) */
	protected String mCreator;
	/** the signing of mCreator parameter */
	protected byte[] mCreatorSignature;
	/** the TMS name containing the object in DB (saved in DB) */
	protected String mContainerTms;
	/** the object description */
	protected String mDescription;
	/** the object url (default: null) */
	protected String mUrl;

	/** This element is a HEADER (no binary data) */
	public static final boolean TYPE_HEADER = true;
	/** This element is - or contains - an ELEMENT (with binary data) */
	public static final boolean TYPE_ELEMENT = false;
	/** This element is - or contains - an ELEMENT (with binary data) */
	public static final boolean TYPE_DOCUMENT = false;

	public static final int LOCATION_SERVER = 0;
	public static final int LOCATION_LOCAL = 1;
	public static final int LOCATION_CACHE = 2;

	/** ObjectStream with normal header (no streaming) */
	public static final int OBJECTSTREAM_NORMAL_HEADER = 0;
	/** ObjectStream with streaming requirements (get Database descriptions) */
	public static final int OBJECTSTREAM_SERIALISATION = 1;
	/** ObjectStream with backup requirements: container TMS and URL are added in streaming */
	public static final int OBJECTSTREAM_BACKUP_OF_DB = 2;

	/** initialize the attributes as null. */
	basicHeader() {}

	/** Copy the given basicHeader into this basicHeader :
	 * get new Ids, new name, etc.
	 * May be useful for lists manipulation (cut, paste, move, link). */
	protected final void copyFrom(basicHeader be) {
		// Null fields of the source leave this object's values unchanged. The signature is the
		// exception and is always set. A failure in setCreator is logged, not propagated.
		if (be != null) {
			setI(be.getI());
			if (be.getId()!= null)
				setId(be.getId());
			if (be.getName()!=null)
				setName(be.getName());
			try {
			if (be.getCreator()!=null)
				setCreator(be.getCreator());
			} catch (Exception e) {
				LOGGER.error("Error while setting creator : " + e.toString());
			}
			setCreatorSignature(util_2.cloneByteArray(be.getCreatorSignature()));
			if (be.getContainerTms()!=null)
				setContainerTms(be.getContainerTms());
			if (be.getDescription()!=null)
				setDescription(be.getDescription());
			if (be.getUrl()!=null)
				setUrl(be.getUrl());
		}
	}

	public String getId() {
		return mId;
	}

	public void setId(String identificator) {
		mId = identificator;
	}

	public int getI() {
		return mElI;
	}

	public void setI(int identificator) {
		mElI = identificator;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getCreator() {
		return mCreator;
	}

	/**
	 * A null creator is ignored with a warning, so this setter can never clear mCreator.
	 */
	public void setCreator(String creator) {
		if (creator == null) {
			LOGGER.warn("Document " + getId() + " (" + getName() + ") : wrong null creator");
			return;
		}
		mCreator = creator;
	}

	public String getContainerTms() {
		return mContainerTms;
	}

	public void setContainerTms(String containerTms) {
		mContainerTms = containerTms;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public byte[] getCreatorSignature() {
		return mCreatorSignature;
	}

	public void setCreatorSignature(byte[] creatorSignature) {
		mCreatorSignature = creatorSignature;
	}

	public boolean isCorrect() {
		// Only the name is required for an object to count as correct.
		boolean correct = mName != null; // mainly!
		return correct;
	}

	/** @return TRUE if the element has no binary data != FALSE */
	public boolean isHeader() {
		return mIsHeader;
	}
	/** @return TRUE if the element has binary data != FALSE */
	public boolean isContent() {
		return !mIsHeader;
	}
	
	/** allows to modify the type of this header.
	 * @param isHeader TRUE is the object has a HEADER TYPE != FALSE
	 */
	public void setObjectType(boolean isHeader) {
		mIsHeader = isHeader;
	}

	/** Load all the attributes of the current object from the given stream.
	 * Versions 4 and 5 use the tagged format, versions 1 to 3 the plain format.
	 * @alg see basicHeader::writeToOOS()
	 */
	public void fillFromOIS(ObjectInputStream ois, String version, int streamingMethod) throws Exception {
		// Integer.valueOf throws NumberFormatException on a non-numeric or null version.
		int versionInt = Integer.valueOf(version);
		if (versionInt == 4 || versionInt == 5) {
			Object obj;
			try {
				// Every field is read with "eBH" as the end tag. If EndTAGException is raised,
				// reading stops without error and the fields not yet read keep their current
				// values.
				this.seek(ois, "sBH");
				obj = getNextObject(ois, "eBH");// 0:
				setId((String) obj);
				obj = getNextObject(ois, "eBH");// 1:
				setName((String) obj);
				obj = getNextObject(ois, "eBH");// 2:
				setCreator((String) obj);
				obj = getNextObject(ois, "eBH");// 3:
				setCreatorSignature((byte[]) obj);
				obj = getNextObject(ois, "eBH");// 4:
				setDescription((String) obj);
				// Field order and count must match writeToOOS() for the same streamingMethod. The
				// cloud-server branch depends on a local property, so writer and reader must share
				// that setting.
				if (streamingMethod == OBJECTSTREAM_SERIALISATION) {
					obj = getNextObject(ois, "eBH");// 5:
					// A null value here fails on unboxing in setI(int).
					setI((Integer) obj);
					obj = getNextObject(ois, "eBH");// 6:
					setContainerTms((String) obj);
				}
				else if (streamingMethod == OBJECTSTREAM_BACKUP_OF_DB) {
					obj = getNextObject(ois, "eBH");// 5:
					setContainerTms((String) obj);
					obj = getNextObject(ois, "eBH");// 6:
					setUrl((String) obj);
				}
				else if (thisLorratecApplication.getBooleanProperty("tm.community.cloud.server", false)) {
					obj = getNextObject(ois, "eBH");// 5:
					setContainerTms((String) obj);
				}
				this.seek(ois, "eBH");
			}
			catch (EOFException|OptionalDataException eof) {
				// A truncated stream is reported as ClassNotFoundException.
				throw new ClassNotFoundException("TAG [BH] not found in input stream");
			}
			catch (EndTAGException etage) {
				// not failed, only content
			}
		}
		else if (versionInt > 0 && versionInt <= 3) {
			// only OBJECTSTREAM_SERIALISATION adds fields in this format
			setId((String) ois.readObject());
			setName((String) ois.readObject());
			setCreator((String) ois.readObject());
			setCreatorSignature((byte[]) ois.readObject());
			setDescription((String) ois.readObject());
			// Untagged format: NORMAL and BACKUP streams carry only the five base fields, and the
			// cloud-server property is ignored.
			if (streamingMethod == OBJECTSTREAM_SERIALISATION) {
				setI(((Integer) ois.readObject()).intValue());
				setContainerTms((String) ois.readObject());
			}
		}
		else
			throw new Exception("basicHeader.fillFromOIS: invalid version ["+version+"]");
	}
	/** write all the attributes of the current object to the given stream.
	 * @alg 
	 * Write, between the start and end tags, all the attributes 
	 * in this exact order (see TMSerialiser):<BR>
	 * - the object ID<BR>
	 * - the object name<BR>
	 * - the creator<BR>
	 * - the creator signature<BR>
	 * - the object description<BR>
	 * then the fields depending on the streaming method.
	 */
	public void writeToOOS(java.io.ObjectOutputStream oos,
							int streamingMethod) throws Exception {
		// The writer always produces the tagged layout, which only the version 4 and 5 branch of
		// fillFromOIS() reads.
		oos.writeObject(new TAG("sBH"));
		oos.writeObject(getId());// 0
		oos.writeObject(getName());// 1
		oos.writeObject(getCreator());// 2
		oos.writeObject(getCreatorSignature());// 3
		oos.writeObject(getDescription());// 4
		if (streamingMethod == OBJECTSTREAM_SERIALISATION) {
			// Written as an Integer by autoboxing, matching the cast on read.
			oos.writeObject(getI());// 5
			oos.writeObject(getContainerTms());// 6
		}
		else if (streamingMethod == OBJECTSTREAM_BACKUP_OF_DB) {
			oos.writeObject(getContainerTms());// 5
			oos.writeObject(getUrl());// 6
		}
		else if (thisLorratecApplication.getBooleanProperty("tm.community.cloud.server", false)) {
			oos.writeObject(getContainerTms());// 5
		}
		oos.writeObject(new TAG("eBH"));
	}

	/** Do not modify this method in new implementations! */
	private void writeObject(java.io.ObjectOutputStream oos) throws IOException {}
	/** Do not modify this method in new implementations! */
	private void readObject(java.io.ObjectInputStream ois) throws java.io.IOException, ClassNotFoundException {}

	public String toStringBH(boolean canDisplayVipData) {
		String s = "";
		if (isContent())
			s += " CONTENT";
		else
			s += " HEADER";
		// Only name and description are masked; id, creator, container TMS and URL are always
		// shown.
		s += ": Id=[" + getId() + "], name=[" + (canDisplayVipData?getName():"********")
				+ "], creator=[" + getCreator() + "], description=["
				+ (canDisplayVipData?getDescription():"********") + "], container TMS=["
				+ getContainerTms() + "], url=["+getUrl()+"]";
		return s;
	}


// *********************************************************************************************
// Implementation of interface lorratec.util.properties.IProperties
// *********************************************************************************************

	/**
	 * Gets the value of a property
	 * @param propertyDescription : property codes (100 id, 101 name, 103 description, 121 url, 127 shortId, 132 containerTms)
	 * @returns value of property
	 */
	public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
		// A negative position is not checked and raises ArrayIndexOutOfBoundsException.
		if (position >= propertyDescription.length)
			throw new PropertiesException("basicHeader", propertyDescription);
		switch (propertyDescription[position]) {
			case 100:return getId();
			case 101:return getName();
			case 103:return getDescription();
			case 121:return getUrl();
			// Code 127 is accepted only here; getFormattedPropertyValue() and getPropertyType()
			// reject it. getFormattedPropertyValue() also rejects 132.
			case 127:return this.getShortId();
			case 132:return getContainerTms();
		}
		throw new PropertiesException(this, propertyDescription);
	}
	
	/**
	 * Gets the formatted value of a property.
	 * @param propertyDescription : property codes (100 id, 101 name, 103 description, 121 url)
	 * @returns formatted value of property
	 */
	public String getFormattedPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
		if (position >= propertyDescription.length)
			throw new PropertiesException("basicHeader", propertyDescription);
		switch (propertyDescription[position]) {
			case 100:return getId();
			case 101:return getName();
			case 103:return getDescription();
			case 121:return getUrl();
		}
		throw new PropertiesException(this, propertyDescription);
	}

	/**
	 * @Implementing method of IProperties
	 * @see lorratec.util.properties.IProperties.getCategory()
	 */
	public String getCategory() {
		return "Header";
	}
	
	// ***************************************************************************************
	// Methodes internes de serialisation
	
	public Vector<String> readStringVectorFromTMSerialisedOIS(
									java.io.ObjectInputStream ois,
									String endTagText) throws Exception {
		Vector<String> tempVector = new Vector<>();
		Object obj = getNextObject(ois, endTagText);
		// Layout: an Integer count followed by that many strings. A count of 0 or less gives an
		// empty vector.
		int number = ((Integer)obj).intValue();
		for (int i = 0; i < number; i++) {
			obj = getNextObject(ois, endTagText);
			tempVector.addElement((String)obj);
		}
		return tempVector;
	}
	
	/**
	 * Gets the type of a property
	 * @param propertyDescription: property codes (100 id, 101 name, 103 description, 121 url, 132 containerTms)
	 * @param position: index from which to start extraction
	 * @exception PropertiesException
	 * @returns type of value 
	 */
	public static Class getPropertyType(int[] propertyDescription, int position) throws PropertiesException {
		if (position >= propertyDescription.length)
			throw new PropertiesException("basicHeader.getPropertyType", propertyDescription);
		switch (propertyDescription[position]) {
			// Every supported code maps to String; 127 is not listed and throws.
			case 100 : case 101 : case 103 : case 121 : case 132 : 
				return String.class;
		}
		throw new PropertiesException("basicHeader.getPropertyType", propertyDescription);
	}
	
	// gestion shortID
	private static lorratec.util.ShortIdsHelper shortIdHelper = 
										new lorratec.util.ShortIdsHelper("I", 500);
	
	public String getShortId() {
		// Recomputed from the id on each call; nothing is stored.
		return shortIdHelper.computeShortId(this.getId());
	}
	
	/**
	 * tests equality between basicHeader objects
	 */
	public boolean equals(java.lang.Object o) {
		if (o instanceof basicHeader) {
			basicHeader bh = (basicHeader)o;
			// Equality rests only on the case-insensitive id, regardless of subclass or other
			// fields. A null mId throws NullPointerException.
			return (mId.equalsIgnoreCase(bh.mId));
		}
		return false;
	}
	
	/**
	 * redéfinition de la method hashCode en cohérence avec la redéfinition de la method equals
	 * @see java.lang.Object.hashCode()
	 */
	public int hashCode() {
		// Folds each code point through upper then lower case, as equalsIgnoreCase does, so equal
		// objects hash alike. For example, "Ab" and "aB" both hash as 31*97+98 = 3105. A null mId
		// throws.
		return mId.codePoints()
				.map(c -> Character.toLowerCase(Character.toUpperCase(c)))
				.reduce(0, (h, c) -> 31 * h + c);
	}

// *********************************************************************************************
//	Fin des methodes publiques
// *********************************************************************************************

}
