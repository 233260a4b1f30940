/*
 * Listener base that waits for decompression-finished events on the given documents. A study
 * counts as ready once its decompression has finished, and notifyLastResolutionAvailable
 * broadcasts that event for a study.
 */
package lorratec.awt;

import java.util.List;

import lorratec.om.image.EventGroupManager;
import lorratec.om.image.dicomStudy;

public abstract class ViewerListDecompressionFinishedListener extends ViewerListEventListener {
    public ViewerListDecompressionFinishedListener(List<String> docIds) {
        super(EventGroupManager.EVENT_DECOMPRESSION_FINISHED, docIds);
    }

    public boolean isStudyReady(dicomStudy ds) {
        return ds.isDecompressionFinished();
    }

    public static void notifyLastResolutionAvailable( dicomStudy ds ) {
        ViewerListEventListener.notifyStudy( ds, EventGroupManager.EVENT_DECOMPRESSION_FINISHED );
    }
}
