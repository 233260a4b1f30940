package lorratec.om.image.action.window.impl;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerToggleAction;
import lorratec.util.Language;

/**
 * Link all the zooms of all the displayed levels in the current window
 * 
 * @see ImageSliceViewer#setSharedZoom(boolean)
 */
public class ShowSharedZoom extends ImageSliceViewerToggleAction {

	public ShowSharedZoom(ImageSliceViewer iw) {
		super(iw, "ShowSharedZoom", Language.translate("Link zoom"));
	}

	/**
	 * Checked while zoom is linked across all levels of this viewer; menu-only toggle.
	 */
	@Override
	public boolean getValue() {
		return getImageSliceViewer().isSharedZoom();
	}

	@Override
	public void setValue(boolean newValue) {
		getImageSliceViewer().setSharedZoom(newValue);
	}

	@Override
	public boolean isToolbarable() {
		return false;
	}
}
