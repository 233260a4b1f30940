/*
 * Extends the distance params with a calibration length entered by the user in mm, a flag telling
 * whether one has been entered, and a flag for applying it to every image of the study.
 * BasicObjectCalibration reads these flags to pick between the entered value and the measured
 * distance. The actor's dialog sets them. writeToOOS and fillFromOIS store the three fields in
 * their own tagged block after the superclass data, and getCopy carries them over to copies.
 */
package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

public class BasicObjectCalibrationParams extends BasicObjectDistanceParams{

    private static final long serialVersionUID = 20100401084339L;
    
    static final String SERIAL_TAG_NAME = "BasicObjectCalibrationParams";
    
    /**
     * true if the user specified the calibration value in mm
     */
    private boolean specifiedCalibrationValue = false;
    /**
     * the calibration values specified by the user in mm
     */
    private float calibrationValue = 0;

    /**
     * Set from the dialog's apply checkbox when a new calibration value is saved.
     */
    private boolean forAllImagesOfStudy = false;
    
    public BasicObjectCalibrationParams() {
        super();
    }

    @Override
    public BasicObjectCalibrationParams createNewBasicObjectParams() {
        return new BasicObjectCalibrationParams();
    }
    
    /**
     * The superclass makes and fills the copy; the cast assumes it returns this runtime type. Only
     * the three calibration fields are added here.
     */
    @Override
    protected BasicObjectCalibrationParams getCopy(ComplexObject objectOverlay) {
        BasicObjectCalibrationParams copy = (BasicObjectCalibrationParams) super.getCopy(objectOverlay);
        copy.setSpecifiedCalibrationValue(this.isSpecifiedCalibrationValue());
        copy.setCalibrationValue(this.getCalibrationValue());
        copy.setForAllImagesOfStudy(this.isForAllImagesOfStudy());
        return copy;
    }

    @Override
    public String toString() {
        return "BasicObjectCalibrationParams["+super.toString()+"]";
    }

    /**
     * The fields are written as Boolean, Float and Boolean objects between the start and end tags.
     * fillFromOIS casts them back in the same order, so the two methods must change together.
     */
    @Override
    public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception {
        try {
            super.writeToOOS(oos, streamingMethod);
            
            oos.writeObject(new TMSerialiser.TAG("s"+SERIAL_TAG_NAME));
            oos.writeObject(this.isSpecifiedCalibrationValue());
            oos.writeObject(this.getCalibrationValue());
            oos.writeObject(this.isForAllImagesOfStudy());
            oos.writeObject(new TMSerialiser.TAG("e"+SERIAL_TAG_NAME));
        }catch (IOException ioe) {
            System_Out_Display.addSaveError("BasicObjectCalibrationParams.writeToOOS - exception occurred:"+ioe.getMessage());
            throw ioe;
        }catch (Exception e) {
            System_Out_Display.addSaveError("BasicObjectCalibrationParams.writeToOOS - Exception occurred: "+e.getMessage());
            throw e;
        }
    }

    @Override
    public void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod) throws IOException, ClassNotFoundException, Exception {
        try {
            // Reads the distance params block first, then seeks this class's start tag, which lets
            // any unread superclass data be skipped.
            super.fillFromOIS(ois, version, headerPath, streamingMethod);
            
            TMSerialiser.seek(ois, "s"+SERIAL_TAG_NAME);
            
            String endTag = "e"+SERIAL_TAG_NAME;
            
            this.setSpecifiedCalibrationValue((Boolean)TMSerialiser.getNextObject(ois, endTag));
            // The value must have been written as a Float. A Double here would make the cast
            // throw, and the generic catch would log and rethrow it.
            this.setCalibrationValue((Float)TMSerialiser.getNextObject(ois, endTag));
            this.setForAllImagesOfStudy((Boolean)TMSerialiser.getNextObject(ois, endTag));
            
            // Consumes the end tag, so the stream is placed after this block.
            TMSerialiser.seek(ois, endTag);
            
        }catch (IOException ioe) {
            System_Out_Display.addSaveError("BasicObjectCalibrationParams.fillFromOIS - IOException occurred: "+ioe.getMessage());
            throw ioe;
        }catch (ClassNotFoundException cnfe) {
            System_Out_Display.addSaveError("BasicObjectCalibrationParams.fillFromOIS - ClassNotFoundException occurred: "+cnfe.getMessage());
            throw cnfe;
        }catch (TMSerialiser.EndTAGException ete) {
            System_Out_Display.addSaveMsg("BasicObjectCalibrationParams.fillFromOIS - End tag reached! "+ete.getMessage());
        }catch (Exception e) {
            System_Out_Display.addSaveError("BasicObjectCalibrationParams.fillFromOIS - Exception occurred: "+e.getMessage());
            throw e;
        }
    }

    public boolean isSpecifiedCalibrationValue() {
        return specifiedCalibrationValue;
    }

    /**
     * These setters, unlike the ones in BasicObjectAngleParams, do not call setChanged.
     */
    protected void setSpecifiedCalibrationValue(boolean specifiedCalibrationValue) {
        this.specifiedCalibrationValue = specifiedCalibrationValue;
        
    }

    public float getCalibrationValue() {
        return calibrationValue;
    }

    /**
     * Set only together with specifiedCalibrationValue, and only when the dialog returns a changed
     * distance. When specifiedCalibrationValue is true, BasicObjectCalibration.measureDistance
     * reports this value instead of the measured one.
     */
    protected void setCalibrationValue(float calibrationValue) {
        this.calibrationValue = calibrationValue;        
    }

    public boolean isForAllImagesOfStudy() {
        return forAllImagesOfStudy;
    }

    protected void setForAllImagesOfStudy(boolean forAllImagesOfStudy) {
        this.forAllImagesOfStudy = forAllImagesOfStudy;
    }
    
    
}
