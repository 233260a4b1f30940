/*
 * Holds a circle's geometry and display flags, and carries them through copying and a tagged
 * object stream. The circle is defined by a center point and a point on its border. Four axis
 * points at the left, right, top and bottom of the border are derived from these by
 * updateIntersectionPoint, and they are neither copied nor serialized. Reading happens in two
 * phases: fillFromOIS only stores the point params in holder fields, then
 * finishParamsForThisComplexObject must be called to build the points for a complex object and
 * derive the axis points.
 */
package lorratec.om.image.layer;

import com.lorratec.log.factory.LoggerFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;

import lorratec.db.TMSerialiser;
import lorratec.util.geometry.ImagePoint;

public class BasicObjectCircleParams extends BasicObjectParams {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final long serialVersionUID = 20100331154236L;
    // ------------------------------------------------------------------------
    // class variables
    // ------------------------------------------------------------------------
    static final String SERIAL_TAG_NAME = "BasicObjectCircleParams";
    // ------------------------------------------------------------------------
    // member variables
    // ------------------------------------------------------------------------
    private BasicObjectPoint centerPoint = null;
    /**
     * The radius itself is this point's distance from centerPoint.
     */
    private BasicObjectPoint radiusPoint = null;
    /**
     * The four axis points stay null until updateIntersectionPoint runs with both defining points
     * present, so a fresh copy has none.
     */
    private BasicObjectPoint horzIntersectionLeft = null;
    private BasicObjectPoint horzIntersectionRight = null;
    private BasicObjectPoint vertIntersectionTop = null;
    private BasicObjectPoint vertIntersectionBottom = null;
    /**
     * This value is copied and streamed unchanged; nothing in this class uses it for geometry.
     */
    private ImagePoint diffCenterRadius = null;
    private boolean hiddenCircle = false;
    private boolean hiddenCenter = false;
    private boolean visibleDiameter = false;
    private boolean withRoi = false;
    private boolean calibration = false;
    /**
     * These hold the point params read by fillFromOIS until finishParamsForThisComplexObject can
     * bind them to a complex object. Each stays null when the stream held no such point.
     */
    private BasicObjectPointParams centerPointParamsFromOIS = null;
    private BasicObjectPointParams radiusPointParamsFromOIS = null;

    @Override
    protected BasicObjectCircleParams getCopy(ComplexObject objectOverlay) {
        // The points are copied through getCopyAndAddToOverlay, so the copy gets its own points
        // registered in the target overlay. diffCenterRadius is shared by reference instead,
        // because its setter stores the same object. The axis points are not copied. The flag
        // setters used here also mark the copy as changed.
        BasicObjectCircleParams copy = (BasicObjectCircleParams) super.getCopy(objectOverlay);
        if(centerPoint!=null)
        {
            copy.setCenterPoint((BasicObjectPoint) centerPoint.getCopyAndAddToOverlay(objectOverlay));
        }
        if(radiusPoint!=null)
        {
            copy.setRadiusPoint((BasicObjectPoint) radiusPoint.getCopyAndAddToOverlay(objectOverlay));
        }
        
        copy.setDiffCenterRadius(diffCenterRadius);
        copy.setHiddenCircle(hiddenCircle);
        copy.setHiddenCenter(hiddenCenter);
        copy.setVisibleDiameter(visibleDiameter);
        copy.setWithRoi(withRoi);
        copy.setCalibration(calibration);
        return copy;
    }

    @Override
    public String toString() {
        return "BasicObjectCircleParams["
                + super.toString() + ","
                + getCenterPoint().toString() + ","
                + getRadiusPoint().toString() + ","
                + getDiffCenterRadius().toString() + ","
                + isHiddenCircle() + ","
                + isHiddenCenter() + ","
                + isVisibleDiameter() + ","
                + isWithRoi() + ","
                + isCalibration() + "]";
    }

    @Override
    public final void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception {
        try {
            super.writeToOOS(oos, streamingMethod);
            // This write order is the stream format: the parent block, the start tag, center,
            // radius, diffCenterRadius, the five flags in this order, then the end tag.
            // fillFromOIS reads a Boolean presence flag ahead of each point and follows the same
            // order, so any change must be mirrored there.
            oos.writeObject(new TMSerialiser.TAG("sBasicObjectCircleParams"));
            writeToOOSIfExists(oos, streamingMethod, this.getCenterPoint());
            writeToOOSIfExists(oos, streamingMethod, this.getRadiusPoint());
            this.getDiffCenterRadius().getMyTMSerialiser().writeToOOS(oos, streamingMethod);
            oos.writeObject(this.isHiddenCircle());
            oos.writeObject(this.isHiddenCenter());
            oos.writeObject(this.isVisibleDiameter());
            oos.writeObject(this.isWithRoi());
            oos.writeObject(this.isCalibration());
            oos.writeObject(new TMSerialiser.TAG("eBasicObjectCircleParams"));
        } catch (IOException ioe) {
            LOGGER.error("BasicObjectCircleParams.writeToOOS - exception occurred:" + ioe.getMessage(), ioe);
            throw ioe;
        } catch (Exception e) {
            LOGGER.error("BasicObjectCircleParams.writeToOOS - Exception occurred: " + e.getMessage(), e);
            throw e;
        }
    }

    @Override
    public final void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod) throws IOException, ClassNotFoundException, Exception {
        try {
            super.fillFromOIS(ois, version, headerPath, streamingMethod);
            TMSerialiser.seek(ois, "sBasicObjectCircleParams");
            final String endTag = "eBasicObjectCircleParams";
            // A false flag leaves the holder null, and finishParamsForThisComplexObject then skips
            // that point.
            boolean existingCenterPoint = ((Boolean) TMSerialiser.getNextObject(ois, endTag)).booleanValue();
            if(existingCenterPoint)
            {
                this.centerPointParamsFromOIS = new BasicObjectPointParams();
                this.centerPointParamsFromOIS.fillFromOIS(ois, version, headerPath, streamingMethod);
            }
            
            boolean existingRadiusPoint = ((Boolean) TMSerialiser.getNextObject(ois, endTag)).booleanValue();
            if(existingRadiusPoint)
            {
                this.radiusPointParamsFromOIS = new BasicObjectPointParams();
                this.radiusPointParamsFromOIS.fillFromOIS(ois, version, headerPath, streamingMethod);
            }
            
            // diffCenterRadius is replaced by a new point filled from the stream, not updated in
            // place.
            this.diffCenterRadius = new ImagePoint();
            this.diffCenterRadius.getMyTMSerialiser().fillFromOIS(ois, version, headerPath, streamingMethod);
            this.setHiddenCircle(((Boolean) TMSerialiser.getNextObject(ois, endTag)).booleanValue());
            this.setHiddenCenter(((Boolean) TMSerialiser.getNextObject(ois, endTag)).booleanValue());
            this.setVisibleDiameter(((Boolean) TMSerialiser.getNextObject(ois, endTag)).booleanValue());
            this.setWithRoi(((Boolean) TMSerialiser.getNextObject(ois, endTag)).booleanValue());
            this.setCalibration(((Boolean) TMSerialiser.getNextObject(ois, endTag)).booleanValue());
            TMSerialiser.seek(ois, endTag);
        } catch (IOException ioe) {
            LOGGER.error("BasicObjectCircleParams.fillFromOIS - IOException occurred: " + ioe.getMessage(), ioe);
            throw ioe;
        } catch (ClassNotFoundException cnfe) {
            LOGGER.error("BasicObjectCircleParams.fillFromOIS - ClassNotFoundException occurred: " + cnfe.getMessage(), cnfe);
            throw cnfe;
        } catch (TMSerialiser.EndTAGException ete) {
            LOGGER.error("BasicObjectCircleParams.fillFromOIS - End tag reached! " + ete.getMessage(), ete);
        } catch (Exception e) {
            LOGGER.error("BasicObjectCircleParams.fillFromOIS - Exception occurred: " + e.getMessage(), e);
            throw e;
        }

    }

    @Override
    public BasicObjectCircleParams createNewBasicObjectParams() {
        return new BasicObjectCircleParams();
    }


    /**
     * Returns whether its circle is displayed or not.
     *
     * @return <code>true</code> if hidden; <code>false</code> otherwise.
     */
    protected boolean isHiddenCircle() {
        return hiddenCircle;
    }

    /**
     * Sets whether its circle is displayed or not.
     *
     * @param hiddenCircle <code>true</code> for hiding; <code>false</code> for
     * displaying.
     */
    protected void setHiddenCircle(boolean hiddenCircle) {
        this.hiddenCircle = hiddenCircle;
        // Each flag setter marks the params changed; the point and diffCenterRadius setters below
        // do not.
        setChanged(true);
    }

    /**
     * Returns whether its center is displayed or not.
     *
     * @return <code>true</code> if hidden; <code>false</code> otherwise.
     */
    protected boolean isHiddenCenter() {        
        return hiddenCenter;
    }

    /**
     * Sets whether its center is displayed or not.
     *
     * @param hiddenCenter <code>true</code> for hiding; <code>false</code> for
     * displaying.
     */
    protected void setHiddenCenter(boolean hiddenCenter) {
        this.hiddenCenter = hiddenCenter;
        setChanged(true);
    }

    /**
     * Returns whether its horizontal diameter line is visible.
     *
     * @return <code>true</code> if visible; <code>false</code> otherwise.
     */
    protected boolean isVisibleDiameter() {
        return visibleDiameter;
    }

    /**
     * Sets whether its horizontal diameter line is visible.
     *
     * @param visibleDiameter <code>true</code> for visible; <code>false</code>
     * for not displaying.
     */
    protected void setVisibleDiameter(boolean visibleDiameter) {
        this.visibleDiameter = visibleDiameter;
        setChanged(true);
    }

    /**
     * Returns whether its circle is a ROI.
     *
     * @return <code>true</code> if a ROI; <code>false</code> otherwise.
     */
    protected boolean isWithRoi() {
        return withRoi;
    }

    /**
     * Sets whether its circle is a ROI.
     *
     * @param withRoi <code>true</code> for ROI; <code>false</code> for not ROI.
     */
    protected void setWithRoi(boolean withRoi) {
        this.withRoi = withRoi;
        setChanged(true);
    }

    /**
     * Return whether this circle is used for calibration.
     *
     * @return <code>true</code> if it is used for calibration;
     * <code>false</code> otherwise.
     */
    protected boolean isCalibration() {
        return calibration;
    }

    /**
     * Set whether this circle is used for calibration.
     *
     * @param calibration <code>true</code> to be used for calibration;
     * <code>false</code> otherwise.
     */
    protected void setCalibration(boolean calibration) {
        this.calibration = calibration;
        setChanged(true);
    }

    @Override
    public void finishParamsForThisComplexObject(ComplexObject complexObject) {
        if(this.centerPointParamsFromOIS!=null)
        {
            this.centerPoint=new BasicObjectPoint(complexObject);
            this.centerPoint.setParams(centerPointParamsFromOIS);
            this.centerPoint.finishPoint();
        }
        if(this.radiusPointParamsFromOIS!=null)
        {
            this.radiusPoint=new BasicObjectPoint(complexObject);
            this.radiusPoint.setParams(radiusPointParamsFromOIS);
            this.radiusPoint.finishPoint();
            
            //prepare the intersection points.
            this.horzIntersectionLeft=new BasicObjectPoint(complexObject);
            this.horzIntersectionRight=new BasicObjectPoint(complexObject);
            this.vertIntersectionTop=new BasicObjectPoint(complexObject);
            this.vertIntersectionBottom=new BasicObjectPoint(complexObject);
            //give them a real value
            this.updateIntersectionPoint();
            //finish them
            this.horzIntersectionLeft.finishPoint();
            this.horzIntersectionRight.finishPoint();
            this.vertIntersectionTop.finishPoint();
            this.vertIntersectionBottom.finishPoint();
        }
    }

    /**
     * Computes the intersection points of the circle.
     * This function must be called in order to guarantee that all points have valid positions 
     * after changing center or radius positions!
     * Note that it has no side effect to the radius point and the center point of the circle.
     */
    protected void updateIntersectionPoint() {
        // Without both defining points the axis points keep their current values.
        if ((this.centerPoint == null) || (this.radiusPoint == null)) {
            return;
        }

        // Example: if the center is at (100,50) and its distance to the radius point is 5, the
        // axis points become (95,50), (105,50), (100,45) and (100,55), whatever direction the
        // radius point lies in.
        double radius = this.centerPoint.getParams().getImagePoint().computeDistanceTo(this.radiusPoint.getParams().getImagePoint());

        ImagePoint intersectionPoint = new ImagePoint(this.centerPoint.getParams().getImagePoint().getX() - radius, this.centerPoint.getParams().getImagePoint().getY());
        this.horzIntersectionLeft = updatePoint(this.horzIntersectionLeft, intersectionPoint);

        intersectionPoint = new ImagePoint(this.centerPoint.getParams().getImagePoint().getX() + radius, this.centerPoint.getParams().getImagePoint().getY());
        this.horzIntersectionRight = updatePoint(this.horzIntersectionRight, intersectionPoint);

        intersectionPoint = new ImagePoint(this.centerPoint.getParams().getImagePoint().getX(), this.centerPoint.getParams().getImagePoint().getY() - radius);
        this.vertIntersectionTop = updatePoint(this.vertIntersectionTop, intersectionPoint);

        intersectionPoint = new ImagePoint(this.centerPoint.getParams().getImagePoint().getX(), this.centerPoint.getParams().getImagePoint().getY() + radius);
        this.vertIntersectionBottom = updatePoint(this.vertIntersectionBottom, intersectionPoint);
    }

    /**
     * Moves an existing point to imagePoint, or creates one bound to the center point's complex
     * object. Callers must store the returned point, since it may be a new object. This relies on
     * centerPoint being non-null, which updateIntersectionPoint checks first.
     */
    protected BasicObjectPoint updatePoint(BasicObjectPoint basicPoint, ImagePoint imagePoint) {
        if (basicPoint == null) {
            basicPoint = new BasicObjectPoint(imagePoint, this.centerPoint.getComplexObject());
        } else {
            basicPoint.setImagePoint(imagePoint);
        }

        return basicPoint;
    }

    public BasicObjectPoint getCenterPoint() {
        return centerPoint;
    }

    protected void setCenterPoint(BasicObjectPoint centerImagePoint) {
        // Only the reference is stored; no change flag is set and the axis points are not moved.
        this.centerPoint = centerImagePoint;
    }

    public BasicObjectPoint getRadiusPoint() {
        return radiusPoint;
    }

    protected void setRadiusPoint(BasicObjectPoint radiusImagePoint) {
        this.radiusPoint = radiusImagePoint;
    }

    protected ImagePoint getDiffCenterRadius() {
        return diffCenterRadius;
    }

    /**
     * The given object itself is stored, so the caller and these params share it.
     */
    protected void setDiffCenterRadius(ImagePoint diffCenterRadius) {
        this.diffCenterRadius = diffCenterRadius;
    }

    /**
     * The axis getters return null until the axis points have been built.
     */
    protected BasicObjectPoint getHorzIntersectionLeft() {
        return horzIntersectionLeft;
    }

    protected BasicObjectPoint getHorzIntersectionRight() {
        return horzIntersectionRight;
    }

    protected BasicObjectPoint getVertIntersectionTop() {
        return vertIntersectionTop;
    }

    protected BasicObjectPoint getVertIntersectionBottom() {
        return vertIntersectionBottom;
    }
}
