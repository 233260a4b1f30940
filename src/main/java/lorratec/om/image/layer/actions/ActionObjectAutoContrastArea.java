/*
 * Provides the auto-contrast area tool. The inherited draw-or-measure flow asks
 * getNewComplexObject for each new object, so this class only supplies a rectangle auto-contrast
 * object, its translated name, its icon and the two-click instructions.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectRectangleAutoContrast;
import lorratec.util.Language;

public class ActionObjectAutoContrastArea extends ActionObjectDrawOrMeasure {
    public ActionObjectAutoContrastArea() {
        super("AutoContrastArea", false);

        displayName = Language.translate("Auto contrast on area");

        super.setIconName("contrast-auto-area_32.png");

        instructions        = Language.translate(
        "Click to position the top left corner and a second time for the bottom right");

        // Appends the stop hint to the text assigned just above, so these two assignments must
        // stay in this order.
        instructions += ".  " + Language.translate("Right mouse click to stop");
    }

    @Override
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        return new ComplexObjectRectangleAutoContrast();
    }
}
