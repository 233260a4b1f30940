/*
 * Holds the result of a volume detection as a closed polyline overlay whose points carry 3D border
 * positions, and reports the computed volume through a measure data model. Points come in through
 * addImagePoint or copyData, and on each paint they are projected onto the slice being drawn
 * before the inherited polyline painting runs. The volume value and centre are set from outside.
 * prepareToSaveTheVolume must run before serialization so that a data model exists.
 */
package lorratec.om.image.volume;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureValueType;
import com.lorratec.core.measure.model.VolumeDataModel;

import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.IVolumeProvider;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.om.image.layer.BasicObject;
import lorratec.om.image.layer.BasicObjectLabel;
import lorratec.om.image.layer.BasicObjectPoint;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectAction;
import lorratec.om.image.layer.ComplexObjectPolypoints;
import lorratec.om.image.layer.ImageLayerObjects;
import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.ObjectOverlay;
import lorratec.om.image.layer.SerializableComplexObject;
import lorratec.om.image.volume.enums.VolumeUnit;
import lorratec.util.MathTools;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.PixelPosition3D;

public class ComplexObjectVolumeDetection extends ComplexObjectPolypoints implements SerializableComplexObject, IVolumeProvider {

    private static final long serialVersionUID = 5796648060645055144L;
    /**
     * Stays -1 until setVolumeMeasure is called; getDataModel reports whatever value is here.
     */
    private double volumeMeasure = -1d;
    /**
     * getDataModel uses only its x and y as the measure's contextual point.
     */
    private PixelPosition3D volumeCenter;
    private final dicomImage dicomImage;
    private VolumeUnit volumeUnit;

    public ComplexObjectVolumeDetection(dicomImage dicomImage, VolumeUnit volumeUnit) {
        this.dicomImage = dicomImage;
        this.volumeUnit = volumeUnit;
    }

    /**
     * This constructor initializes the complex object from a serialization measure.
     */
    public ComplexObjectVolumeDetection(VolumeDataModel measure, ImageSlice slice) {
        // Restores from a saved measure with no source image and no unit. The centre starts at the
        // origin until setVolumeCenter is called.
        dataModel = measure;
        currentImageSlice = slice;
        dicomImage = null;
        volumeCenter = new PixelPosition3D(0, 0, 0);

    }

    public void finalizePolyLineCreation() {
        // Copies the inherited click counter into nbOfClicks before the basic objects get their
        // action producer.
        nbOfClicks = nbClicks;
        setBasicObjectsActionsProducer();
    }

    @Override
    public void onComplete(ComplexObject co) {
        setBasicObjectsActionsProducer();
    }

    @Override
    public void addBasicObjects(ImagePoint meImagePoint) {
        addBasicObjects(meImagePoint, this);
    }

    private void addBasicObjects(ImagePoint meImagePoint, ComplexObject oo) {
        addBasicPoint(meImagePoint, oo);
    }

    /**
     * This method need to be called only before serializing the volume
     */
    public void prepareToSaveTheVolume() {
        // Objects flagged notRecorded are skipped entirely. Otherwise a VolumeDataModel is created
        // and initialised only when none exists yet, so an existing model is reused, and then the
        // measure is marked completed.
        if (!notRecorded) {
            if (dataModel == null) {
                dataModel = new VolumeDataModel(false);
                initiateMeasureDataModel(dataModel);
            }
            measureCompleted(true);
        }
    }

    @Override
    public void actionWhenMove(MouseEvent me) {
    }

    @Override
    protected void removeMoveGroups() {
    }

    @Override
    public List<Action> getActions() {
        List<Action> actions = super.getActions();
        actions.add(new ComplexObjectAction.ComplexObjectActionModifyPolyline(this));
        return actions;
    }

    @Override
    public ComplexObject newComplexObject() {
        // Shares the image and unit only; points, volume and centre are not carried over.
        return new ComplexObjectVolumeDetection(dicomImage, volumeUnit);
    }

    @Override
    public List<BasicObjectPoint> getPoints() {
        return getBasicPoints();
    }

    @Override
    public void onComplete() {
    }

    @Override
    public String getTypeOfDataStruct() {
        return "CLOSED_PLANAR";
    }

    @Override
    protected List<MoveGroup> getMoveGroups() {
        return new ArrayList<>();
    }

    @Override
    public MultiSliceObject getPolylinesMultiSliceObject() {
        return myMultiSliceObject;
    }

    @Override
    public BasicObjectPoint getVolumeDefaultArrowPosition() {
        // Uses the first border point, so the list must not be empty.
        return getBasicPoints().get(0);
    }

    @Override
    public double getVolumeMeasure() {
        return volumeMeasure;
    }

    public void setVolumeMeasure(double volumeMeasure) {
        this.volumeMeasure = volumeMeasure;
    }

    public void setVolumeCenter(PixelPosition3D volumeCenter) {
        this.volumeCenter = volumeCenter;
    }

    @Override
    protected void copyData(ObjectOverlay ol) {
        super.copyData(ol);
        if (ol instanceof ComplexObjectVolumeDetection) {
            ComplexObjectVolumeDetection vol = (ComplexObjectVolumeDetection) ol;
            // Each point's current image point is appended to the target, where addImagePoint
            // wraps it as a volume detection point.
            List<BasicObjectPoint> points = getPoints();
            for (BasicObjectPoint point : points) {
                vol.addImagePoint(point.getParams().getImagePoint());
            }
        }
    }

    public void addImagePoint(PixelPosition3D borderPoint) {
        BasicObjectPoint basicPoint = new BasicObjectPointVolumeDetection(borderPoint, this);
        getBasicPoints().add(basicPoint);
        // The point goes into the basic points list, which getPoints and paint read, and is also
        // registered through addBasicObject.
        addBasicObject(basicPoint, true);
    }

    @Override
    public void paint(Graphics g, lorratec.om.image.ImageSlice imageSlice, boolean isLabelsDisplayed) {
        List<BasicObjectPoint> basicPoints = getBasicPoints();
        // Project the 3D border points onto the slice being painted
        for (BasicObjectPoint basicObjectPoint : basicPoints) {
            if (basicObjectPoint instanceof BasicObjectPointVolumeDetection) {
                BasicObjectPointVolumeDetection p = (BasicObjectPointVolumeDetection) basicObjectPoint;
                basicObjectPoint.setImagePoint(imageSlice.computeImagePoint(p.getPixelPosition3D()));
            }
        }
        // Runs after the projection so that the inherited painting uses image points for this
        // slice.
        super.paint(g, imageSlice, isLabelsDisplayed);
    }

    @Override
    public MeasureDataModel getDataModel() {
        // Returns null when no data model exists or the application is not a prototype. Otherwise
        // the model is refreshed on each call.
        if (dataModel != null) {
            if (thisLorratecApplication.isPrototype()) {
                String caption = dataModel.getCaption(MeasureValueType.VOLUME);
                String description = dataModel.getDescription(MeasureValueType.VOLUME);
                // The volume is cast to float and limited to three decimals, with the unit label
                // fixed to mm³.
                dataModel.addValue(MathTools.limitDecimals((float) volumeMeasure, 3), caption, MeasureValueType.VOLUME, description, "mm³");

                // Only x and y of the centre are used, stored as point index 1.
                dataModel.setPoint(
                    buildContextualPoint(new ImagePoint(volumeCenter.getX(), volumeCenter.getY())), 1);
                dataModel.setDimension(3);
                measureisBeingUpdated = false;
                return dataModel;
            }
        }
        return null;
    }

    public void setVolumeUnit(VolumeUnit volumeUnit) {
        this.volumeUnit = volumeUnit;
    }

    @Override
    public boolean addMe(dicomImage di) {

        if (myMultiSliceObject != null) {
            // The object joins the multi-slice object before the label check, so it stays there
            // even when false is returned.
            myMultiSliceObject.addObject(this);
            if (di != null) {
                ImageLayerObjects il = (ImageLayerObjects) di.getImageLayers().getImageLayer(myMultiSliceObject.getStudyLayer());
                if (il != null) {
                    // Only the objects of the first layer object list in the study's layer are
                    // scanned, and each is cast to ComplexObject.
                    List<ObjectOverlay> objectOverlays = il.getImageLayerList().getLayerObjects().get(0).getObjects();
                    for (ObjectOverlay complexObject : objectOverlays) {
                        // Any object that already holds a label blocks the add and returns false
                        // without calling super.addMe.
                        if (find(((ComplexObject) complexObject).getBasicObjects(), BasicObjectLabel.class)) {
                            return false;
                        }
                    }
                }
            }
        }
        return super.addMe(di);
    }

    /**
     * Matches the exact class only, so subclasses do not count. Null entries are skipped, and an
     * empty list returns false.
     */
    public boolean find(List<BasicObject> basicObjects, Class clazz) {
        for (BasicObject basicObject : basicObjects) {
            if (basicObject != null && basicObject.getClass() == clazz) {
                return true;
            }
        }
        return false;
    }

}
