/*
 * Shows and hides a dose displayer window for the viewer. The window is created on first use,
 * positioned relative to the viewer, and deselects the button when it is closed. Before any
 * change, the gap between the study's slices is computed; above 20, an error dialog is shown and
 * nothing else changes. cleanMemory finishes and disposes the displayer.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import lorratec.awt.AbstractDialog;
import lorratec.generic.Capabilities;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.layer.RTDoseDisplayer;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class ManageDosesAction extends ImageSliceViewerToggleAction
{

	public static final String ID = "ManageDoses";

	private RTDoseDisplayer myDoseDisplayer;

	public ManageDosesAction(ImageSliceViewer iw)
	{
		super(iw, ID, Language.translate("Doses manager"), "rt-dose-manager_32.png");
	}

	@Override
	public boolean isValid()
	{
		return Capabilities.isRT();
	}

	@Override
	public boolean getValue()
	{
		return myDoseDisplayer != null && myDoseDisplayer.isVisible();
	}

	@Override
	public void setValue(boolean newValue)
	{
		// refuse when the slices of the study are too far apart
		float gap = DicomUtilities.computeGapBetweenSlices(getImageSliceViewer().getStudyLayers().getDicomStudy().getData().toArray(new dicomImage[0]),
						null, -1f, false);
		// For example, a gap of 25 shows the error and returns before the displayer is created or
		// its visibility changes.
		if (gap > 20.0f)
		{
			LorratecDialog.okDialog(Language.translate("M.P.R. Generation"), Language.translate("Gap between slices too high") + " (" + gap + ").",
							getImageSliceViewer(), LorratecDialog.ICON_ERROR);
			return;
		}
		if (myDoseDisplayer == null && newValue)
		{
			myDoseDisplayer = new RTDoseDisplayer(getImageSliceViewer());
			AbstractDialog.positionRelativeToOwner(myDoseDisplayer, getImageSliceViewer());
			myDoseDisplayer.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					getButtonModel().setSelected(false);
				}

			});
		}
		// Deselecting before any displayer exists does nothing here. Otherwise the window's
		// visibility follows the requested value.
		if (myDoseDisplayer != null)
		{
			myDoseDisplayer.setVisible(newValue);
		}
	}

	@Override
	public void cleanMemory()
	{
		super.cleanMemory();
		if (myDoseDisplayer != null)
		{
			myDoseDisplayer.finish();
			myDoseDisplayer.dispose();
			myDoseDisplayer = null;
		}
	}
}
