/*
 * Registers the M-mode distance tool. It reuses the Doppler velocity tool's viewer tracking and
 * lazy creation, but creates a ComplexObjectEcho2a and accepts only M-mode regions.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ActionManagerWithUSRegion;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.USRegionCalibrationModule;
import lorratec.om.image.USSupportedRegion;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectEcho2a;
import lorratec.util.Language;

public class ActionObjectMeasureEcho2a extends ActionObjectMeasureEcho1 implements ActionManagerWithUSRegion {
    public ActionObjectMeasureEcho2a() {
        this("EchoMeasure2a");
    }

    public ActionObjectMeasureEcho2a(String actionName) {
        // The parent constructor sets the velocity name, icon, tool name and instructions first,
        // and the calls below overwrite all four.
        super(actionName);
        setName(Language.translate("M-Mode - Distance"));
        setIconName("m-mode_32.png");
        setToolName("m-mode-dist");
        setInstructions(Language.translate("Click on two points") + ".  " + Language.translate("Right mouse click to stop"));
    }

    @Override
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        return new ComplexObjectEcho2a();
    }

    @Override
    public USSupportedRegion[] getSupportedRegions() {
        // Only the spatial format is given and the other three criteria are null, so any M-mode
        // region matches whatever its data type or units.
        USSupportedRegion sr = new USSupportedRegion(USRegionCalibrationModule.RegionSpatialFormat.M_MODE, null, null, null);
        return new USSupportedRegion[]{sr};
    }
}
