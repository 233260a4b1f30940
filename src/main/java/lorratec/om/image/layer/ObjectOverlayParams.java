package lorratec.om.image.layer;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

/**
 * Abstract base holding the display settings shared by overlay objects; subclasses are expected to
 * call getCopy with a fresh instance of their own type so the base fields are carried over.
 */
public abstract class ObjectOverlayParams extends TMSerialiser {

	private static final long serialVersionUID = 20100401113004L;
	final static String SERIAL_TAG_NAME = "ObjectOverlayParams";
	
	/**
	 * dicomImage
	 * where the object is displayed.
	 * Used to determine the Referenced Image Sequence.
	 */
	protected ObjectReferences objectReferences = null;
	/**
	 * to display the getMeasuredDistance3DString
	 */
	private String measureDisplayUnit = "mm";
	/**
	 * Color of the ROI
	 */
	private Color color = null;
	/**
	 * Old Color of the ROI
	 */
	private Color initialColor = null;
	private int number = 0;
	private int labelRectWidth;
	private int labelRectHeight;
	/**
	 * set to true if the ROI is a secondary object of a related ROI
	 */
	private boolean related = false;
	private boolean specialObject = false;

	public ObjectOverlayParams() {
		super();
	}

	/**
	 * Fills the given object with a copy of this object's attributes
	 *
	 * @return The copy value
	 */
	protected ObjectOverlayParams getCopy(ObjectOverlayParams copy) {
		// The references are copied so the copy can be moved to another image without changing the
		// source; objectReferences must be non-null here or this throws.
		copy.setObjectReferences(objectReferences.copy());
		copy.setMeasureDisplayUnit(measureDisplayUnit);
		// Color is passed by reference, so the copy and the source share the same Color instance.
		copy.setColor(color); //no copy Color
		copy.setInitialColor(initialColor); //no copy Color
		copy.setNumber(number);
		copy.setLabelRectWidth(labelRectWidth);
		copy.setLabelRectHeight(labelRectHeight);
		copy.setRelated(related);
		copy.setSpecialObject(specialObject);
		return copy;
	}

	/**
	 * @return a human readable String representing this object.
	 */
	public String toString() {
		return "ObjectOverlayParams["
				+ getObjectReferences() + ","
				+ getMeasureDisplayUnit() + ","
				+ getColor() + ","
				+ getInitialColor() + ","
				+ getNumber() + ","
				+ getLabelRectWidth() + ","
				+ getLabelRectHeight() + ","
				+ isRelated() + ","
				+ isSpecialObject()
				+ "]";
	}

	/**
	 * The field order written here must match the read order in fillParamsFromOIS exactly, since
	 * values are read back by position between the start and end tags.
	 */
	public void writeParamsToOOS(ObjectOutputStream oos, int streamingMethod)
			throws IOException, Exception {
		try {
			oos.writeObject(new TAG("s" + SERIAL_TAG_NAME));
			oos.writeObject(getObjectReferences());
			oos.writeObject(getMeasureDisplayUnit());
			oos.writeObject(getColor());
			oos.writeObject(getInitialColor());
			// The int values are autoboxed to Integer, which is the type fillParamsFromOIS casts
			// them back to.
			oos.writeObject(getNumber());
			oos.writeObject(getLabelRectWidth());
			oos.writeObject(getLabelRectHeight());
			oos.writeObject(Boolean.valueOf(isRelated()));
			oos.writeObject(Boolean.valueOf(isSpecialObject()));
			oos.writeObject(new TAG("e" + SERIAL_TAG_NAME));
		} catch (IOException ioe) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".writeToOOS - exception occurred:" + ioe.getMessage());
			throw ioe;
		} catch (Exception e) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".writeToOOS - Exception occurred: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Fills the <code>ObjectOverlayParams</code> members from a stream
	 *
	 * @param ois
	 * @param version
	 * @param path
	 * @exception IOException
	 * @exception Exception
	 */
	public void fillParamsFromOIS(ObjectInputStream ois, String version, String path, int streamingMethod)
			throws IOException, ClassNotFoundException, Exception {
		try {
			// Reading starts after the "s" start tag, and each getNextObject is bounded by the "e"
			// end tag so reading cannot run into the next block.
			seek(ois, "s" + SERIAL_TAG_NAME);
			String endTag = "e" + SERIAL_TAG_NAME;
			setObjectReferences((ObjectReferences) getNextObject(ois, endTag));
			setMeasureDisplayUnit((String) getNextObject(ois, endTag));
			setColor((Color) getNextObject(ois, endTag));
			setInitialColor((Color) getNextObject(ois, endTag));
			// A null at this position would make intValue throw, so int and boolean fields must
			// always have been written as non-null values.
			setNumber(((Integer) getNextObject(ois, endTag)).intValue());
			setLabelRectWidth(((Integer) getNextObject(ois, endTag)).intValue());
			setLabelRectHeight(((Integer) getNextObject(ois, endTag)).intValue());
			setRelated(((Boolean) getNextObject(ois, endTag)).booleanValue());
			setSpecialObject(((Boolean) getNextObject(ois, endTag)).booleanValue());
			// Skips past any extra objects up to the end tag, so a stream holding more fields than
			// this reader knows still leaves the stream aligned for the next block.
			seek(ois, endTag);
		} catch (IOException ioe) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - IOException occurred: " + ioe.getMessage());
			throw ioe;
		} catch (ClassNotFoundException cnfe) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage());
			throw cnfe;
		} catch (EndTAGException ete) {
			System_Out_Display.addSaveMsg(SERIAL_TAG_NAME + ".fillFromOIS - End tag reached! " + ete.getMessage());
		} catch (Exception e) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - Exception occurred: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * @return the unit used to display a measured distance
	 */
	protected String getMeasureDisplayUnit() {
		return measureDisplayUnit;
	}

	/**
	 * @param measureDisplayUnit the user wish to output a distance in
	 * Sets the measureDisplayUnit attribute of the ObjectOverlayParams object
	 */
	public void setMeasureDisplayUnit(String measureDisplayUnit) {
		this.measureDisplayUnit = measureDisplayUnit;
	}

	/**
	 * Gets the color attribute of the ObjectOverlayParams object
	 *
	 * @return The color value
	 */
	protected Color getColor() {
		return color;
	}

	/**
	 * Sets the color attribute of the ObjectOverlayParams object
	 *
	 * @param color The new color value
	 */
	protected void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Gets the initialColor attribute of the ObjectOverlayParams object
	 *
	 * @return The initialColor value
	 */
	protected Color getInitialColor() {
		return initialColor;
	}

	/**
	 * Sets the initialColor attribute of the ObjectOverlayParams object
	 *
	 * @param initialColor The new initialColor value
	 */
	protected void setInitialColor(Color initialColor) {
		this.initialColor = initialColor;
	}

	protected int getNumber() {
		return number;
	}

	/**
	 * @param number
	 */
	protected void setNumber(int number) {
		this.number = number;
	}

	/**
	 * Gets the labelRectWidth attribute of the ObjectOverlayParams object
	 *
	 * @return The labelRectWidth value
	 */
	protected int getLabelRectWidth() {
		return labelRectWidth;
	}

	/**
	 * Sets the labelRectWidth attribute of the ObjectOverlayParams object
	 *
	 * @param labelRectWidth The new labelRectWidth value
	 */
	protected void setLabelRectWidth(int labelRectWidth) {
		this.labelRectWidth = labelRectWidth;
	}

	/**
	 * Gets the labelRectHeight attribute of the ObjectOverlayParams object
	 *
	 * @return The labelRectHeight value
	 */
	protected int getLabelRectHeight() {
		return labelRectHeight;
	}

	/**
	 * Sets the labelRectHeight attribute of the ObjectOverlayParams object
	 *
	 * @param labelRectHeight The new labelRectHeight value
	 */
	protected void setLabelRectHeight(int labelRectHeight) {
		this.labelRectHeight = labelRectHeight;
	}

	/**
	 * @return true if the object is related to another Object (ex: surface + orientation)
	 */
	protected boolean isRelated() {
		return related;
	}

	/**
	 * @param related True if the object is related to another Object (ex: surface + orientation)
	 */
	protected void setRelated(boolean related) {
		this.related = related;
	}

	protected boolean isSpecialObject() {
		return specialObject;
	}

	public void setSpecialObject(boolean specialObject) {
		this.specialObject = specialObject;
	}

	public ObjectReferences getObjectReferences() {
		return objectReferences;
	}

	public void setObjectReferences(ObjectReferences objectReferences) {
		this.objectReferences = objectReferences;
	}

}
