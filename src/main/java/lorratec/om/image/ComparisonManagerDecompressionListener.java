/*
 * Runs when decompression finishes for a list of documents. For each image slice viewer showing
 * them that has finished decompressing, it notifies the ComparisonManager. Viewers that the
 * ComparisonManager reports as fusion in progress are skipped; at trace level each viewer is
 * logged either way.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.List;

import org.slf4j.Logger;

import lorratec.awt.ViewerListDecompressionFinishedListener;
import lorratec.awt.ViewerManager;
import lorratec.om.Viewer;

public class ComparisonManagerDecompressionListener extends ViewerListDecompressionFinishedListener {

  private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);
  
  public ComparisonManagerDecompressionListener(List docIds) {
    super(docIds);
  }
  
  @Override
  public void perform() {
    List<Viewer> viewers = ViewerManager.getViewerListForDocs(getSourceObjects(), true);
    for (Viewer v : viewers) {
      if (v instanceof ImageSliceViewer) {
        ImageSliceViewer isv = (ImageSliceViewer) v;
        // A viewer still decompressing is not notified by this call.
        if (isv.isDecompressionFinished()) {
          boolean isFusionInProgressViewer = ComparisonManager.getInstance().isFusionInProgressViewer(isv);
          if (LOGGER.isTraceEnabled()) {
            String logMsg1 = "";
            String logMsg2 = "";
            if (isFusionInProgressViewer) {
              logMsg1 = " fusion (in progress)";
              logMsg2 = " Not";
            }
            LOGGER.trace("Listener identified decompression for{} Viewer #{}.{} Sending Decompression Finished Signal", logMsg1, isv.hashCode(), logMsg2);
          }
          
          // The log message shows the same fusion check with "Not" added before the signal text.
          if (!isFusionInProgressViewer) {
            ComparisonManager.getInstance().viewerDecompressionFinished(isv);
          }
        }
      }
    }
  }

}
