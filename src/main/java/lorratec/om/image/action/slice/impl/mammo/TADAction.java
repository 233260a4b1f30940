/*
 * Base radio-style toggle that applies a TAD code, chosen by each subclass, to one viewer or, in
 * its global form, to every image slice viewer. The constructor appends Global to the id and a
 * translated Global to the label, so local and global variants of the same code coexist with
 * different ids. getValue compares the viewer's selected TAD with this action's code.
 */
package lorratec.om.image.action.slice.impl.mammo;

import java.util.List;

import lorratec.awt.Viewer2DComparator;
import lorratec.awt.ViewerManager;
import lorratec.generic.Capabilities;
import lorratec.om.Viewer;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.action.slice.impl.ImageSliceViewerToggleAction;
import lorratec.util.Language;

public abstract class TADAction extends ImageSliceViewerToggleAction {

    protected boolean global;
    /**
     * Holds -1 until the constructor sets it; the shown subclasses pass 0, 1, 2 and 3.
     */
    protected int tad = -1;

    public TADAction(ImageSliceViewer iw, int tad, String id, String name, boolean global) {
        super(iw, id + (global ? "Global" : ""), Language.translate(name) + (global ? " " : "") + Language.translate(global ? "Global" : ""));
        this.tad = tad;
        this.global = global;
    }

    @Override
    public boolean getValue() {
    	ImageSliceViewer isv = getImageSliceViewer();
        // A missing viewer reads as not selected instead of failing.
        return isv != null ? isv.getSelectedTAD() == tad : false;
    }

    @Override
    public void setValue(boolean newValue) {
        // The global form sets the code on every ImageSliceViewer whether newValue is true or
        // false, while the local form acts only when the toggle is being switched on.
        if (global) {
            List<Viewer> viewerList = ViewerManager.getViewerList();
            for (Viewer viewer : viewerList) {
                if (viewer instanceof ImageSliceViewer) {
                    ((ImageSliceViewer)viewer).setApplicationDomain(tad);
                }
            }
        } else if (newValue) {
            getImageSliceViewer().doChangeApplicationDomain(tad);
        }
    }

    @Override
    public boolean isToolbarable() {
        return false;
    }

    @Override
    protected boolean isRadio() {
        return true;
    }

    @Override
    public boolean isValid() {
        // Local variants are always valid; global ones need the mammography capability.
        return !global || Capabilities.isMammo();
    }

    @Override
    public boolean isActionEnabled() {
        // Global variants stay disabled while the comparator is still waiting for the first
        // resolution of this viewer's study.
        return !global || !Viewer2DComparator.isWaitingForFirstResolution(getImageSliceViewer().getDicomStudy());
    }
}
