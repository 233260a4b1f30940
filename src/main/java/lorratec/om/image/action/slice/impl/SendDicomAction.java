/*
 * Action that records itself and then starts a DICOM send from the viewer.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

import telvetro.video2.gui.VideoImageWindow;

public class SendDicomAction extends ImageSliceViewerAction {
  
  public SendDicomAction(ImageSliceViewer iw) {
    super(iw, "DicomSend", Language.translate("DICOM Send") + " ...", "dicom-send_32.png");
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    recordAction(null);
    getImageSliceViewer().dicomSend();
  }
  
  @Override
  public boolean isValid() {
    // Offered only when tmr.isTmrHE() is true, the dicomPermission property is true (false when
    // unset), and the viewer is not a VideoImageWindow.
    return tmr.isTmrHE()
        && thisLorratecApplication.getBooleanProperty("dicomPermission", false)
        && !(getImageSliceViewer() instanceof VideoImageWindow);
  }
  
  @Override
  public boolean isActionEnabled() {
    // Enabled only after decompression finishes and while exactly one study is displayed; zero or
    // two displayed studies disable it.
    return getImageSliceViewer().isDecompressionFinished()
        && getImageSliceViewer().getDisplayedStudies().size() == 1;
  }
}
