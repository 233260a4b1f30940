/*
 * Describes one image for the filmer, either by slice index in the study or by direct image
 * reference, together with the region of that image to print.
 */
package lorratec.om.image.dicomprint.image;

import lorratec.om.image.dicomImage;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Rect2D;

/**
 * Représente une image à imprimer en film et la portion de l'image à imprimer
 */
public class ImageToPrintForFilmer {
    private dicomImage dicomImage;
    /**
     * Stays -1 when the image is given directly, while the slice constructor leaves dicomImage
     * null.
     */
    private int sliceId = -1;
    private Rect2D<ImagePoint> partOfTheImageToPrint;

    public ImageToPrintForFilmer(int sliceId, Rect2D<ImagePoint> partOfTheImageToPrint) {
        this.sliceId = sliceId;
        this.partOfTheImageToPrint = partOfTheImageToPrint;
    }

    public ImageToPrintForFilmer(dicomImage image, Rect2D<ImagePoint> partOfTheImageToPrint) {
        this.dicomImage = image;
        this.partOfTheImageToPrint = partOfTheImageToPrint;
    }

    public dicomImage getDicomImage() {
        return dicomImage;
    }

    public int getSliceId() {
        return sliceId;
    }

    public Rect2D<ImagePoint> getPartOfTheImageToPrint() {
        return partOfTheImageToPrint;
    }
}
