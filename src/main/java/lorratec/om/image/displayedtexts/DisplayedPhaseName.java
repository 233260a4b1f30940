/*
 * Shows "Phase n/m" for multi-phase MPR windows, drawn by a multi-line painter that takes a list
 * of strings. getText returns null for any other slice or for a single-phase window. isValid
 * requires slice params with text display enabled. isVisible adds checks on the viewer, a real
 * non-pseudo DICOM image, the window's text setting, slice width and navigation.
 */
package lorratec.om.image.displayedtexts;

import java.util.ArrayList;
import java.util.List;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;

public class DisplayedPhaseName extends DisplayedText {

    public DisplayedPhaseName(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
        super(imageSlice, corner, priority);

        // Replaces the basic painter set by the superclass constructor, because getText returns a
        // List rather than a single value.
        this.painter = new DisplayedTextMultiLinePainter(this);
    }

    @Override
    public Object getText() {
        if (this.imageSlice instanceof MprImageWindowSlice) {
            // The cast requires that an MprImageWindowSlice always sits in an MprImageWindow.
            MprImageWindow iw = (MprImageWindow) this.imageSlice.getImageSliceViewer();

            if (iw.isMultiPhase()){
                List<String> text = new ArrayList<>();
                // The navigation index is zero-based; adding 1 makes it one-based, so index 0 of 3
                // phases gives "Phase 1/3".
                text.add(Language.translate("Phase") + " " + (iw.getMultiPhaseNavigation().getCurrentIndex() + 1) + "/" + iw.getMultiPhaseNavigation().getSize());
                return text;
            }
        }
        return null;
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }
        if (!this.getImageSlice().getSliceParam().isTextDisplayed()) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isVisible() {
        ImageSliceViewer imageSliceViewer = this.getImageSlice().getImageSliceViewer();
        if (this.getImageSlice().getSliceParam() == null) {
            return false;
        }
        if (imageSliceViewer == null) {
            return false;
        }
        if (this.getImageSlice().getDicomImage() == null || this.getImageSlice().getDicomImage().isPseudo()) {
            return false;
        }
        // on ne l'affiche pas si l'on ne doit pas afficher du texte
        if (imageSliceViewer.getImageWindowParam().getDisplayText() == false) {
            return false;
        }
        // The slice must be wider than 200 pixels, unless it is in special paint mode, where the
        // window's text setting decides.
        if (!this.isSliceLargeEnoughToDisplayText()) {
            return false;
        }
        // Navigation is checked last, after the cheaper parameter checks have passed.
        if (this.getImageSlice().isNavigating()) {
            return false;
        }
        return true;
    }
}
