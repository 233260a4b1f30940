/*
 * Opens the calibration editor of the image window. It is hidden for fusion windows and disabled
 * when the window has a US region calibration module.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.measure.tmr.MeasureManager;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class EditCalibrationAction
extends ImageWindowAction
{
	public EditCalibrationAction(ImageWindow iw)
	{
		super(iw, "EditCalibration", Language.translate("Edit Calibration param") + " ...");
	}

	@Override
	public void	actionPerformed(ActionEvent event)
	{
		getImageWindow().doToolsEditCalibrationMeasure();
	}

	@Override
	public boolean isValid()
	{
		return !MeasureManager.getInstance().isFusion(getImageWindow());
	}

	@Override
	public boolean isActionEnabled() 
	{
		// A missing window disables the action instead of failing.
		return getImageWindow() != null && !getImageWindow().hasUsRegionCalibrationModule();
	}
}
