package lorratec.om.image.dicomprint.ui.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutBox;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutInfo;

/**
 * Filmer page
 */
public class FilmerPage {
    /**
     * Page containing the various Filmer image
     */
    private Map<String, FilmerImage> page = new ConcurrentHashMap<String, FilmerImage>();

    /**
     * Corresponding layout
     */
    private DicomPrintLayoutInfo layout = null;

    /**
     * @param layout layout
     */
    public FilmerPage(final DicomPrintLayoutInfo layout) {
        this.layout = layout;
    }

    /**
     * @param box box
     * @param image image to set
     */
    public void set(final DicomPrintLayoutBox box, final FilmerImage image) {
        // Boxes are keyed by their string form, so two boxes with the same string share one cell.
        page.put(box.toString(), image);
    }

    /**
     * @param box box
     * @return the image associated with the page
     */
    public FilmerImage get(final DicomPrintLayoutBox box) {
        return page.get(box.toString());
    }

    /**
     * @return true if no images have been set
     */
    public boolean isEmpty() {
        return page.isEmpty();
    }

    /**
     * @param img image to be removed
     */
    public void remove(final FilmerImage img) {
        // The key set of a ConcurrentHashMap can be changed while it is iterated; every box
        // holding this very instance is cleared.
        Set<String> keySet = page.keySet();
        for (String string : keySet) {
            if (page.get(string) == img) {
                page.remove(string);
            }
        }
    }

    /**
     * Fills the current page
     * @param images images
     */
    public void fill(final List<FilmerImage> images) {
        List<DicomPrintLayoutBox> boxes = layout.getBoxes();

        int imageIndex = 0;
        for (DicomPrintLayoutBox box : boxes) {
            // Images beyond the number of boxes are ignored; fewer images leave the last boxes
            // empty.
            if (imageIndex >= images.size()) {
                break;
            }
            set(box, images.get(imageIndex));
            ++imageIndex;
        }
    }

    /**
     * @param layout layout to be used
     * @param pages list of pages
     * @return the list of pages with the number computed by the layout
     */
    public static List<FilmerPage> convertToLayout(final DicomPrintLayoutInfo layout, final List<FilmerPage> pages) {
        List<FilmerImage> images = FilmerWindow.getFilmerImages(pages);
        List<DicomPrintLayoutBox> boxes = layout.getBoxes();
        List<FilmerPage> newPages = new ArrayList<FilmerPage>();
        // Number of pages is rounded up, e.g. 10 images on 4 boxes gives 3 pages, the last with 2
        // images; no images gives no pages.
        for (int i = 0; i < Math.ceil((float) images.size() / boxes.size()); i++) {
            FilmerPage newPage = new FilmerPage(layout);
            // Each page starts at its own slice of the flat image list, e.g. page 2 with 4 boxes
            // starts at index 8.
            int imageIndex = (i * boxes.size());
            for (DicomPrintLayoutBox box : boxes) {
                if (imageIndex >= images.size()) {
                    break;
                }
                newPage.set(box, images.get(imageIndex));
                ++imageIndex;
            }

            newPages.add(newPage);
        }

        return newPages;
    }

    /**
     * @return the layout
     */
    public DicomPrintLayoutInfo getLayout() {
        return this.layout;
    }
}
