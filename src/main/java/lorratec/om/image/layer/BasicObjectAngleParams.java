/*
 * Holds the display settings for an angle annotation on an image layer: the arc radius factor,
 * whether the arc, lines and extremities are shown, and the label text style. It adds these to the
 * label settings it inherits. writeToOOS and fillFromOIS store them in the stream as one block
 * marked by start and end tags, placed after the superclass's data. getCopy and each setter both
 * go through the setters, so every change also sets the changed flag.
 */
package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

public class BasicObjectAngleParams extends BasicObjectLabelParams{

    private static final long serialVersionUID = 20100331160640L;
    static final String SERIAL_TAG_NAME = "BasicObjectAngleParams";
    
    /**
     * Label text styles for the angle. The chosen constant is written to the stream as an enum
     * object, so saved data depends on these constant names.
     */
    public static enum AngleTextStyle{USUAL, WITHCOMPLEMENTARY,ONLYCOMPLEMENTARY,GONIOMETRYV1,COBB,COBB_NOCOMPLEMENTARY};
    
    /**
     * These defaults stay in place until a setter, getCopy or fillFromOIS replaces them.
     */
    private double arcRadiusFactor = 0.2;
    private boolean displayArc = true;
    private boolean displayLines = true;
    private boolean extremitiesEnabled = true;
    private AngleTextStyle textStyle = AngleTextStyle.USUAL;
    
    @Override
    public BasicObjectAngleParams createNewBasicObjectParams() {
        return new BasicObjectAngleParams();
    }
    
    /**
     * Copies the inherited label settings first, then the five angle fields. The cast assumes the
     * superclass copy has this runtime type; if it does not, a ClassCastException is thrown.
     */
    @Override
    protected BasicObjectAngleParams getCopy(ComplexObject objectOverlay) {
        BasicObjectAngleParams copy = (BasicObjectAngleParams) super.getCopy(objectOverlay);
        copy.setArcRadiusFactor(arcRadiusFactor);
        copy.setDisplayArc(displayArc);
        copy.setDisplayLines(displayLines);
        copy.setExtremitiesEnabled(extremitiesEnabled);
        copy.setTextStyle(textStyle);
        return copy;
    }

    @Override
    public String toString() {
        return "BasicObjectAngleParams["+super.toString()+","+this.getArcRadiusFactor()+","+this.isDisplayArc()+","+this.isDisplayLines()+","+this.isExtremitiesEnabled()+","+this.getTextStyle()+"]";
    }

    /**
     * Superclass data is written first, then a block wrapped in start and end tags. The primitives
     * are autoboxed into Double and Boolean objects. The write order must match the read order in
     * fillFromOIS exactly.
     */
    @Override
    public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception {
        try {
            super.writeToOOS(oos, streamingMethod);
            
            oos.writeObject(new TMSerialiser.TAG("s"+SERIAL_TAG_NAME));
            
            oos.writeObject(this.getArcRadiusFactor());
            oos.writeObject(this.isDisplayArc());
            oos.writeObject(this.isDisplayLines());
            oos.writeObject(this.isExtremitiesEnabled());
            oos.writeObject(this.getTextStyle());
            
            oos.writeObject(new TMSerialiser.TAG("e"+SERIAL_TAG_NAME));
        }catch (IOException ioe) {
            System_Out_Display.addSaveError("BasicObjectAngleParams.writeToOOS - exception occurred:"+ioe.getMessage());
            throw ioe;
        }catch (Exception e) {
            System_Out_Display.addSaveError("BasicObjectAngleParams.writeToOOS - Exception occurred: "+e.getMessage());
            throw e;
        }
    }

    @Override
    public void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod) throws IOException, ClassNotFoundException, Exception {
        try {
            // The superclass block must be read first, because it comes before this class's block
            // in the stream.
            super.fillFromOIS(ois, version, headerPath, streamingMethod);
            
            // Skips forward to this class's start tag, which lets any unread data from the
            // superclass be passed over.
            TMSerialiser.seek(ois, "s"+SERIAL_TAG_NAME);
            
            String endTag = "e"+SERIAL_TAG_NAME;
            
            // Each value is unboxed from the object read. A value of a different type makes the
            // cast throw, which the generic catch logs and rethrows.
            this.setArcRadiusFactor((Double)TMSerialiser.getNextObject(ois, endTag));
            this.setDisplayArc((Boolean)TMSerialiser.getNextObject(ois, endTag));
            this.setDisplayLines((Boolean)TMSerialiser.getNextObject(ois, endTag));
            this.setExtremitiesEnabled((Boolean)TMSerialiser.getNextObject(ois, endTag));
            this.setTextStyle((AngleTextStyle)TMSerialiser.getNextObject(ois, endTag));
            
            // Moves past the end tag, so reading goes on after this block.
            TMSerialiser.seek(ois, endTag);
            
        }catch (IOException ioe) {
            System_Out_Display.addSaveError("BasicObjectAngleParams.fillFromOIS - IOException occurred: "+ioe.getMessage());
            throw ioe;
        }catch (ClassNotFoundException cnfe) {
            System_Out_Display.addSaveError("BasicObjectAngleParams.fillFromOIS - ClassNotFoundException occurred: "+cnfe.getMessage());
            throw cnfe;
        }catch (TMSerialiser.EndTAGException ete) {
            System_Out_Display.addSaveMsg("BasicObjectAngleParams.fillFromOIS - End tag reached! "+ete.getMessage());
        }catch (Exception e) {
            System_Out_Display.addSaveError("BasicObjectAngleParams.fillFromOIS - Exception occurred: "+e.getMessage());
            throw e;
        }
    }

    protected double getArcRadiusFactor() {
        return arcRadiusFactor;
    }

    /**
     * Every setter also calls setChanged(true), so loading or copying values also marks the params
     * as changed.
     */
    protected void setArcRadiusFactor(double arcRadiusFactor) {
        this.arcRadiusFactor = arcRadiusFactor;
        this.setChanged(true);
    }

    protected boolean isDisplayArc() {
        return displayArc;
    }

    protected void setDisplayArc(boolean displayArc) {
        this.displayArc = displayArc;
        this.setChanged(true);
    }

    protected boolean isDisplayLines() {
        return displayLines;
    }

    protected void setDisplayLines(boolean displayLines) {
        this.displayLines = displayLines;
        this.setChanged(true);
    }

    protected boolean isExtremitiesEnabled() {
        return extremitiesEnabled;
    }

    protected void setExtremitiesEnabled(boolean extremitiesEnabled) {
        this.extremitiesEnabled = extremitiesEnabled;
        this.setChanged(true);
    }

    protected AngleTextStyle getTextStyle() {
        return textStyle;
    }

    protected void setTextStyle(AngleTextStyle textStyle) {
        this.textStyle = textStyle;
        this.setChanged(true);
    }
    
    
}
