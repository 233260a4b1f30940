/*
 * Base decompression listener tied to one DicomOriginated object. It stores whatever state
 * setState receives and returns it from getState for every key word. It accepts cursor, info-line
 * and progress updates without acting on them. On refresh it can derive one new series instance
 * UID from the series UID of the refreshed instance, but only while none has been derived yet and
 * only when the dicomGenerateSeriesIUID property is on.
 */
package lorratec.om.image;

import lorratec.generic.IDecompressionListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.DicomUtilities;

public abstract class AbstractDecompressionListener implements IDecompressionListener {

	protected DicomOriginated ds;

	/**
	 * Starts at 2; only setState replaces it, and getState returns it unchanged whatever key word
	 * is passed.
	 */
	protected int state = 2;
	
	protected String newSeriesIUID = null;

	public AbstractDecompressionListener(DicomOriginated ds) {
		super();
		this.ds = ds;
	}
	
	/**
	 * @see lorratec.generic.IDecompressionListener#getState(int)
	 */
	public int getState(int keyWord) {
		return state;
	}

	/**
	 * @see lorratec.generic.IDecompressionListener#setCursor(int)
	 */
	public void setCursor(int cursor) {
	}

	/**
	 * @see lorratec.generic.IDecompressionListener#setInfoLine(String, int)
	 */
	public boolean setInfoLine(String image, int keyWord) {
		return true;
	}
	
	/**
	 * @see lorratec.generic.IDecompressionListener#setProgressState(int, int)
	 */
	public boolean setProgressState(int value, int keyWord) {
		return true;
	}

	/**
	 * @see lorratec.generic.IDecompressionListener#setState(int, int)
	 */
	public boolean setState(int value, int keyWord) {
		state = value;
		return true;
	}

	/* (non-Javadoc)
	 * @see lorratec.generic.IDecompressionListener#refresh(lorratec.om.image.DicomInstance, int, int)
	 */
	public boolean refresh(DicomInstance dicomInstance, int sliceNumber, int totalNumberOfSlices) {
		// The null check means a UID is derived once per listener, so later refreshes reuse it.
		// The property defaults to false, so no UID is generated unless it is configured.
		if (newSeriesIUID == null && thisLorratecApplication.getBooleanProperty("dicomGenerateSeriesIUID", false)) {

			// 2097165 = tag (0020,000D)
			newSeriesIUID = DicomUtilities.getNewSeriesInstanceUID((String)dicomInstance.getDicomHeader().getTlvValue(2097165));
		}
		
		return true;
	}

	/**
	 * @see lorratec.generic.IDecompressionListener#doCorrectImageAspect()
	 */
	public boolean doCorrectImageAspect() {
		return true;
	}

}
