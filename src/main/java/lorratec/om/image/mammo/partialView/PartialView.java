/*
 * Cuts a pair of same-sized mammo slices into parts for stepwise viewing. initParts builds the
 * part list from the current view type, and WHOLE gives no parts. The two parts modes align both
 * breast outlines by their vertical gap, join them, take the smaller chest-wall value and let
 * CuttingParts place parts the size of a slice. When padding or mammo information is missing, a
 * single centred part is used and errorType records why. computeOldOffset turns a part's top-left
 * point into an offset from the centre in thousandths of the image size.
 */
package lorratec.om.image.mammo.partialView;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.om.image.enums.Side;
import lorratec.om.image.mammo.MammoViewerIdentifier;
import lorratec.om.image.mammo.algorithms.ChestWallDetection;
import lorratec.om.image.mammo.algorithms.CuttingParts;
import lorratec.om.image.mammo.algorithms.MammoImageGap;

public class PartialView {

    /**
     * HP_PARTS and MANUAL_PARTS take the same path here, and both compute parts from the breast
     * outlines.
     */
    public enum PartType {
        WHOLE, HP_PARTS, MANUAL_PARTS
    }

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    public static final int MAX_OVERLAPPING_PERCENTAGE = 15;

    /**
     * Starts as WHOLE, so initParts gives an empty list until setTypeOfView chooses a parts mode.
     */
    private PartType typeOfView = PartType.WHOLE;

    private List<Part> parts = new ArrayList<Part>();

    private boolean partialViewInitialized;

    private int partWidth;

    private int partHeight;

    /**
     * Passed to CuttingParts. It stays 0 until setOverlappingPercentage is called, and reset
     * leaves it as it is.
     */
    private int overlappingPercentage;

    public static final int DEFAULT_PARTIAL_VIEW_OVERLAPPING = 10; // Overlapping

    /**
     * null until initParts or reset runs.
     */
    private PartialViewErrorType errorType;

    public void initParts(ImageSlice leftImage, ImageSlice rightImage) {
        // leftImage must not be null, because its size is read for this log before any check.
        LOGGER.info("Parts initialization on slice size " + leftImage.getSize().width + "x" + leftImage.getSize().height + "...");
        errorType = PartialViewErrorType.NONE;
        // errorType is cleared first, so it reflects only this run. partialViewInitialized becomes
        // true even when the list is empty or an error was recorded.
        parts = findTopLeftPointForEachPart(leftImage, rightImage);
        partialViewInitialized = true;
        LOGGER.info(parts.size() + " parts initialized");
        for (Part part : parts) {
            LOGGER.info("part " + part.getTopLeftPoint().x + " " +
                part.getTopLeftPoint().y + " " +
                part.getDimension().width + " " +
                part.getDimension().height);
        }

    }

    /**
     * Keeps typeOfView and overlappingPercentage, so the next initParts uses the same mode and
     * overlap.
     */
    public void reset() {
        partialViewInitialized = false;
        parts.clear();
        partWidth = 0;
        partHeight = 0;
        errorType = PartialViewErrorType.NONE;
    }

    private List<Part> findTopLeftPointForEachPart(ImageSlice firstImageSlice, ImageSlice secondImageSlice) {
        switch (typeOfView) {
            case WHOLE:
                return new ArrayList<Part>();
            case HP_PARTS:
            case MANUAL_PARTS:
                errorType = PartialViewErrorType.NONE;
                // A null slice, or slices that differ in size or resolution, give an empty list,
                // with errorType NONE and part sizes left unchanged.
                if (firstImageSlice == null || secondImageSlice == null ||
                    !MammoViewerIdentifier.getInstance().areImagesWithSameSizesAndResolutions(firstImageSlice, secondImageSlice)) {
                    return new ArrayList<Part>();
                }
                // Each part is the size of the slice itself, so one part fills one slice's view.
                setPartWidth(firstImageSlice.getWidth());
                setPartHeight(firstImageSlice.getHeight());

                errorType = PartialViewErrorType.NONE;

                // A negative threshold on either image means no padding was set. This check comes
                // before the mammo information check, so only the first failing reason is
                // recorded.
                if (firstImageSlice.getCurrentDisplayedImage().getDicomImage().getPixelPaddingTreshold() < 0 ||
                    secondImageSlice.getCurrentDisplayedImage().getDicomImage().getPixelPaddingTreshold() < 0) {
                    errorType = PartialViewErrorType.PIXEL_PADDING_MISSING;
                } else if (firstImageSlice.getCurrentDisplayedImage().getDicomImage().getMammoImageInformations() == null ||
                    secondImageSlice.getCurrentDisplayedImage().getDicomImage().getMammoImageInformations() == null) {
                    errorType = PartialViewErrorType.MAMMO_INFORMATIONS_UNAVAILABLE;
                }

                // If partial view imposible to compute -> classical view 100% without partial view
                if (errorType != PartialViewErrorType.NONE) {
                    LOGGER.info(errorType.toString() + " -> No partial view -> classical view in 100%");

                    List<Part> topLeftPointOfParts = new ArrayList<>();
                    // The single fallback part has x 0 and y = finalHeight/2 - sliceHeight/2 in
                    // integer division. For example, 3000 and 1000 give y = 1000.
                    int diHeight = firstImageSlice.getDicomImage().getFinalHeight();
                    int isHeight = firstImageSlice.getHeight();
                    int height = (diHeight / 2 - isHeight / 2);
                    topLeftPointOfParts.add(new Part(new Point(0, height), new Dimension(getPartWidth(), getPartHeight())));

                    return topLeftPointOfParts;
                }

                dicomImage dicomImage1 = firstImageSlice.getCurrentlyDisplayedDicomImage();
                dicomImage dicomImage2 = secondImageSlice.getCurrentlyDisplayedDicomImage();

                short[] firstBreastOutline = dicomImage1.getMammoImageInformations().getBreastArea().getBreastOutline();
                short[] secondBreastOutline = dicomImage2.getMammoImageInformations().getBreastArea().getBreastOutline();

                // Compute vertical gap between both images
                int pixelHeightGap = MammoImageGap.computeGaps(firstImageSlice, secondImageSlice);

                // Concatenate of both breast outlines
                short[] joinedBreastOutline = joinBreastOutlines(firstBreastOutline, secondBreastOutline, pixelHeightGap);

                // Detect chest wall on each breast image and take the smallest result as the final value.
                ChestWallDetection firstImageChestWall = new ChestWallDetection(dicomImage1);
                ChestWallDetection secondImageChestWall = new ChestWallDetection(dicomImage2);
                int chestWallGap = Math.min(firstImageChestWall.detectChestWall(), secondImageChestWall.detectChestWall());

                CuttingParts cuttingParts = new CuttingParts(joinedBreastOutline, getOverlappingPercentage(), chestWallGap);

                // Calculate Part
                List<Part> topLeftPointOfParts = cuttingParts.computeTopLeftPointOfParts(new Dimension(getPartWidth(),
                    getPartHeight()));

                // With a negative gap, the first outline starts |gap| rows down in the joined
                // outline, so adding the gap moves each y back onto the first slice's rows. A
                // positive gap keeps the first outline at row 0 and needs no shift.
                if (pixelHeightGap < 0) {
                    for (Part part : topLeftPointOfParts) {
                        Point topLeftPoint = part.getTopLeftPoint();
                        part.setTopLeftPoint(new Point(topLeftPoint.x, topLeftPoint.y + pixelHeightGap));
                    }
                }

                // An empty result is reported as SCREEN_TOO_SMALL, and the empty list is still
                // returned.
                if (topLeftPointOfParts.isEmpty()) {
                    errorType = PartialViewErrorType.SCREEN_TOO_SMALL;
                }

                return topLeftPointOfParts;
            default:
                return new ArrayList<Part>();
        }
    }

    /**
     * The length is the longer outline plus |gap|. For example, lengths 100 and 90 with gap 5 give
     * 105, and the second outline fills indexes 5 to 94. Each entry is the larger of the two
     * shifted outlines, and rows outside an outline count as 0.
     */
    private short[] joinBreastOutlines(short[] firstBreastOutline, short[] secondBreastOutline, int gap) {

        int joinedOutlineSize = Math.max(firstBreastOutline.length, secondBreastOutline.length) + Math.abs(gap);

        short[] joinedBreastOutline = new short[joinedOutlineSize];
        short[] firstOutline = new short[joinedOutlineSize];
        short[] secondOutline = new short[joinedOutlineSize];

        Arrays.fill(firstOutline, (short) 0);
        Arrays.fill(secondOutline, (short) 0);

        if (gap > 0) {
            // Second Breast Area should be shifted to the bottom by gap in pixels
            System.arraycopy(firstBreastOutline, 0, firstOutline, 0, firstBreastOutline.length);
            System.arraycopy(secondBreastOutline, 0, secondOutline, gap, secondBreastOutline.length);
        } else if (gap < 0) {
            // First Breast Area should be shifted to the bottom by gap in pixels
            System.arraycopy(firstBreastOutline, 0, firstOutline, Math.abs(gap), firstBreastOutline.length);
            System.arraycopy(secondBreastOutline, 0, secondOutline, 0, secondBreastOutline.length);
        } else {
            // No gap: copy arrays without change
            System.arraycopy(firstBreastOutline, 0, firstOutline, 0, firstBreastOutline.length);
            System.arraycopy(secondBreastOutline, 0, secondOutline, 0, secondBreastOutline.length);
        }

        for (int i = 0; i < joinedOutlineSize; i++) {
            joinedBreastOutline[i] = (short) Math.max(firstOutline[i], secondOutline[i]);
        }

        return joinedBreastOutline;
    }

    /**
     * WHOLE counts as one part although its list is empty, while getNumberOfParts returns the list
     * size and so gives 0 for WHOLE.
     */
    public int computeNumberOfParts() {
        switch (typeOfView) {
            case WHOLE:
                return 1;
            case HP_PARTS:
            case MANUAL_PARTS:
                return parts.size();
            default:
                return 1;
        }
    }

    /**
     * @param topLefPoint the top left point of the displayed part
     * @param imageSlice the image slice
     * @return an old offset (0 = center) (can be negative or positive), expressed in thousandths of the image size.
     */
    public static Point computeOldOffset(Point topLefPoint, ImageSlice imageSlice) {
        Point oldOffset = new Point();
        Point newOffset = new Point();

        newOffset.setLocation(-topLefPoint.getX(), -topLefPoint.getY());

        float width = imageSlice.getDicomImage().getFinalWidth();
        float height = imageSlice.getDicomImage().getFinalHeight();

        // For example, final width 2000, slice width 1000 and top-left x 300 give (-300 - 500 +
        // 1000) / 2 = 100. Top-left x 500, which centres the slice, gives 0.
        double oldOffsetX = (newOffset.getX() - imageSlice.getWidth() / 2.0 + width / 2.0) / (width / 1000.0);
        // The side comes from the first character of the study's index name, and RIGHT mirrors the
        // x offset.
        Side side = Side.get(imageSlice.getDicomImage().getDicomStudy().getIndexName().substring(0, 1));
        if (side == Side.RIGHT) {
            oldOffsetX = -oldOffsetX;
        }
        double oldOffsetY = (newOffset.getY() - imageSlice.getHeight() / 2.0 + height / 2.0) / (height / 1000.0);

        // The int casts truncate toward zero.
        oldOffset.setLocation((int) oldOffsetX, (int) oldOffsetY);

        return oldOffset;
    }

    public Point computeOldOffset(int partNumber, ImageSlice imageSlice) {
        // An out-of-range number, which includes every number when the list is empty, falls back
        // to top-left (0, 0).
        if (partNumber < parts.size() && partNumber >= 0) {
            return computeOldOffset(parts.get(partNumber).getTopLeftPoint(), imageSlice);
        }

        return computeOldOffset(new Point(0, 0), imageSlice);
    }

    public PartType getTypeOfView() {
        return typeOfView;
    }

    public void setTypeOfView(PartType typeOfView) {
        this.typeOfView = typeOfView;
    }

    public boolean isPartialViewInitialized() {
        return partialViewInitialized;
    }

    public int getPartWidth() {
        return partWidth;
    }

    private void setPartWidth(int partWidth) {
        this.partWidth = partWidth;
    }

    public int getPartHeight() {
        return partHeight;
    }

    private void setPartHeight(int partHeight) {
        this.partHeight = partHeight;
    }

    public int getOverlappingPercentage() {
        return overlappingPercentage;
    }

    public void setOverlappingPercentage(int overlappingPercentage) {
        this.overlappingPercentage = overlappingPercentage;
    }

    public PartialViewErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(PartialViewErrorType errorType) {
        this.errorType = errorType;
    }

    public int getNumberOfParts() {
        return parts.size();
    }
}
