/*
 * Shows the slice position as "current/total", and a single left click on the current view
 * switches on the viewer's Navigation toggle action. For 3D viewers, getText takes the index from
 * the shared MPR cache, except on the slice named Reconstruction, which fills in total/total while
 * no value is held; elsewhere the index is computed from the slice number. The text is valid
 * outside MAMMO mode or within a tomo context, and not while a dynamic window is playing. The
 * object serves as its own mouse listener.
 */
package lorratec.om.image.displayedtexts.mammo;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import org.apache.commons.lang3.StringUtils;

import lorratec.awt.actions.ToggleAction;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.Condition;
import lorratec.util.DicomUtilities;
import lorratec.util.VectorUtilities;

import telvetro.om.image.dynamic.DynamicImageWindow;

public class DisplayedTextIndex extends DisplayedTextActor implements MouseListener {

    /**
     * Holds the last computed index text between calls, so that a Reconstruction slice keeps a
     * value once it has been set.
     */
    private String closestDicomImageTextIndex = null;

    public DisplayedTextIndex(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
        super(imageSlice, corner, priority);
    }

    @Override
    public Object getText() {
        ImageSlice slice = getImageSlice();
        ImageSliceViewer imageSliceViewer = slice.getImageSliceViewer();
        if (imageSliceViewer.getTypeOfViewer() == ViewerType.VIEWER_3D) {
            // Each call on a non-reconstruction 3D slice overwrites the field with the shared MPR
            // cache value.
            if (!("Reconstruction").equals(slice.getName())) {
                closestDicomImageTextIndex = mprSharedDisplayedTextCache.getDicomImageTextIndex();
            } else if (("Reconstruction").equals(slice.getName()) && StringUtils.isBlank(closestDicomImageTextIndex)) {
                dicomStudy study = imageSliceViewer.getDicomStudy();
                int totalNbSlices = study.getNbSlices();
                // For example, a study of 40 slices gives "40/40".
                closestDicomImageTextIndex = totalNbSlices + "/" + totalNbSlices;
            }
        } else {
            dicomStudy study = imageSliceViewer.getDicomStudy();
            int totalNbSlices = study.getNbSlices();
            // The addition binds before the string concatenation because + is left-associative, so
            // zero-based slice 0 of 40 shows "1/40".
            closestDicomImageTextIndex = slice.getSliceParam().getSliceNumber() + 1 + "/" + totalNbSlices;
        }
        return closestDicomImageTextIndex;
    }

    /**
     * May be redefined for complex texts
     *
     * @return true if the text can be painted
     */
    @Override
    public boolean isValid() {
        if (!super.isValid()) return false;
        if (!getImageSlice().getSliceParam().isTextDisplayed()) return false;
        if (getImageSlice().specialPaintMode) return false;

        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
        if (imageSliceViewer == null) return false;
        // In MAMMO mode the index is kept only for tomo studies.
        if (imageSliceViewer.getImageWindowParam().getMode() == ViewerMode.MAMMO
                && !DicomUtilities.isTomoContext(imageSliceViewer.getDicomStudy())) {
            return false;
        }
        // Only a DynamicImageWindow that is currently playing hides the index; any other viewer
        // passes.
        return !(imageSliceViewer instanceof DynamicImageWindow) || !((DynamicImageWindow)imageSliceViewer).isPlaying();
    }

    @Override
    public DisplayedTextList.Corner getCorner() {
        return getCornerForMammo(super.getCorner());
    }

    @Override
    public boolean isVisible() {
        final ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
        // In selected-only mode the image is hidden when its state is 2 or when no selected
        // DicomInstance has the same number.
        if (imageSliceViewer.getImageWindowParam().isSelectedOnly()) {
            if (getImageSlice().getDicomImage().getState() == 2) return false;
            if( !VectorUtilities.atLeastOne(imageSliceViewer.getSelectedDicomImages(), new Condition() {
                @Override
                public boolean test(final Object o) {
                    return ((DicomInstance) o).number == getImageSlice().getDicomImage().getNumber();
                }
            })) return false;
        }
        return true;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Clicks on a text that is not current are ignored entirely.
        if(!isCurrent()) return;
        if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1) {
            final ToggleAction action = (ToggleAction) getImageSlice().getImageSliceViewer().getActions().getAction("Navigation");
            // The action is looked up by name and cast to ToggleAction, and it is switched on only
            // when it is present, valid and enabled.
            if (action != null && action.isValid() && action.isActionEnabled()) {
                action.setValue(true);
            }
        }
    }

    @Override
    public void mousePressed(final MouseEvent e) {
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
    }

    @Override
    public void mouseEntered(final MouseEvent e) {
    }

    @Override
    public void mouseExited(final MouseEvent e) {
    }

    @Override
    public MouseListener getMouseListener() {
        // Because the object returns itself, only mouseClicked reacts to events; the other
        // handlers are empty.
        return this;
    }
}
