/*
 * Aligns two mammography images vertically by matching their breast outlines, then shifts or zooms
 * the second image so the breasts line up. The outlines are compared in computeGap, which slides
 * one profile against the other over a bounded range and keeps the shift with the smallest mean
 * squared difference. Pixel gaps are kept in a shared static cache keyed by the image pair until
 * reset is called. The pixel gap is scaled to display units by getHeightGap. apply uses it at 100
 * % zoom to set an offset; adaptZoomAndOffset uses it at other zooms to change zoom and offset on
 * both slices.
 */
package lorratec.om.image.mammo.algorithms;

import com.lorratec.log.factory.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.om.hangingprotocol.imagemanager.HangingProtocolImageManager;
import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.ImageParamOffsetsBetweenStudies;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.Offset;
import lorratec.om.image.anatomicalcomparison.v2.AnatomicalComparison;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.mammo.image.MammoDicomImage;
import lorratec.util.DicomUtilities;

public final class MammoImageGap
{

   private static final Logger     LOGGER           = LoggerFactory.getInstance().getDefaultLogger();

   /**
    * Limits the searched shift to this share of the outline length in samples, e.g. 120 samples
    * for a 600-sample outline.
    */
   private static final int        MAX_GAP_PERCENTAGE    = 20;   // 20 %

   /**
    * Static and unsynchronized, shared by every caller; entries stay until reset clears them.
    */
   private static Map<DicomImageCoupleForGap, Integer> gapCache      = new HashMap<>();

   public static void apply(DicomImageAndParam presentatedImageAndParam, DicomImageAndParam selectedImageAndParam)
   {
      final dicomImage presentatedImage = presentatedImageAndParam.getDicomImage();
      final dicomImage selectedImage = selectedImageAndParam.getDicomImage();

      if (!(presentatedImage instanceof MammoDicomImage) || !(selectedImage instanceof MammoDicomImage))
      {
         return;
      }
      // The gap is computed before the null check below, so both images must already be non-null
      // here.
      int pixelHeightGap = computeGaps(presentatedImage, selectedImage);
      int heightGap = getHeightGap(selectedImage, pixelHeightGap);
      if (presentatedImage != null && selectedImage != null)
      {
         int offsetX = HangingProtocolImageManager.computeOffsetX(presentatedImageAndParam, selectedImageAndParam, new ImageParamOffsetsBetweenStudies());
         // Must revert offsetX x fliped symetric column
         offsetX = presentatedImage.getLeftRight().isSymmetric(selectedImage.getLeftRight()) ? -offsetX : offsetX;
         selectedImageAndParam.getParameters().setOffset(new Offset(offsetX, (int) (presentatedImageAndParam.getParameters().getOffset().getY() + heightGap)));
      }
   }

   public static int computeGaps(ImageSlice currentlyDisplayedImage, ImageSlice mImage)
   {
      return computeGaps(getDicomImageForGap(currentlyDisplayedImage), getDicomImageForGap(mImage));
   }

   public static int computeGaps(dicomImage currentlyDisplayedDicomImage, dicomImage dicomImage)
   {
      // Integer division: a pair whose final height per raster row differs gets no gap, e.g.
      // ratios 2 and 3 give 0.
      if (currentlyDisplayedDicomImage.getFinalHeight() / currentlyDisplayedDicomImage.getPixelRaster().getHeight()
            != dicomImage.getFinalHeight() / dicomImage.getPixelRaster().getHeight())
      {
         return 0;
      }

      // The lookup and the insert each build a new key, so cache hits depend on how that key class
      // compares two pairs.
      Integer pixelHeightGap = gapCache.get(new DicomImageCoupleForGap(currentlyDisplayedDicomImage, dicomImage));
      if (pixelHeightGap == null)
      {
         pixelHeightGap = computePixelHeightGap(currentlyDisplayedDicomImage, dicomImage);
         gapCache.put(new DicomImageCoupleForGap(currentlyDisplayedDicomImage, dicomImage),pixelHeightGap);

         if(LOGGER.isDebugEnabled()) {
            LOGGER.info("New computation of pixel height gap. Cache size : " + gapCache.size());
         }

      }
      return pixelHeightGap;
   }

   private static int computePixelHeightGap(dicomImage currentlyDisplayedDicomImage, dicomImage dicomImage)
   {
      LOGGER.info("Mammo images height registration: computing height gap...");

      // An empty outline on either image means no alignment, and the result 0 is still cached by
      // computeGaps.
      short[] firstImageBreastOutline = currentlyDisplayedDicomImage.getMammoImageInformations().getBreastArea().getBreastOutline();
      if (firstImageBreastOutline.length == 0)
      {
         LOGGER.info("No pixel padding threshold defined -> No height synchronisation");
         return 0;
      }
      short[] secondImageBreastOutline = dicomImage.getMammoImageInformations().getBreastArea().getBreastOutline();
      if (secondImageBreastOutline.length == 0)
      {
         LOGGER.info("No pixel padding threshold defined -> No height synchronisation");
         return 0;
      }
      // Widened to long so squared differences in computeGap are done in long arithmetic.
      long[] first = new long[firstImageBreastOutline.length];
      for(int i = 0; i < firstImageBreastOutline.length; i++) {
         first[i] = firstImageBreastOutline[i];
      }
      long[] second = new long[secondImageBreastOutline.length];
      for(int i = 0; i < secondImageBreastOutline.length; i++) {
         second[i] = secondImageBreastOutline[i];
      }
      return computeGap(first, second);
   }

   /**
    * Converts a pixel gap into display units per 1000 image rows, e.g. height 2000 gives ratio 2,
    * so a 40 pixel gap becomes 20.
    */
   private static int getHeightGap(dicomImage dicomImage, int pixelHeightGap) {
      float ratio = computeGapRatio(dicomImage);
      return Math.round(pixelHeightGap / ratio);
   }
   private static float computeGapRatio(dicomImage dicomImage) {
      return dicomImage.getHeight() / 1000f;
   }

   private static int computeGap(long[] first, long[] second)
   {
      int SKIP_EXTREME_HISTO = 1; //To avoid extreme values

      int lengthDifference;
      int theWinnerIs;
      try
      {
         // First is resampled to the second's length so index i in both profiles refers to the
         // same relative height.
         first = adaptScale(first, second.length);
         // A shift is only judged when its overlap exceeds this many points, e.g. min(600 / 6, 20)
         // = 20.
         int minCommonPointsForAcceptableShift = Math.min(second.length / 6, 20);
         if (first.length != second.length)
         {
            LOGGER.info("Images with different sizes");
         }
         lengthDifference = (first.length - second.length) / 2;
         // Example for length 600: range 120, so shifts run from -120 to 119 (maxShift itself is
         // excluded), and result has 241 slots.
         int rangeHisto = Math.max(first.length, second.length) * MAX_GAP_PERCENTAGE / 100
               + Math.abs(lengthDifference);
         int minShift = -rangeHisto;
         int maxShift = rangeHisto;

         // Compute shift for histogram of two images...

         if (LOGGER.isDebugEnabled())
         {

            LOGGER.debug("RangeHisto = " + rangeHisto);
            LOGGER.debug("CompareWidth = " + minShift + " --> " + maxShift);
         }

         float[] result = new float[maxShift - minShift + 1];
         for (int i = 0; i < result.length; i++)
         {
            result[i] = 0f;
         }
         int counter = 0; // Index of the evaluated shift in result
         theWinnerIs = 0;
         float extramin = Float.MAX_VALUE;
         // Compute the minimun deviation for all possible shifts
         int diffMean = AnatomicalComparison.computeMeanHistogram(first, 0, first.length) - AnatomicalComparison.computeMeanHistogram(second, 0, second.length);
         for (int shift = minShift; shift < maxShift; shift++)
         {
            int nbCommon = 0;
            // Overlap of first with second shifted by shift, e.g. shift -10 with length 600 gives
            // iMin 0 and iMax 590, comparing first[i] with second[i + 10].
            int iMin = Math.max(shift, 0);
            int iMax = Math.min(first.length, shift + second.length);

            if(iMax - 2 * SKIP_EXTREME_HISTO - iMin < minCommonPointsForAcceptableShift) {
               continue;
            }

            // One sample is dropped at each end of the overlap.
            for (int i = iMin + SKIP_EXTREME_HISTO; i < iMax -SKIP_EXTREME_HISTO; i++)
            {
               long value1 = first[i];
               // apply mean on Histogram
               long value2 = second[i - shift] + diffMean;

               // Only if both are positive:
               if (value1 >= 0 && value2 >= 0)
               {
                  nbCommon++;
                  result[counter] += (value1 - value2) * (value1 - value2);
               }
            }
            //Min2 is valid only when there are more common values than the acceptable defined value
            if (nbCommon > minCommonPointsForAcceptableShift)
            {
               result[counter] /= nbCommon;
               if (extramin > result[counter])
               {
                  theWinnerIs = shift;
                  extramin = result[counter];
               }
            }
            counter++;
         }
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Optimal shift = " + theWinnerIs + " (" + theWinnerIs + " mm), min2 = " + extramin);
         }
         if (Math.abs(theWinnerIs) > rangeHisto)
         {
            LOGGER.info("Max reached -> reset");
            return 0;
         }
      }
      catch (Exception e)
      {
         LOGGER.info("No gap to compute",e);
         return 0;
      }
      return theWinnerIs - lengthDifference;
   }

   /**
    * Nearest-lower resampling to size entries, e.g. a 300-sample model stretched to 600 uses
    * model[5 * 300 / 600] = model[2] for index 5.
    */
   private static long[] adaptScale(long[] model, int size) {
      long[] resultModel = new long[size];
      for (int i = 0; i < size; i++)
      {
         // Nearest-lower sample of the model for the target index
         resultModel[i] = model[i * model.length / size];
      }
      return resultModel;
   }

   /**
    * Away from 100 % zoom, the gap goes into zoom and offset; keepMasterPosition copies the master
    * zoom to the slave and puts the whole gap on the slave, otherwise each slice takes half the
    * gap in opposite directions. At 100 % zoom, apply sets the offset directly.
    */
   public static void adaptZoomAndOffset(ImageSlice masterImage, ImageSlice slaveImage, boolean keepMasterPosition) {
      if(masterImage.getImageSliceViewer().getImageWindowParam().getZoomFactor() != 100) {
         int pixelHeightGap;
         // Tomosynthesis studies are never height-aligned here.
         if (DicomUtilities.isTomoContext(masterImage.getDicomImage().getDicomStudy()) || DicomUtilities.isTomoContext(slaveImage.getDicomImage().getDicomStudy())) {
            pixelHeightGap = 0;
         } else {
            pixelHeightGap = computeGaps(masterImage, slaveImage);
         }
         int heightGap = getHeightGap(slaveImage.getDicomImage(), pixelHeightGap);
         if(keepMasterPosition) {
            slaveImage.getSliceParam().setZoomInside(masterImage.getSliceParam().getZoomInside());
            slaveImage.getSliceParam().setOffset(slaveImage.getLimitOffset(), heightGap);
            masterImage.getSliceParam().setOffset(masterImage.getLimitOffset(), 0);
         } else {
            adaptZoom(masterImage, -heightGap / 2, pixelHeightGap / 2);
            adaptZoom(slaveImage, heightGap / 2, pixelHeightGap / 2);
         }
      } else {
         apply(masterImage.getCurrentDisplayedImage().getDicomImageAndParam(), slaveImage.getCurrentDisplayedImage().getDicomImageAndParam());
      }
   }

   public static void adaptZoom(ImageSlice imageSlice) {
      adaptZoom(imageSlice, 0, 0);
   }

   /**
    * Lowers the inner zoom so the image height plus the gap fits, e.g. zoom 100, height 3000 and
    * gap 300 give 100 * 3000 / 3300 ≈ 90.9; a global zoom of 0 or less keeps 100.
    */
   private static void adaptZoom(ImageSlice imageSlice, int gap, int pixelHeightGap) {
      int globalZoom = imageSlice.getImageSliceViewer().getImageWindowParam().getZoomFactor();
      float zoomInsideMaster = 100;
      if(globalZoom > 0) {
         zoomInsideMaster = imageSlice.computeZoomInsideForGlobalZoom(globalZoom);
      }
      int heightMaster = imageSlice.getCurrentlyDisplayedDicomImage().getHeight();
      float zoomInsideWithGap = (zoomInsideMaster * heightMaster) / ((float) heightMaster + Math.abs(pixelHeightGap));
      imageSlice.getSliceParam().setZoomInside(zoomInsideWithGap);
      imageSlice.getSliceParam().setOffset(imageSlice.getLimitOffset(), gap);
   }

   /**
    * In a tomosynthesis study the middle slice stands for the whole stack, so the gap does not
    * depend on the slice on screen; if that slice is missing, the displayed image is used.
    */
   public static dicomImage getDicomImageForGap(ImageSlice imageSlice) {
      dicomImage dicomImage;
      if(imageSlice != null && imageSlice.getDicomImage() != null && DicomUtilities.isTomoContext(imageSlice.getDicomImage().getDicomStudy())) {
         dicomStudy study = imageSlice.getDicomImage().getDicomStudy();
         dicomImage = study.getDicomImage(study.getNbSlices() / 2);
         if(dicomImage == null) {
            dicomImage = imageSlice.getCurrentlyDisplayedDicomImage();
         }
      } else {
         dicomImage = imageSlice.getCurrentlyDisplayedDicomImage();
      }
      return dicomImage;
   }

   /**
    * Must be called for gaps to be recomputed, since cached pair results are otherwise reused
    * indefinitely.
    */
   public static void reset()
   {
      gapCache.clear();

      if(LOGGER.isDebugEnabled()) {
         LOGGER.info("Gap cache cleared");
      }
   }

}
