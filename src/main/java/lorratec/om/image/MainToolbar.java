/*
 * Toolbar for an image window, built on that window's actions, that registers itself as its own
 * change listener and can refresh the icon of the window's matrix action group.
 */
package lorratec.om.image;

import lorratec.om.image.action.window.ImageWindowActions;
import lorratec.om.image.action.window.group.MatrixActionGroup;
import lorratec.om.image.toolbar.SwitchToSingleToolbarAction;

public class MainToolbar extends ImageSliceViewerToolbar
{
	private ImageWindow imageWindow;

	public MainToolbar(ImageWindow mImageWindow)
	{
		super(mImageWindow.getActions(),mImageWindow);
		imageWindow = mImageWindow;
		addChangeListener(this);
		updateActions();
		popupActionList.addAction(new SwitchToSingleToolbarAction());
	}

	protected void updateTheViewForParametersForMatrix()
	{
		MatrixActionGroup matrixActionGroup = ((ImageWindowActions)imageWindow.getActions()).getMatrixActionGroup();
		// Windows without a matrix group skip the refresh.
		if (matrixActionGroup != null)
		{
			matrixActionGroup.updateIcon();
		}
	}
}
