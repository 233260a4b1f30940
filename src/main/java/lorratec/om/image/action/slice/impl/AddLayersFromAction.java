package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;

import lorratec.generic.Capabilities;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

/**
 * Adds layers to the study of the viewer from a directory.
 */
public class AddLayersFromAction extends ImageSliceViewerAction {

  /**
   * Creates a new instance of <code>AddLayersFromAction</code>.
   * @param iw
   */
  public AddLayersFromAction(final ImageSliceViewer iw) {
    super(iw, "AddLayersFrom", Language.translate("Add layers from"));
  }

  /**
   * Layers are read from a directory into the study shown by this viewer.
   */
  public void actionPerformed(final ActionEvent e) {
    this.getImageSliceViewer().getDicomStudy().getStudyLayers().addLayersFromDir(getImageSliceViewer());
  }

  /**
   * Offered only with the RT capability.
   */
  public boolean isValid() {
    return Capabilities.isRT();
  }
}
