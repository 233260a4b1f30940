/*
 * Holds a polyline's shape, closed by default, and its painted flag on top of the common object
 * parameters, and copies and streams them. Both setters mark the params changed, and
 * finishParamsForThisComplexObject clears that mark. writeToOOS and fillFromOIS must keep the same
 * order: superclass data, a start tag, the shape, the painted flag, then an end tag.
 */
package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

/**
 * Polyline parameters: whether the polyline is closed (a polygon) or opened, and whether it is
 * painted.
 */
public class BasicObjectPolylineParams extends BasicObjectParams {

	/** An opened polyline joins its points in order; a closed one joins the last to the first too. */
	public enum BasicObjectPolylineShape {
		OPENED,
		CLOSED
	}

	/**
	 * Java serialization compares this value when it reads objects of this class, so changing it
	 * breaks reading of streams written with the old value.
	 */
	private static final long serialVersionUID = 20100401113512L;
	/**
	 * The stream tags are this name prefixed with s for the start and e for the end.
	 */
	static final String SERIAL_TAG_NAME = "BasicObjectPolylineParams";

	private BasicObjectPolylineShape shape = BasicObjectPolylineShape.CLOSED;
	private boolean painted = true;

	@Override
	public BasicObjectPolylineParams createNewBasicObjectParams() {
		return new BasicObjectPolylineParams();
	}

	@Override
	protected BasicObjectPolylineParams getCopy(ComplexObject objectOverlay) {
		// The cast holds only when the superclass copy is an instance of this class.
		BasicObjectPolylineParams copy = (BasicObjectPolylineParams) super.getCopy(objectOverlay);
		copy.setShape(shape);
		copy.setPainted(painted);
		return copy;
	}

	@Override
	public String toString() {
		return "BasicObjectPolylineParams[" + super.toString() + "," + shape + "," + painted + "]";
	}

	@Override
	public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception {
		try {
			super.writeToOOS(oos, streamingMethod);
			oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
			oos.writeObject(getShape());
			// The painted flag is boxed to a Boolean, which fillFromOIS casts back.
			oos.writeObject(isPainted());
			oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
		} catch (IOException ioe) {
			// Each failure is logged as a save error and then rethrown, so the caller still sees
			// it.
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
			// Each value is read with the end tag given, so the read can stop on it.
			setShape((BasicObjectPolylineShape) TMSerialiser.getNextObject(ois, endTag));
			setPainted((Boolean) TMSerialiser.getNextObject(ois, endTag));
			TMSerialiser.seek(ois, endTag);
		} catch (IOException ioe) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - IOException occurred: " + ioe.getMessage());
			throw ioe;
		} catch (ClassNotFoundException cnfe) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage());
			throw cnfe;
		} catch (TMSerialiser.EndTAGException ete) {
			// Reaching the end tag early is logged as a message and not rethrown; any field not
			// read by then keeps its current value, CLOSED and true for a new instance.
			System_Out_Display.addSaveMsg(SERIAL_TAG_NAME + ".fillFromOIS - End tag reached! " + ete.getMessage());
		} catch (Exception e) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - Exception occurred: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * The points of a polyline are kept by its complex object, which rebuilds the polyline.
	 */
	@Override
	public void finishParamsForThisComplexObject(ComplexObject complexObject) {
		// Only the changed mark is cleared; shape and painted stay as they are.
		setChanged(false);
	}

	public BasicObjectPolylineShape getShape() {
		return shape;
	}

	public void setShape(BasicObjectPolylineShape shape) {
		this.shape = shape;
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
