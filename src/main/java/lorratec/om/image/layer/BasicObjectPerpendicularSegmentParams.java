/*
 * Holds the saved settings of a perpendicular segment on top of the perpendicular line settings:
 * whether the middle tick is painted and whether the middle point has been adjusted. getCopy
 * copies both flags. writeToOOS streams them after the superclass data, between a start tag and an
 * end tag built from SERIAL_TAG_NAME, and fillFromOIS reads them in the same order. The setters
 * mark the params as changed.
 */
package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

/**
 * Extend the BasicObjectPerpendicularLineParams in order to add the possibility to display a middle segment
 * and to adjust the middle point.
 */

public class BasicObjectPerpendicularSegmentParams extends BasicObjectPerpendicularLineParams {
    
    private static final long serialVersionUID = 20100401100703L;
    static final String SERIAL_TAG_NAME = "BasicObjectPerpendicularSegmentParams";
    
    /**
     * On by default; the actor draws the middle tick only while this is true.
     */
    private boolean paintMiddleSegment = true;
    
    /**
     * Off by default. While false, the actor resets the middle point to the midpoint of the
     * extremities on each paint; while true, it moves the extremities to follow the middle point
     * instead.
     */
    private boolean adjustedMiddlePoint = false;

    @Override
    public BasicObjectPerpendicularSegmentParams createNewBasicObjectParams() {
        return new BasicObjectPerpendicularSegmentParams();
    }
    
    @Override
    protected BasicObjectPerpendicularSegmentParams getCopy(ComplexObject objectOverlay) {
        // Relies on the perpendicular line copy being an instance of this class; both flags then
        // go through the setters, which mark the copy as changed.
        BasicObjectPerpendicularSegmentParams copy = (BasicObjectPerpendicularSegmentParams) super.getCopy(objectOverlay);
        copy.setPaintMiddleSegment(paintMiddleSegment);
        copy.setAdjustedMiddlePoint(adjustedMiddlePoint);
        return copy;
    }
    
    @Override
    public String toString() {
        return "BasicObjectPerpendicularSegmentParams[" + super.toString() + "," + isPaintMiddleSegment() + ","
                + isAdjustedMiddlePoint() + "]";
    }
    
    @Override
    public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception {
        // Failures are logged as save errors and rethrown to the caller unchanged.
        try {
            // write superclass-attributes to stream
            super.writeToOOS(oos, streamingMethod);
            
            // write element to stream
            // mark the entry of one element
            oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
            
            // Written as boxed Boolean objects, the paint flag first and then the adjusted flag;
            // fillFromOIS casts them back to Boolean in that order.
            oos.writeObject(isPaintMiddleSegment());
            oos.writeObject(isAdjustedMiddlePoint());
            
            // mark the end of writing for this object
            oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
        } catch (IOException ioe) {
            System_Out_Display.addSaveError("BasicObjectPerpendicularSegmentParams.writeToOOS - exception occurred:"
                    + ioe.getMessage());
            // /throw it on!
            throw ioe;
        } catch (Exception e) {
            System_Out_Display.addSaveError("BasicObjectPerpendicularSegmentParams.writeToOOS - Exception occurred: "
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
            // The same end tag is used for both reads and for the closing seek.
            final String endTag = "e" + SERIAL_TAG_NAME;
            
            // for each element
            setPaintMiddleSegment((Boolean) TMSerialiser.getNextObject(ois, endTag));
            // If reading stops early, a flag not yet read keeps its default: false for
            // adjustedMiddlePoint, true for paintMiddleSegment.
            setAdjustedMiddlePoint((Boolean) TMSerialiser.getNextObject(ois, endTag));
            
            // mark the end of reading for this object
            TMSerialiser.seek(ois, endTag);
        } catch (IOException ioe) {
            System_Out_Display.addSaveError("BasicObjectPerpendicularSegmentParams.fillFromOIS - IOException occurred: "
                    + ioe.getMessage());
            // /throw it on!
            throw ioe;
        } catch (ClassNotFoundException cnfe) {
            System_Out_Display
                    .addSaveError("BasicObjectPerpendicularSegmentParams.fillFromOIS - ClassNotFoundException occurred: "
                            + cnfe.getMessage());
            // /throw it on!
            throw cnfe;
        } catch (TMSerialiser.EndTAGException ete) {
            // Reaching the end tag is only logged, not rethrown, so loading goes on with the flags
            // read so far.
            System_Out_Display.addSaveMsg("BasicObjectPerpendicularSegmentParams.fillFromOIS - End tag reached! "
                    + ete.getMessage());
            
        } catch (Exception e) {
            System_Out_Display.addSaveError("BasicObjectPerpendicularSegmentParams.fillFromOIS - Exception occurred: "
                    + e.getMessage());
            // /throw it on!
            throw e;
        }
    }
    
    protected boolean isPaintMiddleSegment() {
        return paintMiddleSegment;
    }
    
    protected void setPaintMiddleSegment(boolean paintMiddleSegment) {
        this.paintMiddleSegment = paintMiddleSegment;
        setChanged(true);
    }
    
    protected boolean isAdjustedMiddlePoint() {
        return adjustedMiddlePoint;
    }
    
    protected void setAdjustedMiddlePoint(boolean adjustedMiddlePoint) {
        this.adjustedMiddlePoint = adjustedMiddlePoint;
        // Any call marks the params as changed, even with an unchanged value, and this includes
        // calls made while reading a stream.
        setChanged(true);
    }
}
