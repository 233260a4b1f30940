package lorratec.measure.tmr;

import java.util.Set;

import lorratec.entity.tmr.DMManager;
import lorratec.om.Viewer;
import lorratec.om.image.ImageSliceViewer;

/**
 * <b>Class description</b>: Load the measure management on image slice viewers when their documents are loaded
 */
public class LoadMeasureCallback implements DMManager.DocumentLoadedCallback {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewerOpened(final Set<Viewer> concernedViewers) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDocumentLoaded(final Set<Viewer> concernedViewers) {
        // Viewers of any other type in the set are skipped silently; an empty set does nothing.
        for (Viewer viewer : concernedViewers) {
            // We handle only ImageSliceViewer
            if (viewer instanceof ImageSliceViewer) {
                // The true flag is passed for every matching viewer, so each document load
                // requests measure management again.
                MeasureManager.getInstance().loadMeasureManagementOnViewer(true, (ImageSliceViewer) viewer);
            }
        }

    }

}
