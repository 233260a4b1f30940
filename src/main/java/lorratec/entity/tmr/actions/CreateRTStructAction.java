/*
 * Base action for drawing a new RTStruct region of interest in the image slice viewer. It shows a
 * property dialog asking for a name, an interpreted type and a colour. On OK it builds a
 * multi-slice object on the current layer, numbers it and adds it to the viewer, then lets the
 * subclass put its drawing tool on the left mouse button. On cancel the previous mouse tools are
 * restored.
 */
package lorratec.entity.tmr.actions;

import java.awt.Color;
import java.awt.event.ActionEvent;

import lorratec.awt.property.DisplayableProperty;
import lorratec.awt.property.PropertyFieldColorButton;
import lorratec.awt.property.PropertyFieldCombo;
import lorratec.awt.property.PropertyFieldText;
import lorratec.awt.property.PropertyListDialog;
import lorratec.generic.Capabilities;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.om.image.layer.MultiSliceObject;
import lorratec.om.image.layer.ROIInterpretedType;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.util.Language;

public abstract class CreateRTStructAction extends ImageSliceViewerAction {
    /**
     * Static, so one counter is shared by every subclass and instance. It starts at 1 and advances
     * only after a confirmed creation, so two creations number their ROIs 1 then 2.
     */
    private static Integer roiNumber = 1;

    public CreateRTStructAction(final ImageSliceViewer imageWindow, final String id, final String name,
            final String iconFile) {
        super(imageWindow, id, name, iconFile);
    }

    @Override
    public void actionPerformed(final ActionEvent arg0) {
        // The order of this array matters, because indices 0, 1 and 2 are read back below as name,
        // interpreted type and colour.
        final DisplayableProperty[] displayProperties = {
                new DisplayableProperty(Language.translate("Name"), new PropertyFieldText("")),
                new DisplayableProperty(Language.translate("ROI Interpreted Type"), new PropertyFieldCombo(
                        ROIInterpretedType.values())),
                new DisplayableProperty(Language.translate("Color"), new PropertyFieldColorButton()) };
        final PropertyListDialog listWindow = new PropertyListDialog(getImageSliceViewer(),
                Language.translate("RTStruct creation"), displayProperties);
        listWindow.setVisible(true);
        if (listWindow.isOkResult()) {
            final MultiSliceObject msobj = new MultiSliceObject((StudyLayerObjects) getImageSliceViewer()
                    .getCurrentLayer(), displayProperties[0].getValue(), true);
            msobj.setNumber(roiNumber);
            msobj.setInterpretedType(displayProperties[1].getValue());
            msobj.setColor((Color) displayProperties[2].getPropertyField().getValue());
            getImageSliceViewer().addRtStructMultiSlice(msobj);
            roiNumber++;
            setLeftTool();
        } else {
            // No drawing tool was installed, so the tools active before the dialog come back.
            getImageSliceViewer().getMouseToolsManager().recoverLastTools();
        }
    }

    @Override
    public boolean isActionEnabled() {
        return Capabilities.isRT();
    }

    /**
     * Called only after the dialog is confirmed, to install the tool the user traces the new ROI
     * with.
     */
    protected abstract void setLeftTool();

}
