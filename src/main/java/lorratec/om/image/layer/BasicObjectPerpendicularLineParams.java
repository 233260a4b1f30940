/*
 * Holds the saved settings of a perpendicular line on top of the line settings: which point serves
 * as reference and how many extremities are defined. getCopy copies the values field by field.
 * writeToOOS streams them after the superclass data, between a start tag and an end tag built from
 * SERIAL_TAG_NAME, and fillFromOIS must read them back in that same order. Each setter marks the
 * params as changed, including when it is called while reading a stream.
 */
package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

/**
 * Extend the BasicObjectLineParams with the reference type and the defined extremities of a perpendicular line
 */

public class BasicObjectPerpendicularLineParams extends BasicObjectLineParams {
    
    private static final long serialVersionUID = 20100401094247L;
    /**
     * Prefixed with s for the start tag and e for the end tag, as in
     * sBasicObjectPerpendicularLineParams; writing and reading must use the same string.
     */
    static final String SERIAL_TAG_NAME = "BasicObjectPerpendicularLineParams";
    
    /**
     * Specific enumerations
     */

    public static enum BasicObjectPerpendicularLineType {
        /**
         * Reference choice stored by these params; NOREFERENCE is the value a perpendicular
         * segment sets in its constructor.
         */
        FIRSTPOINTREFERENCE, SECONDPOINTREFERENCE, NOREFERENCE
    }
    
    public static enum BasicObjectPerpendicularLineExtremitiesDefined {
        TWO_EXTREMITIES_DEFINED, ONE_EXTREMITY_DEFINED
    }
    
    /**
     * Defaults kept unless a copy or a stream overrides them: two extremities defined, and the
     * first point as reference.
     */
    private BasicObjectPerpendicularLineExtremitiesDefined extremitiesDefined = BasicObjectPerpendicularLineExtremitiesDefined.TWO_EXTREMITIES_DEFINED;
    private BasicObjectPerpendicularLineType type = BasicObjectPerpendicularLineType.FIRSTPOINTREFERENCE;

    @Override
    public BasicObjectPerpendicularLineParams createNewBasicObjectParams() {
        return new BasicObjectPerpendicularLineParams();
    }
    
    @Override
    protected BasicObjectPerpendicularLineParams getCopy(ComplexObject objectOverlay) {
        // The cast expects the superclass copy to be an instance of this class; both fields then
        // go through the setters, which also mark the copy as changed.
        BasicObjectPerpendicularLineParams copy = (BasicObjectPerpendicularLineParams) super.getCopy(objectOverlay);
        copy.setExtremitiesDefined(extremitiesDefined);
        copy.setType(type);
        return copy;
    }
    
    @Override
    public String toString() {
        return "BasicObjectPerpendicularLineParams[" + super.toString() + "," + getExtremitiesDefined() + "," + getType()
                + "]";
    }
    
    @Override
    public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception {
        // Every failure is logged as a save error and then rethrown to the caller unchanged.
        try {
            // write superclass-attributes to stream
            super.writeToOOS(oos, streamingMethod);
            
            // write element to stream
            oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
            
            // Written as enum objects, extremities first and then type; fillFromOIS reads them
            // back in that same order.
            oos.writeObject(getExtremitiesDefined());
            oos.writeObject(getType());
            
            // mark the end of writing for this object
            oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
        } catch (IOException ioe) {
            System_Out_Display.addSaveError("BasicObjectPerpendicularLineParams.writeToOOS - exception occurred:"
                    + ioe.getMessage());
            // /throw it on!
            throw ioe;
        } catch (Exception e) {
            System_Out_Display.addSaveError("BasicObjectPerpendicularLineParams.writeToOOS - Exception occurred: "
                    + e.getMessage());
            // /throw it on!
            throw e;
        }
    }
    
    @Override
    public void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod)
            throws IOException, ClassNotFoundException, Exception {
        try {
            // read superclass-attributes from stream
            super.fillFromOIS(ois, version, headerPath, streamingMethod);
            
            // expect start-tag
            TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);
            // The same end tag is handed to both getNextObject calls and to the closing seek.
            final String endTag = "e" + SERIAL_TAG_NAME;
            
            // for each element
            setExtremitiesDefined((BasicObjectPerpendicularLineExtremitiesDefined) TMSerialiser.getNextObject(ois, endTag));
            // Reading stops at the first failure, so a value not yet read keeps its field default,
            // for example FIRSTPOINTREFERENCE for type.
            setType((BasicObjectPerpendicularLineType) TMSerialiser.getNextObject(ois, endTag));
            // mark the end of reading for this object
            TMSerialiser.seek(ois, endTag);
        } catch (IOException ioe) {
            System_Out_Display.addSaveError("BasicObjectPerpendicularLineParams.fillFromOIS - IOException occurred: "
                    + ioe.getMessage());
            // /throw it on!
            throw ioe;
        } catch (ClassNotFoundException cnfe) {
            System_Out_Display.addSaveError("BasicObjectPerpendicularLineParams.fillFromOIS - ClassNotFoundException occurred: "
                    + cnfe.getMessage());
            // /throw it on!
            throw cnfe;
        } catch (TMSerialiser.EndTAGException ete) {
            // Reaching the end tag is only logged as a message and not rethrown, so loading goes
            // on with whatever fields were already filled.
            System_Out_Display.addSaveMsg("BasicObjectPerpendicularLineParams.fillFromOIS - End tag reached! " + ete.getMessage());
            
        } catch (Exception e) {
            System_Out_Display.addSaveError("BasicObjectPerpendicularLineParams.fillFromOIS - Exception occurred: "
                    + e.getMessage());
            // /throw it on!
            throw e;
        }
    }
    
    protected BasicObjectPerpendicularLineExtremitiesDefined getExtremitiesDefined() {
        return extremitiesDefined;
    }
    
    protected void setExtremitiesDefined(
            BasicObjectPerpendicularLineExtremitiesDefined extremitiesDefined) {
        this.extremitiesDefined = extremitiesDefined;
        // Marks the params as changed even when the new value equals the old one.
        setChanged(true);
    }
    
    protected BasicObjectPerpendicularLineType getType() {
        return type;
    }
    
    protected void setType(BasicObjectPerpendicularLineType type) {
        this.type = type;
        setChanged(true);
    }
}
