package lorratec.dicom.qr;

/**
 *
 * Default key at STUDY level
 * 
 *
 */
public class StudyLevelDefaultKeys extends AbstractDefaultQueryRetrieveKeys {

	/**
	 * Every tag is seeded with a null value and sent as a key for the peer to fill in. setKeyValue
	 * accepts only these tags, so matching on another tag needs addKeyValue. The map key and the
	 * key's own tag must be the same value.
	 */
	public StudyLevelDefaultKeys() {
		this.keys.put(0x00080020, new QueryRetrieveKey(0x00080020)); // Study Date
		this.keys.put(0x00080030, new QueryRetrieveKey(0x00080030)); // Study Time
		this.keys.put(0x00080050, new QueryRetrieveKey(0x00080050)); // Accession Number
		this.keys.put(0x00080061, new QueryRetrieveKey(0x00080061)); // Modalities in Study
		this.keys.put(0x00080090, new QueryRetrieveKey(0x00080090)); // Referring Physician's Name
		this.keys.put(0x00100010, new QueryRetrieveKey(0x00100010)); // Patient's Name
		this.keys.put(0x00100020, new QueryRetrieveKey(0x00100020)); // Patient ID
		this.keys.put(0x00100030, new QueryRetrieveKey(0x00100030)); // Patient's Birth Date
		this.keys.put(0x00100040, new QueryRetrieveKey(0x00100040)); // Patient's Sex
		this.keys.put(0x0020000D, new QueryRetrieveKey(0x0020000D)); // Study Instance UID
		this.keys.put(0x00200010, new QueryRetrieveKey(0x00200010)); // Study ID
		this.keys.put(0x00201206, new QueryRetrieveKey(0x00201206)); // Number of Study Related Series
		this.keys.put(0x00201208, new QueryRetrieveKey(0x00201208)); // Number of Study Related Instances
	}

}
