package telvetro.om.image.mpr.actors;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.workspaces.generic.MprSliceOrientationKeeper;

/**
 * Slice selector that makes its slice the master of the orientation keeper of the main slice: the
 * main slice takes the axes, zoom and offset of the selected slice and keeps following its axes.
 */
public class NavigationPanelSliceSelectorWithOrientation extends NavigationPanelSliceSelector {

	private final MprSliceOrientationKeeper orientationKeeper;

	public NavigationPanelSliceSelectorWithOrientation(MprImageWindowSlice sliceToUpdate, boolean isLeftLocated,
			MprSliceOrientationKeeper orientationKeeper) {
		super(sliceToUpdate, isLeftLocated);
		this.orientationKeeper = orientationKeeper;
	}

	@Override
	public MouseAdapter createMouseAdapter() {
		final MouseAdapter selectAdapter = super.createMouseAdapter();
		return new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				// Without a keeper the selector only copies the axes once.
				if (orientationKeeper == null || !isCurrent || e.isPopupTrigger()) {
					selectAdapter.mousePressed(e);
					return;
				}
				// The master is set before the zoom is applied, so the zoom uses the axes just
				// taken over.
				orientationKeeper.setMasterSlice(imageSlice);
				windowSlice.setZoomFactor();
				// Consuming the event stops other listeners from acting on the same press.
				e.consume();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Only release and click are forwarded to the plain adapter; other mouse events
				// are not.
				selectAdapter.mouseReleased(e);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				selectAdapter.mouseClicked(e);
			}
		};
	}
}
