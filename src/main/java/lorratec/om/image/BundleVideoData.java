/*
 * Adapts an ElBundle and an already open RandomAccessFile to the VideoData interface, reporting
 * video content with sizes from the bundle and no DICOM image.
 */
package lorratec.om.image;

import java.io.RandomAccessFile;

import lorratec.db.ElBundle;
import lorratec.db.basicElHeader;

public class BundleVideoData implements VideoData {

    private ElBundle bundle;
    private dicomHeader dummyHeader;
    private RandomAccessFile videoRAF;

    public BundleVideoData(ElBundle bundle, dicomHeader dummyHeader, RandomAccessFile videoRAF) {
        this.bundle = bundle;
        this.dummyHeader = dummyHeader;
        this.videoRAF = videoRAF;
    }

    public boolean isVideoContent() {
        return true;
    }

    public dicomImage getDicomImage() {
        // Always null; only the header, the sizes and the video file handle are exposed.
        return null;
    }

    public dicomHeader getDicomHeader() {
        return dummyHeader;
    }

    public int getWidth() {
        return bundle.getXSize();
    }

    public int getHeight() {
        return bundle.getYSize();
    }

    public int getDepth() {
        // Fixed at 16 whatever the bundle holds.
        return 16;
    }

    public sliceParam getSliceParam() {
        // Builds a new default sliceParam on each call, so changes made to the returned object are
        // not kept.
        return new sliceParam();
    }

    public RandomAccessFile getRAFVideoFile() {
        return videoRAF;
    }

    public basicElHeader getBasicElHeader() {
        // The bundle itself serves as the basic header.
        return this.bundle;
    }
}
