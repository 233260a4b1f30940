/*
 * Adapts IDecompressionListener so that status, progress, info-line and cursor callbacks are
 * accepted without acting on them, and each refresh goes to the subclass hook refreshAction.
 * getState reports 2 until the first refresh has finished and 0 after that. refresh always returns
 * false.
 */
package lorratec.om.decompression;

import lorratec.generic.IDecompressionListener;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.dicomStudySpy;

public abstract class DicomHeaderDecompressionListener implements IDecompressionListener {
    /**
     * Set to true only after refreshAction returns, so during the first refresh call getState
     * still reports 2.
     */
    protected boolean firstImageArrived;

    @Override
    public boolean setState(final int typeID, final int value) {
        return true;
    }

    @Override
    public boolean setProgressState(final int value, final int total) {
        return true;
    }

    @Override
    public boolean setInfoLine(final String text, final int typeID) {
        return true;
    }

    @Override
    public void setCursor(final int typeID) {

    }

    @Override
    public int getState(final int what) {
        // The what argument is ignored; the answer depends only on whether a refresh has
        // completed.
        if (firstImageArrived)
            return 0;
        return 2;
    }

    protected abstract void refreshAction(final DicomInstance ii, final int amountOfLinesAvailable, final int curFrame,
            final dicomStudySpy dss);

    @Override
    public boolean refresh(final DicomInstance ii, final int ub, final int curFrame, final dicomStudySpy dss) {

        // If the hook throws, the flag stays false and getState keeps returning 2.
        this.refreshAction(ii, ub, curFrame, dss);

        this.firstImageArrived = true;

        return false;
    }
}
