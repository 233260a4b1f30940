/*
 * Holds the line and calibration basic objects of a line-based calibration and saves them between
 * a start tag and an end tag. writeToOOS writes the base params, the line's two end points, the
 * line params and the calibration params, in that order. fillFromOIS reads them back in the same
 * order. It then builds a new ComplexObjectCalibration bound to this instance, replays setPoint1
 * and setPoint2 with the stored points, and swaps in the stored line and calibration params. It
 * then seeks the end tag. The rebuilt object can be fetched through getMyComplexObjectFromOIS.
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
public class ComplexObjectCalibrationParams extends ComplexObjectParams 
{
	/************************************************************
	 *           Attributes Section 
	 ************************************************************/
	private static final long serialVersionUID = 20100401134202L;
	
	/** NE PAS CHANGER !!! (serialization) */
	static final String SERIAL_TAG_NAME = "ComplexObjectCalibrationParams";     
	
	/**
	 * Set only by fillFromOIS; null before any stream has been read.
	 */
	private ComplexObjectCalibration complexObjectCalibrationFromOIS;
	
    
    /**
     * Starts null and is set through setBasicLine by the owning object.
     */
    private BasicObjectLine basicLine = null;
    /**
     * Starts null and is set through setBasicCalibration by the owning object.
     */
    private BasicObjectCalibration basicCalibration = null;

	/************************************************************
	 *           Methods Section 
	 ************************************************************/
	/**
	 * default constructor...
	 */
	public ComplexObjectCalibrationParams() 
	{ super(); }	    	
	
	@Override
	public String toString() 
	{
		// Reads the calibration's label text, so it expects the calibration to be set.
		return "ComplexObjectCalibrationParams[" + super.toString() + 
				"," + getBasicCalibration().getParams().getLabelTextAsString() + "]";
	}
	
    

	@Override
	public final void writeToOOS(ObjectOutputStream oos, int streamingMethod)
			throws IOException, Exception
	{
		// Errors are logged to the save-error display and rethrown unchanged.
		try {
			super.writeToOOS(oos,streamingMethod);
			// Partie sauvegardée des enregistrements - marquage début
			oos.writeObject(new TMSerialiser.TAG("s"+SERIAL_TAG_NAME));
			// A missing end point is written as a default ImagePoint, so the stream always holds
			// two points before the line params.
			if (getBasicLine().getFirstExtremity()!=null) 
				getBasicLine().getFirstExtremity().getParams().getImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
			else 
				new ImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
			if (getBasicLine().getSecondExtremity()!=null) 
				getBasicLine().getSecondExtremity().getParams().getImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
			else 
				new ImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
			// Line params come before calibration params; fillFromOIS depends on this order.
			getBasicLine().getParams().writeToOOS(oos,streamingMethod);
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
			// The base params are read before this object's own start tag, mirroring writeToOOS.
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
			ImagePoint firstExtremityFromOIS = new ImagePoint();
			// The first end point, the second end point, the line params and the calibration
			// params are read in the order writeToOOS wrote them.
			firstExtremityFromOIS.getMyTMSerialiser().fillFromOIS(ois,version, headerPath, streamingMethod);
			ImagePoint secondExtremityFromOIS = new ImagePoint();
			secondExtremityFromOIS.getMyTMSerialiser().fillFromOIS(ois,version, headerPath, streamingMethod);
	
			BasicObjectLineParams basicObjectLineParamsFromOIS = new BasicObjectLineParams();
			basicObjectLineParamsFromOIS.fillFromOIS(ois,version, headerPath, streamingMethod);
			BasicObjectCalibrationParams basicObjectCalibrationParamsFromOIS = new BasicObjectCalibrationParams();
			basicObjectCalibrationParamsFromOIS.fillFromOIS(ois,version, headerPath, streamingMethod);		
	
			// The object created here uses this instance as its params. setPoint1 and setPoint2
			// then rebuild the line and its calibration from the stored points.
			complexObjectCalibrationFromOIS = generateNewComplexObject();
			complexObjectCalibrationFromOIS.setPoint1(firstExtremityFromOIS);
			complexObjectCalibrationFromOIS.setPoint2(secondExtremityFromOIS);
			
			// Each stored params object is tied to the rebuilt object before it replaces the
			// defaults that the replayed points created.
			basicObjectLineParamsFromOIS.finishParamsForThisComplexObject(complexObjectCalibrationFromOIS);	
			complexObjectCalibrationFromOIS.getParams().getBasicLine().setParams(basicObjectLineParamsFromOIS);
			
			basicObjectCalibrationParamsFromOIS.finishParamsForThisComplexObject(complexObjectCalibrationFromOIS);
			complexObjectCalibrationFromOIS.getParams().getBasicCalibration().setParams(basicObjectCalibrationParamsFromOIS);
			
			
			
			
			
			/* ---------------------------------------------------------------
			* On se place à la fin de la sauvegarde des informations sur le 
			* complex line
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
			// An early end tag is only logged as a message and not rethrown, so reading returns
			// normally. complexObjectCalibrationFromOIS may be unset or partly built.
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
	
	// basicLine ---------------------------------
	public BasicObjectLine getBasicLine() 
	{ return basicLine; }
	
	/**
	 * Protected so that classes in this package, such as the owning object, can set the line.
	 */
	protected void setBasicLine(BasicObjectLine basicLine) 
	{ this.basicLine = basicLine; }

	// basicCalibration ---------------------------------
	public BasicObjectCalibration getBasicCalibration() 
	{ return basicCalibration; }
	
	protected void setBasicCalibration(BasicObjectCalibration basicCalibration) 
	{ this.basicCalibration = basicCalibration; }

	/**
	 * Fresh params with no line or calibration yet.
	 */
	@Override
	public ComplexObjectCalibrationParams createNewComplexObjectParams() 
	{	return new ComplexObjectCalibrationParams(); }
	
	@Override
	public ComplexObjectCalibration generateNewComplexObject() 
	{
		// The object shares this instance as its params, so what it builds is stored in basicLine
		// and basicCalibration here.
		ComplexObjectCalibration complexCalibration = new ComplexObjectCalibration();
		complexCalibration.setParams(this);		
		return complexCalibration;
	}
	
	/**
	 * Returns null unless fillFromOIS has run.
	 */
	@Override
	public ComplexObject getMyComplexObjectFromOIS() 
	{ return complexObjectCalibrationFromOIS; }

	@Override
	public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
		// Tags these params as the line calibration kind for ComplexObjectParamsFactory.
		return ComplexObjectParamsFactory.ComplexObjectParamsType.CALIBRATION;
	}
	
}
