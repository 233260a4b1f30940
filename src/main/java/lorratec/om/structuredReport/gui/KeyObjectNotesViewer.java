/*
 * Shows a key object notes structured report using the ko/ko.html template. Once compression
 * finishes, it builds one dicomHeader per referenced UID triple and passes them all to the
 * inherited download-and-open step.
 */
package lorratec.om.structuredReport.gui;

import java.io.File;
import java.util.Vector;

import lorratec.db.ElObjects;
import lorratec.om.image.dicomHeader;
import lorratec.om.structuredReport.StructuredReport;
import lorratec.util.LorratecProperties;

public class KeyObjectNotesViewer extends StructuredReportViewer {

    public KeyObjectNotesViewer(ElObjects objects) {
        super(objects);
    }

    public StructuredReport getKeyObjectNotes() {
        return getStructuredReport();
    }

    @Override
    public File getTemplateFile() throws LorratecProperties.NoSuchPropertyException {
        // Resolves to, e.g., <template directory>/ko/ko.html; a NoSuchPropertyException from
        // getTemplateDirectory propagates to the caller.
        File template = new File(getTemplateDirectory(),
                "ko" + File.separator + "ko.html");
        return template;
    }

    @Override
    public void onCompressionFinished() {
        super.onCompressionFinished();
        StructuredReport keyObjectNotes = getKeyObjectNotes();
        // Without a report there are no references, so nothing is downloaded or opened.
        if (keyObjectNotes == null) {
            return;
        }
        // download and open the relevant images
        Vector referencedUids = keyObjectNotes.getReferencedUids();
        Vector headers = new Vector();
        for (int i = 0; i < referencedUids.size(); i++) {
            StructuredReport.ReferencedUid uids = (StructuredReport.ReferencedUid) referencedUids.elementAt(i);
            dicomHeader header = new dicomHeader();
            // Each header holds only these three UID tags, and FileImageInstanceLoader matches
            // every tag in a header, so files are found by study, series and instance UID alone.
            header.addUidTLV(2097165, uids.getStudyUid());
            header.addUidTLV(2097166, uids.getSeriesUid());
            header.addUidTLV(524312, uids.getInstanceUid());
            headers.addElement(header);
        }
        downloadAndOpenInstances(headers);
    }
}
