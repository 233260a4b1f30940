/*
 * Records an undoable clear of the current volume detection. The constructor copies that
 * detection's start and cut data into lists of its own. redo clears the detection that the manager
 * holds at call time. undo adds the saved start and cut data back to the current detection and
 * restarts computation. Both methods look up the current detection on every call rather than
 * keeping the one passed in, so they act on whichever detection is current then.
 */
package lorratec.om.image.volume.toolbar.history;

import java.util.ArrayList;
import java.util.List;

import lorratec.om.image.volume.VolumeDetection;
import lorratec.om.image.volume.VolumeDetectionCutData;
import lorratec.om.image.volume.VolumeDetectionManager;
import lorratec.om.image.volume.toolbar.data.VolumeDetectionStartData;

/**
 * History-Element für das Leeren der aktuellen Volumenerkennung.
 * Merkt sich die Start- und Schnittdaten, damit sie bei undo() wiederhergestellt werden können.
 * Implementiert {@link VolumeDetectionHistoryItem}
 */
public class VolumeDetectionClearHistoryItem implements VolumeDetectionHistoryItem
{
	private final VolumeDetectionManager volumeDetectionManager;
	private final List<VolumeDetectionCutData> cutDataList;
	private final List<VolumeDetectionStartData<Integer>> startDataList;

	public VolumeDetectionClearHistoryItem(VolumeDetection<Integer> volumeDetection, VolumeDetectionManager volumeDetectionManager)
	{
		this.volumeDetectionManager = volumeDetectionManager;
		// Copying into new lists means later changes to the detection's own lists do not alter the
		// saved data. The elements themselves are shared, not copied.
		this.cutDataList = new ArrayList<>(volumeDetection.getCutDataList());
		this.startDataList = new ArrayList<>(volumeDetection.getStartDataList());
	}
	
	@Override
	public void redo()
	{
		VolumeDetection<Integer> volumeDetection = volumeDetectionManager.getCurrentVolumeDetection();
		
		// Redo does nothing when no detection is current.
		if(volumeDetection != null)
			volumeDetection.clear();
	}

	@Override
	public void undo()
	{
		VolumeDetection<Integer> volumeDetection = volumeDetectionManager.getCurrentVolumeDetection();
		
		if(volumeDetection != null)
		{
			// Start data are added back before cut data.
			for(VolumeDetectionStartData<Integer> startData : startDataList)
				volumeDetection.addStartData(startData);
			
			for(VolumeDetectionCutData cutData : cutDataList)
				volumeDetection.addCutData(cutData);
			
			// A single compute call follows all the additions, so the result is built from the
			// fully restored data.
			volumeDetection.startCompute();
		}
	}
}
