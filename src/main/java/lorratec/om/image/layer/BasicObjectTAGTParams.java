/*
 * Parameter container for the base-line distance measurement, with no fields of its own. It
 * narrows the factory and copy return types. It also writes an empty tagged block after the
 * superclass data, which the reader skips over.
 */
package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

public class BasicObjectTAGTParams extends BasicObjectDistanceParams {

    /**
     * Unique serial version id
     */
    final private static long serialVersionUID = 20100401085114L;
    /**
     * Prefixed with "s" and "e" to form the block's start and end tags.
     */
    final static String SERIAL_TAG_NAME = "BasicObjectTAGTParams";

    @Override
    public BasicObjectTAGTParams createNewBasicObjectParams() {
        return new BasicObjectTAGTParams();
    }

    @Override
    protected BasicObjectTAGTParams getCopy(ComplexObject objectOverlay) {
        // The cast requires the superclass copy to be an instance of this class.
        BasicObjectTAGTParams copy =
                (BasicObjectTAGTParams) super.getCopy(objectOverlay);
        return copy;
    }

    @Override
    public String toString() {
        return "BasicObjectTAGTParams["
                + super.toString()+ "]";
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

            // Superclass data comes first, then an empty start/end pair; the reader seeks both
            // tags, so neither may be dropped.
            super.writeToOOS(oos, streamingMethod);
            oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
            oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));

        } catch (IOException ioe) {
            // Logged as a save error and rethrown.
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
            //end tag reached
            TMSerialiser.seek(ois, endTag);

        } catch (IOException ioe) {
            System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - IOException occurred: " + ioe.getMessage());
            throw ioe;
        } catch (ClassNotFoundException cnfe) {
            System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage());
            throw cnfe;
        } catch (TMSerialiser.EndTAGException ete) {
            // Logged only as a message and not rethrown, so loading continues.
            System_Out_Display.addSaveMsg(SERIAL_TAG_NAME + ".fillFromOIS - End tag reached! " + ete.getMessage());
        } catch (Exception e) {
            System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".fillFromOIS - Exception occurred: " + e.getMessage());
            throw e;
        }
    }
}
