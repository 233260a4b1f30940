/*
 * Params for a distance difference label, adding no fields to the label params. Writing stores the
 * label params and then an empty section between a start tag and an end tag; reading restores the
 * label params and then seeks the same two tags, so both methods must keep the same tag names and
 * order. Failures are logged through System_Out_Display and rethrown, except an end tag met while
 * reading, which is only logged.
 */
package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;

public class BasicObjectDistanceDifferenceParams
extends BasicObjectLabelParams
{
    private static final long serialVersionUID = 20100401085417L;

    final static String SERIAL_TAG_NAME = "BasicObjectDistanceDifferenceParams";

    public BasicObjectDistanceDifferenceParams createNewBasicObjectParams() {
        return new BasicObjectDistanceDifferenceParams();
    }

    /**
     * The cast holds only if super.getCopy returns an instance of this class.
     */
    protected BasicObjectDistanceDifferenceParams getCopy(ComplexObject objectOverlay)
    {
        BasicObjectDistanceDifferenceParams copy =
            (BasicObjectDistanceDifferenceParams)super.getCopy(objectOverlay);

        return copy;
    }

    public String toString()
    {
        return "BasicObjectDistanceDifferenceParams[" +
            super.toString() + "]";
    }

    public void writeToOOS(ObjectOutputStream oos, int streamingMethod)
        throws IOException, Exception
    {
        try
        {
            super.writeToOOS(oos, streamingMethod);

            // The section between these tags stays empty; fillFromOIS seeks these same two tags.
            oos.writeObject(new TMSerialiser.TAG("sBasicObjectDistanceDifferenceParams"));

            oos.writeObject(new TMSerialiser.TAG("eBasicObjectDistanceDifferenceParams"));
        }
        catch (IOException ioe)
        {
            lorratec.util.System_Out_Display.addSaveError("BasicObjectDistanceDifferenceParams.writeToOOS - " +
                "exception occurred:" + ioe.getMessage());
            // Logged and then rethrown unchanged, so the caller still sees the failure.
            throw ioe;
        }
        catch (Exception e)
        {
            lorratec.util.System_Out_Display.addSaveError("BasicObjectDistanceDifferenceParams.writeToOOS - Exception occurred: "
                + e.getMessage());
            throw e;
        }
    }

    public void fillFromOIS(ObjectInputStream ois, String version, String headerPath,
        int streamingMethod)
    throws IOException, ClassNotFoundException, Exception
    {
        try
        {
            super.fillFromOIS(ois, version, headerPath, streamingMethod);

            // Seeks the start tag and then the end tag written by writeToOOS, in that order.
            TMSerialiser.seek(ois, "sBasicObjectDistanceDifferenceParams");

            String endTag = "eBasicObjectDistanceDifferenceParams";

            TMSerialiser.seek(ois, endTag);
        }
        catch (java.io.IOException ioe)
        {
            lorratec.util.System_Out_Display.addSaveError("BasicObjectDistanceDifferenceParams.fillFromOIS - " +
                "IOException occurred: " + ioe.getMessage());
            throw ioe;
        }
        catch (java.lang.ClassNotFoundException cnfe)
        {
            lorratec.util.System_Out_Display.addSaveError("BasicObjectDistanceDifferenceParams.fillFromOIS - " +
                "ClassNotFoundException occurred: " + cnfe.getMessage());
            throw cnfe;
        }
        catch (TMSerialiser.EndTAGException ete)
        {
            // An end tag met while seeking ends this read quietly: it is logged as a message
            // rather than an error and is not rethrown.
            lorratec.util.System_Out_Display.addSaveMsg("BasicObjectDistanceDifferenceParams.fillFromOIS - " +
            "End tag reached! " + ete.getMessage());
        }
        catch (Exception e)
        {
            lorratec.util.System_Out_Display.addSaveError("BasicObjectDistanceDifferenceParams.fillFromOIS - " +
                "Exception occurred: " + e.getMessage());
            throw e;
        }
    }
}
