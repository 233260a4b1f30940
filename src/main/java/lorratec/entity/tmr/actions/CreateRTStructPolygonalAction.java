/*
 * Polygonal variant of RTStruct ROI creation. Once the base-class dialog is confirmed, setLeftTool
 * puts a polygonal RT measuring tool on the left mouse button, passing true as the third argument
 * just as the continuous variant does.
 */
package lorratec.entity.tmr.actions;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.layer.actions.ActionObjectMeasurePolygonalRT;
import lorratec.util.Language;

/**
 * Cette classe permet la creation manuelle d'un ROI de type RTStruct polygonal.
 */
public class CreateRTStructPolygonalAction extends CreateRTStructAction {
    public static final String ID = "CreateRTStructPolygonalAction";

    public CreateRTStructPolygonalAction(final ImageSliceViewer iw) {
        super(iw, ID, Language.translate("Polygonal"), "rt-draw-polygonal_32.png");
    }

    @Override
    public void setLeftTool() {
        getImageSliceViewer().getMouseToolsManager().setTool(new ActionObjectMeasurePolygonalRT(),
                MouseToolsManager.ToolSides.LEFT, true);
    }
}
