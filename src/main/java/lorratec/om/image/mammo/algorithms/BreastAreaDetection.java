package lorratec.om.image.mammo.algorithms;

import com.lorratec.log.factory.LoggerFactory;

import org.slf4j.Logger;

import lorratec.om.image.PixelRaster;

/**
 * Breast area detection algorithm.<br>
 * For each line of the image the breast outline holds the distance between the chest wall and the first pixel of the background following the breast tissue.<br>
 * 
 * Usage: calling constructor computes the breast outline. Use the getter to access it.<br>
 * Each element of a breast outline array represents a "width". Thus, {@link #getBreastOutline()} returns a array which can be used to draw lines when superimposing along the
 * image: P1 (x,y) --- P2 (x+width, y) where y represents the line number and x represents the line start.<br>
 */
public class BreastAreaDetection {

  /**
   * Each detection builds its outline once in the constructor; the getter returns that same array.
   */
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  /** breast part detected below this width is not considered as a part of the breast area */
  static final int CONSIDERED_MIN_WIDTH = 10;

  /** maximum distance of deviation from perpendicular line */
  private static final int CHEST_WALL_TOLERANCE = 10;

  private final PixelRaster imageSource;

  /** object detecting background */
  private final BackgroundDetection backgroundDetection;

  private final HorizontalFlipProcessing horizontalFlipProcessing;

  /** array that represents breast area outline */
  private final short[] breastOutline;

  /** detected chest wall column */
  private int chestWall;

  /**
   * Performs breast area detection algorithm.<br>
   * Class & Methods naming assumes that breast awaits on RIGHT side of image.
   */
  public BreastAreaDetection(PixelRaster imageSource, HorizontalFlipProcessing horizontalFlipProcessing, BackgroundDetection backgroundDetection) {
    this.imageSource = imageSource;
    this.horizontalFlipProcessing = horizontalFlipProcessing;
    this.backgroundDetection = backgroundDetection;
    // The outline is computed eagerly, so all three collaborators must be set before this call.
    breastOutline = determineBreastOutline();
  }

  /**
   * Evaluate a breast area outline.
   * 
   * @return an array that represents the part of breast area
   */
  private short[] determineBreastOutline() {
    short[] outline = new short[imageSource.getHeight()];
    ChestWallDetection chestWallDetection = new ChestWallDetection(imageSource, horizontalFlipProcessing, backgroundDetection);
    // The chest wall is detected before the threshold check, so a -1 threshold still scans the
    // whole image once.
    chestWall = chestWallDetection.detectChestWall();

    // A threshold of -1 yields an empty outline, and callers must handle a zero-length array.
    if (backgroundDetection.getPixelPaddingTreshold() == -1) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("no image background value specified");
      }
      return new short[0];
    }

    /*
     * lines in the first and last percent of the image height get a minimal extremity
     */
    int lineMin = imageSource.getHeight() / 100;
    // For height 1000, lineMin is 10 and lineMax is 990. Lines 0 to 9 and 991 to 999 are margin
    // lines.
    int lineMax = (imageSource.getHeight() * 99) / 100;

    for (int line = 0; line < imageSource.getHeight(); line++) {
      boolean insideMargin = line < lineMin || line > lineMax;
      // The scan starts just past the chest wall plus tolerance, so tissue touching the wall is
      // not mistaken for background.
      short ext = determineLineExtremity(chestWall + CHEST_WALL_TOLERANCE, line, outline);
      // Extremities are stored relative to the chest wall. With chestWall 50 and a background hit
      // at column 300, the value is 250.
      ext = (short) (ext - chestWall);
      // Margin lines wider than the tolerance are clamped to just above the minimum considered
      // width.
      if (ext > CHEST_WALL_TOLERANCE && insideMargin) {
        // avoid extremity in the inner corner of the image
        ext = CONSIDERED_MIN_WIDTH + 1;
      }
      outline[line] = ext;
    }
    return outline;
  }

  /**
   * Determine extremity of a line. (can be breast tissue following a gap of background).
   * 
   * @param start - starting line position (the minimum line extremity)
   * @param line - line ordinate
   * @param outline - line extremities detected so far
   * @return line extremity, breast tissue following a gap of background
   */
  private short determineLineExtremity(int start, int line, short[] outline) {
    // Default when no background is found before the image edge: one more than the minimum
    // considered width past the chest wall, in absolute columns.
    short ext = (short) (chestWall + CONSIDERED_MIN_WIDTH + 1);

    int width = imageSource.getWidth();
    boolean horizontalFlip = horizontalFlipProcessing.isHorizontalFlip();

    // stop when a background pixel is found
    for (int c = start; c < width; c++) {
      // Columns are counted from the chest wall side. On flipped images they are mirrored before
      // reading pixels.
      if (backgroundDetection.isABlackPixel(horizontalFlip ? horizontalFlipProcessing.computeHorizontalSymmetricPoint(c) : c, line)) {
        ext = (short) c;
        ext = checkExtremityGap(line, ext, outline);
        return ext;
      }
    }
    return ext;
  }

  /**
   * If conditions are fulfilled returns the line extremity found after the gap of background that follows the found extremity.
   * 
   * @param line - current line ordinate
   * @param outline - line extremities found so far
   * @param ext - the found line extremity
   * @return the line extremity after the gap or ext parameter if conditions not fulfilled
   */
  private short checkExtremityGap(int line, short ext, short[] outline) {
    // The gap check compares with the two previous lines, so the first two lines keep the first
    // background hit.
    if (line < 2) {
      return ext;
    }
    short extMinus1 = outline[line - 1];
    short extMinus2 = outline[line - 2];
    int extDiffPrevious = Math.abs(extMinus2 - extMinus1);
    int extDiff = Math.abs(ext - chestWall - extMinus1);
    // A gap is assumed when this line jumps by more than the tolerance after a flat stretch, or by
    // over ten times the previous change. For example, previous lines 200 and 198 and this line
    // 230 give 32 / 2 = 16, which is more than 10.
    if ((extDiffPrevious == 0 && extDiff > CHEST_WALL_TOLERANCE) || (extDiffPrevious > 0 && extDiff / extDiffPrevious > CHEST_WALL_TOLERANCE)) {
      short nextBreastPoint = findNextBreastPoint(line, outline, ext);
      if (nextBreastPoint >= 0) {
        // Rescans from the tissue found after the gap; this can recurse again for further gaps on
        // the same line.
        return determineLineExtremity(nextBreastPoint, line, outline);
      }
    }
    return ext;
  }

  /**
   * Finds the the next breast point following background (the next breast gap).
   * 
   * @param line - current line ordinate
   * @param outline - line extremities detected so far
   * @param ext - current line extremity detected
   * @return position of the next breast point (the next breast gap) [-1 if next breast point not found]
   */
  private short findNextBreastPoint(int line, short[] outline, short ext) {
    for (int c = ext + 1; c < imageSource.getWidth(); c++) {
      if (!backgroundDetection.isABlackPixel(horizontalFlipProcessing.isHorizontalFlip() ? horizontalFlipProcessing.computeHorizontalSymmetricPoint(c) : c, line)) {
        // Tissue past the previous line's extremity is rejected, so the outline cannot widen
        // through a gap.
        if (!(line > 0 && c - chestWall > outline[line - 1])) {
          return (short) c;
        } else {
          // the next point is farther from the left side than the preceding : breast outline should not have this form -> stop
          return -1;
        }
      }
    }
    return -1;
  }

  /**
   * Gets the breast outline.
   *
   * @return the breast outline
   */
  public short[] getBreastOutline() {
    return breastOutline;
  }

}
