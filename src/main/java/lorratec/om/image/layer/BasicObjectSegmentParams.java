/*
 * Adds two segment flags to the line params: whether the middle tick is painted (default true),
 * and whether the middle point drives the extremities (default false). Both flags are carried
 * through copies, toString, and a tagged block in the object stream that follows the superclass
 * data. Every setter call marks the params as changed.
 */
package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

public class BasicObjectSegmentParams extends BasicObjectLineParams {

    /**
     * Unique serial version id
     */
    final private static long serialVersionUID = 20100401102219L;
    /**
     * Prefixed with "s" and "e" to form the start and end tags around this class's fields in the
     * stream.
     */
    final static String SERIAL_TAG_NAME = "BasicObjectSegmentParams";
    private boolean paintMiddleSegment = true;
    private boolean adjustedMiddlePoint = false;

    @Override
    public BasicObjectSegmentParams createNewBasicObjectParams() {
        // Fresh params with the default flags.
        return new BasicObjectSegmentParams();
    }

    @Override
    protected BasicObjectSegmentParams getCopy(ComplexObject objectOverlay) {
        // Copies the superclass state first, then the two flags; because the setters are used, the
        // copy is marked changed.
        BasicObjectSegmentParams copy =
                (BasicObjectSegmentParams) super.getCopy(objectOverlay);
        copy.setPaintMiddleSegment(paintMiddleSegment);
        copy.setAdjustedMiddlePoint(adjustedMiddlePoint);
        return copy;
    }

    @Override
    public String toString() {
        return "BasicObjectSegmentParams["
                + super.toString() + ","
                + isPaintMiddleSegment() + ","
                + isAdjustedMiddlePoint() + "]";
    }

    /**
     * Serialized part
     *
     * @param oos
     * @param streamingMethod
     * @throws java.io.IOException
     * @throws java.lang.Exception
     */
    @Override
    public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception {
        try {

            // Write order must match fillFromOIS: superclass data, start tag, paintMiddleSegment,
            // adjustedMiddlePoint, end tag. Swapping the two flags would silently exchange them on
            // load.
            super.writeToOOS(oos, streamingMethod);
            oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
            // The booleans are written as Boolean objects, and fillFromOIS casts them back.
            oos.writeObject(isPaintMiddleSegment());
            oos.writeObject(isAdjustedMiddlePoint());
            oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));

        } catch (IOException ioe) {
            // Failures are logged as save errors and rethrown, so the caller still sees them.
            System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".writeToOOS - exception occurred:" + ioe.getMessage());
            throw ioe;
        } catch (Exception e) {
            System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".writeToOOS - Exception occurred: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Serialized version
     *
     * @param ois
     * @param version
     * @param headerPath
     * @param streamingMethod
     * @throws java.io.IOException
     * @throws java.lang.ClassNotFoundException
     * @throws java.lang.Exception
     */
    @Override
    public void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod) throws IOException, ClassNotFoundException, Exception {
        try {
            super.fillFromOIS(ois, version, headerPath, streamingMethod);

            // super class data was read above, seek the start tag of this class
            TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);

            String endTag = "e" + SERIAL_TAG_NAME;
            // Read in the order written.
            setPaintMiddleSegment((Boolean) TMSerialiser.getNextObject(ois, endTag));
            setAdjustedMiddlePoint((Boolean) TMSerialiser.getNextObject(ois, endTag));

            //end tag reached
            TMSerialiser.seek(ois, endTag);

        } catch (IOException ioe) {
            System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - IOException occurred: " + ioe.getMessage());
            throw ioe;
        } catch (ClassNotFoundException cnfe) {
            System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage());
            throw cnfe;
        } catch (TMSerialiser.EndTAGException ete) {
            System_Out_Display.addSaveMsg(SERIAL_TAG_NAME + ".fillFromOIS - End tag reached! " + ete.getMessage());
        } catch (Exception e) {
            System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - Exception occurred: " + e.getMessage());
            throw e;
        }
    }

    /**
     * @return the paintMiddleSegment
     */
    protected boolean isPaintMiddleSegment() {
        return paintMiddleSegment;
    }

    /**
     * @param paintMiddleSegment the paintMiddleSegment to set
     */
    protected void setPaintMiddleSegment(boolean paintMiddleSegment) {
        this.paintMiddleSegment = paintMiddleSegment;
        // Marks the params changed on every call, even when the value is unchanged and during
        // loading or copying.
        setChanged(true);
    }

    /**
     * @return the adjustedMiddlePoint
     */
    protected boolean isAdjustedMiddlePoint() {
        return adjustedMiddlePoint;
    }

    /**
     * @param adjustedMiddlePoint the adjustedMiddlePoint to set
     */
    protected void setAdjustedMiddlePoint(boolean adjustedMiddlePoint) {
        this.adjustedMiddlePoint = adjustedMiddlePoint;
        setChanged(true);
    }
}
