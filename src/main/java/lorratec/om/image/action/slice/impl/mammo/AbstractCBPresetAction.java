/*
 * Shared behaviour for the mammography contrast-and-brightness preset actions. When triggered, it
 * asks the viewer's study for the presets found in its images. If there are none, it warns that
 * the contrast will not change; otherwise it tells the viewer to apply another preset using the
 * order value each subclass supplies through getOrder.
 */
package lorratec.om.image.action.slice.impl.mammo;

import java.awt.event.ActionEvent;
import java.util.List;

import lorratec.generic.Capabilities;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.Info;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.om.image.dicomStudy;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

abstract class AbstractCBPresetAction extends ImageSliceViewerAction {

    AbstractCBPresetAction(ImageSliceViewer iw, String name, String label, String iconName) {
        super(iw, name, label, iconName);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        dicomStudy study = getImageSliceViewer().getDicomStudy();
        // With no study loaded in the viewer, the action does nothing and shows no dialog.
        if (study != null) {
            List<Info> presetsInImage = study.findCBPresetsInImages();
            // A null list and an empty list are handled alike, so the warning dialog is shown and
            // the viewer is left untouched.
            if(presetsInImage == null || presetsInImage.isEmpty()) {
                LorratecDialog.okDialog(
                        Language.translate("Only one contrast preset available"),
                        Language.translate("There is only one contrast preset present inside the DICOM header.") + "\n"
                                + Language.translate("The contrast will not change."),
                        getImageSliceViewer(),
                        LorratecDialog.ICON_WARNING
                );
            } else {
                getImageSliceViewer().applyOtherCBPreset(getOrder());
            }
        }
    }

    /** The order passed to applyOtherCBPreset */
    public abstract int getOrder();

    @Override
    public boolean isValid() {
        // Offered only when the mammography capability is on.
        return Capabilities.isMammo();
    }
}
