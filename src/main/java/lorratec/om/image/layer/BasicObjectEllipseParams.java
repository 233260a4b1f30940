package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.geometry.ImagePoint;

/**
 * Sub-class of BasicObjectParams which defines the full set of parameters for
 * the an ellipse. The ellipse is represented by a center point, one point on
 * each of the axis and two additional points (opposite of the axis points).
 */
public class BasicObjectEllipseParams extends BasicObjectParams {

    private static final long serialVersionUID = 20100331154320L;
    static final String SERIAL_TAG_NAME = "BasicObjectEllipseParams";
    /**
     * Point for center of this ellipse.
     */
    private BasicObjectPoint centerPoint = null;
    /**
     * Point for semi minor axis of this ellipse.
     */
    private BasicObjectPoint semiMinorAxisPoint = null;
    /**
     * Point for semi major axis of this ellipse.
     */
    private BasicObjectPoint semiMajorAxisPoint = null;
    /**
     * Point for on the opposite side of the semi minor axis.
     */
    private BasicObjectPoint oppositeSemiMinorAxisPoint = null;
    /**
     * Point for on the opposite side of the semi major axis.
     */
    private BasicObjectPoint oppositeSemiMajorAxisPoint = null;
    /**
     * Object handling for center point when reading params from object
     * streaming
     */
    private BasicObjectPointParams centerPointParamsFromOIS = null;
    /**
     * Object handling for semi minor point when reading params from object
     * streaming
     */
    private BasicObjectPointParams semiMinorAxisPointParamsFromOIS = null;
    /**
     * Object handling for semi major point when reading params from object
     * streaming
     */
    private BasicObjectPointParams semiMajorAxisPointParamsFromOIS = null;

    /**
     * Deep-copies the three defining points into the given overlay; the setters then register
     * listeners on the copies and rebuild the opposite points, so those are not copied.
     */
    protected BasicObjectEllipseParams getCopy(ComplexObject objectOverlay) {
        BasicObjectEllipseParams copyParams = (BasicObjectEllipseParams) super.getCopy(objectOverlay);
        if (this.centerPoint != null) {
            copyParams.setCenterPoint((BasicObjectPoint) this.centerPoint.getCopyAndAddToOverlay(objectOverlay));
        }
        if (this.semiMinorAxisPoint != null) {
            copyParams.setSemiMinorAxisPoint((BasicObjectPoint) this.semiMinorAxisPoint.getCopyAndAddToOverlay(objectOverlay));
        }
        if (this.semiMajorAxisPoint != null) {
            copyParams.setSemiMajorAxisPoint((BasicObjectPoint) this.semiMajorAxisPoint.getCopyAndAddToOverlay(objectOverlay));
        }
        return copyParams;
    }

    public String toString() {
        return "BasicObjectEllipseParams[" + super.toString() + "," + this.centerPoint.toString() + "," + this.semiMinorAxisPoint.toString() + "," + this.semiMajorAxisPoint.toString() + "]";
    }
    /**
     * Keeps the opposite points mirrored whenever either axis point is dragged.
     */
    public IEventListener axisPointEventListener = new IEventListener() {

        public void eventReceived(Event event) {
            if ((event instanceof BasicObjectEvent.BasicObjectEventDrag) && ((event.getSource() == semiMinorAxisPoint) || (event.getSource() == semiMajorAxisPoint))) {
                updateOpposite();
            }
        }
    };

    /**
     * Stream layout: start tag, then center, minor and major points in that order, then end tag.
     * fillFromOIS reads the same order, so the two must change together.
     */
    public final void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception {
        try {
            super.writeToOOS(oos, streamingMethod);
            oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_TAG_NAME));
            writeToOOSIfExists(oos, streamingMethod, this.centerPoint);
            writeToOOSIfExists(oos, streamingMethod, this.semiMinorAxisPoint);
            writeToOOSIfExists(oos, streamingMethod, this.semiMajorAxisPoint);

            oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_TAG_NAME));
        } catch (IOException ioe) {
            System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".writeToOOS - exception occurred:" + ioe.getMessage());
            throw ioe;
        } catch (Exception e) {
            System_Out_Display.addSaveError(SERIAL_TAG_NAME + ".writeToOOS - Exception occurred: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Reads the point parameters into holding fields only; the points themselves are built later
     * in finishParamsForThisComplexObject, once the owning complex object is known.
     */
    public final void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod) throws IOException, ClassNotFoundException, Exception {
        try {
            super.fillFromOIS(ois, version, headerPath, streamingMethod);
            TMSerialiser.seek(ois, "s" + SERIAL_TAG_NAME);
            String endTag = "e" + SERIAL_TAG_NAME;

            // Each point is preceded by a Boolean presence flag; the cast fails if the stream
            // holds something else at that position.
            boolean existingCenterPoint = (Boolean) TMSerialiser.getNextObject(ois, endTag);
            if (existingCenterPoint) {
                this.centerPointParamsFromOIS = new BasicObjectPointParams();
                this.centerPointParamsFromOIS.fillFromOIS(ois, version, headerPath, streamingMethod);
            }

            boolean existingSemiMinorAxisPoint = (Boolean) TMSerialiser.getNextObject(ois, endTag);
            if (existingSemiMinorAxisPoint) {
                this.semiMinorAxisPointParamsFromOIS = new BasicObjectPointParams();
                this.semiMinorAxisPointParamsFromOIS.fillFromOIS(ois, version, headerPath, streamingMethod);
            }

            boolean existingSemiMajorAxisPoint = (Boolean) TMSerialiser.getNextObject(ois, endTag);
            if (existingSemiMajorAxisPoint) {
                this.semiMajorAxisPointParamsFromOIS = new BasicObjectPointParams();
                this.semiMajorAxisPointParamsFromOIS.fillFromOIS(ois, version, headerPath, streamingMethod);
            }

            // Skips anything left up to the end tag, so extra trailing data does not break
            // reading.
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

    @Override
    public BasicObjectEllipseParams createNewBasicObjectParams() {
        return new BasicObjectEllipseParams();
    }

    @Override
    public void finishParamsForThisComplexObject(ComplexObject complexObject) {
        if (this.centerPointParamsFromOIS != null) {
            this.centerPoint = new BasicObjectPoint(complexObject);
            this.centerPoint.setParams(this.centerPointParamsFromOIS);
            this.centerPoint.finishPoint();
        }
        if (this.semiMinorAxisPointParamsFromOIS != null) {
            this.semiMinorAxisPoint = new BasicObjectPoint(complexObject);
            this.semiMinorAxisPoint.setParams(this.semiMinorAxisPointParamsFromOIS);
            this.semiMinorAxisPoint.finishPoint();
            setSemiMinorAxisPoint(this.semiMinorAxisPoint);
        }
        if (this.semiMajorAxisPointParamsFromOIS != null) {
            this.semiMajorAxisPoint = new BasicObjectPoint(complexObject);
            this.semiMajorAxisPoint.setParams(this.semiMajorAxisPointParamsFromOIS);
            this.semiMajorAxisPoint.finishPoint();
            setSemiMajorAxisPoint(this.semiMajorAxisPoint);
        }
    }

    /**
     * Get point for center of this ellipse.
     *
     * @return center point for this ellipse.
     */
    protected BasicObjectPoint getCenterPoint() {
        return this.centerPoint;
    }

    /**
     * Set center point for this ellipse to given basic object point.
     *
     * @param centerPoint new center point of this ellipse.
     */
    protected void setCenterPoint(BasicObjectPoint centerPoint) {
        this.centerPoint = centerPoint;
    }

    /**
     * Get point for semi minor axis of this ellipse.
     *
     * @return semi minor point of this ellipse.
     */
    protected BasicObjectPoint getSemiMinorAxisPoint() {
        return this.semiMinorAxisPoint;
    }

    /**
     * Get point on opposite side of semi minor axis
     *
     * @return point on opposite side of semi minor axis
     */
    protected BasicObjectPoint getOppositeSemiMinorAxisPoint() {
        return this.oppositeSemiMinorAxisPoint;
    }

    /**
     * Set semi minor point for this ellipse.
     *
     * @param semiMinorAxisPoint semi minor point of this ellipse.
     */
    protected void setSemiMinorAxisPoint(BasicObjectPoint semiMinorAxisPoint) {
        // Setting an axis point subscribes to its drag events and recomputes both opposite points;
        // the argument must not be null.
        this.semiMinorAxisPoint = semiMinorAxisPoint;
        this.semiMinorAxisPoint.getEventProducer().addEventListener(this.axisPointEventListener);
        updateOpposite();
    }

    /**
     * Get point for semi major axis of this ellipse.
     *
     * @return semi major point of this ellipse.
     */
    protected BasicObjectPoint getSemiMajorAxisPoint() {
        return this.semiMajorAxisPoint;
    }

    /**
     * Get point on opposite side of semi major axis
     *
     * @return point on opposite side of semi major axis
     */
    protected BasicObjectPoint getOppositeSemiMajorAxisPoint() {
        return this.oppositeSemiMajorAxisPoint;
    }

    /**
     * Set semi major axis point of this ellipse to given basic object point.
     *
     * @param semiMajorAxisPoint semi major point of this ellipse.
     */
    protected void setSemiMajorAxisPoint(BasicObjectPoint semiMajorAxisPoint) {
        this.semiMajorAxisPoint = semiMajorAxisPoint;
        this.semiMajorAxisPoint.getEventProducer().addEventListener(this.axisPointEventListener);
        updateOpposite();
    }

    protected void updateSemiMinorAxisPointY(double y) {
        this.semiMinorAxisPoint.getParams().getImagePoint().setY(y);
        updateOpposite();
    }

    protected void updateSemiMajorAxisPointX(double x) {
        this.semiMajorAxisPoint.getParams().getImagePoint().setX(x);
        updateOpposite();
    }

    /**
     * Opposite points stay null until their axis point exists; a null center point causes a
     * NullPointerException once any axis point is set.
     */
    protected void updateOpposite() {
        this.oppositeSemiMinorAxisPoint = updateOpposite(this.semiMinorAxisPoint, this.oppositeSemiMinorAxisPoint);
        this.oppositeSemiMajorAxisPoint = updateOpposite(this.semiMajorAxisPoint, this.oppositeSemiMajorAxisPoint);
    }

    /**
     * Reflects the source through the center point: opposite = 2*center - source, e.g. center
     * (5,5), source (8,5) gives (2,5). Reuses the existing opposite object when there is one, so
     * references to it stay valid.
     */
    protected BasicObjectPoint updateOpposite(BasicObjectPoint source, BasicObjectPoint opposite) {
        if(source != null) {
            ImagePoint oppositeSemiMinorImagePoint = new ImagePoint(
                    2 * this.centerPoint.getParams().getImagePoint().getX() - source.getParams().getImagePoint().getX(),
                    2 * this.centerPoint.getParams().getImagePoint().getY() - source.getParams().getImagePoint().getY());
            if (opposite == null) {
                opposite = new BasicObjectPoint(oppositeSemiMinorImagePoint, source.getComplexObject());
            } else {
                opposite.setImagePoint(oppositeSemiMinorImagePoint);
            }
        }
        return opposite;
    }
}
