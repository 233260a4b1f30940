package lorratec.om.image.dicomprint.action;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomprint.image.ImageToPrintForFilmer;
import lorratec.om.image.dicomprint.ui.component.FilmerSelectionDialog;
import lorratec.om.image.dicomprint.ui.component.FilmerWindow;
import lorratec.util.Language;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Rect2D;
import lorratec.util.geometry.ScreenPoint;

/**
 * Lance la fenêtre de visualisation des films
 */
public class FilmerAction extends ImageWindowAction {

    public FilmerAction(ImageWindow iw) {
        super(iw, "Filmer", Language.translate("Filmer"), "print-preview_32.png");
        setTooltip(Language.translate("Filmer (Shift click displays dialog)"));
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dicomStudy study = getImageWindow().getDicomStudy();
        List<dicomImage> images = study.getSelectedImages();
        List<Integer> slicesToPrint = new Vector<>();
        // With nothing selected, the user is asked what to print; Shift forces the dialog to
        // appear.
        if (images.isEmpty()) {
            //Dans ce cas il n'y a aucune image sélectionnée. On ouvre une boite de dialogue
            //pour demander à l'utilisateur ce qu'il souhaite imprimer
            FilmerSelectionDialog dlg = new FilmerSelectionDialog(getImageWindow());
            //On vérifie si la touche Shift est enfoncée. Si c'est le cas, on montre
            //la boite de dialogue de sélection.
            int modifiers = e.getModifiers();
            dlg.setVisibleIfNeeded((modifiers & InputEvent.SHIFT_MASK) != 0);
            if (!dlg.getResult()) {
                //L'utilisateur a fait cancel. On n'affiche pas les images à filmer.
                return;
            }
            slicesToPrint = dlg.getSelectedSliceIds();
        }
        else {
            //Dans ce cas il y a une sélection d'images
            List<dicomImage> studyImages = study.getImages();
            // Slice ids are indexes into the study image list; an image absent from it would give
            // -1.
            for (dicomImage img : images) {
                slicesToPrint.add(studyImages.indexOf(img));
            }
        }
        List<ImageToPrintForFilmer> toPrint = new Vector<>();

        // Each slice's printed region is what its on-screen viewer shows, clipped to the image
        // bounds; a slice with no open viewer keeps a null region.
        for (Integer sliceId : slicesToPrint) {
            //On cherche quelle est la portion de l'image à imprimer
            Rect2D<ImagePoint> partOfTheImageToPrint = null;
            List<ImageSlice> imageSlices = getImageWindow().getImageSlices();
            for (ImageSlice slice : imageSlices) {
                if (slice.getDicomImage() == study.getDicomImage(sliceId)) {
                    // Maps the whole viewer area, from (0,0) to its width and height, from screen
                    // to image coordinates.
                    partOfTheImageToPrint = slice.computeRealRectangle(new Rect2D<>(new ScreenPoint(0, 0), new ScreenPoint(slice.getWidth(), slice.getHeight())));
                    // Zoom or pan can put screen corners outside the image, so the region is
                    // clipped to the image size.
                    partOfTheImageToPrint = partOfTheImageToPrint.computeIntersection(new Rect2D<>(new ImagePoint(0, 0), new ImagePoint(slice.getDicomImage().getWidth(), slice.getDicomImage().getHeight())));
                    break;
                }
            }
            toPrint.add(new ImageToPrintForFilmer(sliceId, partOfTheImageToPrint));
        }
        FilmerWindow.previewImages(getImageWindow().getImageRatioToPrint(), getImageWindow().getBaseDisplayedStudy(), toPrint, null, getImageWindow(), getImageWindow(), false);
        // Clearing the selection after the preview opens means the next call starts from an empty
        // selection.
        getImageWindow().doEditClearSelection();
    }

    @Override
    public boolean isValid() {
        // Requires the HE tmr variant and either the dicom or the print permission.
        return tmr.isTmrHE() && (thisLorratecApplication.getBooleanProperty("dicomPermission", false) || thisLorratecApplication.getBooleanProperty("printPermission", false));
    }
}
