package lorratec.om.image.volume.toolbar.slider;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.om.image.volume.VolumeDetectionManager;

/**
 * Schieberegler für die Einstellung der oberen Threshold-Grenze.
 * Erbt von JSlider
 */
public class MaximumThresholdSlider extends JSlider
{
	private VolumeDetectionManager volumeDetectionManager;
	
	/**
	 * Konstruktor
	 * @param volumeDetectionManager VolumeDetectionManager
	 */
	public MaximumThresholdSlider(VolumeDetectionManager volumeDetectionManager)
	{
		// The slider range 75 to 400 maps to a threshold from 0.75 to 4.0, with the value divided
		// by 100.
		super(75, 400);
		this.volumeDetectionManager = volumeDetectionManager;
		// Without a current detection the value 0 lies below the minimum of 75, so JSlider clamps
		// the position to 75.
		if (volumeDetectionManager.getCurrentVolumeDetection() == null)
			setMaximumValue(0d);
		else
			setMaximumValue(this.volumeDetectionManager.getCurrentVolumeDetection().getLineSegmentMaxThreshold());
		setToolTipText(String.valueOf(getValue()));
		addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				double lineSegmentMaxThreshold = (double) getValue() / 100;
				
				// Only the final position is applied, so a drag starts a single computation
				// instead of one per intermediate value.
				if (!getValueIsAdjusting())
				{
					setToolTipText(String.valueOf(getValue()));
					// Recomputation is skipped when the threshold is unchanged. The constructor sets
					// the initial position before this listener is added, so it changes nothing.
					if (MaximumThresholdSlider.this.volumeDetectionManager.getCurrentVolumeDetection() != null && lineSegmentMaxThreshold != MaximumThresholdSlider.this.volumeDetectionManager.getCurrentVolumeDetection().getLineSegmentMaxThreshold())
					{
						MaximumThresholdSlider.this.volumeDetectionManager.getCurrentVolumeDetection().setLineSegmentMaxThreshold(lineSegmentMaxThreshold);
						MaximumThresholdSlider.this.volumeDetectionManager.getCurrentVolumeDetection().startCompute();
					}
				}
			}
		});
		
	}

	/**
	 * Setzt den übergebenen Wert <code>lineSegmentMaxThreshold</code> prozentual in die Schiebereglerposition um.
	 * @param lineSegmentMaxThreshold obere Threshold-Grenze
	 */
	private void setMaximumValue(double lineSegmentMaxThreshold)
	{
		// Rounds to the nearest position; for example, 1.15 becomes position 115.
		setValue((int) Math.round(lineSegmentMaxThreshold * 100));
	}
}
