package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

/**
 * Applies the auto-contrast on the whole series.
 */
public class AutoContrastWholeSeriesAction extends ImageSliceViewerAction {

  /**
   * Creates a new instance of <code>AutoContrastWholeSeriesAction</code>.
   * @param iw
   */
  public AutoContrastWholeSeriesAction(final ImageSliceViewer iw) {
    super(iw, "AutoContrastWholeSeries", Language.translate("Auto-Contrast on the whole series"), "contrast-auto_32.png");
  }

  /**
   * Passing true applies auto-contrast to every image of the series.
   */
  public void actionPerformed(final ActionEvent e) {
    getImageSliceViewer().doImgProcAutoContrast(null, true);
  }

  /**
   * Not offered in the TMR Lite edition.
   */
  public boolean isValid() {
    return !tmr.isTmrLite();
  }
}
