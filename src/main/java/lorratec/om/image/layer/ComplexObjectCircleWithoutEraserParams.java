/*
 * Holds the parameters of a circle complex object and serialises them. writeToOOS writes the
 * parent's data first, then a section framed by a start tag and an end tag. That section holds the
 * center image point, the radius image point and the circle parameters. fillFromOIS reads the same
 * items in the same order, builds a new circle object bound to this parameter instance and keeps
 * it for getMyComplexObjectFromOIS. The write side reads everything through basicCircle, so
 * basicCircle must be set before writing or calling toString.
 */
package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;
import lorratec.util.geometry.ImagePoint;

/**
 * Needed parameters of {@link ComplexObjectCircleWithoutEraser}
 * 
 *
 */
public class ComplexObjectCircleWithoutEraserParams extends ComplexObjectParams {

	/**
	 * serialVersionUID
	 */
	private static final long			serialVersionUID							= 20100401134717L;
	/**
	 * Prefixed with "s" and "e" to form the tags that open and close this class's section of the
	 * stream.
	 */
	static final String SERIAL_TAG_NAME = "ComplexObjectCircleWithoutEraserParams";
	
	/**
	 * Specific members
	 */
	private ComplexObjectCircleWithoutEraser complexObjectCircleWithoutEraserFromOIS;
	/**
	 * Source of the center, radius and circle parameters when writing. It is null after the
	 * no-argument constructor until setBasicCircle is called.
	 */
	protected BasicObjectCircle basicCircle;

	
	/**
	 * Leaves basicCircle unset, so call setBasicCircle before toString or writeToOOS.
	 */
	public ComplexObjectCircleWithoutEraserParams()	{		}

	/**
	 * Appends the center and radius points to the {@link ComplexObjectParams#toString()} string
	 * 
	 * @see ComplexObjectParams#toString()
	 */
	@Override
	public String toString() { 
		// Unlike writeToOOS, this dereferences both the center and the radius point without a null
		// check, so both must exist.
		return "ComplexObjectCircleWithoutEraserParams["+super.toString()+","+getBasicCircle().getParams().getCenterPoint().toString()+","+getBasicCircle().getParams().getRadiusPoint().toString() +"]";

	}
	
	/**
	 * 
	 * @see ComplexObjectParams#writeToOOS(ObjectOutputStream, int)
	 * 
	 */
	 @Override
	 public void writeToOOS(ObjectOutputStream oos, int streamingMethod)
			 		throws	IOException, Exception 
	{
		try {
			super.writeToOOS(oos, streamingMethod);
			// Parent data comes first and the start tag second, and fillFromOIS reads them back in
			// exactly this order, so any change here must be mirrored there. A missing center or
			// radius is written as a default ImagePoint, so the reader can always expect two
			// points.
			oos.writeObject(new TMSerialiser.TAG("s"+SERIAL_TAG_NAME));
			//Center
			if (getBasicCircle().getParams().getCenterPoint() !=null)
				getBasicCircle().getParams().getCenterPoint().getParams().getImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
			else
				(new ImagePoint()).getMyTMSerialiser().writeToOOS(oos, streamingMethod);
			//Radius
			if (getBasicCircle().getParams().getRadiusPoint() !=null)
				getBasicCircle().getParams().getRadiusPoint().getParams().getImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
			else
				(new ImagePoint()).getMyTMSerialiser().writeToOOS(oos, streamingMethod);

			// The circle parameters follow the two points, matching the third item read in
			// fillFromOIS.
			getBasicCircle().getParams().writeToOOS(oos, streamingMethod);

			// The end tag closes the section so the reader can skip to it.
			oos.writeObject(new TMSerialiser.TAG("e"+SERIAL_TAG_NAME));
		}
		catch (IOException ioe) {
			// The failure is logged as a save error and rethrown unchanged, so callers still see
			// it.
			System_Out_Display.addSaveError("ComplexObjectCircleWithoutEraserParams.writeToOOS - exception occurred:"+ioe.getMessage());
		    throw ioe;
		}
		catch (Exception e) {
			System_Out_Display.addSaveError("ComplexObjectCircleWithoutEraserParams.writeToOOS - Exception occurred: "+e.getMessage());
			throw e;
		}
	}
	 
	/**
		 * 
		 * @see ComplexObjectParams#fillFromOIS(ObjectInputStream, String, String, int)
		 * 
		 */
		@Override
		public void fillFromOIS(ObjectInputStream ois, 
								String			  version, 
								String			  headerPath, 
								int			  streamingMethod)
					throws IOException, ClassNotFoundException, Exception 
		{
			try {
				super.fillFromOIS(ois, version, headerPath, streamingMethod);
				// Moves to this class's start tag after the parent has consumed its own part of
				// the stream.
				TMSerialiser.seek(ois, "s"+SERIAL_TAG_NAME);
				String endTag = "e"+SERIAL_TAG_NAME;
				
				//Center
				ImagePoint centerPointFromOIS = new ImagePoint();
				// Reads the center first and the radius second, the order in which writeToOOS
				// wrote them.
				centerPointFromOIS.getMyTMSerialiser().fillFromOIS(ois,  version,  headerPath, streamingMethod);

				//Radius
				ImagePoint radiusPointFromOIS = new ImagePoint();
				radiusPointFromOIS.getMyTMSerialiser().fillFromOIS(ois,  version,  headerPath, streamingMethod);
				
				//Circle parameters
				BasicObjectCircleParams basicObjectCircleParamsFromOIS = new BasicObjectCircleParams();
				// The circle parameters are read into a fresh instance before any object exists to
				// attach them to.
				basicObjectCircleParamsFromOIS.fillFromOIS(ois, version, headerPath, streamingMethod);
				
				// generateNewComplexObject binds the new object to this instance, so it becomes
				// the object that getMyComplexObjectFromOIS returns.
				complexObjectCircleWithoutEraserFromOIS = generateNewComplexObject();

				complexObjectCircleWithoutEraserFromOIS.setCenterPoint(centerPointFromOIS);
				complexObjectCircleWithoutEraserFromOIS.setRadiusPoint(radiusPointFromOIS);
				
				// The points are set before the circle parameters are finished against the object.
				// The next step needs the object's params to already hold a non-null basic circle.
				basicObjectCircleParamsFromOIS.finishParamsForThisComplexObject(complexObjectCircleWithoutEraserFromOIS);

				complexObjectCircleWithoutEraserFromOIS.getParams().getBasicCircle().setParams(basicObjectCircleParamsFromOIS);

				// Reads through to the end tag so the next reader starts after this section.
				TMSerialiser.seek(ois, endTag);
				
			}
			catch (IOException ioe) {
				System_Out_Display.addSaveError("ComplexObjectCircleWithoutEraserParams.fillFromOIS - IOException occurred: "+ioe.getMessage());
			    throw ioe;
			}
			catch (ClassNotFoundException cnfe) {
				System_Out_Display.addSaveError("ComplexObjectCircleWithoutEraserParams.fillFromOIS - ClassNotFoundException occurred: "+cnfe.getMessage());
			    throw cnfe;
			}
			catch (TMSerialiser.EndTAGException ete) {
				// An end-tag exception is only logged as a message and not rethrown, so the method
				// returns normally with whatever was read before it.
				System_Out_Display.addSaveMsg("ComplexObjectCircleWithoutEraserParams.fillFromOIS - End tag reached! "+ete.getMessage());
			}
			catch (Exception e) {
				System_Out_Display.addSaveError("ComplexObjectCircleWithoutEraserParams.fillFromOIS - Exception occurred: "+e.getMessage());
				throw e;
			}
		}

	/**
	 * 
	 * @see ComplexObjectParams#getType()
	 * @see ComplexObjectParamsFactory.ComplexObjectParamsType
	 * @see ComplexObjectParamsFactory
	 * 
	 */
		@Override
		public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
			return ComplexObjectParamsFactory.ComplexObjectParamsType.CIRCLE_WITHOUT_ERASER;
		}
	
	/**
	 * 
	 * @see ComplexObjectParams#createNewComplexObjectParams()
	 * 
	 */
	@Override
	public ComplexObjectCircleWithoutEraserParams createNewComplexObjectParams()
	{
		return new ComplexObjectCircleWithoutEraserParams();
	}


	/**
	 * 
	 * @see ComplexObjectParams#generateNewComplexObject()
	 * 
	 */
	@Override
	public ComplexObjectCircleWithoutEraser generateNewComplexObject()
	{
		ComplexObjectCircleWithoutEraser complexCircleWithoutEraser = new ComplexObjectCircleWithoutEraser();
		complexCircleWithoutEraser.setParams(this);
		return complexCircleWithoutEraser;
	}

	@Override
	public void copySubParams(ComplexObjectParams params) {}


	
	@Override
	public ComplexObject getMyComplexObjectFromOIS()
	{
		// Null until fillFromOIS has run at least as far as creating the object.
		return complexObjectCircleWithoutEraserFromOIS;
	}

	protected BasicObjectCircle getBasicCircle() {
		return basicCircle;
	}

	protected void setBasicCircle(BasicObjectCircle basicCircle) {
		this.basicCircle = basicCircle;
	}


	
}
