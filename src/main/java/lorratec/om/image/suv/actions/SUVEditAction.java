/*
 * Opens the SUV parameter dialog for the viewer's best SUV-displayed study, then repaints the
 * viewer. isActionEnabled checks the chain of lookups that actionPerformed and the SUVFactorEditor
 * constructor use without null checks of their own.
 */
package lorratec.om.image.suv.actions;

import java.awt.event.ActionEvent;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.suv.SUVParameters;
import lorratec.util.Language;

/**
 * This action opens the editor of the SUV param
 */
public class SUVEditAction extends ImageSliceViewerAction {
    public static final String ID = "SUVEdit";

    public SUVEditAction(ImageSliceViewer iw) {
        super(iw, ID, Language.translate("Edit SUV parameters") + " ...");
    }

    public void actionPerformed(ActionEvent e) {
        SUVFactorEditor sufe = new SUVFactorEditor(getImageSliceViewer(), getImageSliceViewer().getBestSUVDisplayedStudy()
                                                                                               .getDicomStudy()
                                                  );
        // Called after construction because the constructor only lays out the fields. This copies
        // the study's current radius, and for BQML its weight and dose, into them.
        sufe.fillTheGUI();
        sufe.setVisible(true);

        getImageSliceViewer().repaint();
    }

    public boolean isActionEnabled() {
        if (getImageSliceViewer() == null || !getImageSliceViewer().isSUVEnabled()) {
            return false;
        }

        if (getImageSliceViewer().getBestSUVDisplayedStudy() == null || getImageSliceViewer().getBestSUVDisplayedStudy()
                                                                                             .getDicomStudy() == null) {
            return false;
        }

        dicomStudy ds = getImageSliceViewer().getBestSUVDisplayedStudy().getDicomStudy();

        // Both the SUV parameters and their computer must exist for the action to be enabled. The
        // editor reads the computer to decide which fields to show.
        return ds.getSUVParam() != null && ds.getSUVParam().getSUVComputer() != null;
    }

    public boolean isValid() {
        return getImageSliceViewer().isSUVValid() && SUVParameters.isSUVEnabled();
    }
}
