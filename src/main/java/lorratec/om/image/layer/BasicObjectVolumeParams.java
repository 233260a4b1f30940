/*
 * Holds the display options of a volume label on top of the label parameters it inherits: an
 * optional arrow-line end point plus five flags. Copying duplicates the end point into the target
 * overlay and replays the flags through their setters. Serialisation writes the parent's data,
 * then a start tag, the end point, the five flags and an end tag, and reading consumes them in
 * that same order. Reading cannot build the end point directly, so its parameters wait in a
 * pending field until finishParamsForThisComplexObject is called with the owning complex object.
 */
package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;

import lorratec.db.TMSerialiser;

public class BasicObjectVolumeParams extends BasicObjectLabelParams {
	private static final long serialVersionUID = 2057597915847065226L;
	static final String SERIAL_TAG_NAME="BasicObjectVolumeParams";
	private final static Logger LOGGER=LoggerFactory.getInstance().getDefaultLogger();


	private BasicObjectPoint arrowLineExtremity=null;
	private boolean displayedArrow=true;
	private boolean displayed=true;
	private boolean calibration=false;
	private boolean specifiedArrowPosition;
	private boolean specifiedDistanceLabelPosition;
	/**
	 * Parameters of the arrow end point read by fillFromOIS, kept until
	 * finishParamsForThisComplexObject can build a point bound to its complex object; stays null
	 * when the stream held no end point.
	 */
	private BasicObjectPointParams arrowLineExtremityParamsFromOIS=null;


	public BasicObjectVolumeParams() {
	}

	@Override
	public BasicObjectVolumeParams createNewBasicObjectParams(){
		return new BasicObjectVolumeParams();
	}

	@Override
	protected BasicObjectVolumeParams getCopy(ComplexObject objectOverlay){
		BasicObjectVolumeParams copy=(BasicObjectVolumeParams)super.getCopy(objectOverlay);
		if(arrowLineExtremity!=null){
			// The end point is copied into the target overlay rather than shared, so moving it in
			// the copy leaves the original point where it was.
			copy.setArrowLineExtremity((BasicObjectPoint)arrowLineExtremity.getCopyAndAddToOverlay(objectOverlay));
		}
		// Flags go through the setters, so the copy is marked changed and the shape resets apply;
		// setCalibration runs after setDisplayedArrow, so a true calibration flag leaves the
		// copy's arrow hidden.
		copy.setDisplayedArrow(displayedArrow);
		copy.setDisplayed(displayed);
		copy.setCalibration(calibration);
		copy.setSpecifiedArrowPosition(specifiedArrowPosition);
		copy.setSpecifiedDistanceLabelPosition(specifiedDistanceLabelPosition);
		return copy;
	}

	@Override

	public String toString(){
		return SERIAL_TAG_NAME+"["+super.toString()
		+","+isDisplayedArrow()
		+","+isDisplayed()
		+","+isCalibration()
		+","+isSpecifiedArrowPosition()
		+","+isSpecifiedDistanceLabelPosition()
		+"]";
	}

	@Override

	public void writeToOOS(java.io.ObjectOutputStream oos,int streamingMethod) throws IOException, Exception {
		try{
			super.writeToOOS(oos,streamingMethod);
			// The tags bracket this class's fields so fillFromOIS can find them after the parent's
			// data; the order of writes between them must match the order of reads in fillFromOIS.
			oos.writeObject(new TMSerialiser.TAG("s"+SERIAL_TAG_NAME));
			// fillFromOIS expects a Boolean presence marker at this position, followed by the
			// point's parameters when it is true.
			writeToOOSIfExists(oos,streamingMethod,arrowLineExtremity);
			oos.writeObject(isDisplayedArrow());
			oos.writeObject(isDisplayed());
			oos.writeObject(isCalibration());
			oos.writeObject(isSpecifiedArrowPosition());
			oos.writeObject(isSpecifiedDistanceLabelPosition());
			oos.writeObject(new TMSerialiser.TAG("e"+SERIAL_TAG_NAME));
		}catch(IOException ioe){
			LOGGER.error("BasicObjectVolumeParams.writeToOOS - exception occurred:"+ioe.getMessage());
			throw ioe;
		}catch(Exception e){
			LOGGER.error("BasicObjectVolumeParams.writeToOOS - Exception occurred: "+e.getMessage());
			throw e;
		}

	}

	@Override
	public void fillFromOIS(java.io.ObjectInputStream ois,String version,String headerPath,int streamingMethod) throws IOException, ClassNotFoundException, Exception{
		try{
			super.fillFromOIS(ois,version,headerPath,streamingMethod);
			TMSerialiser.seek(ois,"s"+SERIAL_TAG_NAME);
			String endTag="e"+SERIAL_TAG_NAME;
			// Each read is given the end tag; if an EndTAGException is thrown, the catch below
			// only logs it, so fields not yet read keep their current values.
			boolean existingArrowLineExtremity=(Boolean)TMSerialiser.getNextObject(ois,endTag);
			if(existingArrowLineExtremity){
				// The point cannot be built yet because no complex object is known here; see
				// finishParamsForThisComplexObject.
				arrowLineExtremityParamsFromOIS=new BasicObjectPointParams();
				arrowLineExtremityParamsFromOIS.fillFromOIS(ois,version,headerPath,streamingMethod);
			}
			setDisplayedArrow((Boolean)TMSerialiser.getNextObject(ois,endTag));
			setDisplayed((Boolean)TMSerialiser.getNextObject(ois,endTag));
			// Must stay after setDisplayedArrow: a true calibration flag forces the arrow off,
			// which a later setDisplayedArrow(true) would undo.
			setCalibration((Boolean)TMSerialiser.getNextObject(ois,endTag));
			setSpecifiedArrowPosition((Boolean)TMSerialiser.getNextObject(ois,endTag));
			setSpecifiedDistanceLabelPosition((Boolean)TMSerialiser.getNextObject(ois,endTag));

			// Skipping to the end tag passes over any objects left after the known fields, so the
			// next reader starts after this block.
			TMSerialiser.seek(ois,endTag);
		}catch(IOException ioe){
			LOGGER.error("BasicObjectVolumeParams.fillFromOIS - IOException occurred: " +ioe.getMessage());
			throw ioe;
		}catch(ClassNotFoundException cnfe){
			LOGGER.error("BasicObjectVolumeParams.fillFromOIS - ClassNotFoundException occurred: "+cnfe.getMessage());
			throw cnfe;
		}catch(TMSerialiser.EndTAGException ete){
			LOGGER.error("BasicObjectVolumeParams.fillFromOIS - End tag reached! "+ete.getMessage());
		}catch(Exception e){
			LOGGER.error("BasicObjectVolumeParams.fillFromOIS - Exception occurred: "+e.getMessage());
			throw e;
		}

	}


	protected boolean isDisplayedArrow() {
		return displayedArrow;
	}

	protected void setDisplayedArrow(boolean displayedArrow) {
		this.displayedArrow = displayedArrow;
		// Only hiding the arrow resets the label shape to USUAL; showing it again leaves the
		// current shape.
		if(!displayedArrow){
			setShape(BasicObjectLabelShape.USUAL);
		}
		setChanged(true);
	}

	protected boolean isDisplayed() {
		return displayed;
	}

	protected void setDisplayed(boolean displayed) {
		this.displayed = displayed;
		setChanged(true);
	}

	protected boolean isCalibration() {
		return calibration;
	}

	protected void setCalibration(boolean calibration) {
		this.calibration = calibration;
		// Turning calibration on hides the arrow, but turning it off does not show it again:
		// setCalibration(true) then setCalibration(false) leaves displayedArrow false.
		if(calibration){
			setDisplayedArrow(false);
			setShape(BasicObjectLabelShape.USUAL);
		}
		setChanged(true);
	}

	protected boolean isSpecifiedArrowPosition() {
		return specifiedArrowPosition;
	}

	protected void setSpecifiedArrowPosition(boolean specifiedArrowPosition) {
		this.specifiedArrowPosition = specifiedArrowPosition;
		setChanged(true);
	}

	protected boolean isSpecifiedDistanceLabelPosition() {
		return specifiedDistanceLabelPosition;
	}

	protected void setSpecifiedDistanceLabelPosition(
			boolean specifiedDistanceLabelPosition) {
		this.specifiedDistanceLabelPosition = specifiedDistanceLabelPosition;
		setChanged(true);
	}

	protected BasicObjectPoint getArrowLineExtremity() {
		return arrowLineExtremity;
	}

	protected void setArrowLineExtremity(BasicObjectPoint arrowLineExtremity) {
		// Unlike the flag setters, this does not call setChanged.
		this.arrowLineExtremity = arrowLineExtremity;
	}

	@Override
	public void finishParamsForThisComplexObject(ComplexObject complexObject){
		super.finishParamsForThisComplexObject(complexObject);
		// Must run after fillFromOIS. The pending parameters are not cleared, so each further call
		// builds a new point from them again.
		if(arrowLineExtremityParamsFromOIS!=null){
			arrowLineExtremity = new BasicObjectPoint(complexObject);
			arrowLineExtremity.setParams(arrowLineExtremityParamsFromOIS);
			arrowLineExtremity.finishPoint();
		}
	}

}
