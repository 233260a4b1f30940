package lorratec.om.image.viewer;

/**
 * This enumeration stands for type of viewer.
 *
 */
public enum ViewerType {

    /**
     * Unknown type of viewer
     */
    VIEWER_UNKNOWN( (byte) -1, "unknown"),
    /**
     * 2D viewer
     */
    VIEWER_2D( (byte) 0, "2D"),
    /**
     * 3D viewer
     */
    VIEWER_3D( (byte) 1, "3D");

    private byte binaryValue;
    private String stringValue;

    /**
     * This constructor initializes a new viewer type.
     *
     * @param binaryValue is the code of this element.
     * @param stringValue is the string representation of the element.
     */
    ViewerType(byte binaryValue, String stringValue) {
	this.binaryValue = binaryValue;
	this.stringValue = stringValue;
    }

    /**
     * This method returns the code of this element.
     *
     * @return the code of this element.
     */
    public byte getBinaryValue() {
	return binaryValue;
    }

    /**
     * This method returns the description of this element.
     *
     * @return the description of this element.
     */
    public String getStringRepresentation() {
	return stringValue;
    }

    @Override
    public String toString() {
	// Output is prefixed with the type name, so use getStringRepresentation for the bare value
	// such as "2D".
	return "ViewerType : " + getStringRepresentation();
    }

}
