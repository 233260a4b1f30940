/*
 * Volume detection manager for an MPR window. It overrides the three action factories so the
 * drawing and cut actions are wrapped in MprMouseActionOnOriginalOrientationOnly and the
 * whole-slice cut uses the MPR subclass, confining volume edits to slices in the original image
 * orientation.
 */
package telvetro.om.image.mpr.volumeDetection;

import lorratec.om.image.ActionManager;
import lorratec.om.image.action.slice.impl.ImageSliceViewerAction;
import lorratec.om.image.volume.VolumeDetectionManager;
import lorratec.om.image.volume.action.VolumeDetectionCutAction;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.actions.MprVolumeDetectionAction;

public class MprVolumeDetectionManager extends VolumeDetectionManager {

	public MprVolumeDetectionManager(MprImageWindow mprImageWindow) {
		super(mprImageWindow);
	}

	/**
	 * Each call builds a new wrapper around a new action instance.
	 */
	protected ActionManager createVolumeDetectionAction()
	{
		return new MprMouseActionOnOriginalOrientationOnly(new MprVolumeDetectionAction());
	}

	protected ActionManager createVolumeDetectionCutAction()
	{
		return new MprMouseActionOnOriginalOrientationOnly(new VolumeDetectionCutAction());
	}

	protected ImageSliceViewerAction createVolumeDetectionCutWholeSliceAction()
	{
		return new MprVolumeDetectionCutWholeSliceAction(this, this.getImageSliceViewer());
	}
}
