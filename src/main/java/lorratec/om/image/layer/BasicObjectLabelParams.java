package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.ArrayUtilities;
import lorratec.util.System_Out_Display;

/**
 * @invisible
 */
public class BasicObjectLabelParams extends BasicObjectParams {

	private static final long serialVersionUID = 20100331154503L;
	
	static final String SERIAL_TAG_NAME = "BasicObjectLabelParams";

	public enum BasicObjectLabelShape {
		USUAL, // Arrow from the initialPosition (displayLabelPosition) and the
		// label
		WITHONELINE, // Arrow from the initialPosition (displayLabelPosition)
		// and a line under the label
		WITHTWOLINES // Label between an arrow from the initialPosition
		// (displayLabelPosition) and a line
	}

	/**
	 * BasicObjectPoint to the point which is the end of the label arrow.
	 */
	private BasicObjectPoint firstArrowExtremity = null;

	private BasicObjectPoint secondArrowExtremity = null;

	/**
	 * The first point of the label. It is where the text to label begins and
	 * where the arrow to label end, if exists.
	 */
	private BasicObjectPoint labelPosition = null;

	/**
	 * The text to display.
	 */
	private String[] labelText;

	/**
	 * Is the label displayed ?
	 */
	private boolean painted = true;

	/**
	 * Can the position of the label by changed ?
	 */
	private boolean mobile = true;

	/**
	 * The prefix text of the label.
	 */
	private String prefixText = "";

	/**
	 * The style of the label display.
	 */
	public BasicObjectLabelShape shape = BasicObjectLabelShape.USUAL;

	/**
	 * The text anchor indicates where the text is placed relative to its anchor point.
	 */
	private int textAnchor = ObjectOverlay.TEXT_ANCHOR_CENTER;

	/**
	 * Value telling if the arrow should be displayed or not.
	 */
	private boolean displayArrow = true;

	/**
	 * The factor to apply the default font used
	 */
	private double userFontSizeFactor = 1.0;

	/**
	 * The params as they were found by Object Serializable. They might not be synchronised from the params source
	 */

	private BasicObjectPointParams firstArrowExtremityParamsFromOIS = null;
	private BasicObjectPointParams secondArrowExtremityParamsFromOIS = null;
	private BasicObjectPointParams labelPositionParamsFromOIS = null;

	/**
	 * Create the copy of these parameters. Note that the given complex object is now the parent of the new objects.
	 * 
	 * @param objectOverlay
	 */
	protected BasicObjectLabelParams getCopy(final ComplexObject objectOverlay) {
		// The super copy is expected to be a BasicObjectLabelParams, because
		// createNewBasicObjectParams is overridden in each subclass.
		final BasicObjectLabelParams copy = (BasicObjectLabelParams) super.getCopy(objectOverlay);
	
		// copy attributes
		if (this.firstArrowExtremity != null) {
			// Points are deep-copied into the new overlay, so the copy does not share points with
			// the source. Null points stay null.
			copy.setFirstArrowExtremity((BasicObjectPoint) this.firstArrowExtremity.getCopyAndAddToOverlay(objectOverlay));
		}

		if (this.secondArrowExtremity != null) {
			copy.setSecondArrowExtremity((BasicObjectPoint) this.secondArrowExtremity.getCopyAndAddToOverlay(objectOverlay));
		}

		if (this.labelPosition != null) {
			copy.setLabelPosition((BasicObjectPoint) this.labelPosition.getCopyAndAddToOverlay(objectOverlay));
		}

		// The label text array is shared with the source, not cloned.
		copy.setLabelText(this.labelText);
		copy.setPainted(this.painted);
		copy.setMobile(this.mobile);
		copy.setPrefixText(this.prefixText);
		copy.setShape(this.shape);
		// The text anchor is not copied, so the copy gets the default value 4.
		copy.setFontSizeFactor(this.userFontSizeFactor);
		copy.setArrowDisplayed(this.displayArrow);
		return copy;
	}

	public String toString() {
		return "BasicObjectLabelParams[" + super.toString() + "," + this.getLabelText() + "," + this.isPainted() + "," + this.isMobile() + ","
				+ this.getPrefixText() + "," + this.getShape() + "]";
	}

	public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception {
		try {
			super.writeToOOS(oos, streamingMethod);
			
			// The start and end tags bracket this class's fields. This lets a reader seek past
			// data it does not know about.
			oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME)); // Start serialising object
	
			this.writeToOOSIfExists(oos, streamingMethod, this.firstArrowExtremity);
			this.writeToOOSIfExists(oos, streamingMethod, this.secondArrowExtremity);
			this.writeToOOSIfExists(oos, streamingMethod, this.labelPosition);

			// Only text, painted, mobile, prefix and shape are written. Text anchor, arrow display
			// and font size factor are not saved and return to their defaults after loading.
			oos.writeObject(this.getLabelText());
			oos.writeObject(this.isPainted());
			oos.writeObject(this.isMobile());
			oos.writeObject(this.getPrefixText());
			oos.writeObject(this.getShape());
	
			oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));

		} catch (final IOException ioe) {
			System_Out_Display.addSaveError("BasicObjectLabelParams.writeToOOS - exception occurred:" + ioe.getMessage());
			throw ioe;
		} catch (final Exception e) {
			System_Out_Display.addSaveError("BasicObjectLabelParams.writeToOOS - Exception occurred: " + e.getMessage());
			throw e;
		}
	}

	public void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod) throws IOException, ClassNotFoundException, Exception {
		try {
			// The read order must mirror writeToOOS exactly: the three point flags and their
			// params, then text, painted, mobile, prefix and shape. Reordering either side breaks
			// every stream written before.
			super.fillFromOIS(ois, version, headerPath,streamingMethod);
			TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);

			Object current = null;
			String endTag = "e" + SERIAL_TAG_NAME;

			// Each point starts with a Boolean presence flag, which writeToOOSIfExists is expected
			// to have written. When it is true, the point's own params follow at once.
			boolean existingFirstArrowExtremity = ((Boolean) TMSerialiser.getNextObject(ois, endTag)).booleanValue();
			if(existingFirstArrowExtremity) {
				// Points are kept only as params here, since the owning ComplexObject is not known
				// yet. finishParamsForThisComplexObject turns them into BasicObjectPoint instances
				// later.
				this.firstArrowExtremityParamsFromOIS = new BasicObjectPointParams();
				this.firstArrowExtremityParamsFromOIS.fillFromOIS(ois,version,headerPath, streamingMethod);
			}
			
			boolean existingSecondArrowExtremity = ((Boolean) TMSerialiser.getNextObject(ois, endTag)).booleanValue();
			if(existingSecondArrowExtremity) {
				this.secondArrowExtremityParamsFromOIS = new BasicObjectPointParams();
				this.secondArrowExtremityParamsFromOIS.fillFromOIS(ois,version,headerPath, streamingMethod);
			}
			
			
			boolean existingLabelPosition = ((Boolean) TMSerialiser.getNextObject(ois, endTag)).booleanValue();
			if(existingLabelPosition) {
				this.labelPositionParamsFromOIS =  new BasicObjectPointParams();
				this.labelPositionParamsFromOIS.fillFromOIS(ois,version,headerPath, streamingMethod);
			}
						
			current = TMSerialiser.getNextObject(ois, endTag);
			this.setLabelText((String[]) current);

			current = TMSerialiser.getNextObject(ois, endTag);
			this.setPainted(((Boolean) current).booleanValue());

			current = TMSerialiser.getNextObject(ois, endTag);
			this.setMobile(((Boolean) current).booleanValue());

			current = TMSerialiser.getNextObject(ois, endTag);
			this.setPrefixText((String) current);

			current = TMSerialiser.getNextObject(ois, endTag);
			this.setShape((BasicObjectLabelShape) current);

			// This skips any trailing objects that newer writers may have added before the end
			// tag.
			TMSerialiser.seek(ois, endTag);

		} catch (final IOException ioe) {
			System_Out_Display.addSaveError("BasicObjectLabelParams.fillFromOIS - IOException occurred: " + ioe.getMessage());
			throw ioe;
		} catch (final ClassNotFoundException cnfe) {
			System_Out_Display.addSaveError("BasicObjectLabelParams.fillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage());
			throw cnfe;
		} catch (TMSerialiser.EndTAGException ete) {
			System_Out_Display.addSaveMsg("BasicObjectLabelParams.fillFromOIS - End tag reached! " + ete.getMessage());
		} catch (final Exception e) {
			System_Out_Display.addSaveError("BasicObjectLabelParams.fillFromOIS - Exception occurred: " + e.getMessage());
			throw e;
		}
	}

	public BasicObjectLabelParams createNewBasicObjectParams() {
		return new BasicObjectLabelParams();
	}

	protected boolean isPainted() {
		return this.painted;
	}

	protected void setPainted(final boolean painted) {
		this.painted = painted;
		this.setChanged(true);
	}

	protected boolean isMobile() {
		return this.mobile;
	}

	protected void setMobile(final boolean mobile) {
		this.mobile = mobile;
		this.setChanged(true);
	}

	protected String getPrefixText() {
		return this.prefixText;
	}

	protected void setPrefixText(final String prefixText) {
		this.prefixText = prefixText;
		this.setChanged(true);
	}

	protected String[] getLabelText() {
		return this.labelText;
	}

	protected String getLabelTextAsString() {
		final String[] text = this.getLabelText();
		String textAsString = "";
		// This throws if the label text is null. Lines are joined with no separator, so {"ab","c"}
		// gives "abc".
		for(final String line : text) {
			textAsString = textAsString.concat(line);
		}
		return textAsString;
	}

	protected void setLabelText(final String[] labelText) {
		// The changed flag is set only when the content actually differs, so setting equal text
		// does not mark the object dirty.
		if (!ArrayUtilities.equals(this.labelText, labelText)) {
			this.labelText = labelText;
			this.setChanged(true);
		}
	}

	protected BasicObjectLabelShape getShape() {
		return this.shape;
	}

	protected void setShape(final BasicObjectLabelShape shape) {
		this.shape = shape;
		this.setChanged(true);
	}

	public int getTextAnchor() {
		return this.textAnchor;
	}

	/**
	 * Unlike the other setters, the anchor, arrow and font setters do not call setChanged.
	 */
	public void setTextAnchor(final int textAnchor) {
		this.textAnchor = textAnchor;
	}

	/**
	 * Tidy and finish the point associated to these params. Might be used to create them or also to become the parent of the params owned by this object.
	 */
	public void finishParamsForThisComplexObject(final ComplexObject complexObject) {
		
		// This only has an effect after fillFromOIS. Each call builds new points owned by
		// complexObject, replacing any existing ones.
		if(this.firstArrowExtremityParamsFromOIS!= null) {
			this.firstArrowExtremity = new BasicObjectPoint(complexObject);
			this.firstArrowExtremity.setParams(this.firstArrowExtremityParamsFromOIS);
			this.firstArrowExtremity.finishPoint();
		}
		
		if(this.secondArrowExtremityParamsFromOIS!= null) {
			this.secondArrowExtremity = new BasicObjectPoint(complexObject);
			this.secondArrowExtremity.setParams(this.secondArrowExtremityParamsFromOIS);
			this.secondArrowExtremity.finishPoint();
		}
		
		if(this.labelPositionParamsFromOIS!= null) {
			this.labelPosition = new BasicObjectPoint(complexObject);
			this.labelPosition.setParams(this.labelPositionParamsFromOIS);
			this.labelPosition.finishPoint();
		}
	}

	protected BasicObjectPoint getFirstArrowExtremity() {
		return this.firstArrowExtremity;
	}

	protected void setFirstArrowExtremity(final BasicObjectPoint firstArrowExtremity) {
		this.firstArrowExtremity = firstArrowExtremity;
	}

	protected BasicObjectPoint getSecondArrowExtremity() {
		return this.secondArrowExtremity;
	}

	protected void setSecondArrowExtremity(final BasicObjectPoint secondArrowExtremity) {
		this.secondArrowExtremity = secondArrowExtremity;
	}

	protected BasicObjectPoint getLabelPosition() {
		return this.labelPosition;
	}

	protected void setLabelPosition(final BasicObjectPoint labelPosition) {
		this.labelPosition = labelPosition;
	}

	public void setArrowDisplayed(boolean displayArrow) {
		this.displayArrow = displayArrow;
	}

	public boolean isArrowDisplayed() {
		return displayArrow;
	}

	protected void setFontSizeFactor(final double fontFactor) {
		this.userFontSizeFactor = fontFactor;

	}

	protected double getFontSizeFactor() {
		return this.userFontSizeFactor;

	}
}
