package lorratec.om.image.volume.toolbar.slider;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.om.image.volume.VolumeDetectionManager;

/**
 * Schieberegler für die Einstellung der unteren Threshold-Grenze.
 * Erbt von JSlider
 */
public class MinimumThresholdSlider extends JSlider
{
	private VolumeDetectionManager volumeDetectionManager;

	/**
	 * Konstruktor
	 * @param volumeDetectionManager VolumeDetectionManager
	 */
	public MinimumThresholdSlider(VolumeDetectionManager volumeDetectionManager)
	{
		// The slider shows the negated threshold: positions -25 to 150 map to thresholds 0.25 to
		// -1.5, so position 50 gives -0.5.
		super(-25, 150);
		this.volumeDetectionManager = volumeDetectionManager;
		if (volumeDetectionManager.getCurrentVolumeDetection() == null)
			setMinimumValue(0d);
		else
			setMinimumValue(volumeDetectionManager.getCurrentVolumeDetection().getLineSegmentMinThreshold());
		setToolTipText(String.valueOf(getValue()));
		addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				
				double lineSegmentMinThreshold = -((double) getValue() / 100);
				
				// Only the released position is applied, so a drag triggers one computation.
				if (!getValueIsAdjusting())
				{
					setToolTipText(String.valueOf(getValue()));
					// Comparing with the stored threshold avoids recomputing when it is unchanged. The
					// constructor sets the initial position before this listener is added.
					if (MinimumThresholdSlider.this.volumeDetectionManager.getCurrentVolumeDetection() != null && MinimumThresholdSlider.this.volumeDetectionManager.getCurrentVolumeDetection().getLineSegmentMinThreshold() != lineSegmentMinThreshold)
					{
						MinimumThresholdSlider.this.volumeDetectionManager.getCurrentVolumeDetection().setLineSegmentMinThreshold(lineSegmentMinThreshold);
						MinimumThresholdSlider.this.volumeDetectionManager.getCurrentVolumeDetection().startCompute();
					}
				}
			}
		});
	}

	/**
	 * Setzt den übergebenen Wert <code>lineSegmentMinThreshold</code> negiert und prozentual in die Schiebereglerposition um.
	 * @param lineSegmentMinThreshold untere Threshold-Grenze
	 */
	private void setMinimumValue(double lineSegmentMinThreshold)
	{
		// The negation is the inverse of the listener's mapping: threshold -0.5 becomes position
		// 50.
		setValue(-(int) Math.round(lineSegmentMinThreshold * 100));
	}
}
