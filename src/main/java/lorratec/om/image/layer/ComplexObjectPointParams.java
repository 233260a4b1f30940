/*
 * Holds the single basic point of a point measurement and streams it. writeToOOS writes the
 * superclass params, then, between a start tag and an end tag, the point's image coordinates
 * followed by the basic point's params. fillFromOIS reads the same sequence back, builds a new
 * ComplexObjectPoint bound to this params object, attaches the restored basic point params and
 * keeps that object for getMyComplexObjectFromOIS. Failures are logged as save errors and
 * rethrown, except for an end-tag exception during reading, which is only logged as a message.
 */
package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;
import lorratec.util.geometry.ImagePoint;

public class ComplexObjectPointParams extends ComplexObjectParams {
	private static final long serialVersionUID = 20100401141832L;
	/**
	 * Prefixed with "s" and "e" to form the start and end tags that bracket this class's section
	 * in the stream.
	 */
	static final String SERIAL_TAG_NAME = "ComplexObjectPointParams";	

	//
	// ComplexObjectPoint variables
	//
	
	/**
	 * the basic point
	 */
	private BasicObjectPoint basicPoint;
	/**
	 * Set only by fillFromOIS, so it stays null until a read reaches the creation step.
	 */
	private ComplexObjectPoint complexObjectPointFromOIS;
	
	public ComplexObjectPointParams createNewComplexObjectParams(){
		return new ComplexObjectPointParams();
	}
	
	public String toString(){
		// Requires a basic point to be set, because getBasicPoint() is dereferenced.
		return "ComplexObjectPointParams[" + super.toString() + "," +getBasicPoint().toString() + "]";
	}

	public final void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception {
		try{			
			super.writeToOOS(oos,streamingMethod);
			
			// The order here, which is start tag, image point, point params and end tag, must
			// match the read order in fillFromOIS.
			oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
			getBasicPoint().getParams().getImagePoint().getMyTMSerialiser().writeToOOS(oos,streamingMethod);
			getBasicPoint().getParams().writeToOOS(oos,streamingMethod);
			oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
		}catch(IOException ioe){
			System_Out_Display.addSaveError("ComplexObjectPointParams.writeToOOS - exception occurred:" + ioe.getMessage());
			throw ioe;
		}catch(Exception e){
			System_Out_Display.addSaveError("ComplexObjectPointParams.writeToOOS - Exception occurred: " + e.getMessage());
			throw(e);
		}
	}
	
	public final void fillFromOIS(ObjectInputStream ois, String version, String headerFolderPath, int streamingMethod) throws IOException, ClassNotFoundException, Exception {
		try{
			super.fillFromOIS(ois,version, headerFolderPath, streamingMethod);
			
			// Looks for the start tag that writeToOOS writes before the point data.
			TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);
			String endTag = "e" + SERIAL_TAG_NAME;
			// point
			ImagePoint pointFromOIS = new ImagePoint();
			// The coordinates come first, in the same order in which writeToOOS wrote them.
			pointFromOIS.getMyTMSerialiser().fillFromOIS(ois,version, headerFolderPath, streamingMethod);
			// we create the basic point param
			BasicObjectPointParams basicObjectPointParamsFromOIS = new BasicObjectPointParams();
			// we fill it
			basicObjectPointParamsFromOIS.fillFromOIS(ois, version, headerFolderPath, streamingMethod);
			
			// we create a new complex point object
			complexObjectPointFromOIS = generateNewComplexObject();

			// we add the basicobjects
			complexObjectPointFromOIS.addBasicObjects(pointFromOIS);

			// the ComplexObjectPoint must be set to the param object before
			// the following instruction
			basicObjectPointParamsFromOIS.finishParamsForThisComplexObject(complexObjectPointFromOIS);
			// and we add the basic point params to the complex object point
			// params

			complexObjectPointFromOIS.getParams().getBasicPoint().setParams(
					basicObjectPointParamsFromOIS);
			// Consumes the stream up to this section's end tag, so that the next reader starts
			// after it.
			TMSerialiser.seek(ois, endTag);
		}catch(IOException ioe){
			System_Out_Display.addSaveError("ComplexObjectPointParams.fillFromOIS - IOException occurred: " + ioe.getMessage());
			throw ioe;
		}catch(ClassNotFoundException cnfe){
			System_Out_Display.addSaveError("ComplexObjectPointParams.fillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage());
			throw cnfe;
		}catch(TMSerialiser.EndTAGException ete){
			// Not rethrown. If this happens before the object is generated,
			// getMyComplexObjectFromOIS still returns null.
			System_Out_Display.addSaveMsg("ComplexObjectPointParams.fillFromOIS - End tag reached! " + ete.getMessage());
		}catch(Exception e){
			System_Out_Display.addSaveError("ComplexObjectPointParams.fillFromOIS - Exception occurred: " + e.getMessage());
			throw e;
		}
	}

	public ComplexObjectPoint generateNewComplexObject() {
		ComplexObjectPoint complexPoint = new ComplexObjectPoint();
		// The new object shares this params instance rather than a copy of it.
		complexPoint.setParams(this);
		return complexPoint;
	}
	
	public ComplexObject getMyComplexObjectFromOIS(){
		return complexObjectPointFromOIS;
	}
	
	public ComplexObjectParamsFactory.ComplexObjectParamsType getType(){
		return ComplexObjectParamsFactory.ComplexObjectParamsType.POINT;
	}
	
	//
	//  Getters and setters
	//

	public BasicObjectPoint getBasicPoint() {
		return basicPoint;
	}

    protected void setBasicPoint(BasicObjectPoint basicPoint) {
		this.basicPoint = basicPoint;
	}
    
	//
	// sub params
	//	
	public void copySubParams(ComplexObjectParams params){
	}
}
