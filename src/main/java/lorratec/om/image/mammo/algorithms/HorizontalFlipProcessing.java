package lorratec.om.image.mammo.algorithms;

import lorratec.om.image.PixelRaster;
import lorratec.om.image.enums.Side;

/**
 * Contains horizontal orientation data of the image.
 */
public class HorizontalFlipProcessing {
  private final PixelRaster imageSource;
  private final Side side;
  private final boolean horizontalFlipOriginal;

  /**
   * Creates a horizontal flip processing object.
   */
  public HorizontalFlipProcessing(PixelRaster imageSource, Side side, boolean horizontalFlipOriginal) {
    this.imageSource = imageSource;
    this.side = side;
    this.horizontalFlipOriginal = horizontalFlipOriginal;
  }

  /**
   * Determine if image is horizontally flipped.
   * 
   * @return true when it is right breast or if it is mirrored original image
   */
  public boolean isHorizontalFlip() {
    // A right breast or an originally mirrored image is processed as flipped, so the chest wall is
    // read from the left.
    return side == Side.RIGHT || horizontalFlipOriginal;
  }

  /**
   * Compute the horizontal symmetric to (x, ...) point.
   * 
   * @return corresponding point coordinate
   */
  public int computeHorizontalSymmetricPoint(int x) {
    // Mirrors across the vertical axis. For width 1000, x = 0 maps to 999 and x = 999 maps to 0.
    return imageSource.getWidth() - 1 - x;
  }

}
