package lorratec.om.hangingprotocol.imagemanager;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.om.StudyResolutionSize;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedImageParam;
import lorratec.om.image.ImageParamOffsetsBetweenStudies;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.sliceParam;

public final class HangingProtocolImageManager
{

    /**
     * The LOGGER.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private HangingProtocolImageManager()
    {

    }

    /**
     * Sets the displayed ratio of an image against the smallest study size of the last applied
     * hanging protocol, so images of differing sizes are shown at a common scale.
     */
    public static void computeAndSetRatio(final ImageSlice is, final dicomImage image,
                                          final DisplayedImageParam displayedImageParam)
    {
        final HangingProtocolManager hpManager = HangingProtocolManager.getInstance();

        final StudyResolutionSize smallestResolutionSize =
                hpManager.getLastAppliedHangingProtocol(is.getImageSliceViewer()).getStudySizesList()
                        .findSmallestSize();

        // If the Pixel Spacing of the smallest Image Size is 0, then this lack of information is ignored.
        if (Float.compare(smallestResolutionSize.getPixelSpacingX(), 0.0F) != 0 &&
            Float.compare(smallestResolutionSize.getPixelSpacingY(), 0.0F) != 0)
        {
            // The base ratio fitting the smallest image size into the slice.
            final float smallestImageRatio = sliceParam.computeLastRatio(
                    new Dimension(smallestResolutionSize.getWidth(), smallestResolutionSize.getHeight()),
                    new Dimension(is.getWidth(), is.getHeight()));
            // Different dimensions but same pixel spacing as the smallest image.
            if (!hasSameDimension(image, smallestResolutionSize) && hasSameResolution(image, smallestResolutionSize))
            {
                displayedImageParam.setLastRatio((int) smallestImageRatio);
            }
            // Overrides any ratio set just above when the spacing differs.
            if (!hasSameResolution(image, smallestResolutionSize) &&
                Float.compare(image.getPixelSpacingX(), 0.0F) != 0 &&
                Float.compare(image.getPixelSpacingY(), 0.0F) != 0)
            {
                // Different pixel spacing: scale by the ratio of the millimetric sizes.
                final float imageMillimetricWidth = image.getPixelSpacingX() * image.getWidth();
                final float imageMillimetricHeight = image.getPixelSpacingY() * image.getHeight();

                final float smallestImageMillimetricWidth =
                        smallestResolutionSize.getPixelSpacingX() * smallestResolutionSize.getWidth();
                final float smallestImageMillimetricHeight =
                        smallestResolutionSize.getPixelSpacingY() * smallestResolutionSize.getHeight();

                // Taking the smaller axis ratio keeps both axes within the smallest image's
                // millimetric extent. Example: smallest 200x240 mm, image 400x300 mm gives
                // min(0.8, 0.5) = 0.5, halving the base ratio.
                final float minRatio = Math.min(smallestImageMillimetricHeight / imageMillimetricHeight,
                                                 smallestImageMillimetricWidth / imageMillimetricWidth);

                LOGGER.info("HangingProtocolImageManager.computeRatio: " +
                            "different dimensions and different resolutions\n\t " +
                            "imageMillimetricWidth = " + imageMillimetricWidth + "\n\t " +
                            "imageMillimetricHeight = " + imageMillimetricHeight + "\n\t " +
                            "smallestImageMillimetricWidth = " + smallestImageMillimetricWidth + "\n\t " +
                            "smallestImageMillimetricHeight = " + smallestImageMillimetricHeight + "\n\t " +
                            "minRatio = " + minRatio + "\n\t " +
                            "returned ratio = " + Math.round(smallestImageRatio * minRatio));

                // Rounded here, while the same-spacing case above truncates.
                displayedImageParam.setLastRatio(Math.round(smallestImageRatio * minRatio));
            }
        }
    }


    /**
     * Returns true and two images have a same resolution.
     *
     * @param firstImage              the first image to compare
     * @param smallestResolutionSize  the second image to compare
     * @return true -> have a same resolution; false -> otherwise.
     */
    private static boolean hasSameResolution(final dicomImage firstImage,
                                             final StudyResolutionSize smallestResolutionSize)
    {
        // Exact float equality: spacings that differ by rounding count as different resolutions.
        return firstImage.getPixelSpacingX() == smallestResolutionSize.getPixelSpacingX() &&
               firstImage.getPixelSpacingY() == smallestResolutionSize.getPixelSpacingY();
    }

    /**
     * Returns true and two images have same dimension.
     *
     * @param firstImage              the first image to compare
     * @param smallestResolutionSize  the second image to compare
     * @return true -> have same dimensions; false -> otherwise.
     */
    private static boolean hasSameDimension(final dicomImage firstImage,
                                            final StudyResolutionSize smallestResolutionSize)
    {
        return firstImage.getWidth() == smallestResolutionSize.getWidth() &&
               firstImage.getHeight() == smallestResolutionSize.getHeight();
    }

    /**
     * Returns true and two images have same dimension.
     *
     * @param firstImage  the first image to compare
     * @param secondImage the second image to compare
     * @return true -> have same dimensions; false -> otherwise.
     */
    private static boolean hasSameDimension(final dicomImage firstImage, final dicomImage secondImage)
    {
        return firstImage.getWidth() == secondImage.getWidth() &&
               firstImage.getHeight() == secondImage.getHeight();
    }

    /**
     * Computes the offset X value.
     *
     * @param diOr                the image and parameter on which apply the motion.
     * @param diNew               the image and parameter to which apply the motion.
     * @param offsetsBetweenStudies the offsets between the two studies.
     * @return The offset X value (x part of the new image parameters).
     */
    public static int computeOffsetX(final DicomImageAndParam diOr, final DicomImageAndParam diNew,
                                     final ImageParamOffsetsBetweenStudies offsetsBetweenStudies)
    {
        // New X offset: the source offset, less the zoom offset between studies, plus the new
        // image's offset relative to the source image.
        int offsetX = diOr.getParameters().getOffset().x - offsetsBetweenStudies.getZoomOffsetX() +
                      diNew.getDicomImage().getParamOffsets().getZoomOffsetXOffset(diOr.getDicomImage());

        // Only mammography images get the proportional remapping below; others keep the plain
        // offset.
        if (diNew.getDicomImage().getDicomHeader().isMammoImage())
        {
            final Map<Integer, Integer> imagesOffsetsX = getImagesOffsetsX();

            if (imagesOffsetsX.isEmpty())
            {
                return offsetX;
            }
            // Both images must appear in the map, that is be shown at their final size, before
            // remapping.
            if (imagesOffsetsX.get(diOr.getDicomImage().hashCode()) == null ||
                imagesOffsetsX.get(diNew.getDicomImage().hashCode()) == null)
            {
                return offsetX;
            }
            if (!hasSameDimension(diOr.getDicomImage(), diNew.getDicomImage()))
            {
                // Distance of the source offset from its slice's limit offset, as a fraction of
                // the source width. Example: offset 300, limit 100, width 1000 gives 0.2.
                double diOrOffsetXPart = (double) Math.abs(diOr.getParameters().getOffset().x -
                                                           getImageSliceForDicomImage(diOr.getDicomImage())
                                                                   .getLimitOffset()) / diOr.getDicomImage().getWidth();

                // The absolute value loses direction, so the sign is taken from the plain offset.
                diOrOffsetXPart = (offsetX < 0) ? -diOrOffsetXPart : diOrOffsetXPart;
                // The same fraction applied to the new width from the new slice's limit: 0.2 on
                // width 2000 with limit 50 gives 450.
                final double diNewOffsetXPart = diOrOffsetXPart * diNew.getDicomImage().getWidth() +
                                                getImageSliceForDicomImage(diNew.getDicomImage()).getLimitOffset();
                return (int) diNewOffsetXPart;
            }
        }
        return offsetX;
    }

    /**
     * Returns the image slice of an image slice viewer that holds the given image.
     *
     * @param di the image to look for.
     * @return the matching image slice, or null if none holds the image.
     */
    public static ImageSlice getImageSliceForDicomImage(final dicomImage di)
    {
        final List<Viewer> viewerList = ViewerManager.getViewerList();
        for (final Viewer viewer : viewerList)
        {
            if (viewer instanceof ImageSliceViewer)
            {
                final List<? extends ImageSlice> imageSlices = ((ImageSliceViewer) viewer).getImageSlices();
                for (final ImageSlice imageSlice : imageSlices)
                {
                    // Matches by identity, not equals, so only the very same image instance is
                    // found.
                    if (imageSlice.getDicomImage() == di)
                    {
                        return imageSlice;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects the X offset of every displayed image whose size equals its final size,
     * keyed by the hash code of the image.
     *
     * @return the X offsets by image hash code.
     */
    private static Map<Integer, Integer> getImagesOffsetsX()
    {
        // Keyed by hash code, so two images with equal hash codes share one entry and the later
        // one wins.
        final Map<Integer, Integer> imagesOffsetsX = new HashMap<Integer, Integer>();

        for (final Viewer viewer : ViewerManager.getViewerList())
        {
            if (viewer instanceof ImageSliceViewer)
            {
                final List<? extends ImageSlice> imageSlices = ((ImageSliceViewer) viewer).getImageSlices();
                for (final ImageSlice imageSlice : imageSlices)
                {
                    final dicomImage image;
                    // The image currently displayed is preferred over the slice's base image.
                    if (imageSlice.getCurrentDisplayedImage() != null)
                    {
                        image = imageSlice.getCurrentDisplayedImage().getDicomImage();
                    }
                    else
                    {
                        image = imageSlice.getDicomImage();
                    }
                    // Only images at their final size are recorded, leaving others absent from the
                    // map.
                    if (image.getWidth() == image.getFinalWidth() && image.getHeight() == image.getFinalHeight())
                    {
                        imagesOffsetsX.put(image.hashCode(), imageSlice.getSliceParam().getOffset().x);
                    }
                }
            }
        }
        return imagesOffsetsX;
    }
}
