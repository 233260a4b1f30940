/*
 * Starts reporting for the current em of the viewer. A single-element list holding a new dm,
 * filled by copyFrom from getDmRef(), is passed with code 3 to the reference browser's
 * report-status update, together with this viewer. Whether the action appears and whether it is
 * enabled are decided by static checks in ImageSliceViewerActions. The concerned viewer is
 * highlighted when it runs.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.om.dm;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.util.Language;

public class StartReport extends ImageSliceViewerAction {

    public StartReport(ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer, "StartReport", Language.translate("Start Report"), "logoReportBusy.gif");
    }

    public void actionPerformed(ActionEvent actionEvent) {

        List<DocMM> dms = new ArrayList<DocMM>();
        // A new object is built and filled, so the list holds its own instance rather than the
        // em's reference itself.
        dm dm = new dm();
        dm.copyFrom(getImageSliceViewer().getCurrentEm().getDmRef());
        dms.add(dm);
        ViewerManager.getReferenceBrowser().doDocumentUpdateReportStatus(3,
                dms, getImageSliceViewer(), null, false);

    }

    public boolean isValid() {
        return ImageSliceViewerActions.isReportAllowed();
    }

    /**
     * Unlike isValid, the enabled check passes this action to ImageSliceViewerActions.
     */
    public boolean isActionEnabled() {
        return (ImageSliceViewerActions.isReportEnabled(this));
    }

    public boolean shouldHighlightConcernedViewer() {
        return true;
    }

}
