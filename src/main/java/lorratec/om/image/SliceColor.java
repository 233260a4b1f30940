/*
 * Builds the 65536-entry colormaps used to display a 16-bit indexed image and draws a matching
 * vertical color bar 15 pixels wide. createClut turns the window settings, inversion and padding
 * threshold into the gray map, reusing the last settings to skip work that is not needed. setClut
 * then derives the red, green and blue maps from the gray map and the selected color table. It
 * finishes by refreshing the bar image, which paintClut draws at the top left of the slice. All of
 * these methods read and write the same map arrays.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

import lorratec.om.image.layer.StudyLayerDosePlane;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.StudyLayerPlane;
import lorratec.util.DicomUtilities;

/**
 * Holds the colormaps and bar image for one DisplayedImage; createClut must run before the maps or
 * getClut are meaningful.
 */
public class SliceColor {

 private static final Logger LOGGER  = LoggerFactory.getInstance().getDefaultLogger();
    
 /**
   * true if the clut is traced on the left of the image.
   */
 boolean displayClut;

  /**
   * The imagesource of the clut.
   */
 private MemoryImageSource imageSource;

  /**
   * The pixel data of the displayed clut.
   */
 private int[] clutValues;
  
  /**
   * The clut displayed on the left of the image.
   */
private Image clutImage;
  
  /**
   * The clut used by the image.
   */
 private Clut thisClut;
  
  /**
  * The number of entries in the colormap.
   */
 private int colors = 65536;
  
  /**
   * The gray-level colormap.
   */
 private byte map[] = new byte[colors];

  /**
   * The red colormap.
   */
 private byte rmap[] = new byte[colors];
  
  /**
   * The green colormap.
   */
 private byte gmap[] = new byte[colors];

  /**
   * The blue colormap.
   */
 private byte bmap[] = new byte[colors];

  /**
   * Previous contraste and luminance value.
   */
 private ContrasteAndLuminance lastContrastAndLuminance = new ContrasteAndLuminance(0, 0);

  /**
   * Previous reverse value.
   */
 private boolean lastReverse;
  
  /**
   * The image uses this clut.
   */
 private DisplayedImage image;
  
  /**
   * image must be non-null: createClut, getMax, getMin and isColorInverted all dereference it.
   */
  public SliceColor(DisplayedImage image) {
    this.image = image;
  }

 /**
   * Used to update colors when clut changes but image data did not.  Reuses
   * the original MemoryImageSource.
   */
 public void updateClutDisplay(ImageSlice slice) {
    // The else binds to the inner if, so nothing happens while the bar is hidden; when a source
    // exists, only the color model is rebuilt from the current rmap/gmap/bmap, and the bar's pixel
    // indices stay as they are.
    if (displayClut)
        // If we have an image and it is only the pixels that need changing
      if ((imageSource != null) && (clutValues != null))
        imageSource.newPixels(clutValues, new IndexColorModel(16, colors, rmap, gmap, bmap), 0, 15);
      else
        recomputeClutDisplay(slice);
  }

  /**
   * Recreates the clut data, its MemoryImageSource and the clut image.
   */
 public void recomputeClutDisplay(ImageSlice slice) {

    // Without a slice there is no height to size the bar nor a component to create the image.
    if (slice == null)
      return;
    // Recreate the data used to create the clutImage 
    if (displayClut) {
      int height = slice.getSize().height;
      // The bar spans 80% of the slice height, e.g. height 500 gives 400 rows and a 6000-int
      // buffer.
      int length = (int) (height * 0.8);
      int max = getMax(slice);
      // The buffer is reused when the height is unchanged, so later newPixels calls keep pushing
      // the same array.
      if (clutValues == null || clutValues.length != length * 15)
        clutValues = new int[length * 15];
      for (int i = 0; i < length; i++) {
        // value of this row, from max at the top down to 0
        int val = (length - i) * max / length & 0xffff;
        for (int j = 0; j < 15; j++) {
          clutValues[j + i * 15] = val;
        }
      }
      

      // Create the MemoryImageSource
      imageSource = new MemoryImageSource(15, (int) (height * 0.8), new IndexColorModel(16, colors, rmap, gmap, bmap), clutValues, 0, 15);
      // Animated mode is what lets updateClutDisplay push new colors through newPixels;
      // full-buffer updates resend the whole strip each time.
      imageSource.setAnimated(true);
      imageSource.setFullBufferUpdates(true);
      // Create the clut image
      clutImage = slice.createImage(imageSource);
    }
  }

 /**
   * Paint clut with stored parameters.
   */
 public void paintClut(ImageSlice slice, Graphics g) {
    if (displayClut) {
      if (clutImage == null) // clut is not created
        recomputeClutDisplay(slice);
      // The slice serves as the ImageObserver for asynchronous image production.
      g.drawImage(clutImage, 10, 10, slice);
    }
  }

 /**
   * Computes the colormap according to contrast and luminosity, as well as
   * colortable.
   */
 public void createClut(ImageSlice slice) {
    // fullPrecision picks rounding instead of truncation below; it is set for 8-bit images and for
    // MG, CR and DR studies.
    boolean fullPrecision = false;
    if (slice != null && slice.getDicomImage() != null) {
      if (slice.getDicomImage().getDepth() == 8) {
        fullPrecision = true;
      } else {
        if (slice.getDicomImage().getDicomStudy() != null) {
          String modality = slice.getDicomImage().getDicomStudy().getModality();
          if ("MG".equalsIgnoreCase(modality) || "CR".equalsIgnoreCase(modality) || "DR".equalsIgnoreCase(modality))
            fullPrecision = true;
        }
      }
    }
    // With no display parameters the maps, the saved settings and the bar are all left untouched.
    if (image.getParameters() != null) {
      // we must re-compute the map
      boolean recomputeMap = false;
      // a clut change event has occurred
      boolean changedClut = false;
      String clutName = image.getParameters().getClutName();
      if (clutName == null)
        clutName = sliceParam.DEFAULT_CLUT;
      if (thisClut == null || !clutName.equals(thisClut.getName())) {
        // clut type change needs map recomputation!
        if ((thisClut != null && thisClut.getName().equals(Clut.TYPE_NAMES[1])) || (clutName.equals(Clut.TYPE_NAMES[1])))
          recomputeMap = true;
        thisClut = (Clut) ClutManager.getInstance().getPreset(clutName);
        // An unknown table name falls back to the TYPE_NAMES[0] preset and is logged.
        if (thisClut == null) {
          LOGGER.error("unknown clut " + clutName + " : using GRAY");
          thisClut = (Clut) ClutManager.getInstance().getPreset(Clut.TYPE_NAMES[0]);
        }
        changedClut = true;
      }
      // Must come after thisClut is assigned, because isColorInverted reads getClut().
      boolean reverse = isColorInverted();

      ContrasteAndLuminance contrasteAndLuminance = image.getParameters().getContrasteAndLuminance();
      // The first call compares against the initial (0, 0) settings and false inversion.
      recomputeMap = recomputeMap || !contrasteAndLuminance.equals(lastContrastAndLuminance) || reverse != lastReverse;

      if (recomputeMap) {
        // With a VOI LUT, the LUT produces the whole gray map and map is assigned the array it
        // returns.
        if (image.getDicomImage().getPixelRaster().getVoiLut() != null) {
          map =
            image.getDicomImage().getPixelRaster().getVoiLut().getLutData(colors, 
                                                                           new CBPreset.CBCenterWidth(contrasteAndLuminance.getLuminance(), 
                                                                                                      contrasteAndLuminance.getContraste()), 
                                                                           reverse);

          int firstMapIndex = 0;
          int lastMapIndex = map.length;
          // Padding: for a threshold t >= 0, non-MONOCHROME1 images black out indices 0..t, while
          // MONOCHROME1 images black out t and above; e.g. t=100 gives firstMapIndex 101.
          int treshold = image.getDicomImage().getPixelPaddingTreshold();
          if (treshold >= 0)
            if (!image.getDicomImage().isMonochrome1())
              firstMapIndex = treshold + 1;
            else{
              lastMapIndex = treshold;
            }
          // we must fill map with "0"
          for (int i = 0; i < firstMapIndex && i < map.length; i++) {
            map[i] = 0;
          }
          for (int i = Math.max(lastMapIndex, 0); i < map.length; i++) {
            map[i] = 0;
          }
        } else {

          // Same padding rule as the VOI branch; the loops below fill only firstMapIndex up to
          // lastMapIndex.
          int firstMapIndex = 0;
          int lastMapIndex = map.length;
          int treshold = image.getDicomImage().getPixelPaddingTreshold();
          if (treshold >= 0)
            if (!image.getDicomImage().isMonochrome1())
              firstMapIndex = treshold + 1;
            else{
              lastMapIndex = treshold;
            }
          // we must fill map with "0"
          for (int i = 0; i < firstMapIndex && i < map.length; i++) {
            map[i] = 0;
          }
          for (int i = Math.max(lastMapIndex, 0); i < map.length; i++) {
            map[i] = 0;
          }

          // contrast = center of the LUT
          int luminance = (int) contrasteAndLuminance.getLuminance();
          int contraste = (int) contrasteAndLuminance.getContraste();
          // factor to control sigmoid curve shape
          int secantSlope = 4;
          if (thisClut != null && thisClut.getName().equals(Clut.TYPE_NAMES[1])) {

            if (fullPrecision) {

              for (int i = firstMapIndex; i < lastMapIndex; ++i) {
                // Casting 128..255 to byte wraps negative, but 255 - value still gives the right
                // low byte: value 225 is stored as -31, 255 + 31 = 286, and (byte) 286 = 30.
                byte value =
                  (byte) Math.round(255.0 / (1 + Math.exp(-secantSlope * ((double) i - contraste) / luminance)));
                map[i] = (byte) (reverse ? (255 - value) : value);
              }

            } else  //other 
              
              for (int i = firstMapIndex; i < lastMapIndex; ++i) {
                // values smoothed using a sigmoid function
                // map has byte type and thus allows 0..127 and -128..-1 intervals: so, take care in computing "value"
                byte value =
                  (byte) (255.0 / (1 + Math.exp(-secantSlope * ((double) i - contraste) / luminance)));
                // Truncates rather than rounds, so 127.5 becomes 127 here and 128 in the
                // fullPrecision branch.
                map[i] = (byte) (reverse ? (255 - value) : value);
              }
          } else {
            // E.g. contraste 1000, luminance 400 gives window 800..1200; a luminance of 0 or 1
            // makes both ends equal, and the increment keeps the divisor d at 313 from being zero.
            int linearStartIndex = contraste - luminance / 2;
            int linearStopIndex = contraste + luminance / 2;
            if (linearStartIndex == linearStopIndex)
              linearStopIndex++;
            // With the viewer's display filter, pixels below the window are black and those above
            // are white, but in-window pixels scale across the whole 0..max range, not across the
            // window.
            if (slice != null && slice.getImageSliceViewer() != null && slice.getImageSliceViewer().getImageWindowParam().displayFilter()) {
              int max = getMax(slice);
              // E.g. max 4095 gives maxi 4096, so i = 1000 maps to 255*1000/4096 = 62.
              int maxi = max + 1;
              if (fullPrecision) {
                for (int i = firstMapIndex; i < lastMapIndex; ++i) {
                  byte value = 0;
                  if (i < linearStartIndex) {
                    value = 0;
                  } else {
                    if (i > linearStopIndex) {
                      value = (byte) 255;
                    } else {
                      // we compute new value according to linear function on all pixels
                      int temp = Math.round(255.0F * i / maxi);
                      if (temp < 0)
                        value = 0;
                      else
                        if (temp > 255)
                          value = (byte) 255;
                        else 
                          value = (byte)temp;
                    }
                  }
                  // Inversion on the signed byte works modulo 256: a stored 255 is -1, and (byte)
                  // 256 = 0.
                  map[i] = (reverse ? ((byte) (255 - value)) : value);
                }
              } else {
                // anyother type
                for (int i = firstMapIndex; i < lastMapIndex; ++i) {
                  byte value = 0;
                  if (i < linearStartIndex) {
                    value = 0;
                  } else {
                    if (i > linearStopIndex) {
                      value = (byte) 255;
                    } else {
                      // we compute new value according to linear function on all pixels
                      int temp = (int) (255.0F * i / maxi);
                      if (temp < 0)
                        value = 0;
                      else
                        if (temp > 255)
                          value = (byte) 255;
                        else 
                          value = (byte)temp;
                    }
                  }
                  map[i] = (reverse ? ((byte) (255 - value)) : value);
                }
              }
            } else {
              // E.g. start 800, d 400, i 1000 gives 127.5, rounded to 128 here and truncated to
              // 127 below.
              int d = linearStopIndex - linearStartIndex;
              if (fullPrecision) {
                for (int i = firstMapIndex; i < lastMapIndex; ++i) {
                  int temp = Math.round(255.0F * ((float) i - linearStartIndex) / d);
                  // Inversion happens before clamping, so a pixel below the window (negative temp)
                  // becomes more than 255 and clamps to white.
                  temp = reverse ? 255 - temp : temp;
                  if (temp < 0)
                    map[i] = 0;
                  else
                    if (temp > 255)
                      map[i] = (byte) 255;
                    else 
                      map[i] = (byte)temp;

                }
              } else {
                // restrict firstMapIndex & lastMapIndex to the image's min..max
                if (!image.getDicomImage().getPixelRaster().isColor()) {
                  // For gray rasters only the image's min..max range is computed; the MAX_VALUE
                  // test keeps max + 1 from overflowing.
                  firstMapIndex = Math.max(0, getMin(slice));
                  lastMapIndex = Math.min(map.length, 
                                          (getMax(slice) == Integer.MAX_VALUE ? getMax(slice) : getMax(slice) + 1));
                }
                // reset map indeces outside of FIRST_INDEX,..LAST_INDEX
                if (!reverse) {  
                  // Entries outside the computed range are set to the window's end colors, black
                  // below and white above, swapped when inverted.
                  Arrays.fill(map, 0, firstMapIndex, (byte) 0);
                  Arrays.fill(map, lastMapIndex, map.length, (byte) 255);
                } else {
                  Arrays.fill(map, 0, firstMapIndex, (byte) 255);
                  Arrays.fill(map, lastMapIndex, map.length, (byte) 0);
                }
                for (int i = firstMapIndex; i < lastMapIndex; ++i) {
                  int temp = (int) (255.0F * ((float) i - linearStartIndex) / d);
                  temp = reverse ? 255 - temp : temp;
                  if (temp < 0)
                    map[i] = 0;
                  else
                    if (temp > 255)
                      map[i] = (byte) 255;
                    else 
                      map[i] = (byte)temp;
                }

              }
            }
          }
        }
      }
      // The settings are saved even when nothing was recomputed, so the next call compares against
      // them.
      lastContrastAndLuminance = image.getParameters().getContrasteAndLuminance();
      lastReverse = reverse;

      // setClut also refreshes the bar, so it is skipped when neither the gray map nor the table
      // changed.
      if (recomputeMap || changedClut)
        setClut(changedClut, slice);
    }
  }

  /**
   * Fills rmap/gmap/bmap from the gray map and then refreshes the bar; it expects thisClut to be
   * set.
   */
  private void setClut(boolean changedClut, ImageSlice slice) {
    try {
      // Monochrome tables copy the gray map into all three channels.
      if (Clut.isMonochrome(thisClut.getName())) {
        System.arraycopy(map, 0, gmap, 0, map.length);
        System.arraycopy(map, 0, rmap, 0, map.length);
        System.arraycopy(map, 0, bmap, 0, map.length);
      } else {
        // gmap takes values from getGreen and rmap from getRed; the local names trmap and tgmap
        // are the other way round.
        List<Byte> trmap = thisClut.getGreen();
        List<Byte> tgmap = thisClut.getRed();
        List<Byte> tbmap = thisClut.getBlue();

        int temp = 0;
        int maxi = 0;

        // Only entries below maxi are rewritten: 32000 without a DICOM image, otherwise the image
        // max + 1 capped at the map size. Entries above keep their old colors.
        if (image.getDicomImage() == null)
          maxi = 32000;
        else{
          // adjust
          maxi = Math.min(getMax(slice)+1, map.length);
        }
        
        // For a dose plane, the prescribed dose in pixel units is 100% for percent tables;
        // otherwise the image maximum is used.
        StudyLayerPlane studyLayerDosePlane = (slice == null) ? null : 
          ((slice.getImageSliceViewer() == null) ? null :
          ((StudyLayerPlane)slice.getImageSliceViewer().getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.PLANES)));
        double maxPixel = 0;
        if((studyLayerDosePlane != null)&&(studyLayerDosePlane instanceof StudyLayerDosePlane))
            maxPixel = ((StudyLayerDosePlane)studyLayerDosePlane).getPrescribedDoseInPixel().intValue();
        if(maxPixel <= 0)
            maxPixel = getMax(slice);
        for (int j = 0; j < maxi; ++j) {
          // E.g. maxPixel 2000 and j 500 give 25, i.e. entry 25 of the table lists.
          double percent = j / maxPixel * 100; 

             if(thisClut!=null && thisClut.isPercent())   {
                // In percent tables, entries already black in the gray map (padding, below the
                // window) stay black.
                if(map[j]==(byte)0) {
                  gmap[j] = ((byte) 0);            
                  rmap[j] = ((byte) 0);
                  bmap[j] = ((byte) 0);
                } else {
                  // Percentages past the end use the table's last entry.
                  if(percent>=trmap.size()) percent = trmap.size() -1;
                  gmap[j] = trmap.get((int) percent);
                  rmap[j] = tgmap.get((int) percent);
                  bmap[j] = tbmap.get((int) percent);
                }

             } else {
                // The mask turns the signed byte back into 0..255, so non-percent tables need at
                // least 256 entries per channel.
                temp = map[j] & 0xFF;
                gmap[j] = trmap.get(temp);
                rmap[j] = tgmap.get(temp);

                bmap[j] = tbmap.get(temp);
             }
        }
      }
    } finally {
      // Runs even if the lookup throws: a table change rebuilds the bar, while other changes push
      // new colors through the existing source.
      if (changedClut)
        recomputeClutDisplay(slice);
      else
        updateClutDisplay(slice);

    }
  }

/**
 * Resolves the top pixel value in stored units. An RT dose with a dose plane uses the displayed
 * max dose. Otherwise the study's rescaled max is converted back, and failing that the raw image
 * max is used.
 */
private int getMax(ImageSlice imageSlice) {
  if (imageSlice != null && 
      imageSlice.getImageSliceViewer() != null) {
      // For RT treatment plan no rescale slope rescale intercept on images
      StudyLayerPlane studyLayerDosePlane = (StudyLayerPlane)(imageSlice.getImageSliceViewer().
                                             getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.PLANES));

      // A plane of another type only logs at debug level and falls through to the study lookup.
      if((studyLayerDosePlane != null) && DicomUtilities.isRTDose(this.image.getDicomImage().getDicomHeader())) {
          if (studyLayerDosePlane instanceof StudyLayerDosePlane) {
              return ((StudyLayerDosePlane)studyLayerDosePlane).getCurrentMaxDoseDisplayed();
          } else {
              Logger RT_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_RT);
              if (RT_LOGGER.isDebugEnabled())
                  RT_LOGGER.debug("StudyLayerPlane is not an instance of StudyLayerDosePlane, cannot get current max dose displayed");
          }
              
      } 
  }
  // The original study takes priority over the current one.
  dicomStudy study = image.getDicomImage().getOriginalDicomStudy();
  if (study == null) {
      study = image.getDicomImage().getDicomStudy();                 
  }
  if (study != null) {
      Float rescaledMax = study.getRescaledMax();
      if (rescaledMax != null) {
          // Undoes the rescale: e.g. rescaled max 3000, shift -1024, slope 1 gives 4024.
          return (int)((rescaledMax - image.getDicomImage().getShift()) / image.getDicomImage().getSlope());
      }
  }
  return image.getDicomImage().getMax();
}

/**
 * Mirrors getMax for the lowest pixel value, using the displayed min dose and the rescaled min.
 */
private int getMin(ImageSlice imageSlice) {
    if (imageSlice != null && 
        imageSlice.getImageSliceViewer() != null) {
        // For RT treatment plan no rescale slope rescale intercept on images
        StudyLayerPlane studyLayerDosePlane = (StudyLayerPlane)(imageSlice.getImageSliceViewer().
                                               getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.PLANES));

        if((studyLayerDosePlane != null) && DicomUtilities.isRTDose(this.image.getDicomImage().getDicomHeader())) {
            if (studyLayerDosePlane instanceof StudyLayerDosePlane) {
                return ((StudyLayerDosePlane)studyLayerDosePlane).getCurrentMinDoseDisplayed();
            } else {
                Logger RT_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_RT);
                if (RT_LOGGER.isDebugEnabled())
                    RT_LOGGER.debug("StudyLayerPlane is not an instance of StudyLayerDosePlane, cannot get current min dose displayed");
            }
        } 
    }
    dicomStudy study = image.getDicomImage().getOriginalDicomStudy();
    if (study == null) {
        study = image.getDicomImage().getDicomStudy();                 
    }
    if (study != null) {
        Float rescaledMin = study.getRescaledMin();
        if (rescaledMin != null) {
            return (int)((rescaledMin - image.getDicomImage().getShift()) / image.getDicomImage().getSlope());
        }
    }
    return image.getDicomImage().getMin();
  } 

/**
 * Returns the live array, not a copy; the VOI branch of createClut reassigns map, so fetch it
 * again after createClut rather than keeping it.
 */
public byte[] getGrayMap() {
  return map;
}

public byte[] getRedMap() {
  return rmap;
}

public byte[] getGreenMap() {
  return gmap;
}

public byte[] getBlueMap() {
  return bmap;
}

public Clut getClut() {
  return thisClut;
}

/**
 * Only sets the flag; the bar is built on the next paintClut or clut update.
 */
public void setDisplayClut(boolean display) {
  displayClut = display;
}

/**
 * Three flags cancel in pairs: the user's inversion, MONOCHROME1 and an inverted table. E.g. user
 * inversion on a MONOCHROME1 image gives false.
 */
public boolean isColorInverted() {
  boolean reverse = image.getParameters().isColorInverted();
  if (image.getDicomImage().isMonochrome1())
    reverse = !reverse;
  if (getClut().isInverted())
    reverse = !reverse;
  return reverse;
}
}
