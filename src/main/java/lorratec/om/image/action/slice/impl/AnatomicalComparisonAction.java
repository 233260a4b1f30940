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
 * Starts the anatomical comparison of the viewer with the other viewers.
 */
public class AnatomicalComparisonAction extends ImageSliceViewerToggleAction {

  /**
   * The ID of the action.
   */
  public static final String ACTION_ID = "StartAnatomyComparison";

  /** The Constant LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(
      LoggerCategory.TM_REGISTRATION);

  /**
   * Creates a new instance of <code>AnatomicalComparisonAction</code>.
   *
   * @param iw the image slice viewer
   */
  public AnatomicalComparisonAction(final ImageSliceViewer iw) {
    super(iw, ACTION_ID, Language.translate("Anatomical comparison"),
        "anatomic_comparison.gif");
  }

  @Override
  public String getToolbarButtonName() {
    return Language.translate("Anat. Comp.");
  }

  /**
   * Enabled only for a volumic study; a viewer with no study disables it.
   */
  @Override
  public boolean isActionEnabled() {
    final dicomStudy study = getImageSliceViewer().getDicomStudy();
    return (study != null) && study.isVolumicStudy();
  }

  /**
   * Radio behavior: this comparison mode excludes the other comparison toggles.
   */
  @Override
  protected boolean isRadio() {
    return true;
  }

  @Override
  public boolean getValue() {
    return isViewerCurrentlyInAnatComparison(getImageSliceViewer());
  }

  /**
   * Returns <code>true</code> if the given <code>viewer</code> is currently in anatomical comparison
   * mode.
   *
   * @param viewer The viewer
   * @return a boolean indicating if the given viewer is currently in anatomical comparison mode
   */
  public static boolean isViewerCurrentlyInAnatComparison(final ImageSliceViewer viewer) {
    return ((viewer.getComparisonMode() == ImageSliceViewer.COMPARISON_ANATOMY)
        && (viewer.getSelectedTAD() == 3));
  }

  @Override
  public void setValue(final boolean newValue) {
    // Only turning the mode on does anything; setting false or setting true when already active is
    // ignored.
    if (newValue && !getValue()) {
      final ImageSliceViewerComparisonStarter imageSliceViewerComparisonStarter =
          new ImageSliceViewerComparisonStarter(ViewerManager.getViewerList());
      imageSliceViewerComparisonStarter.setUseAnatomyComparison(true);
      // This viewer starts the comparison among all viewers known to ViewerManager.
      imageSliceViewerComparisonStarter.setiAmTheOriginator(true);
      final ImageSliceViewer originViewer = getImageSliceViewer();
      imageSliceViewerComparisonStarter.setOriginalViewer(originViewer);
      // The id stays empty unless trace logging is on, so the timestamp string is built only when
      // it will be logged.
      String initializeID = "";
      if (LOGGER.isTraceEnabled()) {
        initializeID =
            "AnatomicalComparisonAction request from Viewer #" + originViewer.hashCode() + " @"
                + DebugTools.getTimeStamp(System.currentTimeMillis());
        LOGGER.trace("Trigger ImageSliceViewerComparisonStarter.compare from {}", initializeID);
      }
      imageSliceViewerComparisonStarter.compare(false, initializeID);
      // If the comparison did not take effect, toggles are re-evaluated so the button does not
      // stay shown as selected.
      if (!getValue()) {
        getImageSliceViewer().getActions().reevaluateToggleActions();
      }
    }
  }

}
