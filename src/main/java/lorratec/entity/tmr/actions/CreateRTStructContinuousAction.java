/*
 * Free-hand variant of RTStruct ROI creation. Once the base-class dialog is confirmed, it puts a
 * continuous RT drawing tool on the left mouse button. ID is the action identifier passed up to
 * the base class.
 */
package lorratec.entity.tmr.actions;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.MouseToolsManager;
import lorratec.om.image.layer.actions.ActionObjectDrawContinuousRT;
import lorratec.util.Language;

public class CreateRTStructContinuousAction extends CreateRTStructAction {
    public static final String ID = "CreateRTStructContinuousAction";

    public CreateRTStructContinuousAction(final ImageSliceViewer iw) {
        super(iw, ID, Language.translate("Continuous"), "rt-draw-free_32.png");
    }

    @Override
    public void setLeftTool() {
        getImageSliceViewer().getMouseToolsManager().setTool(new ActionObjectDrawContinuousRT(),
                MouseToolsManager.ToolSides.LEFT, true);
    }

}
