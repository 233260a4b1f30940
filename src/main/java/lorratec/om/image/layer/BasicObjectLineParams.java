package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

/**
 * Line-specific display and editing flags layered on top of the common params; every setter fires
 * a changed event.
 */
public class BasicObjectLineParams extends BasicObjectParams {
	
	public enum BasicObjectLineDirection {
		HORIZONTAL,
		VERTICAL,
		BOTH
	}
	
	/**
	 * Changing this number makes previously serialised instances unreadable through standard Java
	 * deserialisation.
	 */
	private static final long serialVersionUID = 20100331123033L;
	
	/** Tag name in serialisation */
	final static String SERIAL_TAG_NAME = "BasicObjectLineParams";
  
	/** the line length is specified (set together with the displayed line length factor) */
	private boolean specifiedLength = false;
	/** symmetric resizing ? */
	protected boolean symmetricResizing = false;
	/** the line is painted */
	private boolean painted = true;
	/** the line can be modified by user. */
	private boolean mobile = true;
	/** if true, line drawn on the whole surface of the image and not from one extremity to another.  */
	private boolean infiniteLine = false;
	/** thickness used for the object line */
	private double thickness = 0d;
	/** thickness is specified and should not be changed during the tool life  */
	private boolean specifiedThickness = false;
	/** the direction of the line can be horizontal, vertical or both. */
	private BasicObjectLineDirection direction = BasicObjectLineDirection.BOTH;
	/** the length of the line to display.  */
	private double displayedLineLengthFactor;
	
	
	public BasicObjectLineParams() {
		super();
	}
	
	/**
	 * @return new params of the same kind
	 */
	public BasicObjectLineParams createNewBasicObjectParams() {
		return new BasicObjectLineParams();
	}
	
	/**
	 * @return the copy
	 */
	protected BasicObjectLineParams getCopy(ComplexObject objectOverlay) {
		// The parent copy builds the instance through createNewBasicObjectParams, so the cast
		// holds only while that method returns this class.
		BasicObjectLineParams copy = (BasicObjectLineParams) super.getCopy(objectOverlay);
		// The length factor is copied first because its setter also forces specifiedLength to
		// true; the following line then restores the source's real flag.
		copy.setDisplayedLineLengthFactor(this.displayedLineLengthFactor);
		copy.setSpecifiedLength(this.specifiedLength);
		copy.setSymmetricResizing(this.symmetricResizing);
		copy.setPainted(this.painted);
		copy.setMobile(this.mobile);
		copy.setInfiniteLine(this.infiniteLine);
		copy.setThickness(this.thickness);
		copy.setSpecifiedThickness(this.specifiedThickness);
		copy.setDirection(this.direction);
		return copy;
	}
	
	/**
	 * @return the string
	 */
	public String toString() {
		 StringBuilder sb = new StringBuilder("BasicObjectLineParams[");
		 sb.append(super.toString()).append(",");
		 sb.append(getDisplayedLineLengthFactor()).append(",");
		 sb.append(isSpecifiedLength()).append(",");
		 sb.append(isSymmetricResizing()).append(",");
		 sb.append(isPainted()).append(",");
		 sb.append(isMobile()).append(",");
		 sb.append(isInfiniteLine()).append(",");
		 sb.append(getThickness()).append(",");
		 sb.append(isSpecifiedThickness()).append(",");
		 sb.append(getDirection());
		  sb.append("]");
		  return sb.toString();
	}  
	/**
	 * The parent block is written before this one, and fillFromOIS reads them back in the same
	 * order, so the two lists must change together.
	 */
	public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception 
	{
	    try {
	    	//--- Write parent
	    	super.writeToOOS(oos, streamingMethod);
	    	//--- Write BasicObjectLineParams (opening tag, values, closing tag)
	    	oos.writeObject(new TAG("s"+SERIAL_TAG_NAME));
	    	// Values are written in a fixed order between the start and end tags; fillFromOIS
	    	// reads them positionally, so adding, removing or reordering a field here needs the
	    	// same change there.
	    	oos.writeObject(getDisplayedLineLengthFactor());
	    	oos.writeObject(isSpecifiedLength());
	    	oos.writeObject(isSymmetricResizing());
	    	oos.writeObject(isPainted());
	    	oos.writeObject(isMobile());
	    	oos.writeObject(isInfiniteLine());
	    	oos.writeObject(getThickness());
	    	oos.writeObject(isSpecifiedThickness());
	    	oos.writeObject(getDirection());
	    	oos.writeObject(new TAG("e"+SERIAL_TAG_NAME));
	    }
	    catch(IOException ioe) {
	      System_Out_Display.addSaveError(SERIAL_TAG_NAME+".writeToOOS - exception occurred:"+ioe.getMessage());
	      throw ioe;
	    }
	    catch(Exception e) {
	      System_Out_Display.addSaveError(SERIAL_TAG_NAME+".writeToOOS - Exception occurred: "+e.getMessage());
	      throw e;	
	    }
	}
	/**
	 * Reads the parent block first, then this block's fields in the order writeToOOS wrote them.
	 */
	public void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod) throws IOException, ClassNotFoundException,Exception 
	{
	    try {	
	    	//--- Read parent
	    	super.fillFromOIS(ois, version, headerPath, streamingMethod);
	    	//--- Read basicObjectLineParams
	    	seek(ois,"s"+SERIAL_TAG_NAME);
	    	String keyend="e"+SERIAL_TAG_NAME;
	    	// Calling this setter sets specifiedLength to true, but the next read overwrites it
	    	// with the stored flag, so the stored value wins.
	    	setDisplayedLineLengthFactor((Double) getNextObject(ois,keyend));
	    	setSpecifiedLength((Boolean) getNextObject(ois,keyend));
	    	setSymmetricResizing((Boolean) getNextObject(ois,keyend));
	    	setPainted((Boolean) getNextObject(ois,keyend));
	    	setMobile((Boolean) getNextObject(ois,keyend));
	    	setInfiniteLine((Boolean) getNextObject(ois,keyend));
	    	setThickness((Double) getNextObject(ois,keyend));
	    	setSpecifiedThickness((Boolean) getNextObject(ois,keyend));
	    	setDirection((BasicObjectLineDirection) getNextObject(ois,keyend));
	    	// Skips to the closing tag, so values appended after the known fields in a stream are
	    	// passed over rather than misread.
	    	seek(ois,keyend);
	    }
	    	catch(IOException ioe) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME+".fillFromOIS - IOException occurred: "+ioe.getMessage());
			throw ioe;
	    	}
	    	catch(ClassNotFoundException cnfe) {
    			System_Out_Display.addSaveError(SERIAL_TAG_NAME+".fillFromOIS - ClassNotFoundException occurred: "+cnfe.getMessage());
    			throw cnfe;
	    	}
	    	catch(EndTAGException ete) {
    			System_Out_Display.addSaveMsg(SERIAL_TAG_NAME+".fillFromOIS - End tag reached! "+ete.getMessage());
    		     }
	    	catch(Exception e) {
    			System_Out_Display.addSaveError(SERIAL_TAG_NAME+".fillFromOIS - Exception occurred: "+e.getMessage());
    			throw e;	
	    	}
	}

	/**
	 * @return the lineLengthFactor
	 */
	protected double getDisplayedLineLengthFactor() {
		return displayedLineLengthFactor;
	}
	/**
	 * @param lineLengthFactor the lineLengthFactor to set
	 */
	protected void setDisplayedLineLengthFactor(double lineLengthFactor) {
		this.displayedLineLengthFactor = lineLengthFactor;
		this.specifiedLength = true;
		setChanged(true);
	}
	/**
	 * @return the specifiedLength
	 */
	protected boolean isSpecifiedLength() {
		return specifiedLength;
	}
	/**
	 * @param specifiedLength the specifiedLength to set
	 */
	protected void setSpecifiedLength(boolean specifiedLength) {
		this.specifiedLength = specifiedLength;
		setChanged(true);
	}
	/**
	 * @return the symmetricResizing
	 */
	protected boolean isSymmetricResizing() {
		return symmetricResizing;
	}
	/**
	 * @param symmetricResizing the symmetricResizing to set
	 */
	protected void setSymmetricResizing(boolean symmetricResizing) {
		this.symmetricResizing = symmetricResizing;
		setChanged(true);
	}
	/**
	 * @return the painted
	 */
	protected boolean isPainted() {
		return painted;
	}
	/**
	 * @param painted the painted to set
	 */
	protected void setPainted(boolean painted) {
		this.painted = painted;
		setChanged(true);
	}
	/**
	 * @return the mobile
	 */
	protected boolean isMobile() {
		return mobile;
	}
	/**
	 * @param mobile the mobile to set
	 */
	protected void setMobile(boolean mobile) {
		this.mobile = mobile;
		setChanged(true);
	}
	/**
	 * @return the infiniteLine
	 */
	protected boolean isInfiniteLine() {
		return infiniteLine;
	}
	/**
	 * @param infiniteLine the infiniteLine to set
	 */
	protected void setInfiniteLine(boolean infiniteLine) {
		this.infiniteLine = infiniteLine;
		setChanged(true);
	}
	/**
	 * @return the thickness
	 */
	protected double getThickness() {
		return thickness;
	}
	/**
	 * @param thickness the thickness to set
	 */
	protected void setThickness(double thickness) {
		this.thickness = thickness;
		setChanged(true);
	}
	/**
	 * @return the specifiedThickness
	 */
	protected boolean isSpecifiedThickness() {
		return specifiedThickness;
	}
	/**
	 * @param specifiedThickness the specifiedThickness to set
	 */
	protected void setSpecifiedThickness(boolean specifiedThickness) {
		this.specifiedThickness = specifiedThickness;
		setChanged(true);
	}
	/**
	 * @return the direction
	 */
	protected BasicObjectLineDirection getDirection() {
		return direction;
	}
	/**
	 * @param direction the direction to set
	 */
	protected void setDirection(BasicObjectLineDirection direction) {
		this.direction = direction;
		setChanged(true);
	}

	/**
	 *finish params after filled from ois
	 */
	public void finishParamsForThisComplexObject(ComplexObject complexObject) {
	}
	
}
