/*
 * Gives a compressor access to an image read from a .v7 file: its dicomImage, headers, width,
 * height, depth, slice parameters and whether it holds video.
 */
package lorratec.em.image;

import lorratec.db.basicElHeader;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.sliceParam;

/**
 * API for Compressor accepting .v7 files as original format.
 */
public interface CodecV7Data
{
    public boolean isVideoContent();
    public dicomImage getDicomImage();
    public dicomHeader getDicomHeader();
    public int getWidth();
    public int getHeight();
    public int getDepth();
    public sliceParam getSliceParam();
    public basicElHeader getBasicElHeader();
}
