/*
 * Holds the data of a continuous drawn shape (its lines, points, open or closed shape, closing
 * flag and wrapping polyline) and streams it between a start tag and an end tag. writeToOOS writes
 * the superclass data, the start tag, a line count with each line's params, a point count with
 * each point's params, the shape, the closing flag, the polyline params and the end tag.
 * fillFromOIS reads them back in that same order, so the two methods must change together. After
 * reading, it builds a ComplexObjectContinuous from these params and keeps it for
 * getMyComplexObjectFromOIS.
 */
package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;

public class ComplexObjectContinuousParams extends ComplexObjectParams {
    /**
     * Changing this value makes standard Java serialization reject instances written with the old
     * value.
     */
    private static final long serialVersionUID = 20100401135151L;
    static final String SERIAL_TAG_NAME = "ComplexObjectContinuousParams";

    /**
     * Set only at the end of fillFromOIS, so getMyComplexObjectFromOIS returns null for params
     * that were built in memory rather than read from a stream.
     */
    private ComplexObjectContinuous complexObjectContinuousFromOIS;

    /**
     * The getters return these lists themselves, so ComplexObjectContinuous adds, removes and
     * clears entries in place.
     */
    private List<BasicObjectLine> basicLines = new ArrayList<>();
    private List<BasicObjectPoint> basicPoints = new ArrayList<>();

    private ComplexObjectPolyline.ComplexObjectPolylineShape shape;
    private boolean closePolyline;
    private BasicObjectPolyline polyline;

    /**
     * A new object starts open and not closed, with no polyline until the shape computes one.
     */
    public ComplexObjectContinuousParams() {
        super();
        setBasicLines(new ArrayList<>());
        setBasicPoints(new ArrayList<>());
        setShape(ComplexObjectPolyline.ComplexObjectPolylineShape.OPENED);
        setClosePolyline(false);
        setPolyline(null);
        setComplexObjectContinuousFromOIS(null);
    }

    public final void writeToOOS(java.io.ObjectOutputStream oos, int streamingMethod)
            throws java.io.IOException, Exception {
        try {
            super.writeToOOS(oos, streamingMethod);

            // The tag strings are "s" or "e" plus SERIAL_TAG_NAME, and fillFromOIS looks for
            // exactly these strings.
            oos.writeObject(new TMSerialiser.TAG("s" + ComplexObjectContinuousParams.SERIAL_TAG_NAME));

            // Each list is written as a count followed by its entries, so the reader knows how
            // many params to read; lines come before points and the reader keeps that order.
            oos.writeInt(getBasicLines().size());
            for (BasicObjectLine bol : getBasicLines()) {
                bol.getParams().writeToOOS(oos, streamingMethod);
            }
            oos.writeInt(getBasicPoints().size());
            for (BasicObjectPoint bop : getBasicPoints()) {
                bop.getParams().writeToOOS(oos, streamingMethod);
            }

            oos.writeObject(getShape());
            oos.writeBoolean(isClosePolyline());
            // If no polyline has been built, for example when the params are saved before the
            // shape is computed, a default one is written so the stream layout stays the same.
            BasicObjectPolyline polylineToWrite = getPolyline() != null ? getPolyline() : new BasicObjectPolyline();
            polylineToWrite.getParams().writeToOOS(oos, streamingMethod);

            oos.writeObject(new TMSerialiser.TAG("e" + ComplexObjectContinuousParams.SERIAL_TAG_NAME));
        } catch (IOException ioe) {
            System_Out_Display.addSaveError("ComplexObjectContinuousParams.writeToOOS - exception occurred:" + ioe.getMessage());
            throw (ioe);
        } catch (Exception e) {
            System_Out_Display.addSaveError("ComplexObjectContinuousParams.writeToOOS - Exception occurred: " + e.getMessage());
            throw (e);
        }
    }

    public void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod)
            throws java.io.IOException, java.lang.ClassNotFoundException, Exception {
        try {
            super.fillFromOIS(ois, version, headerPath, streamingMethod);


            TMSerialiser.seek(ois, "s" + ComplexObjectContinuousParams.SERIAL_TAG_NAME);

            String endTag = "e" + ComplexObjectContinuousParams.SERIAL_TAG_NAME;

            // Lines read here get only their params; they are not registered with a shape object
            // until setParams is called below.
            Integer basicObjectLineCount = ois.readInt();
            for (int bol = 0; bol < basicObjectLineCount; bol++) {

                BasicObjectLine basicObjectLine = new BasicObjectLine();
                BasicObjectLineParams basicObjectLineParams = new BasicObjectLineParams();
                basicObjectLineParams.fillFromOIS(ois, version, headerPath, streamingMethod);

                basicObjectLine.setParams(basicObjectLineParams);
                getBasicLines().add(basicObjectLine);
            }

            Integer basicObjectPointCount = ois.readInt();
            for (int bop = 0; bop < basicObjectPointCount; bop++) {

                BasicObjectPoint basicObjectPoint = new BasicObjectPoint();
                BasicObjectPointParams basicObjectPointParams = new BasicObjectPointParams();
                basicObjectPointParams.fillFromOIS(ois, version, headerPath, streamingMethod);

                basicObjectPoint.setParams(basicObjectPointParams);
                getBasicPoints().add(basicObjectPoint);
            }

            setShape((ComplexObjectPolyline.ComplexObjectPolylineShape) ois.readObject());
            setClosePolyline(ois.readBoolean());
            // A fresh polyline receives the stored params; writeToOOS always writes polyline
            // params, falling back to a default polyline, so this read always has data to consume.
            setPolyline(new BasicObjectPolyline());

            getPolyline().getParams().fillFromOIS(ois, version, headerPath, streamingMethod);

            // setParams on the new object accepts these params because they are
            // ComplexObjectContinuousParams, and it registers the loaded lines and points as its
            // basic objects.
            ComplexObjectContinuous complexObjectContinuous = new ComplexObjectContinuous();

            complexObjectContinuous.setParams(this);

            setComplexObjectContinuousFromOIS(complexObjectContinuous);


            // Reading on to the end tag consumes the closing tag that writeToOOS writes after the
            // polyline.
            TMSerialiser.seek(ois, endTag);

        } catch (java.io.IOException ioe) {
            System_Out_Display.addSaveError("ComplexObjectContinuousParams.fillFromOIS - IOException occurred: " + ioe.getMessage());
            throw (ioe);
        } catch (java.lang.ClassNotFoundException cnfe) {
            System_Out_Display.addSaveError("ComplexObjectContinuousParams.fillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage());
            throw (cnfe);
        } catch (TMSerialiser.EndTAGException ete) {
            System_Out_Display.addSaveMsg("ComplexObjectContinuousParams.fillFromOIS - End tag reached! " + ete.getMessage());
        } catch (Exception e) {
            System_Out_Display.addSaveError("ComplexObjectContinuousParams.fillFromOIS - Exception occurred: " + e.getMessage());
            throw e;
        }
    }

    public ComplexObjectParams createNewComplexObjectParams() {
        return new ComplexObjectContinuousParams();
    }

    /**
     * Builds a new shape object bound to these params through setParams, which registers the
     * stored lines and points with it.
     */
    public ComplexObjectContinuous generateNewComplexObject() {
        ComplexObjectContinuous complexObjectContinuous = new ComplexObjectContinuous();
        complexObjectContinuous.setParams(this);
        return complexObjectContinuous;
    }

    public ComplexObject getMyComplexObjectFromOIS() {
        return getComplexObjectContinuousFromOIS();
    }

    public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {
        return ComplexObjectParamsFactory.ComplexObjectParamsType.CONTINUOUS;
    }

    /**
     * Only the shape and the closing flag are copied; the target keeps its own lines, points and
     * polyline.
     */
    public void copySubParams(ComplexObjectParams params) {
        ((ComplexObjectContinuousParams) params).shape = shape;
        ((ComplexObjectContinuousParams) params).closePolyline = closePolyline;
    }

    private void setBasicLines(List<BasicObjectLine> basicLines) {
        this.basicLines = basicLines;
    }

    public List<BasicObjectLine> getBasicLines() {
        return basicLines;
    }

    private void setBasicPoints(List<BasicObjectPoint> basicPoints) {
        this.basicPoints = basicPoints;
    }

    public List<BasicObjectPoint> getBasicPoints() {
        return basicPoints;
    }

    private void setComplexObjectContinuousFromOIS(ComplexObjectContinuous complexObjectContinuousFromOIS) {
        this.complexObjectContinuousFromOIS = complexObjectContinuousFromOIS;
    }

    private ComplexObjectContinuous getComplexObjectContinuousFromOIS() {
        return complexObjectContinuousFromOIS;
    }

    public String toString() {
        return "ComplexObjectContinuousParams[" + super.toString() + "]";
    }

    /**
     * shape and closePolyline are stored separately: setCloseCurve in ComplexObjectContinuous sets
     * both together, while fillFromOIS reads each one from the stream on its own.
     */
    void setShape(ComplexObjectPolyline.ComplexObjectPolylineShape shape) {
        this.shape = shape;
    }

    ComplexObjectPolyline.ComplexObjectPolylineShape getShape() {
        return shape;
    }

    void setClosePolyline(boolean closePolyline) {
        this.closePolyline = closePolyline;
    }

    boolean isClosePolyline() {
        return closePolyline;
    }

    void setPolyline(BasicObjectPolyline polyline) {
        this.polyline = polyline;
    }

    BasicObjectPolyline getPolyline() {
        return polyline;
    }


}
