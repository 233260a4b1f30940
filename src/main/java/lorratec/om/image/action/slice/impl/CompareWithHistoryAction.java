package lorratec.om.image.action.slice.impl;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Date;

import javax.swing.KeyStroke;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.entity.tmr.tmr;
import lorratec.om.image.CompareWithHistory;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.mammo.factory.CompareWithHistoryFactory;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;
import lorratec.util.Language;

/**
 * Checks if there is an history for the current slice viewer and loads it if the history exists. The
 * action is disabled while a history comparison is activated.
 */
public class CompareWithHistoryAction extends ImageSliceViewerAction {

  /** The Constant LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  /**
   * Time of the last comparison request, used to ignore requests repeated within a second.
   */
  private Date lastActionTime;

  /**
   * Creates a new instance of <code>CompareWithHistoryAction</code>.
   *
   * @param iw the image window on which the action is set
   */
  public CompareWithHistoryAction(final ImageSliceViewer iw) {
    super(iw, "CompareWithHistory", Language.translate("Compare with history"),
        "compare_history.gif");
    setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, 0));
  }

  public void actionPerformed(final ActionEvent e) {
    this.compare(0, 0);
  }

  /**
   * Launches the comparison with history of the {@link ImageSliceViewer} of this action. The search
   * will begin from the level specified in parameter.
   *
   * @param level the level of the search in the hierarchy of the study origins
   * @param firstNonNullLevel the starting search level
   */
  public void compare(final int level, final int firstNonNullLevel) {
    // Requests within 1000 ms of the previous one are ignored, which also guards against double
    // key presses.
    if ((lastActionTime != null) &&
        ((new Date().getTime() - lastActionTime.getTime()) < 1000)) {
      LOGGER
          .info("CompareWithHistoryAction: already running for less than 1 sec ==> don't launch a second time");
      return;
    }
    // The finally block stamps the time even when the comparison fails or is not started.
    try {
      if ((getImageSliceViewer() != null) && (getImageSliceViewer().getDicomStudy() != null)
          && (getImageSliceViewer().getDicomStudy().getDmRef() != null)) {
        // Works on a copy of the study reference so the search does not alter the viewer's own
        // reference.
        final DocMM docmm = new DocMM();
        docmm.copyFrom(getImageSliceViewer().getDicomStudy().getDmRef());

        final CompareWithHistory compareWithHistory =
            CompareWithHistoryFactory.getInstance().getCompareWithHistory(getImageSliceViewer(),
                Collections.singletonList(docmm), false);

        // A null result from the factory means no comparison is made.
        if (compareWithHistory != null) {
          compareWithHistory.setCurrentSearchLevel(level);
          compareWithHistory.setStartingSearchLevel(firstNonNullLevel);
          compareWithHistory.start();
        }
      }
    } finally {
      lastActionTime = new Date();
    }
  }

  /**
   * Unavailable in the Lite or stand-alone editions and in mammography mode.
   */
  public boolean isValid() {
    return !(tmr.isTmrLite() || tmr.isStandAlone())
        && (getImageSliceViewer().getImageWindowParam().getMode() != ViewerMode.MAMMO);
  }

  /**
   * Disabled while a history comparison is already active.
   */
  @Override
  public boolean isActionEnabled() {
    return !HistoryComparisonManager.getInstance().isHistoryComparisonActivated();
  }

}
