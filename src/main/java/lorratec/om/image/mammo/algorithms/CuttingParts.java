package lorratec.om.image.mammo.algorithms;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import lorratec.om.image.mammo.partialView.Part;
import lorratec.util.ArrayUtilities;

/**
 * CutParts is an algorithm which searches for top-left points of 1,2 or 3 parts of a breast image. For specific width of each part.
 * 
 * {@link CuttingParts#computeTopLeftPointOfParts(Dimension)} is the main method.
 */
public class CuttingParts {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  /**
   * Margin in pixels added beyond the breast's far edge and above and below its vertical extent.
   */
  private static final int pixelsAddedAroundBreastArea = 40;
  private final int overlappingPercentage;

  private final short[] joinedBreastOutline;

  private final int chestWallGap;

  /**
   * Algorithm to find rectangles position.<br/>
   * All rectangles have the same size. <br/>
   * Rectangles are placed so that each rectangle covers breast part and overlap the closest ones - neighbours.<br/>
   * 
   * @param joinedBreastOutline - the breast outline
   */
  public CuttingParts(short[] joinedBreastOutline, int overlappingPercentage, int chestWallGap) {
    this.joinedBreastOutline = joinedBreastOutline;
    this.overlappingPercentage = overlappingPercentage;
    this.chestWallGap = chestWallGap;
  }

  /**
   * Places cuttings along the breast area in vertical direction. In other words finds horizontal "cut" positions through the breast area (Y-axis).
   * 
   * @return a list of horizontal point positions neglecting the maximum pixel of the breast.
   */
  private List<Integer> horizontalCutOfBreastArea(Dimension partDimension) {

    List<Integer> horizontalPartsPoints = new ArrayList<Integer>();

    int breastYTop = findBreastTopPixel(joinedBreastOutline, chestWallGap);
    int breastYBottom = findBreastBottomPixel(joinedBreastOutline, chestWallGap);

    // Create new array with interesting breast part
    short[] breastArea = new short[breastYBottom - breastYTop + 1];
    // Copies at most the remaining outline so a bottom index at the last line does not overrun the
    // source array.
    System.arraycopy(joinedBreastOutline, breastYTop, breastArea, 0, Math.min(joinedBreastOutline.length - breastYTop, breastYBottom - breastYTop + 1));

    int xright = ArrayUtilities.getMaximum(breastArea); // the far right position of breast area

    int xleft = 0; // chest wall: the outline widths and these columns are relative to it

    // Adding some pixels around chest wall and right breast point - relative to parts;
    xright = xright + pixelsAddedAroundBreastArea;

    // For a maximum outline of 700, the width is 740 - 0 = 740.
    int breastWidth = xright - xleft;

    // breast fits into one part
    if (breastWidth <= partDimension.getWidth()) {
      horizontalPartsPoints.add(xleft);
    }

    else if (breastWidth <= (2 * partDimension.getWidth() - computeWidthOverlapping(partDimension))) {
      horizontalPartsPoints.add(xleft);
      horizontalPartsPoints.add((int) (xright - partDimension.getWidth()));
    }

    else if (breastWidth <= (3 * partDimension.getWidth() - 2 * computeWidthOverlapping(partDimension))) {
      horizontalPartsPoints.add(xleft);
      // middle part is centered on the breast width
      horizontalPartsPoints.add((int) Math.round(xleft + (xright - xleft) / 2 - partDimension.getWidth() / 2.0));
      horizontalPartsPoints.add((int) (xright - partDimension.getWidth()));
    }

    else {
      LOGGER.info("Screen is too small for 3 parts in width -> no parts computing");
      LOGGER.info("Displayed width = " + partDimension.getWidth() + "; breast width = " + breastWidth + "; % of overlapping = "
          + computeWidthOverlapping(partDimension));

      // An empty list makes the caller return no parts.
      return horizontalPartsPoints;

    }
    return horizontalPartsPoints;
  }

  /**
   * Places cuttings along the breast area in horizontal direction. In other words finds performs a vertical "cut" through the breast area (X-axis).
   * 
   * @return a list of vertical point positions starting at the top of the breast.
   */
  private List<Integer> verticalCutOfBreastArea(int column, Dimension partDimension) {
    List<Integer> verticalPartsPoints = new ArrayList<Integer>();
    int breastYTop = findBreastTopPixel(joinedBreastOutline, column);
    int breastYBottom = findBreastBottomPixel(joinedBreastOutline, column);

    if (breastYBottom == breastYTop) {
      return verticalPartsPoints;
    }

    // The top is kept at line 1 or lower; the bottom is capped at the outline length.
    int ytop = Math.max(breastYTop - pixelsAddedAroundBreastArea, 1);
    int ybottom = Math.min(joinedBreastOutline.length, breastYBottom + pixelsAddedAroundBreastArea);
    int breastHeight = ybottom - ytop;

    if (breastHeight <= partDimension.getHeight()) {
      // A single part is centred vertically on the breast, so the top may become negative.
      verticalPartsPoints.add((int) (ytop - (partDimension.getHeight() - breastHeight) / 2.0));
    }

    else if (breastHeight <= (2 * partDimension.getHeight() - computeHeightOverlapping(partDimension))) {
      verticalPartsPoints.add(ytop);
      verticalPartsPoints.add((int) (ybottom - partDimension.getHeight()));
    }

    else if (breastHeight <= (3 * partDimension.getHeight() - 2 * computeHeightOverlapping(partDimension))) {
      verticalPartsPoints.add(ytop);
      verticalPartsPoints.add((int) Math.round(ytop + breastHeight / 2 - partDimension.getHeight() / 2.0));
      verticalPartsPoints.add((int) (ybottom - partDimension.getHeight()));
    } else {
      LOGGER.info("Screen is too small for 3 parts in height -> no parts computing");
      LOGGER.info("Displayed height = " + partDimension.getHeight() + " and breast height = " + breastHeight + "; % of overlapping = "
          + computeHeightOverlapping(partDimension));
      return verticalPartsPoints;
    }

    return verticalPartsPoints;
  }

  public List<Part> computeTopLeftPointOfParts(Dimension partDimension) {

    List<Part> parts = new ArrayList<Part>();

    Integer breastOutlineWidth = ArrayUtilities.getMaximum(joinedBreastOutline);
    // No cutting is needed when the whole outline already fits inside one part in both directions.
    if (partDimension.getWidth() > breastOutlineWidth.intValue() && partDimension.getHeight() > joinedBreastOutline.length) {
      return parts;
    }

    // Algorithm performing cutting - finding rectangles placement and sizes
    List<Integer> horizontalCutOfBreastArea = horizontalCutOfBreastArea(partDimension);

    List<Integer> verticalCut;
    Integer lastCutColumn = Integer.MIN_VALUE;
    for (Integer cutColumn : horizontalCutOfBreastArea) {
      if (lastCutColumn.equals(Integer.MIN_VALUE)) {
        verticalCut = verticalCutOfBreastArea(cutColumn, partDimension);
      } else {
        // computation of vertical cut has to depend on previous vertical cutting part - choose the closest point place it
        // without neglecting the closest "part top point"
        verticalCut = verticalCutOfBreastArea((int) (lastCutColumn + partDimension.getWidth()), partDimension);
      }
      lastCutColumn = cutColumn;
      if (!verticalCut.isEmpty()) {
        for (Integer verticalPoint : verticalCut) {
          // Column positions are relative to the chest wall gap, which is added back here for the
          // part origin.
          parts.add(new Part(new Point(cutColumn + chestWallGap, verticalPoint.intValue()), partDimension));
        }
      } else {
        // If any column finds no vertical extent, the parts built so far are returned and later
        // columns are skipped.
        return parts;
      }
    }

    return parts;
  }

  private int computeWidthOverlapping(Dimension partDimension) {
    // Truncated to whole pixels. A 333-wide part with 10% overlap gives 33.
    return (int) (partDimension.getWidth() * overlappingPercentage / 100.0);
  }

  private int computeHeightOverlapping(Dimension partDimension) {
    return (int) (partDimension.getHeight() * overlappingPercentage / 100.0);
  }

  /**
   * Finds top starting point along a given column. Starts searching in halfway of a breast and goes up.
   * 
   * <br>NOTE: Method will work even if a column does not cross breast value.
   * 
   * @param column the column to start search in vertical direction
   * @return pixel of top breast boundary or first column pixel if breast not found.
   */
  private int findBreastTopPixel(short[] breastOutline, int column) {
    // The search begins at the middle line and moves toward line 0. The first line whose extent is
    // within column plus 10 marks the top.
    int yTop = breastOutline.length / 2;
    for (yTop = yTop; yTop >= 0; yTop--) {
      if (breastOutline[yTop] <= (column + 10)) {
        return yTop;
      }
    }
    return 0;
  }

  /**
   * Finds bottom point of a breast along a given column. Starts searching in halfway of a breast - at the nipple.
   * 
   * <br>NOTE: Method will work even if a column does not cross breast value.
   * 
   * @param column the column to start search in vertical direction
   * @return pixel of bottom breast boundary or last column pixel if breast not found.
   */
  private int findBreastBottomPixel(short[] breastOutline, int column) {
    // The search mirrors the top search, moving from the middle line toward the last line.
    int yBottom = breastOutline.length / 2;
    for (yBottom = yBottom; yBottom < breastOutline.length; yBottom++) {
      if (breastOutline[yBottom] <= (column + 10)) {
        return yBottom;
      }
    }
    return breastOutline.length - 1;
  }

}
