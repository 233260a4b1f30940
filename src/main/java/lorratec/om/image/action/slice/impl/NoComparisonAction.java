/*
 * Radio-style toggle that stops comparison on the viewer when selected. It reads as selected when
 * the viewer's comparison mode is COMPARISON_NO or when getSelectedTAD() is not 3.
 */
package lorratec.om.image.action.slice.impl;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class NoComparisonAction extends ImageSliceViewerToggleAction {
  
  public NoComparisonAction(ImageSliceViewer iw) {
    super(iw, "NoComparison", Language.translate("No comparison mode"), "stopCompare.gif");
  }
  
  @Override
  public boolean getValue() {
    return getImageSliceViewer().getComparisonMode() == ImageSliceViewer.COMPARISON_NO
        || getImageSliceViewer().getSelectedTAD() != 3;
  }
  
  @Override
  public void setValue(boolean newValue) {
    // Only selection acts; deselecting leaves the comparison as it is.
    if (newValue) {
      getImageSliceViewer().stopComparison(true);
    }
  }
  
  @Override
  protected boolean isRadio() {
    return true;
  }
  
}
