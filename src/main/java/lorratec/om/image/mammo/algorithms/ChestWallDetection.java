package lorratec.om.image.mammo.algorithms;

import lorratec.om.image.PixelRaster;
import lorratec.om.image.dicomImage;

/**
 * Chest wall detection algorithm
 */
public class ChestWallDetection {

  private final PixelRaster imageSource;

  /** object containing image flip orientation data */
  private final HorizontalFlipProcessing horizontalFlipProcessing;

  /** object detecting background */
  private final BackgroundDetection backgroundDetection;

  /**
   * Search chest wall
   */
  public ChestWallDetection(PixelRaster imageSource, HorizontalFlipProcessing horizontalFlipProcessing, BackgroundDetection backgroundDetection) {
    this.imageSource = imageSource;
    this.horizontalFlipProcessing = horizontalFlipProcessing;
    this.backgroundDetection = backgroundDetection;
  }

  /**
   * Search chest wall
   */
  public ChestWallDetection(dicomImage di) {
    this.imageSource = di.getPixelRaster();
    // The flip follows the image laterality and its original horizontal flip flag.
    this.horizontalFlipProcessing = new HorizontalFlipProcessing(imageSource, di.getLeftRight(), di.slicepar.isHorizontalFlipOriginal());
    this.backgroundDetection = new BackgroundDetection(imageSource, di.getPixelPaddingTreshold(), di.isMonochrome1());
  }

  /**
   * Determines position of chest wall
   * 
   * @return x position of chest wall or 0 if chest wall not found
   */
  public int detectChestWall() {
    // Scans from the chest wall side for the first column that is not entirely background.
    int column = 0;

    // stop if iteration reach columns number or when a non-background pixel is found
    while (column < imageSource.getWidth()
        && (backgroundDetection.isBlackColumn(horizontalFlipProcessing.isHorizontalFlip() ? horizontalFlipProcessing.computeHorizontalSymmetricPoint(column)
            : column))) {
      column++;
    }

    // in case no chest wall found assign column = 0
    if (column >= imageSource.getWidth()) {
      column = 0;
    }

    return column;
  }
}
