/*
 * Exposes a viewer's network documents as a document provider, asking the viewer again on each
 * call.
 */
package lorratec.om.image;

import java.util.List;

import lorratec.db.DocMM;
import lorratec.om.IDocumentProvider;

public class DicomStudyViewerDocumentProvider implements IDocumentProvider {
    private final DicomStudyViewer iw;

    public DicomStudyViewerDocumentProvider(final DicomStudyViewer iw) {
        this.iw = iw;
    }

    @Override
    public List<DocMM> getDocMMs() {
        return iw.getConcernedNetworkDocuments();
    }
}
