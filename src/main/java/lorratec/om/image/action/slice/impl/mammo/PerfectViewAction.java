/*
 * Toggle that starts or stops the perfect view of the viewer's study, and reports itself as on
 * whenever the study holds a perfect view object.
 */
package lorratec.om.image.action.slice.impl.mammo;

import lorratec.generic.Capabilities;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerToggleAction;
import lorratec.om.image.enums.ViewerMode;
import lorratec.util.Language;

public class PerfectViewAction extends ImageSliceViewerToggleAction {

	public PerfectViewAction(ImageSliceViewer iw) {
		super(iw, "PerfectView", Language.translate("Perfect View"));
	}

	@Override
	public boolean getValue() {
		// The state is read from the study rather than stored here, so the toggle reflects the
		// study's current perfect view.
		return (getImageSliceViewer().getDicomStudy().getPerfectView()!=null);
	}

	@Override
	public void setValue(boolean newValue) {
		if (newValue) {
			getImageSliceViewer().getDicomStudy().startPerfectView();
		}else {
			getImageSliceViewer().getDicomStudy().stopPerfectView();
		}
	}
	@Override
	public boolean isValid() {
		return Capabilities.isMammo();
	}

	@Override
	public boolean isActionEnabled() {
		// Offered on mammography installations, but enabled only while the viewer's window
		// parameters are in MAMMO mode.
		return getImageSliceViewer().getImageWindowParam().getMode() == ViewerMode.MAMMO;
	}
}
