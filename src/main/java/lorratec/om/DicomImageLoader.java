/*
 * Callback for image loading: slice and frame progress in percent, slice refresh, owning frame.
 */
package lorratec.om;

import java.awt.Frame;

public interface DicomImageLoader {
	public void slicePercentageChanged(int percent);
	public void framePercentageChanged(int percent);
	public void refreshSlice(int sliceNr);
	public Frame getFrame();
}
