/*
 * Registers the Doppler slope tool. It takes two points on a CW or PW spectral Doppler region with
 * seconds and centimetres-per-second units, and otherwise behaves like the Doppler velocity tool
 * it extends.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ActionManagerWithUSRegion;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.USRegionCalibrationModule;
import lorratec.om.image.USSupportedRegion;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectEcho2b;
import lorratec.util.Language;

public class ActionObjectMeasureEcho2b extends ActionObjectMeasureEcho1 implements ActionManagerWithUSRegion {
    public ActionObjectMeasureEcho2b() {
        this("EchoMeasure2b");
    }

    public ActionObjectMeasureEcho2b(String actionName) {
        // As in the M-mode tool, the velocity settings from the parent constructor are replaced by
        // the slope name, icon, tool name and two-point instructions.
        super(actionName);
        setName(Language.translate("Doppler - Slope"));
        setIconName("dop-slope_32.png");
        setToolName("dop-slope");
        setInstructions(Language.translate("Click on two points") + ".  " + Language.translate("Right mouse click to stop"));
    }

    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        return new ComplexObjectEcho2b();
    }

    public USSupportedRegion[] getSupportedRegions() {
        // The criteria match the velocity tool's, but the array lists the PW region before the CW
        // one. The variable names are swapped so that sr1 holds PW.
        USSupportedRegion sr2 = new USSupportedRegion(null, USRegionCalibrationModule.RegionDataType.CW_SPECTRAL_DOPPLER, USRegionCalibrationModule.PhysicalUnitDirection.SEC, USRegionCalibrationModule.PhysicalUnitDirection.CM_PER_SEC);
        USSupportedRegion sr1 = new USSupportedRegion(null, USRegionCalibrationModule.RegionDataType.PW_SPECTRAL_DOPPLER, USRegionCalibrationModule.PhysicalUnitDirection.SEC, USRegionCalibrationModule.PhysicalUnitDirection.CM_PER_SEC);
        return new USSupportedRegion[]{sr1, sr2};
    }
}
