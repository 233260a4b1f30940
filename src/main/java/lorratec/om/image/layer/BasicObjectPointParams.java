/*
 * Holds the editable state of one point: its image position, edition status, drawn mark, allowed
 * drag direction and circle-centre flag. Each setter stores its value and marks the params
 * changed. getCopy rebuilds a copy field by field. writeToOOS and fillFromOIS stream the same
 * fields between a start tag and an end tag, in one fixed order that both methods must keep.
 */
package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;
import lorratec.util.geometry.ImagePoint;

/**
 * Parameters of a point: its position, its edition status, the shape it is drawn with, the
 * direction it may be dragged along and whether it is the centre of a circle.
 */
public class BasicObjectPointParams extends BasicObjectParams {

	/** Edition status: a point being placed follows the mouse, a fixed point is a handle. */
	public enum BasicObjectPointStatus {
		/**
		 * This is the status a new point starts with.
		 */
		ONEDITION,
		FIXED
	}

	/** Mark drawn at the point. */
	public enum BasicObjectPointShape {
		NONE,
		CROSS,
		CIRCLE,
		ONLYCIRCLEWHENZOOM
	}

	/** Moves allowed when the point is dragged. */
	public enum BasicObjectPointDirection {
		FREE,
		HORIZONTAL,
		VERTICAL,
		/** along the line through the point and the direction point */
		SPECIFIED
	}

	private static final long serialVersionUID = 20100331104512L;
	/**
	 * With an "s" or "e" prefix, this name marks the start and end of this class's block in the
	 * stream. It also prefixes the logged errors.
	 */
	static final String SERIAL_TAG_NAME = "BasicObjectPointParams";

	private ImagePoint imagePoint = new ImagePoint();
	private BasicObjectPointStatus status = BasicObjectPointStatus.ONEDITION;
	private BasicObjectPointShape shape = BasicObjectPointShape.CIRCLE;
	private BasicObjectPointDirection direction = BasicObjectPointDirection.FREE;
	/**
	 * Stays null until set, and is streamed with a presence flag so that null survives a save and
	 * load.
	 */
	private ImagePoint directionPoint = null;
	private boolean circleCenter = false;
	/** a point is drawn only when its owner asks for it */
	private boolean painted = false;
	/** half width of the mark, in screen pixels */
	private float size = 2f;

	@Override
	public BasicObjectPointParams createNewBasicObjectParams() {
		return new BasicObjectPointParams();
	}

	@Override
	protected BasicObjectPointParams getCopy(ComplexObject objectOverlay) {
		// Each setter below also marks the copy changed, so the copy is returned with its changed
		// flag set.
		BasicObjectPointParams copy = (BasicObjectPointParams) super.getCopy(objectOverlay);
		// A new ImagePoint is built from the position rather than sharing the reference, and a
		// null position stays null.
		copy.setImagePoint(imagePoint == null ? null : new ImagePoint(imagePoint));
		copy.setStatus(status);
		copy.setShape(shape);
		copy.setDirection(direction);
		copy.setDirectionPoint(directionPoint == null ? null : new ImagePoint(directionPoint));
		copy.setCircleCenter(circleCenter);
		copy.setPainted(painted);
		copy.setSize(size);
		return copy;
	}

	@Override
	public String toString() {
		return "BasicObjectPointParams[" + super.toString() + "," + imagePoint + "," + status + "," + shape + ","
				+ direction + "," + directionPoint + "," + circleCenter + "," + painted + "," + size + "]";
	}

	@Override
	public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception {
		try {
			super.writeToOOS(oos, streamingMethod);
			// Writes must follow the same order as the reads in fillFromOIS: image point, status,
			// shape, direction, direction point, circle centre, painted and size.
			oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
			// readPointIfExists reads this back, expecting a Boolean presence flag first.
			writeToOOSIfExists(oos, streamingMethod, getImagePoint());
			oos.writeObject(getStatus());
			oos.writeObject(getShape());
			oos.writeObject(getDirection());
			writeToOOSIfExists(oos, streamingMethod, getDirectionPoint());
			// The boolean and float values are boxed to Boolean and Float, which are the types
			// fillFromOIS casts to.
			oos.writeObject(isCircleCenter());
			oos.writeObject(isPainted());
			oos.writeObject(getSize());
			oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
		} catch (IOException ioe) {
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
			// Reading starts after this class's start tag, once the base class has read its own
			// part.
			TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);
			String endTag = "e" + SERIAL_TAG_NAME;
			setImagePoint(readPointIfExists(ois, version, headerPath, streamingMethod, endTag));
			// A stream holding a different type here throws ClassCastException, which the last
			// catch logs and rethrows.
			setStatus((BasicObjectPointStatus) TMSerialiser.getNextObject(ois, endTag));
			setShape((BasicObjectPointShape) TMSerialiser.getNextObject(ois, endTag));
			setDirection((BasicObjectPointDirection) TMSerialiser.getNextObject(ois, endTag));
			setDirectionPoint(readPointIfExists(ois, version, headerPath, streamingMethod, endTag));
			setCircleCenter((Boolean) TMSerialiser.getNextObject(ois, endTag));
			setPainted((Boolean) TMSerialiser.getNextObject(ois, endTag));
			setSize((Float) TMSerialiser.getNextObject(ois, endTag));
			// The end tag is sought after the last field.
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
	 * Reads a point written by writeToOOSIfExists: a presence flag, then the point when present.
	 */
	private static ImagePoint readPointIfExists(ObjectInputStream ois, String version, String headerPath, int streamingMethod, String endTag) throws Exception {
		// A false flag means no point data follows, so the point is read as null.
		if (!((Boolean) TMSerialiser.getNextObject(ois, endTag)).booleanValue()) {
			return null;
		}
		ImagePoint point = new ImagePoint();
		point.getMyTMSerialiser().fillFromOIS(ois, version, headerPath, streamingMethod);
		return point;
	}

	/**
	 * A point has no sub-objects to rebuild.
	 */
	@Override
	public void finishParamsForThisComplexObject(ComplexObject complexObject) {
		// Only the changed flag is reset, because no other objects need linking to the complex
		// object.
		setChanged(false);
	}

	public ImagePoint getImagePoint() {
		return imagePoint;
	}

	/**
	 * @return the position of the point, as getImagePoint
	 */
	public ImagePoint getPoint() {
		// Returns the same object as getImagePoint.
		return imagePoint;
	}

	public void setImagePoint(ImagePoint imagePoint) {
		this.imagePoint = imagePoint;
		// Every setter follows this pattern: store the value, then mark the params changed.
		setChanged(true);
	}

	public BasicObjectPointStatus getStatus() {
		return status;
	}

	public void setStatus(BasicObjectPointStatus status) {
		this.status = status;
		setChanged(true);
	}

	public BasicObjectPointShape getShape() {
		return shape;
	}

	public void setShape(BasicObjectPointShape shape) {
		this.shape = shape;
		setChanged(true);
	}

	public BasicObjectPointDirection getDirection() {
		return direction;
	}

	public void setDirection(BasicObjectPointDirection direction) {
		this.direction = direction;
		setChanged(true);
	}

	public ImagePoint getDirectionPoint() {
		return directionPoint;
	}

	public void setDirectionPoint(ImagePoint directionPoint) {
		this.directionPoint = directionPoint;
		setChanged(true);
	}

	public boolean isCircleCenter() {
		return circleCenter;
	}

	public void setCircleCenter(boolean circleCenter) {
		this.circleCenter = circleCenter;
		setChanged(true);
	}

	public boolean isPainted() {
		return painted;
	}

	public void setPainted(boolean painted) {
		this.painted = painted;
		setChanged(true);
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
		setChanged(true);
	}
}
