package lorratec.om.structuredReport.gui;

import java.util.Vector;

import lorratec.util.ICancelMonitor;
import lorratec.util.ProgressModel;

/**
 * Loads and opens the image instances referenced by a structured report.
 */
public interface ImageInstanceLoader {

    /**
     * Downloads images corresponding to the provided list of dicom headers.
     *
     * @param dicomHeaders the {@link Vector} of {@link dicomHeader} instances
     * corresponding to the images to download
     * @param progressModel model to set the progress of this long running task,
     * can be null when no progress is needed
     * @param cancelMonitor this {@link ICancelMonitor} can be used to interrupt
     * the download
     *
     * @return <code>true</code> if all images have been downloaded successfully
     */
    public boolean download(Vector dicomHeaders, ProgressModel progressModel,
            ICancelMonitor cancelMonitor);

    /**
     * Opens all images corresponding to the provided list of dicom headers.
     *
     * @param dicomHeaders the {@link Vector} of {@link dicomHeader} instances
     * corresponding to the images to open
     * @param progressModel model to set the progress of this long running task,
     * can be null when no progress is needed
     * @param cancelMonitor this {@link ICancelMonitor} can be used to interrupt
     * the operation
     *
     * @return <code>true</code> if all images have been opened successfully
     */
    public boolean open(Vector dicomHeaders, ProgressModel progressModel,
            ICancelMonitor cancelMonitor);

    /**
     * Implementations should cleanup resources held by this loader.
     */
    public void clean();
}
