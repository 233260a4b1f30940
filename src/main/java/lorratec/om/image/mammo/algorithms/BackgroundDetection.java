package lorratec.om.image.mammo.algorithms;

import lorratec.om.image.PixelRaster;

/**
 * Background detection algorithm
 */
public class BackgroundDetection {

  private final PixelRaster imageSource;

  private final int pixelPaddingTreshold;

  private final boolean monochrome1;

  /**
   * Background detection (= pixel paddings).
   * 
   * @param monochrome1 if monochrome1, algorithm considers pixels >= pixelPaddingTreshold to be pixel paddings, else algorithm considers pixels <= pixelPaddingTreshold to be pixel
   *        paddings
   */
  public BackgroundDetection(PixelRaster imageSource, int pixelPaddingTreshold, boolean monochrome1) {
    this.imageSource = imageSource;
    this.pixelPaddingTreshold = pixelPaddingTreshold;
    this.monochrome1 = monochrome1;
  }

  /**
   * Check if a pixel is considered as a pixel padding (= "black" pixel)
   * 
   * @return true if pixel is considered to be a pixel padding, else false
   */
  public boolean isABlackPixel(int x, int y) {
    // With no raster, every pixel counts as padding, so columns read as all background.
    if (imageSource == null) {
      return true;
    }

    if (x >= imageSource.getWidth() && y >= imageSource.getHeight()) {
      return true;
    }

    int pixel;
    // Any failure reading the pixel, such as coordinates outside the raster, makes the pixel count
    // as padding rather than propagating.
    try {
      pixel = imageSource.getPixel(x, y);
    } catch (Exception e) {
      return true;
    }

    // A pixel equal to the threshold is padding in both modes. For example, with threshold 100 and
    // not monochrome1, 100 is padding and 101 is not.
    if (!monochrome1) {
      if (pixel > pixelPaddingTreshold) {
        return false;
      }
    } else {
      if (pixel < pixelPaddingTreshold) {
        return false;
      }
    }
    return true;
  }

  /**
   * Check if all pixels of a column are pixel paddings
   * 
   * @return true if column contains only pixel paddings, else false
   */
  public boolean isBlackColumn(int column) {
    // Stops at the first non-padding pixel. A raster with zero height yields true.
    for (int i = 0; i < imageSource.getHeight(); i++) {
      if (!isABlackPixel(column, i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Gets the pixel padding treshold.
   *
   * @return the pixel padding treshold
   */
  public int getPixelPaddingTreshold() {
    return pixelPaddingTreshold;
  }

}
