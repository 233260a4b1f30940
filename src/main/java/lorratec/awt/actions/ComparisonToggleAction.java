package lorratec.awt.actions;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

/**
 * The comparison button of the info bar of a viewer: on while the viewer compares, switching it on
 * starts a free comparison with the other viewers, switching it off stops it.
 */
public class ComparisonToggleAction extends ToggleAction
{
	/** The id under which the viewer looks the action up. */
	public static final String ID = "ComparisonInfobar";

	private final ImageSliceViewer viewer;

	/**
	 * @param viewer the viewer whose comparison the action shows and changes
	 */
	public ComparisonToggleAction(ImageSliceViewer viewer)
	{
		super(ID, Language.translate("Comparison"), "document-compare_32.png");
		this.viewer = viewer;
	}

	@Override
	public boolean getValue()
	{
		// On in any comparison mode, not only a free comparison.
		return viewer.getComparisonMode() != ImageSliceViewer.COMPARISON_NO;
	}

	@Override
	public void setValue(boolean newValue)
	{
		if (newValue)
		{
			// Switching on always starts a free comparison, whatever mode was last used.
			viewer.freeComparison(true);
		}
		else
		{
			viewer.stopComparison(true);
		}
	}
}
