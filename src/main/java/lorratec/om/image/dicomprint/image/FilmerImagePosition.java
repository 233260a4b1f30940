/*
 * Pairs a layout box with a filmer page, both fixed at construction; this is the object that
 * FilmerImagePositionTransferable carries.
 */
package lorratec.om.image.dicomprint.image;

import lorratec.om.image.dicomprint.ui.component.FilmerPage;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutBox;

public class FilmerImagePosition {

    private DicomPrintLayoutBox box;
    private FilmerPage page;

    public FilmerImagePosition(DicomPrintLayoutBox box, FilmerPage page) {
        super();
        this.box = box;
        this.page = page;
    }

    public DicomPrintLayoutBox getBox() {
        return box;
    }

    public FilmerPage getPage() {
        return page;
    }
}
