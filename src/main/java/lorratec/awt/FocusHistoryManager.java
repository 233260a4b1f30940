/*
 * Keeps viewers ordered by recency of window activation, most recent last. The singleton
 * subscribes to ViewerManager; each added viewer gets a window listener that moves it to the end
 * on activation.
 */
package lorratec.awt;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import lorratec.om.Viewer;
import lorratec.om.image.ImageSliceViewer;

public class FocusHistoryManager implements ViewerManager.ViewerListener {
	private static FocusHistoryManager instance = null;

	private List<Viewer> orderedFocusedViewers = new ArrayList<Viewer>();

	private WindowAdapter windowListener = new WindowAdapter() {

		public void windowActivated(WindowEvent e) {
			// The source is cast to Viewer, so this listener must only be attached to viewers.
			FocusHistoryManager.this.setLastFocusedViewer((Viewer) e.getSource());
		}

	};

	private FocusHistoryManager() {
		ViewerManager.addViewerListener(this);
	}

	public static FocusHistoryManager getInstance() {
		if (instance == null) {
			instance = new FocusHistoryManager();
		}
		return instance;
	}

	public synchronized Viewer getLastFocusedViewer() {
		if (orderedFocusedViewers.isEmpty()) {
			return null;
		} else {
			return orderedFocusedViewers.get(orderedFocusedViewers.size() - 1);
		}
	}

	public synchronized ImageSliceViewer getLastFocusedImageSliceViewer() {
		if (orderedFocusedViewers.isEmpty()) {
			return null;
		}
		// Scans from most recent to oldest and returns the first image slice viewer.
		for (int i = orderedFocusedViewers.size() - 1; i >= 0; i--) {
			if (orderedFocusedViewers.get(i) instanceof ImageSliceViewer) {
				return (ImageSliceViewer) orderedFocusedViewers.get(i);
			}
		}
		return null;
	}

	private synchronized void setLastFocusedViewer(Viewer lastFocusedViewer) {
		// Removing first keeps each viewer in the list once, moved to the end.
		orderedFocusedViewers.remove(lastFocusedViewer);
		orderedFocusedViewers.add(lastFocusedViewer);
	}

	public void addViewer(Viewer v) {
		// A new viewer counts as most recently focused before it is ever activated.
		setLastFocusedViewer(v);
		v.addWindowListener(windowListener);
	}

	public void removeViewer(Viewer v) {
		orderedFocusedViewers.remove(v);
		v.removeWindowListener(windowListener);
	}
}
