/*
 * Draws a single VideoRenderedImage centered in the image slice. setDisplayedImages wraps the one
 * displayed image and builds it at once. Each drawRenderedImage compares the slice size against
 * the size from the previous draw and rebuilds the source image on a change.
 */
package telvetro.video2.gui;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.util.List;

import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.JAIRenderingInterface;
import lorratec.util.System_Out_Display;

/**
 * Interface used for rendering a video image.<br>
 * 
 * Renders a single {@link VideoRenderedImage}, centered in the image slice.
 */
public class VideoRenderingInterface extends JAIRenderingInterface {

    /**
     * Slice size at the previous draw; zero until the first draw.
     */
    int lastImageSliceWidth = 0;
    int lastImageSliceHeight = 0;

    public VideoRenderingInterface(ImageSlice is) {
        super(is);
    }

    @Override
    public void setDisplayedImages(List<DisplayedImage> newDicomImages) {
        if (newDicomImages != null && !newDicomImages.isEmpty()) {
            // Lists of more than one image are logged and leave the current rendered image in
            // place.
            if (newDicomImages.size() == 1) {
                VideoRenderedImage img = new VideoRenderedImage(this, newDicomImages.get(0));
                imageToRender = img;
                img.createImage();
            }
            else {
                System_Out_Display.addSaveError("VideoRenderingInterface.setDisplayedImages: video rendering only supports one image at a time");
            }
        }
    }

    @Override
    protected void drawRenderedImage(Graphics2D g2d) {
        VideoRenderedImage videoImage = ((VideoRenderedImage) imageToRender);

        float dx = 0;
        float dy = 0;

        // Skipped on the first draw, when no earlier size is stored yet.
        if (lastImageSliceWidth > 0 && lastImageSliceHeight > 0) {
            // Check for a change of the slice size
            if (lastImageSliceWidth != myImageSlice.getWidth() || lastImageSliceHeight != myImageSlice.getHeight()) {
                videoImage.updateSourceImage();
            }
        }
        lastImageSliceWidth = myImageSlice.getWidth();
        lastImageSliceHeight = myImageSlice.getHeight();

        // Must check width and height of the rendered image (ratio)
        int videoImageWidth = videoImage.getVideoImageWidth();
        int videoImageHeight = videoImage.getVideoImageHeight();
        if (myImageSlice != null && videoImageWidth > 0 && videoImageHeight > 0) {
            // The free space is split evenly on both sides, for example a slice 800 by 600 with a
            // frame 800 by 450 gives dx 0 and dy 75; the integer division drops any odd pixel.
            dx = (myImageSlice.getWidth() - videoImageWidth) / 2;
            dy = (myImageSlice.getHeight() - videoImageHeight) / 2;
        }

        RenderedImage lastOp = videoImage.getLastOp();
        g2d.translate(dx, dy);
        g2d.drawRenderedImage(lastOp, new AffineTransform());
        // Translating back restores the graphics origin for anything drawn after the video.
        g2d.translate(-dx, -dy);
    }

}
