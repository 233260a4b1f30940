/*
 * Menu group titled "SUV Type" that holds one SUVTypeAction each for MAX, AVERAGE and MAX_AVERAGE.
 * Each action is added to this group and also to a ToggleActionsGroup that links the three toggles
 * as a set.
 */
package lorratec.om.image.suv.actions;

import java.util.Arrays;
import java.util.List;

import lorratec.awt.actions.ActionGroup;
import lorratec.awt.actions.ToggleActionsGroup;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.suv.SUVComputingType;
import lorratec.om.image.suv.SUVParameters;
import lorratec.util.Language;

public class SUVTypeActionGroup extends ActionGroup {
    public static final String ID = "SuvTypeActionGroup";

    private final ImageSliceViewer isv;
    /**
     * Separate from the membership held by ActionGroup; it only links the three type toggles.
     */
    private final ToggleActionsGroup toggleActionsGroup = new ToggleActionsGroup();

    public SUVTypeActionGroup(ImageSliceViewer isv) {
        super(ID, null, Language.translate("SUV Type"), null, isv);

        this.isv = isv;
        List<SUVTypeAction> list = Arrays.asList(
                new SUVTypeAction(isv, SUVComputingType.MAX),
                new SUVTypeAction(isv, SUVComputingType.AVERAGE),
                new SUVTypeAction(isv, SUVComputingType.MAX_AVERAGE));

        for (SUVTypeAction suvTypeAction : list) {
            this.addAction(suvTypeAction);
            toggleActionsGroup.addAction(suvTypeAction);
        }
    }

    @Override
    public String getToolbarButtonName() {
        return Language.translate("SUV Type");
    }

    public boolean isValid() {
        return isv.isSUVValid() && SUVParameters.isSUVEnabled();
    }

    @Override
    public boolean isActionEnabled() {
        // Enabled only when the base condition holds and the best SUV study has an SUV computer,
        // mirroring the check each SUVTypeAction makes.
        return super.isActionEnabled() &&
                isv.isSUVEnabled() &&
                isv.getBestSUVDisplayedStudy() != null &&
                isv.getBestSUVDisplayedStudy().getDicomStudy().getSUVParam().getSUVComputer() != null;

    }
}
