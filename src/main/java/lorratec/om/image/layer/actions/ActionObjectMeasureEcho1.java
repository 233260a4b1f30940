package lorratec.om.image.layer.actions;

import java.awt.event.MouseEvent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.USRegionCalibrationModule;
import lorratec.om.image.USSupportedRegion;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.BasicObjectLabelActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectEcho1;
import lorratec.util.Language;

/**
 * Registers the Doppler velocity tool, a one-point measure limited to CW and PW spectral Doppler
 * ultrasound regions. activate and deactivate only remember the viewer. The measure object is
 * created lazily on mouse move, and only over the viewer's last clicked slice. The M-mode and
 * slope tools extend this class and inherit that behavior.
 */
public class ActionObjectMeasureEcho1 extends ActionObjectMeasureEcho {
    public ActionObjectMeasureEcho1() {
        this("EchoMeasure1");
    }

    public ActionObjectMeasureEcho1(String actionName) {
        // Passes oneDraw as true to the echo base class.
        super(actionName, true);
        setName(Language.translate("Doppler - Velocity"));
        setIconName("velocity_32.png");
        setToolName("dop-velocity");
        setInstructions(Language.translate("Click on one point") + ".  " + Language.translate("Right mouse click to stop"));
    }

    @Override
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        return new ComplexObjectEcho1();
    }

    @Override
    public boolean isSelectable(BasicObjectActor boa) {
        return super.isSelectable(boa) || boa instanceof BasicObjectLabelActor;
    }

    @Override
    public USSupportedRegion[] getSupportedRegions() {
        // Both regions use the same physical units, seconds and centimetres per second, and differ
        // only in data type. The first argument is null, so spatial format is not part of the
        // match. A new array is built on each call.
        USSupportedRegion sr1 = new USSupportedRegion(null, USRegionCalibrationModule.RegionDataType.CW_SPECTRAL_DOPPLER, USRegionCalibrationModule.PhysicalUnitDirection.SEC, USRegionCalibrationModule.PhysicalUnitDirection.CM_PER_SEC);
        USSupportedRegion sr2 = new USSupportedRegion(null, USRegionCalibrationModule.RegionDataType.PW_SPECTRAL_DOPPLER, USRegionCalibrationModule.PhysicalUnitDirection.SEC, USRegionCalibrationModule.PhysicalUnitDirection.CM_PER_SEC);
        return new USSupportedRegion[]{sr1, sr2};
    }

    @Override
    public void activate(ImageSliceViewer imageSliceViewer) {
        // Neither activate nor deactivate calls the superclass. Each only records the viewer that
        // stop and move rely on.
        lastImageSliceViewer = imageSliceViewer;
    }

    @Override
    public void deactivate(ImageSliceViewer imageSliceViewer) {
        lastImageSliceViewer = imageSliceViewer;
    }

    @Override
    public void move(ImageSlice is, MouseEvent me) {
        // Requiring the event source to be the last clicked slice keeps mouse moves over other
        // slices or viewers from starting a measure. For example, hovering a second slice before
        // clicking it creates nothing.
        if (myObject == null && lastImageSliceViewer != null && lastImageSliceViewer.getLastClickedImageSlice() == me.getSource()) {
            createObject(is);
        }
        super.move(is, me);
    }
}
