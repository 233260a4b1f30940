/*
 * Wraps a single KeyObjectNotesViewer as a WindowSpy. Construction creates and shows the viewer.
 * refresh re-runs its compression-finished step and reports the viewer to the registered callback,
 * and closeAll disposes it. The remaining WindowSpy hooks do nothing or return fixed values.
 */
package lorratec.om.structuredReport.gui;

import java.util.HashSet;
import java.util.List;

import lorratec.db.ElObjects;
import lorratec.entity.tmr.DMManager;
import lorratec.om.Viewer;
import lorratec.om.image.ElObjectsCompressor;
import lorratec.om.image.WindowSpy;
import lorratec.util.VectorUtilities;

public class KeyObjectNotesWindowSpy implements WindowSpy {
    private KeyObjectNotesViewer viewer;
    /**
     * Set only through setDocumentLoadedCallback; while it is null, refresh notifies nobody.
     */
    private DMManager.DocumentLoadedCallback documentLoadedCallback;

    public KeyObjectNotesWindowSpy(ElObjects objects) {
        viewer = new KeyObjectNotesViewer(objects);
        // set the {@link ImageInstanceLoader} if possible
        if (objects.getCompressor() instanceof ElObjectsCompressor) {
            viewer.setImageInstanceLoader(((ElObjectsCompressor)
                    objects.getCompressor()).getImageInstanceLoader());
        }
        viewer.setVisible(true);
        // This block runs only if the field is already set during construction. A callback given
        // later through setDocumentLoadedCallback is told about this viewer after each refresh.
        if (documentLoadedCallback != null) {
            HashSet<Viewer> viewers = new HashSet<>();
            viewers.add(viewer);
            documentLoadedCallback.onViewerOpened(viewers);
            documentLoadedCallback.onDocumentLoaded(viewers);
        }
    }

    @Override
    public void increaseNumberOfDicomStudySpies() {
    }

    @Override
    public void finish() {
    }

    @Override
    public void closeAll() {
        viewer.dispose();
    }

    @Override
    public List<KeyObjectNotesViewer> getViewers() {
        // Always a list holding just the one viewer created in the constructor.
        return VectorUtilities.newVector(viewer);
    }

    @Override
    public boolean isOutOfMemory() {
        return false;
    }

    @Override
    public void setDocumentLoadedCallback(DMManager.DocumentLoadedCallback documentLoadedCallback) {
        this.documentLoadedCallback = documentLoadedCallback;
    }

    @Override
    public boolean refresh(WindowSpy.RefreshInfo refreshInfo) {
        // Every refresh re-runs the viewer's load, so referenced images are downloaded and opened
        // again. The callback then hears onViewerOpened before onDocumentLoaded, with the same
        // one-element set.
        viewer.onCompressionFinished();
        if (documentLoadedCallback != null) {
            HashSet<Viewer> viewers = new HashSet<>();
            viewers.add(viewer);
            documentLoadedCallback.onViewerOpened(viewers);
            documentLoadedCallback.onDocumentLoaded(viewers);
        }
        return true;
    }
}
