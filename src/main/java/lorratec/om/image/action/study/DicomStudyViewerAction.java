/*
 * Base for actions tied to one study viewer. It keeps the viewer passed at construction and
 * exposes it to subclasses, using action.gif as the icon when no icon file is given.
 */
package lorratec.om.image.action.study;

import lorratec.awt.actions.Action;
import lorratec.om.image.DicomStudyViewer;

public abstract class DicomStudyViewerAction extends Action {

    /**
     * Set once by either constructor and never checked for null here.
     */
    private DicomStudyViewer dicomStudyViewer;

    public DicomStudyViewerAction(DicomStudyViewer dicomStudyViewer, String id, String name) {
        super(id, name, "action.gif");
        this.dicomStudyViewer = dicomStudyViewer;
    }

    public DicomStudyViewerAction(DicomStudyViewer dicomStudyViewer, String id, String name, String iconFile) {
        super(id, name, iconFile);
        this.dicomStudyViewer = dicomStudyViewer;
    }

    public DicomStudyViewer getDicomStudyViewer() {
        return dicomStudyViewer;
    }
}
