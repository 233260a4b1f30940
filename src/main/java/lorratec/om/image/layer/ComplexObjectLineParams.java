/*
 * Holds the settings of one line overlay, an infinite-line flag plus the BasicObjectLine it draws,
 * and streams them as a tagged block written after the inherited ComplexObjectParams block.
 * writeToOOS emits the parent block, a start tag, the flag, both extremity points, the basic
 * line's own parameters and an end tag. fillFromOIS must consume exactly that sequence, so a
 * change on one side needs the same change on the other. While reading, it rebuilds a
 * ComplexObjectLine bound to this instance and keeps it for getMyComplexObjectFromOIS.
 */
package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;
import lorratec.util.geometry.ImagePoint;

/**
 * Parametres d'une ComplexObjectLine
 */


public class ComplexObjectLineParams extends ComplexObjectParams {

    private static final long serialVersionUID = 20100401141039L;
    static final String SERIAL_TAG_NAME = "ComplexObjectLineParams";

    /**
     * Null until fillFromOIS runs; after that it holds the line rebuilt from the stream, whose
     * params are this instance.
     */
    private ComplexObjectLine complexObjectLineFromOIS; //used when reading a ComplexObjectLine from OIS
    /**
     * toString and writeToOOS call methods on this line without a null check, so it must be set
     * before either is used.
     */
    protected BasicObjectLine basicLine;
    private boolean infiniteLine = false; //true to create infinite lines, false otherwise.

    public ComplexObjectLineParams() {
        super();
    }

    @Override
    public ComplexObjectLineParams createNewComplexObjectParams() {
        return new ComplexObjectLineParams();
    }

    @Override
    public String toString() {
        // Dereferences the basic line and both of its extremities, so all three must be set.
        return "ComplexObjectLineParams[" + super.toString() + "," + getBasicLine().getFirstExtremity().toString() + "," + getBasicLine().getSecondExtremity().toString() + "," + isInfiniteLine() + "]";
    }

    @Override
    public final void writeToOOS(ObjectOutputStream oos, int streamingMethod)
            throws IOException, Exception {
        try {
            // Parent fields go first because fillFromOIS reads the parent block before seeking
            // this class's start tag.
            super.writeToOOS(oos, streamingMethod);

            oos.writeObject(new TMSerialiser.TAG("sComplexObjectLineParams"));

            oos.writeObject(isInfiniteLine());
            
            // A missing extremity is written as an empty point to keep the stream layout
            if (getBasicLine().getFirstExtremity() != null) {
                getBasicLine().getFirstExtremity().getParams().getImagePoint().getMyTMSerialiser()
                        .writeToOOS(oos, streamingMethod);
            } else {
                new ImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
            }

            if (getBasicLine().getSecondExtremity() != null) {
                getBasicLine().getSecondExtremity().getParams().getImagePoint().getMyTMSerialiser()
                        .writeToOOS(oos, streamingMethod);
            } else {
                new ImagePoint().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
            }

            getBasicLine().getParams().writeToOOS(oos, streamingMethod);

            
            oos.writeObject(new TMSerialiser.TAG("eComplexObjectLineParams"));

        } catch (IOException ioe) {
            // Failures are recorded as save errors and then rethrown, so callers still see them.
            System_Out_Display.addSaveError("ComplexObjectLineParams.writeToOOS - exception occurred:" + ioe.getMessage());
            throw ioe;
        } catch (Exception e) {
            System_Out_Display.addSaveError("ComplexObjectLineParams.writeToOOS - Exception occurred: "
                    + e.getMessage());
            throw e;
        }
    }

    @Override
    public final void fillFromOIS(ObjectInputStream ois, String version,
            String headerPath, int streamingMethod) throws IOException, ClassNotFoundException, Exception {

        try {
            super.fillFromOIS(ois, version, headerPath, streamingMethod);

            TMSerialiser.seek(ois, "sComplexObjectLineParams");
            String endTag = "eComplexObjectLineParams";

            // The flag was written as a boxed Boolean and is cast back here; reading the points
            // before it would misalign the stream.
            setInfiniteLine((Boolean) TMSerialiser.getNextObject(ois, endTag));

            ImagePoint firstExtremityFromOIS = new ImagePoint();
            firstExtremityFromOIS.getMyTMSerialiser().fillFromOIS(ois, version, headerPath, streamingMethod);

            ImagePoint secondExtremityFromOIS = new ImagePoint();
            secondExtremityFromOIS.getMyTMSerialiser().fillFromOIS(ois, version, headerPath, streamingMethod);

            BasicObjectLineParams basicObjectLineParamsFromOIS = new BasicObjectLineParams();
            basicObjectLineParamsFromOIS.fillFromOIS(ois, version, headerPath, streamingMethod);

            // The new line's params are this instance, so the stored object and these settings
            // stay linked; its points are set only after it exists.
            complexObjectLineFromOIS = generateNewComplexObject();
            complexObjectLineFromOIS.setPoints(firstExtremityFromOIS, secondExtremityFromOIS);

            // The read parameters are completed for the new line before being installed on its
            // basic line.
            basicObjectLineParamsFromOIS.finishParamsForThisComplexObject(complexObjectLineFromOIS);
            complexObjectLineFromOIS.getParams().getBasicLine().setParams(basicObjectLineParamsFromOIS);

            // Skips anything left before the end tag, so the stream ends up after this block even
            // if extra objects follow the basic line parameters.
            TMSerialiser.seek(ois, endTag);

        } catch (IOException ioe) {
            System_Out_Display.addSaveError("ComplexObjectLineParams.fillFromOIS - IOException occurred: "
                    + ioe.getMessage());
            throw ioe;
        } catch (ClassNotFoundException cnfe) {
            System_Out_Display.addSaveError("ComplexObjectLineParams.fillFromOIS - ClassNotFoundException occurred: "
                    + cnfe.getMessage());
            throw cnfe;
        } catch (TMSerialiser.EndTAGException ete) {
            System_Out_Display.addSaveMsg("ComplexObjectLineParams.fillFromOIS - End tag reached! " + ete.getMessage());
        } catch (Exception e) {
            System_Out_Display.addSaveError("ComplexObjectLineParams.fillFromOIS - Exception occurred: "
                    + e.getMessage());
            throw e;
        }
    }

    @Override
    public ComplexObjectLine generateNewComplexObject() {
        ComplexObjectLine complexLine = new ComplexObjectLine();
        // Each call returns a fresh ComplexObjectLine whose params are this same instance, not a
        // copy.
        complexLine.setParams(this);
        return complexLine;
    }

    @Override
    public ComplexObject getMyComplexObjectFromOIS() {
        return complexObjectLineFromOIS;
    }

    @Override
    public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
        return ComplexObjectParamsFactory.ComplexObjectParamsType.LINE;
    }

    @Override
    public void copySubParams(ComplexObjectParams params) {
        ComplexObjectLineParams paramsToModify = (ComplexObjectLineParams) params;
        // Only the infinite-line flag is copied, not the basic line, and the cast throws
        // ClassCastException if params is another subclass.
        paramsToModify.setInfiniteLine(isInfiniteLine());
    }

    public boolean isInfiniteLine() {
        return infiniteLine;
    }

    protected void setInfiniteLine(boolean infiniteLine) {
        this.infiniteLine = infiniteLine;
    }

    public BasicObjectLine getBasicLine() {
        return basicLine;
    }

    protected void setBasicLine(BasicObjectLine basicLine) {
        this.basicLine = basicLine;
    }
}
