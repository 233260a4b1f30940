/*
 * Holds a rectangle object's size and painted flag on top of the inherited parameters, copies
 * them, and streams them as a tagged block after the inherited block. Each setter flags the params
 * as changed, and finishing them for a complex object clears that flag again.
 */
package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

/**
 * Rectangle parameters: its width and height in image pixels, signed while a corner is dragged
 * past the opposite one, and whether it is painted.
 */
public class BasicObjectRectangleParams extends BasicObjectParams {

	private static final long serialVersionUID = 20100401170510L;
	/**
	 * Suffix of the start and end tags, prefixed with "s" and "e", that frame this class's block
	 * in the stream.
	 */
	static final String SERIAL_TAG_NAME = "BasicObjectRectangleParams";

	private double imageWidth = 0d;
	private double imageHeight = 0d;
	private boolean painted = true;

	@Override
	public BasicObjectRectangleParams createNewBasicObjectParams() {
		return new BasicObjectRectangleParams();
	}

	@Override
	protected BasicObjectRectangleParams getCopy(ComplexObject objectOverlay) {
		// The inherited copy is cast to this type, then the three fields are set through the
		// setters, so the copy is flagged as changed.
		BasicObjectRectangleParams copy = (BasicObjectRectangleParams) super.getCopy(objectOverlay);
		copy.setImageWidth(imageWidth);
		copy.setImageHeight(imageHeight);
		copy.setPainted(painted);
		return copy;
	}

	@Override
	public String toString() {
		return "BasicObjectRectangleParams[" + super.toString() + "," + imageWidth + "," + imageHeight + "," + painted + "]";
	}

	@Override
	public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception {
		try {
			super.writeToOOS(oos, streamingMethod);
			oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
			// The primitives are boxed to Double, Double and Boolean, and fillFromOIS casts them
			// back in this same order, so any change here needs the same change there.
			oos.writeObject(getImageWidth());
			oos.writeObject(getImageHeight());
			oos.writeObject(isPainted());
			oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
		} catch (IOException ioe) {
			// Other failures are logged as save errors and rethrown unchanged, so callers still
			// see them.
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".writeToOOS - exception occurred:" + ioe.getMessage());
			throw ioe;
		} catch (Exception e) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".writeToOOS - Exception occurred: " + e.getMessage());
			throw e;
		}
	}

	@Override
	public void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod) throws IOException, ClassNotFoundException, Exception {
		try {
			super.fillFromOIS(ois, version, headerPath, streamingMethod);
			TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);
			String endTag = "e" + SERIAL_TAG_NAME;
			setImageWidth((Double) TMSerialiser.getNextObject(ois, endTag));
			setImageHeight((Double) TMSerialiser.getNextObject(ois, endTag));
			setPainted((Boolean) TMSerialiser.getNextObject(ois, endTag));
			TMSerialiser.seek(ois, endTag);
		} catch (IOException ioe) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - IOException occurred: " + ioe.getMessage());
			throw ioe;
		} catch (ClassNotFoundException cnfe) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage());
			throw cnfe;
		} catch (TMSerialiser.EndTAGException ete) {
			System_Out_Display.addSaveMsg(SERIAL_TAG_NAME + ".fillFromOIS - End tag reached! " + ete.getMessage());
		} catch (Exception e) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - Exception occurred: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * The corners of a rectangle are rebuilt by its complex object.
	 */
	@Override
	public void finishParamsForThisComplexObject(ComplexObject complexObject) {
		// Only clears the changed flag; the width, height and painted values are left as they are.
		setChanged(false);
	}

	public double getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(double imageWidth) {
		this.imageWidth = imageWidth;
		setChanged(true);
	}

	public double getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(double imageHeight) {
		this.imageHeight = imageHeight;
		setChanged(true);
	}

	protected boolean isPainted() {
		return painted;
	}

	protected void setPainted(boolean painted) {
		this.painted = painted;
		setChanged(true);
	}
}
