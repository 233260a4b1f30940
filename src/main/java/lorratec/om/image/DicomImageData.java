/*
 * Wraps a dicomImage as CodecV7Data and forwards width, height, depth, header and slice parameters
 * to it, and returns the image's study as the basic header. It reports no video content, which
 * subclasses may override.
 */
package lorratec.om.image;

import lorratec.db.basicElHeader;
import lorratec.em.image.CodecV7Data;

public class DicomImageData implements CodecV7Data {

    protected dicomImage dcmImage;

    public DicomImageData(dicomImage dcmImage) {
        this.dcmImage = dcmImage;
    }

    public boolean isVideoContent() {
        return false;
    }

    public dicomImage getDicomImage() {
        return dcmImage;
    }

    public dicomHeader getDicomHeader() {
        return dcmImage.getDicomHeader();
    }

    public int getWidth() {
        return dcmImage.getWidth();
    }

    public int getHeight() {
        return dcmImage.getHeight();
    }

    public int getDepth() {
        return dcmImage.getDepth();
    }

    public sliceParam getSliceParam() {
        return dcmImage.getSliceParam();
    }

    public basicElHeader getBasicElHeader() {
        return dcmImage.getDicomStudy();
    }
}
