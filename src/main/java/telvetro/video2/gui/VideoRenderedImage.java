/*
 * Builds the JAI source image for one video frame from the displayed image's
 * VideoImagePixelRaster, which is asked for a BufferedImage already sized to the image slice. That
 * image is wrapped as the PlanarImage source, and its width and height are kept for
 * VideoRenderingInterface, which centers the frame with them.
 */
package telvetro.video2.gui;

import java.awt.image.BufferedImage;

import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.JAIRenderedImage;
import lorratec.om.image.JAIRenderedSingleImage;
import lorratec.om.image.dicomImage;
import lorratec.util.System_Out_Display;

import telvetro.video2.utils.VideoImagePixelRaster;

/**
 * JAI rendered image of a video frame, built from a {@link VideoImagePixelRaster}
 * at the size of the image slice.
 */
public class VideoRenderedImage extends JAIRenderedSingleImage {

    int videoImageWidth;
    int videoImageHeight;

    public VideoRenderedImage(VideoRenderingInterface videoRenderingInterface, DisplayedImage displayedImage) {
        super(videoRenderingInterface, displayedImage);

        // The scale step is left out because the raster already delivers an image sized to the
        // slice; scaling it again would resize the frame twice.
        excludedOperators.add(JAIRenderedImage.Operator.SCALE);
    }

    @Override
    protected void createImage() {
        dicomImage di = null;
        if (displayedImage != null) {
            di = displayedImage.getDicomImage();
        }
        // A missing dicom image, or one in state 2, gets no image built, only a console message.
        if (di != null && di.getState() != 2) {
            super.createImage();
        }
        else {
            System.out.println("**!** Trying to create a video pseudo image");
        }
    }

    @Override
    protected void resetBufferedImage() {
        if (pixels instanceof VideoImagePixelRaster) {
            VideoImagePixelRaster vraster = (VideoImagePixelRaster) pixels;
            if (pixels != null && vraster.getVideoImage() != null) {
                ImageSlice imageSlice = getImageSlice();
                // The raster sizes the frame from the current slice width and height, so this runs
                // again whenever the slice is resized.
                BufferedImage bi = vraster.getBufferedImage(imageSlice.getWidth(), imageSlice.getHeight());

                if (bi != null) {
                    mySourceImage = PlanarImage.wrapRenderedImage(bi);
                    // These sizes may be smaller than the slice and set the centering offsets when
                    // drawing.
                    videoImageWidth = bi.getWidth();
                    videoImageHeight = bi.getHeight();
                }
                else {
                    // With no frame image, the source becomes null rather than keeping the
                    // previous frame.
                    mySourceImage = null;
                }
            }
        }
        else {
            // Any other raster type is logged as an error and falls back to the parent's buffered
            // image handling.
            System_Out_Display.addSaveError(new RuntimeException("VideoRenderedImage: PixelRaster is not of type VideoImagePixelRaster"), "VideoRenderedImage: PixelRaster is not of type VideoImagePixelRaster");
            super.resetBufferedImage();
        }
    }

    @Override
    protected RenderedOp getLastOp() {
        return super.getLastOp();
    }

    @Override
    protected void updateSourceImage() {
        super.updateSourceImage();
    }

    public int getVideoImageWidth() {
        return videoImageWidth;
    }

    public int getVideoImageHeight() {
        return videoImageHeight;
    }

}
