/*
 * Provides the ellipse tool. getNewComplexObject gives the inherited draw-or-measure flow a new
 * ComplexObjectEllipse for each drawing, built from clicks on the center and the axis extremities.
 * The tool is accepted only for viewers that are an ImageWindow.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectEllipse;
import lorratec.util.Language;

/**
 * Draw an ellipse
 * 
 * 
 */
public class ActionObjectDrawEllipse extends ActionObjectDrawOrMeasure {
    public ActionObjectDrawEllipse() {
        this("ToolsEllipse");
    }

    public ActionObjectDrawEllipse(String actionName) {
        super(actionName, false);

        setName(Language.translate("Ellipse"));
        setIconName("draw-ellipse_32.png");
        setInstructions(Language.translate(
                "Click to mark the center, and the extremities of the vertical and horizontal axis") +
            "," + Language.translate("Right mouse click to stop"));
    }

    @Override
    public ComplexObject getNewComplexObject(ImageSlice imageSlice) {
        return new ComplexObjectEllipse();
    }

    /**
     * Validity combines the inherited enabled state for this viewer with the viewer type, so any
     * other kind of ImageSliceViewer is rejected.
     */
    @Override
    public boolean isActionValid(ImageSliceViewer viewer) {
        return super.isActionEnabled(viewer) && viewer instanceof ImageWindow;
    }
}
