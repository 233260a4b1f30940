/*
 * Toggles on-line SUV display by reading and writing a flag in the image window parameters of the
 * current displayed study. The viewer's SUV state decides whether the toggle is offered and
 * enabled, and it never appears on the toolbar.
 */
package lorratec.om.image.action.window.impl;

import lorratec.om.image.ImageWindow;
import lorratec.om.image.suv.SUVParameters;
import lorratec.util.Language;

public class DisplayOnlineSUVAction
extends ImageWindowToggleAction
{
	public DisplayOnlineSUVAction(ImageWindow iw)
	{
		super(iw, "OnlineSUV", Language.translate("On-line SUV"));
	}


	@Override
	public boolean getValue() 
	{
		// The flag belongs to the current displayed study, so switching studies changes the value
		// shown.
		return getImageWindow().getCurrentDisplayedStudy().getImageWindowParam().isOnlineSUV();
	}


	@Override
	public void setValue(boolean newValue)
	{
		getImageWindow().getCurrentDisplayedStudy().getImageWindowParam().setOnlineSUV(newValue);
	}

	@Override
	public boolean isToolbarable() 
	{
		return false;
	}


	@Override
	public boolean isActionEnabled()
	{
		return getImageSliceViewer().isSUVEnabled();
	}


	@Override
	public boolean isValid()
	{
		// Both the viewer's SUV check and the global SUVParameters switch must pass.
		return getImageSliceViewer().isSUVValid() && SUVParameters.isSUVEnabled();
	}
}
