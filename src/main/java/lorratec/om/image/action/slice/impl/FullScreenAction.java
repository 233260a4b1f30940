/*
 * Toggles full-screen display for a slice viewer and for every viewer it propagates to. The
 * current state is read back from the viewer's window parameters rather than stored in the action.
 * Shift+F11 is the default shortcut. The action is offered only when tmr.isTmrHE() holds and the
 * viewer is not a VideoImageWindow.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.enums.DecorateOption;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;
import lorratec.util.Language;

import telvetro.video2.gui.VideoImageWindow;

public class FullScreenAction extends ImageSliceViewerToggleAction
{

	public FullScreenAction(ImageSliceViewer iw)
	{
		super(iw, "FullScreen", Language.translate("View full screen"), "maximize_32.png");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, InputEvent.SHIFT_MASK));
	}

	@Override
	public boolean getValue()
	{
		// Checking both the viewer and its parameters lets the toggle report off once cleanMemory
		// has cleared the viewer.
		if (getImageSliceViewer() != null && getImageSliceViewer().getImageWindowParam() != null)
		{
			ImageWindowParam imageWindowParam = getImageSliceViewer().getImageWindowParam();
			// full screen mode don't display decoration, else it's not full screen anymore
			return imageWindowParam.getDecorateOption() != DecorateOption.YES && imageWindowParam.isMaximalSpaceUsed();
		}
		return false;
	}

	@Override
	public void setValue(boolean newValue)
	{
		if (getImageSliceViewer() != null)
		{
			// Don't proceed if history comparison is activated
			if (!HistoryComparisonManager.getInstance().isHistoryComparisonActivated())
			{
				// The propagation list is read before this viewer switches. Each viewer in it then
				// receives the same flag.
				List<ImageSliceViewer> linkedViewers = getImageSliceViewer().getViewersForPropagation();
				getImageSliceViewer().toFullScreen(newValue);
				for (ImageSliceViewer viewer : linkedViewers)
				{
					viewer.toFullScreen(newValue);
				}
			}
		}
	}

	@Override
	public boolean isValid()
	{
		return tmr.isTmrHE() && !(getImageSliceViewer() instanceof VideoImageWindow);
	}
}
