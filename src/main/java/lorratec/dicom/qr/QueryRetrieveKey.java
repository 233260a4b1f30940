package lorratec.dicom.qr;

import java.io.Serializable;

/**
 *
 * A Key
 * 
 *
 */
public class QueryRetrieveKey implements Serializable {

    private static final long serialVersionUID = 861215922171081213L;

    /**
     * The tag packs group and element into one int, for example 0x0020000D. A null value is sent
     * as a key with no matching value.
     */
    private int dicomTag;
    private String value;

    /**
     * Constructor (Complete)
     * 
     * @param dicomTag
     * @param value
     */
    public QueryRetrieveKey(int dicomTag, String value) {
	this.dicomTag = dicomTag;
	this.value = value;
    }

    /**
     * Constructor
     * 
     * @param dicomTag
     */
    public QueryRetrieveKey(int dicomTag) {
	// Creates a key with no value, which is sent as "-k tag" alone.
	this(dicomTag, null);
    }

    /**
     * @return the dicomTag
     */
    public int getDicomTag() {
	return dicomTag;
    }

    /**
     * @param dicomTag the dicomTag to set
     */
    public void setDicomTag(int dicomTag) {
	this.dicomTag = dicomTag;
    }

    /**
     * @return the value
     */
    public String getValue() {
	return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
	this.value = value;
    }
    
}
