/*
 * Toggle action that starts a bed-position comparison across the viewers listed by ViewerManager,
 * with this viewer as originator. Its state is read back from the viewer: it counts as on when the
 * comparison mode is COMPARISON_BED_POSITION and the selected TAD is 3. As a radio toggle, it acts
 * only when switched on. It is enabled only for a volumic study.
 */
package lorratec.om.image.action.slice.impl;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageSliceViewerComparisonStarter;
import lorratec.om.image.dicomStudy;
import lorratec.util.DebugTools;
import lorratec.util.Language;

/**
 * Starts the bed position comparison of the viewer with the other viewers.
 */
public class BedPositionComparisonAction extends ImageSliceViewerToggleAction {

  /** The Constant LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(
      LoggerCategory.TM_REGISTRATION);

  /**
   * Creates a new instance of <code>BedPositionComparisonAction</code>.
   *
   * @param iw the image slice viewer
   */
  public BedPositionComparisonAction(final ImageSliceViewer iw) {
    super(iw, "BedPositionComparison", Language.translate("BED position comparison mode"),
        "bedPosition.gif");
  }

  @Override
  public boolean getValue() {
    return ((getImageSliceViewer().getComparisonMode() == ImageSliceViewer.COMPARISON_BED_POSITION) &&
        (getImageSliceViewer().getSelectedTAD() == 3));
  }

  @Override
  public void setValue(final boolean newValue) {
    // Turning the toggle off, or turning it on while it is already on, does nothing.
    if (newValue && !getValue()) {
      final ImageSliceViewerComparisonStarter imageSliceViewerComparisonStarter =
          new ImageSliceViewerComparisonStarter(ViewerManager.getViewerList());
      // false selects bed-position comparison instead of anatomy comparison in the starter.
      imageSliceViewerComparisonStarter.setUseAnatomyComparison(false);
      imageSliceViewerComparisonStarter.setiAmTheOriginator(true);
      final ImageSliceViewer originViewer = getImageSliceViewer();
      // Built only when trace logging is on, so the hash code and timestamp are not computed
      // otherwise.
      String initializeID = "";
      if (LOGGER.isTraceEnabled()) {
        initializeID =
            "BedPositionComparisonAction request from Viewer #" + originViewer.hashCode() + " @"
                + DebugTools.getTimeStamp(System.currentTimeMillis());
        LOGGER.trace("Trigger ImageSliceViewerComparisonStarter.compare from {}", initializeID);
      }
      imageSliceViewerComparisonStarter.compare(false, initializeID);
      // If the comparison did not put the viewer into bed-position mode, the toggle states are
      // re-evaluated so they pick up the unchanged state.
      if (!getValue()) {
        getImageSliceViewer().getActions().reevaluateToggleActions();
      }
    }

  }

  @Override
  protected boolean isRadio() {
    return true;
  }

  @Override
  public boolean isActionEnabled() {
    final dicomStudy study = getImageSliceViewer().getDicomStudy();
    return (study != null) && study.isVolumicStudy();
  }

}
