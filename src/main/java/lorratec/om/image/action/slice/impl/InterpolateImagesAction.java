/*
 * Toggle bound directly to the viewer's interpolate-images parameter: getValue reads it and
 * setValue writes it, with no other state. The action is offered only when tmr.isTmrHE() holds.
 */
package lorratec.om.image.action.slice.impl;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class InterpolateImagesAction extends ImageSliceViewerToggleAction
{

	public InterpolateImagesAction(ImageSliceViewer iw)
	{
		super(iw, "InterpolateImages", Language.translate("Interpolate images"));
	}

	@Override
	public boolean getValue()
	{
		return getImageSliceViewer().getImageWindowParam().isInterpolateImages();
	}

	@Override
	public void setValue(boolean newValue)
	{
		getImageSliceViewer().getImageWindowParam().setInterpolateImages(newValue);
	}

	@Override
	public boolean isValid()
	{
		return tmr.isTmrHE();
	}

}
