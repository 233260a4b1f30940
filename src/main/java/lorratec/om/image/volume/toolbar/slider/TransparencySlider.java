/*
 * Slider from 0 to 100 that sets the manager's display transparency as a fraction and repaints the
 * viewer on each change. The listener is added before the initial value is set, so the
 * constructor's setValue runs it whenever the stored transparency moves the slider from its
 * starting position.
 */
package lorratec.om.image.volume.toolbar.slider;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.volume.VolumeDetectionManager;

/**
 * Schieberegler für die Einstellung der Transparenz der Übermalungen in den jeweiligen Ansichten.
 * Erbt von JSlider
 */
public class TransparencySlider extends JSlider
{
	private VolumeDetectionManager volumeDetectionManager;
	private ImageSliceViewer imageSliceViewer;

	/**
	 * Konstruktor
	 * @param volumeDetectionManager VolumeDetectionManager
	 * @param imageSliceViewer ImageSliceViewer
	 */
	public TransparencySlider(VolumeDetectionManager volumeDetectionManager, ImageSliceViewer imageSliceViewer)
	{
		super(0, 100);
		this.volumeDetectionManager = volumeDetectionManager;
		this.imageSliceViewer = imageSliceViewer;
		addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				// Position 40 gives transparency 0.4f. The adjusting flag tells the manager
				// whether a drag is still in progress.
				float transparency = getValue() / 100f;
				TransparencySlider.this.volumeDetectionManager.setDisplayTransparency(transparency, getValueIsAdjusting());
				TransparencySlider.this.imageSliceViewer.repaint();
				
				TransparencySlider.this.setToolTipText(String.valueOf(TransparencySlider.this.getValue()));
			}
		});
		
		// Truncates rather than rounds: a stored 0.257 gives position 25.
		setValue((int) (volumeDetectionManager.getDisplayTransparency() * 100f));
	}
}
