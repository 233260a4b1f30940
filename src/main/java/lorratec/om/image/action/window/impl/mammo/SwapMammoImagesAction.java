/*
 * Swaps the images inside a mammo viewer through the MammoImageSwapper singleton, bound to Ctrl+X.
 * actionPerformed stops at once unless the hanging protocol composition reports whole views.
 * Otherwise it picks a target viewer: the image window behind the keyboard focus owner, or else
 * the first visible viewer at the left edge of screen 1. If no target is found, or the swap on the
 * target reports failure, the swap is tried again on this action's own image window. The action is
 * enabled only while the sequence service is active and the study is not waiting for its first
 * resolution.
 */
package lorratec.om.image.action.window.impl.mammo;

import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.KeyStroke;

import lorratec.awt.ScreenUtilities;
import lorratec.awt.Viewer2DComparator;
import lorratec.awt.ViewerManager;
import lorratec.generic.Capabilities;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.HangingProtocolComposition;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.ImageWindowSlice;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.om.image.mammo.helper.MammoImageSwapper;
import lorratec.om.image.mammo.partialView.PartialView;
import lorratec.util.Language;

public class SwapMammoImagesAction extends ImageWindowAction
{

	/**
	 * Builds the action.
	 */
	public SwapMammoImagesAction(ImageWindow iw)
	{
		super(iw, "SwapMammoImages", Language.translate("Switch between images in the same mammo viewer"), "hanging-protocol_32.png");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK));
	}

	public void actionPerformed(ActionEvent evenement)
	{
		boolean swapPerformed = false;
		Viewer viewerToSwap = null;
		// For partial view types the method returns before any lookup, so no swap happens.
		if(PartialView.PartType.WHOLE != HangingProtocolComposition.getInstance().getTypeOfView())
			return;
		// The focus owner counts only when it is a container whose first child is an
		// ImageWindowSlice with a non-null image window; that window then takes precedence over
		// screen position.
		if(KeyboardFocusManager.getCurrentKeyboardFocusManager() != null && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof Container &&((Container)KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()).getComponents().length > 0 && 
			(((Container)KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()).getComponent(0) instanceof ImageWindowSlice) && 
			((ImageWindowSlice)((Container)KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()).getComponent(0)).getImageWindow() != null) 
		{
			viewerToSwap = ((ImageWindowSlice)((Container)KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()).getComponent(0)).getImageWindow();
		}
		if(viewerToSwap == null)
		{
			List<Viewer> viewers = ViewerManager.getViewerList().stream().filter((viewer) -> viewer != null && viewer.isVisible()).collect(Collectors.toList());
			for(Viewer viewer : viewers)
			{
				// first visible viewer at the left edge of screen 1
				if(viewer.getX() == 0 && (ScreenUtilities.findTheScreen(viewer) == 1))
				{
					viewerToSwap = viewer;
					break;
				}
			}
		}
		// swap receives the study currently displayed by the chosen viewer, which is cast to
		// ImageSliceViewer, and its boolean result decides whether the fallback runs.
		if(viewerToSwap != null)
			swapPerformed = MammoImageSwapper.getInstance().swap(((ImageSliceViewer)viewerToSwap).getCurrentDisplayedStudy());
		// The fallback also runs when no viewer was found, so a swap on this window's study is
		// attempted whenever no earlier swap succeeded; its result is ignored.
		if (!swapPerformed)
			MammoImageSwapper.getInstance().swap(getImageWindow().getCurrentDisplayedStudy());
	}

	@Override
	public boolean isValid() {
		return Capabilities.isMammo();
	}
	
	@Override
	public boolean isActionEnabled() {
		
		// This check comes before the resolution check, so an inactive sequence service disables
		// the action whatever the study's state.
		if(!HangingProtocolSequenceService.getInstance().isActive())
			return false;
		return !Viewer2DComparator.isWaitingForFirstResolution(getImageWindow().getDicomStudy());
	}
}
