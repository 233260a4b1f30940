package lorratec.dicom.qr;

/**
 *
 * Default key at SERIES level
 * 
 *
 */
public class SerieLevelDefaultKeys extends AbstractDefaultQueryRetrieveKeys {

    /**
     * Every tag is seeded with a null value, so each is sent as a key for the peer to fill in.
     * setKeyValue accepts only the tags listed here.
     */
    public SerieLevelDefaultKeys() {
	this.keys.put(0x00080060, new QueryRetrieveKey(0x00080060)); // Modality
	this.keys.put(0x0008103E, new QueryRetrieveKey(0x0008103E)); // Series Description
	this.keys.put(0x0020000E, new QueryRetrieveKey(0x0020000E)); // Series Instance UID
	this.keys.put(0x00200011, new QueryRetrieveKey(0x00200011)); // Series Number
	this.keys.put(0x00201209, new QueryRetrieveKey(0x00201209)); // Number of Series Related Instances
	this.keys.put(0x00400244, new QueryRetrieveKey(0x00400244)); // Performed Procedure Step Start Date
	this.keys.put(0x00400250, new QueryRetrieveKey(0x00400250)); // Performed Procedure Step End Date
    }
    
}
