/*
 * Action bound by default to Ctrl+Backspace that tries to save the report for the viewer's network
 * documents. When the save succeeds, it closes the viewers and previewers for those documents.
 * That work runs on a separate thread named UpdateReportStatus. If measures are unsaved, a
 * three-option prompt comes first. The action is offered only when reports are allowed, and
 * disabled when joined documents lack a unique study identifier.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.DocMMHelper;
import lorratec.entity.tmr.ReportHandler;
import lorratec.measure.tmr.MeasureManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.ImageSliceViewerActions;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class ReportAndExit extends ImageSliceViewerAction {

  public ReportAndExit(ImageSliceViewer iw) {
    super(iw, "ExitAndReport", Language.translate("Report & Exit"), "report_exit.gif");
    setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.CTRL_MASK));
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    recordAction(null);
    // Fetched before the thread is built and used by both the save call and the close call.
    final List<DocMM> docMms = getImageSliceViewer().getConcernedNetworkDocuments();
    // The thread is only built here and started in the branches below. Choosing the third option
    // leaves it unstarted, so nothing is saved or closed.
    final Thread thread =
        new Thread(
            new Runnable() {

              @Override
              public void run() {
                // Closing runs only when the browser reports the save succeeded; a false result
                // leaves every viewer open.
                if (ViewerManager.getReferenceBrowser()
                    .doDocumentTrySaveReportComment(docMms, getImageSliceViewer())) {
                  ReportHandler.closeViewersAndPreviewersAfterReportDone(docMms);
                }
              }
            },
            "UpdateReportStatus");
    // check if modifications must be saved before closing
    if (MeasureManager.getInstance().checkModifications(getImageSliceViewer())) {
      int ret =
          LorratecDialog.dialog(
              Language.translate("Unsaved measures"),
              Language.translate(
                  "Some measures have not been saved. Do you want to close the viewer anyway ?"),
              Language.translate("Save and close"),
              Language.translate("Close without saving"),
              Language.translate("Cancel"),
              getImageSliceViewer(),
              LorratecDialog.ICON_WARNING);
      // 0 saves the measures and then starts the worker. 1 starts it without saving. 2 shows the
      // measure window instead of closing. Any other value does nothing.
      switch (ret) {
        case 0:
          MeasureManager.getInstance().saveAndClose();
          thread.start();
          break;

        case 1:
          thread.start();
          break;

        case 2:
          MeasureManager.getInstance().showWindow(getImageSliceViewer());
          break;

        default:
          break;
      }
    } else {
      thread.start();
    }
  }

  @Override
  public boolean isValid() {
    return ImageSliceViewerActions.isReportAllowed();
  }

  @Override
  public boolean isActionEnabled() {
    // Disable action if searched joined document don't have the study_uid (to be able to
    // save report)
    List<DocMM> joinedDocs = getImageSliceViewer().getDicomStudy().getJoinedDocuments();
    // A null list skips this check. A non-null list without a unique study identifier disables the
    // action before the report rules are consulted.
    if (joinedDocs != null) {
      if (DocMMHelper.getUniqueStudyIdentifier(joinedDocs) == null) {
        return false;
      }
    }

    return ImageSliceViewerActions.isReportEnabled(this);
  }

  @Override
  public boolean shouldHighlightConcernedViewer() {
    return true;
  }
}
