/*
 * Variant of the specific hanging protocol action that first applies the preset through its
 * superclass, then forces an inverted color lookup on the first image slice of every visible
 * viewer. It is offered with the mammo capability and is disabled while this window's study is
 * waiting for its first resolution.
 */
package lorratec.om.image.action.window.impl.mammo;

import java.awt.event.ActionEvent;

import lorratec.awt.Viewer2DComparator;
import lorratec.awt.ViewerManager;
import lorratec.generic.Capabilities;
import lorratec.om.Viewer;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;

public class SpecificHPInvertClutAction extends SpecificHPAction
{

	/**
	 * Builds the action.
	 */
	public SpecificHPInvertClutAction(ImageWindow iw, String preset, int index)
	{
		super(iw, preset, index);
	}

	/**
	 * Inversion runs after the protocol is applied, so it acts on the images each viewer shows at
	 * that point.
	 */
	public void actionPerformed(ActionEvent arg0)
	{
		//Appel de SpecificHPAction (superclasse)
		super.actionPerformed(arg0);
		
		//Inverse la clut de la première image de chaque viewer visible
		invertClut();
	}

	private void invertClut()
	{
		// Each visible viewer is cast to ImageSliceViewer. colorInverted is set to true rather
		// than toggled, so repeating the action leaves the images inverted.
		for (Viewer viewer : ViewerManager.getViewerList())
		{
			if (viewer != null && viewer.isVisible()) {	
				// Le slice
				ImageSlice slice = ((ImageSliceViewer)viewer).getImageSlices().get(0);
				// The null checks on the slice, its displayed image and that image's parameters
				// skip viewers that have nothing displayed yet.
				if (slice != null && slice.getCurrentDisplayedImage()!=null && slice.getCurrentDisplayedImage().getParameters()!=null)
					slice.getCurrentDisplayedImage().getParameters().setColorInverted(true);
			}
		}
	}

	@Override
	public boolean isValid()
	{
		return Capabilities.isMammo();
	}
	
	@Override
	public boolean isActionEnabled()
	{
		return !Viewer2DComparator.isWaitingForFirstResolution(getImageWindow().getDicomStudy());
	}
}
