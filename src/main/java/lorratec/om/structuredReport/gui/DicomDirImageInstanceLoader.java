/*
 * Implements ImageInstanceLoader over a DicomDirBrowser. download fetches nothing and only fills
 * the progress model. open reads one string per header from tag 524312 and hands the whole list to
 * the browser in a single call.
 */
package lorratec.om.structuredReport.gui;

import java.util.Vector;

import lorratec.om.image.dicomHeader;
import lorratec.util.ICancelMonitor;
import lorratec.util.ProgressModel;

import telvetro.entity.tmr.DicomDirBrowser;

/**
 * Does nothing for download and opening the instances using the given {@link
 * DicomDirBrowser} instance.
 */
public class DicomDirImageInstanceLoader implements ImageInstanceLoader {

    /**
     * Browser supplied at construction; open() calls it directly, so it must not be null.
     */
    private DicomDirBrowser dicomDirBrowser;

    public DicomDirImageInstanceLoader(DicomDirBrowser dicomDirBrowser) {
        this.dicomDirBrowser = dicomDirBrowser;
    }

    @Override
    public boolean download(Vector dicomHeaders, ProgressModel progressModel,
            ICancelMonitor cancelMonitor) {
        // nothing to download, only mark the progress as complete
        if (progressModel != null) {
            progressModel.setValue(progressModel.getMaximum());
        }
        return true;
    }

    @Override
    public boolean open(Vector dicomHeaders, ProgressModel progressModel,
            ICancelMonitor cancelMonitor) {
        Vector instances = new Vector();
        for (int i = 0; i < dicomHeaders.size(); i++) {
            dicomHeader dh = (dicomHeader) dicomHeaders.elementAt(i);
            // KeyObjectNotesViewer fills this same tag with each referenced instance UID, so each
            // header contributes one entry, in vector order.
            String sopInstanceUid = dh.getTLVString(524312);
            instances.addElement(sopInstanceUid);
        }
        // The browser's result is returned unchanged; progress and cancellation during opening are
        // left entirely to it.
        boolean result = dicomDirBrowser.openInstances(instances,
                progressModel, cancelMonitor);
        return result;
    }

    @Override
    public void clean() {
    }

}
