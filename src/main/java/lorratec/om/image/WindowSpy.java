/*
 * Contract for an object that watches viewer windows: it refreshes them from a RefreshInfo (next
 * key, added-result count, load callback, per-viewer hook) and exposes its viewers, out-of-memory
 * state and shutdown.
 */
package lorratec.om.image;

import java.util.List;

import lorratec.entity.tmr.DMManager;
import lorratec.om.Viewer;

public interface WindowSpy {
	interface RefreshInfo {
		int getNextToRefresh();
		int getNbResAdded();
		DMManager.DocumentLoadedCallback getDocumentLoadedCallback();
		void refreshViewer (Viewer viewer, int key);
	}

	boolean refresh (WindowSpy.RefreshInfo refreshInfo);
	void increaseNumberOfDicomStudySpies ();
	void finish();
	void closeAll();
	List<? extends Viewer> getViewers ();
	boolean isOutOfMemory ();
	void setDocumentLoadedCallback (DMManager.DocumentLoadedCallback callback);
}
