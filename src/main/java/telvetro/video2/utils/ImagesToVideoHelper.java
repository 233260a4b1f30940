/*
 * Writes a list of images into one video file, scaling each image to the requested size and
 * appending it several times in a row. Only the denominator of the requested rate is used.
 * adaptFrameRate turns it into the output rate and adaptImageRep into the number of copies per
 * image, so each image stays on screen for copies divided by output rate seconds. ImagesToVideo is
 * opened once, fed every image in list order, and closed in a finally block even when scaling or
 * appending throws.
 */
package telvetro.video2.utils;

import com.xuggle.xuggler.IRational;

import java.awt.image.BufferedImage;
import java.util.List;

import lorratec.om.image.ImageUtilities;
import lorratec.om.image.dicomImage;

public class ImagesToVideoHelper {

    /**
     * Width and height below 1 are rejected before anything is opened, and pRequestedFrameRate
     * must not be null because its denominator is read. An empty image list still constructs and
     * closes an ImagesToVideo with nothing appended.
     */
    public static void generateVideoFromImage(List<dicomImage> pJImages, int pWidth, int pHeight, IRational pRequestedFrameRate, String pTargetFile) {

        if (pWidth < 1) {
            throw new IllegalArgumentException("Illegal width :" + pWidth);
        }

        if (pHeight < 1) {
            throw new IllegalArgumentException("Illegal height :" + pHeight);
        }

        final IRational vFrameRate = adaptFrameRate(pRequestedFrameRate);
        // Example: a denominator of 2 gives 24 fps and 12 copies per image, so each image lasts
        // 12/24 = 0.5 s. A denominator of 5 gives 25 fps and 5 copies, so each image lasts 0.2 s.
        final int vNumOfImagesPerFrame = adaptImageRep(pRequestedFrameRate);

        ImagesToVideo vImagesToVideo = null;
        try {

            // If this constructor throws, vImagesToVideo stays null and the finally block has
            // nothing to close.
            vImagesToVideo = new ImagesToVideo(pWidth, pHeight, vFrameRate, pTargetFile);

            for (dicomImage vDImage : pJImages) {

                // The image is scaled once, and the same BufferedImage is appended for every copy.
                BufferedImage vJImage = ImageUtilities.createSizedImage(vDImage, pWidth, pHeight);

                for (int i = 0; i < vNumOfImagesPerFrame; i++) {
                    vImagesToVideo.appendImage(vJImage);
                }
            }
        } finally {
            if (vImagesToVideo != null) {
                vImagesToVideo.closeStreams();
            }
        }
    }

    /**
     * Denominators 1 to 29 map to 24, 25 or 30 fps. Denominators of 30 and above, zero and
     * negative values fall to the default of 30 fps.
     */
    private static IRational adaptFrameRate(IRational pReqFrameRate) {

        switch (pReqFrameRate.getDenominator()) {
            case 1:
                return IRational.make(24, 1);
            case 2:
                return IRational.make(24, 1);
            case 3:
                return IRational.make(24, 1);
            case 4:
                return IRational.make(24, 1);
            case 5:
                return IRational.make(25, 1);
            case 6:
                return IRational.make(30, 1);
            case 7:
                return IRational.make(30, 1);
            case 8:
                return IRational.make(24, 1);
            case 9:
                return IRational.make(30, 1);
            case 10:
                return IRational.make(30, 1);
            case 11:
                return IRational.make(30, 1);
            case 12:
                return IRational.make(24, 1);
            case 13:
                return IRational.make(25, 1);
            case 14:
                return IRational.make(30, 1);
            case 15:
                return IRational.make(30, 1);
            case 16:
                return IRational.make(30, 1);
            case 17:
                return IRational.make(30, 1);
            case 18:
                return IRational.make(24, 1);
            case 19:
                return IRational.make(24, 1);
            case 20:
                return IRational.make(24, 1);
            case 21:
                return IRational.make(24, 1);
            case 22:
                return IRational.make(24, 1);
            case 23:
                return IRational.make(24, 1);
            case 24:
                return IRational.make(24, 1);
            case 25:
                return IRational.make(25, 1);
            case 26:
                return IRational.make(25, 1);
            case 27:
                return IRational.make(25, 1);
            case 28:
                return IRational.make(30, 1);
            case 29:
                return IRational.make(30, 1);
            default:
                return IRational.make(30, 1);
        }
    }

    /**
     * Copies per image fall from 24 for a denominator of 1 to 2 for denominators 12 to 17.
     * Denominators of 18 and above, zero and negative values give 1, so such an image occupies a
     * single frame at the rate chosen by adaptFrameRate, for example 1/24 s for a denominator of
     * 20.
     */
    private static int adaptImageRep(IRational pReqFrameRate) {

        switch (pReqFrameRate.getDenominator()) {
            case 1:
                return 24;
            case 2:
                return 12;
            case 3:
                return 8;
            case 4:
                return 6;
            case 5:
                return 5;
            case 6:
                return 5;
            case 7:
                return 4;
            case 8:
                return 3;
            case 9:
                return 3;
            case 10:
                return 3;
            case 11:
                return 3;
            case 12:
                return 2;
            case 13:
                return 2;
            case 14:
                return 2;
            case 15:
                return 2;
            case 16:
                return 2;
            case 17:
                return 2;
            default:
                return 1;
        }
    }

}
