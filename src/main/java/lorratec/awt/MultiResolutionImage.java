package lorratec.awt;

import java.awt.Component;
import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Class that store multiple versions of the same image and returns the best fitting one
 * for rendering on the screen.
 */
public class MultiResolutionImage
{
  /**
   * Component widths at or below the minimum use the first image, at or above the maximum the
   * last.
   */
  static final int DEFAULT_MIN_SLICE_SIZE = 300;

  private int minSliceImage;
  static final int DEFAULT_MAX_SLICE_SIZE = 700;
  private int maxSliceImage;

  // Array of image at different definition and corresponding sizes
  private Image[] images;
  private Component refComponent = null;

  protected MultiResolutionImage()
  {
    this.minSliceImage =  DEFAULT_MIN_SLICE_SIZE;
    this.maxSliceImage =  DEFAULT_MAX_SLICE_SIZE;
    this.images = null;
    this.refComponent = null;
  }

  public MultiResolutionImage( Component component, String... imageFilenames )
  {
    this();
    refComponent = component;
    images = loadImages( imageFilenames );
  }

  /**
   * Return the best fitting image based on the component size.
   *
   * @return The best fitting image or a default image if none of the images was
   *         set correctly.
   */
  public final Image getImage()
  {
    int bestId = getBestImageId( refComponent.getSize().width, images.length );
    Image img = images[bestId];
    // A negative width means the image did not load; a neighbouring image is tried instead.
    if( (img == null) || (img.getWidth( null ) < 0) )
    {
      img = findAlternativeImage( bestId );
    }
    return img;
  }

  /**
   * Searches outward from bestId, checking the smaller index before the larger one at each step,
   * and falls back to the default image when none loaded.
   */
  private Image findAlternativeImage( int bestId )
  {
    // Try next and previous images
    int smallerId = bestId - 1;
    int largerId  = bestId + 1;
    boolean found = false;
    Image img = null;
    while( ((smallerId >= 0) || (largerId < images.length)) && !found )
    {
      if( !found )
      {
        if( smallerId >= 0 )
        {
          img = images[smallerId];
          found = ((img != null) && (img.getWidth( null ) >= 0));
          smallerId--;
        }
        if( !found && (largerId < images.length) )
        {
          img = images[largerId];
          found = ((img != null) && (img.getWidth( null ) >= 0));
          largerId++;
        }
      }
    }
    if( (img == null) || (img.getWidth( null ) < 0) )
    {
      img = ImageIconManager.getDefaultImage();
    }
    return img;
  }

  protected final Image[] loadImages( String... filenames )
  {
    Image[] images = new Image[filenames.length];
    int i = 0;
    for( String fn : filenames )
    {
      ImageIcon icon = ImageIconManager.getInstance().retrieveIconFromName( fn );
      if( icon != null )
      {
        // Slots for names that do not resolve stay null, so indices still match the file name
        // order.
        images[i] = icon.getImage();
      }
      ++i;
    }
    return images;
  }

  /**
   * Return index of best suited image for the given size should be within [0,
   * nbImages-1] range
   *
   * @param size Size to fit
   * @param nbImages Number of available images
   * @return Index of the best suited image
   */
  protected final int getBestImageId(int size, int nbImages)
  {
    int ret = 0;

    if( size <= minSliceImage )
    {
      ret = 0;
    }
    else if( size >= maxSliceImage )
    {
      ret = nbImages - 1;
    }
    else
    {
      // Linear map of the width onto the image indices, truncated; with 3 images and width 500 it
      // gives 2 * 200 / 400 = 1.
      ret = (nbImages - 1) * (size - minSliceImage) / (maxSliceImage - minSliceImage);
    }
    return ret;
  }
}
