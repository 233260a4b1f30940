package lorratec.om.image.action.slice.impl;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class FreeComparisonAction extends ImageSliceViewerToggleAction
{

	public FreeComparisonAction(ImageSliceViewer iw)
	{
		super(iw, "FreeComparison", Language.translate("Free Comparison mode"), "freeCompare.gif");
	}

	@Override
	public boolean getValue()
	{
		// Selected only when the viewer reports comparison mode 1 together with selected TAD 3;
		// either value alone leaves the toggle off.
		return getImageSliceViewer().getComparisonMode() == ImageSliceViewer.COMPARISON_FREE && getImageSliceViewer().getSelectedTAD() == ImageSliceViewer.TAD_LINKED_VIEWERS;
	}

	@Override
	public void setValue(boolean newValue)
	{
		// Switching off is ignored; being a radio action, it is left by selecting another mode.
		if (newValue && !getValue())
		{
			getImageSliceViewer().freeComparison(true);
			// value should be set now, but in case the actions are sync within the
			// viewer, re-evaluate the actions
			if (!getValue())
			{
				getImageSliceViewer().getActions().reevaluateToggleActions();
			}
		}
	}

	@Override
	protected boolean isRadio()
	{
		return true;
	}
}
