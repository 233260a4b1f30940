/*
 * Opens the filtering kernel chooser of the preset manager for this viewer. The action is offered
 * when tmr.isTmrHE() holds and filtering is enabled on the viewer. It is enabled only when the
 * first image slice's rendering interface supports sharpening, and it is kept off the toolbar.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.FilteringKernelManager;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

/**
 * Lets the user choose the filtering kernel of the viewer.
 */
public class ChooseFilteringKernelAction extends ImageSliceViewerAction {

  /**
   * Creates a new instance of <code>ChooseFilteringKernelAction</code>.
   *
   * @param iw the image slice viewer
   */
  public ChooseFilteringKernelAction(final ImageSliceViewer iw) {
    super(iw, "Filtering", Language.translate("Filtering"), "filtering_preset.png");

  }

  /**
   * {@inheritDoc}
   */
  public void actionPerformed(final ActionEvent e) {
    FilteringKernelManager.getPresetManager().chooseFilter(getImageSliceViewer());
  }

  @Override
  public boolean isValid() {
    return tmr.isTmrHE() && (getImageSliceViewer().isFilteringEnabled());
  }

  @Override
  public boolean isActionEnabled() {

    // Any runtime failure counts as "not supported" and disables the action, for example an empty
    // slice list making get(0) throw.
    try {
      final ImageSlice imageSlice =
          getImageSliceViewer().getImageSlices().get(0);
      return imageSlice.getRenderingInterface().isSharpeningSupported();
    } catch (final RuntimeException e) {
      return false;
    }
  }

  @Override
  public boolean isToolbarable() {
    return false;
  }

}
