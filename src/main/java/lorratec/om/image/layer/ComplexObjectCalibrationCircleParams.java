/*
 * Holds the circle and calibration basic objects of a calibration circle and saves them between a
 * start tag and an end tag. writeToOOS writes the base params, the centre point, the radius point,
 * the circle params and the calibration params, in that order. fillFromOIS reads them back in the
 * same order. It then builds a new ComplexObjectCalibrationCircle bound to this instance, replays
 * its two clicks through setCenterPoint and setRadiusPoint, and replaces the default circle and
 * calibration params with the stored ones. After reading, it seeks the end tag. The rebuilt object
 * is then available from getMyComplexObjectFromOIS.
 */
package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;
import lorratec.util.geometry.ImagePoint;

/**
 * The set of parameters belonging to the complex object.
 */
public class ComplexObjectCalibrationCircleParams extends ComplexObjectParams 
{
	/************************************************************
	 *           Attributes Section 
	 ************************************************************/
	private static final long serialVersionUID = 20100401134528L;
	
	/** NE PAS CHANGER !!! (serialization) */
	static final String SERIAL_TAG_NAME = "ComplexObjectCalibrationCircleParams";     
	
	/**
	 * Set only by fillFromOIS; null until a stream has been read.
	 */
	private ComplexObjectCalibrationCircle complexObjectCalibrationCircleFromOIS;
	
    /**
     * Set by the owning object's setCenterPoint.
     */
    protected BasicObjectCircle basicCircle = null;
	/**
	 * Set by the owning object once the circle is finished and the calibration distance is built.
	 */
	private BasicObjectCalibration basicCalibration;

	/************************************************************
	 *           Methods Section 
	 ************************************************************/
	/**
	 * default constructor...
	 */
	public ComplexObjectCalibrationCircleParams() 
	{ super(); }	    	
	
	@Override
	public String toString() 
	{
		// Reads the calibration's label text, so it expects the calibration to have been set.
		return "ComplexObjectCalibrationCircleParams[" + super.toString() + 
				"," + getBasicCalibration().getParams().getLabelTextAsString() + "]";
	}
	
    

	@Override
	public final void writeToOOS(ObjectOutputStream oos, int streamingMethod)
			throws IOException, Exception
	{
		// Both catch blocks log to the save-error display and rethrow, so the caller still sees
		// the failure.
		try {
			super.writeToOOS(oos,streamingMethod);
			// Partie sauvegardée des enregistrements - marquage début
			oos.writeObject(new TMSerialiser.TAG("s"+SERIAL_TAG_NAME));
			// When a point is missing, a default ImagePoint is written in its place. The reader
			// always expects two points in this fixed order.
			if (getBasicCircle().getParams().getCenterPoint()!=null) 
				getBasicCircle().getParams().getCenterPoint().getParams().getImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
			else 
				new ImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
			if (getBasicCircle().getParams().getRadiusPoint()!=null) 
				getBasicCircle().getParams().getRadiusPoint().getParams().getImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
			else 
				new ImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
			// Circle params are written before calibration params; fillFromOIS reads them in this
			// order.
			getBasicCircle().getParams().writeToOOS(oos,streamingMethod);
			getBasicCalibration().getParams().writeToOOS(oos,streamingMethod);
		
			
			// Partie sauvegardée des enregistrements - marquage fin
			oos.writeObject(new TMSerialiser.TAG("e"+SERIAL_TAG_NAME));
		}
		catch (IOException ioe) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".writeToOOS - exception occurred:"+ ioe.getMessage());
			throw ioe;
		}
		catch (Exception e) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".writeToOOS - Exception occurred: " + e.getMessage());
			throw e;
		}
	}
	
	@Override
	public final void fillFromOIS(ObjectInputStream ois,
				String version,
				String headerPath,
				int streamingMethod)
			throws IOException, ClassNotFoundException, Exception
	{
		try {
			// The base params are read first, matching writeToOOS.
			super.fillFromOIS(ois,version,headerPath,streamingMethod);
			// Cette méthode fait tout le travail d'extraction des enregistrements
			// du sous objet de l'ObjectInputStream ois
			// Se placer au tag de début
			TMSerialiser.seek(ois, "s"+SERIAL_TAG_NAME);
			// Preparation des variables de sauvegarde du Tag final
			String endTag = "e"+SERIAL_TAG_NAME;
			
			/* ---------------------------------------------------------------
			* CREATIONS DES OBJETS LUS DANS LE FICHIER ET FINISH     
			* 
			*---------------------------------------------------------------*/
			ImagePoint centerPointFromOIS = new ImagePoint();
			// Reads the centre point, radius point, circle params and calibration params in the
			// order they were written.
			centerPointFromOIS.getMyTMSerialiser().fillFromOIS(ois,version, headerPath, streamingMethod);
			ImagePoint radiusPointFromOIS = new ImagePoint();
			radiusPointFromOIS.getMyTMSerialiser().fillFromOIS(ois,version, headerPath, streamingMethod);
	
			BasicObjectCircleParams basicObjectCircleParamsFromOIS = new BasicObjectCircleParams();
			basicObjectCircleParamsFromOIS.fillFromOIS(ois,version, headerPath, streamingMethod);
			BasicObjectCalibrationParams basicObjectCalibrationParamsFromOIS = new BasicObjectCalibrationParams();
			basicObjectCalibrationParamsFromOIS.fillFromOIS(ois,version, headerPath, streamingMethod);		
	
			// The new object uses this instance as its params. Replaying the clicks recreates the
			// circle, the calibration and the move groups. If the object has a current slice,
			// setRadiusPoint also shows the calibration dialog.
			complexObjectCalibrationCircleFromOIS = generateNewComplexObject();
			complexObjectCalibrationCircleFromOIS.setCenterPoint(centerPointFromOIS);
			complexObjectCalibrationCircleFromOIS.setRadiusPoint(radiusPointFromOIS);
			
			// Each stored params object is first tied to the rebuilt object and then replaces the
			// default params created during the replay.
			basicObjectCircleParamsFromOIS.finishParamsForThisComplexObject(complexObjectCalibrationCircleFromOIS);	
			complexObjectCalibrationCircleFromOIS.getParams().getBasicCircle().setParams(basicObjectCircleParamsFromOIS);
			
			basicObjectCalibrationParamsFromOIS.finishParamsForThisComplexObject(complexObjectCalibrationCircleFromOIS);
			complexObjectCalibrationCircleFromOIS.getParams().getBasicCalibration().setParams(basicObjectCalibrationParamsFromOIS);
			
			
			
			
			
			/* ---------------------------------------------------------------
			* On se place à la fin de la sauvegarde des informations sur le 
			* complex circle
			*--------------------------------------------------------------- */
			TMSerialiser.seek(ois, endTag);		
		}
		catch (IOException ioe) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - IOException occurred: " + ioe.getMessage());
			throw ioe;
		}
		catch (ClassNotFoundException cnfe) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage());
			throw cnfe;
		}
		catch (TMSerialiser.EndTAGException ete) {
			// Reaching the end tag early is logged as a message and not rethrown, so the method
			// returns normally. The rebuilt object may then be unset or only partly set up.
			System_Out_Display.addSaveMsg(SERIAL_TAG_NAME + ".fillFromOIS - End tag reached! " + ete.getMessage());
		} 
		catch (Exception e) {
			System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - Exception occurred: " + e.getMessage());
			throw e;
		}
	}
	
	// copySubParams ---------------------------------
	@Override
	public void copySubParams(ComplexObjectParams params)
	{
	}
	
	// basicCircle ---------------------------------
	public BasicObjectCircle getBasicCircle() 
	{ return basicCircle; }
	
	/**
	 * Called by ComplexObjectCalibrationCircle.setCenterPoint.
	 */
	protected void setBasicCircle(BasicObjectCircle basicCircle) 
	{ this.basicCircle = basicCircle; }

	// basicCalibration ---------------------------------
	public BasicObjectCalibration getBasicCalibration() 
	{ return basicCalibration; }
	
	/**
	 * Called by ComplexObjectCalibrationCircle's createComposition.
	 */
	protected void setBasicCalibration(BasicObjectCalibration basicCalibration) 
	{ this.basicCalibration = basicCalibration; }

	/**
	 * Returns fresh params with no circle or calibration yet.
	 */
	@Override
	public ComplexObjectCalibrationCircleParams createNewComplexObjectParams() 
	{	return new ComplexObjectCalibrationCircleParams(); }
	
	@Override
	public ComplexObjectCalibrationCircle generateNewComplexObject() 
	{
        // The new object takes this very instance as its params, so the circle and calibration it
        // creates are stored here.
        ComplexObjectCalibrationCircle complexCalibrationCircle = new ComplexObjectCalibrationCircle();
		complexCalibrationCircle.setParams(this);		
		return complexCalibrationCircle;
	}
	
	/**
	 * Returns null unless fillFromOIS has run on this instance.
	 */
	@Override
	public ComplexObject getMyComplexObjectFromOIS() 
	{ return complexObjectCalibrationCircleFromOIS; }

	@Override
	public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
		// Used by ComplexObjectParamsFactory to tell calibration-circle params apart.
		return ComplexObjectParamsFactory.ComplexObjectParamsType.CALIBRATION_CIRCLE;
	}
	
}
