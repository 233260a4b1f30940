/*
 * Estimates the Z offset between the studies of the first two viewers by comparing per-step
 * anatomical count profiles along Z. compareAnatomyMain puts the longer study first, runs a
 * coarse-to-fine shift search for soft tissues and for bones, picks one result against the
 * regions' success thresholds and stores the offset with its sign restored.
 * compareAnatomyRecursive slides the second profile over the first, scores each shift by mean
 * squared difference after mean alignment, then recurses with half the step around the winner.
 * HistogramsInfo reads the images once at the finest step and re-bins that profile for each
 * coarser step.
 */
package lorratec.om.image.anatomicalcomparison.v2;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

import lorratec.om.image.IAnatomicalComparison;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.anatomicalcomparison.v2.region.AnatomicRegions;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;

public class AnatomicalComparison implements IAnatomicalComparison{

	private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Non-static because it calls exportHistogram; built once per search and passed down the
	 * recursion so images are not reread.
	 */
	private class HistogramsInfo {

		private long[] firstHistoFull = null;
		private long[] secondHistoFull = null;
		
		private int precisionOfTheFullHisto = -1;
		
		public HistogramsInfo( float targetMmPrecision, dicomStudy ds1, dicomStudy ds2, AnatomicRegions compareAnatomyMode) {
			// Start at 20 mm and halve by integer division while half still reaches the target,
			// e.g. target 1.25 gives 20, 10, 5, 2.
			precisionOfTheFullHisto = 20;
			while(precisionOfTheFullHisto/2 >= targetMmPrecision) {
				precisionOfTheFullHisto/= 2;
			}
			
		 	firstHistoFull = exportHistogram(ds1, precisionOfTheFullHisto, compareAnatomyMode);
			secondHistoFull = exportHistogram(ds2, precisionOfTheFullHisto, compareAnatomyMode);
		}

		public long[] getFirstHistogram(int mm) {
			return getDownsampledHistogram(firstHistoFull, mm);
		}

		public long[] getSecondHistogram(int mm) {
			return getDownsampledHistogram(secondHistoFull, mm);

		}
		
		private long[] getDownsampledHistogram(long[] original, int mm) {
			if( mm == precisionOfTheFullHisto ) {
				return original;
			}
			else { // difference of histo size between step = mm (+arg getDownsampledHistogram()), and precisionOfTheFullHisto step 
				// Each coarse bin covers mm millimetres of the full histogram; when mm is not a
				// multiple of the full step, coarse bins group differing numbers of full bins.
				int binMm = Math.max(mm, precisionOfTheFullHisto);
				
				// E.g. 100 full bins of 2 mm with mm = 10 give 200 / 10 = 20 coarse bins.
				long[] result = new long[(original.length * precisionOfTheFullHisto) / binMm];     
				long[] nbPtsComputed = new long[result.length];
				for (int i = 0;i < result.length;i++) {
					result[i] = nbPtsComputed[i] = 0;
				}				
				// Trailing bins that do not fill a whole coarse bin are dropped. Negative bins mean no
				// data and are left out of the average; a group with no valid bin becomes -1.
				for (int j = 0; j * precisionOfTheFullHisto < result.length * binMm; j++) {
					if (original[j] >= 0) {
						// With a full step of 2 and mm = 10, full bins 0 to 4 fall in coarse bin 0
						// and bins 5 to 9 in coarse bin 1.
						result[(j * precisionOfTheFullHisto) / binMm] += original[j];
						nbPtsComputed[(j * precisionOfTheFullHisto) / binMm]++ ;
					}
				}
				for (int j = 0;j < result.length;j++) {
					if( nbPtsComputed[j]>0) {
						result[j] /= nbPtsComputed[j];
					} else {
						result[j] = -1;
					}
				}
				return result;
			}
		}
	}

	/**
	 * offsetInMm is the winning shift times the step; minDifference is that shift's mean squared
	 * difference.
	 */
	private static class CompareAnatomyResult {
		int offsetInMm = Integer.MAX_VALUE;
		float minDifference = Float.MAX_VALUE;
		public CompareAnatomyResult(int offset, float minDiff) {
			this.offsetInMm = offset;
			this.minDifference = minDiff;
		}
	}
	
	
	/**
	 * Averages the non-negative entries in [blackOutFirst, blackouLast) after clamping both bounds
	 * to the array, truncating to int; with no such entry, 0.0/0 is NaN and the cast yields 0.
	 */
	public static int computeMeanHistogram(long[] histogram, int blackOutFirst, int blackouLast) {
		double resultFloat = 0;
		blackOutFirst = Math.max(0, blackOutFirst);
		blackouLast = Math.min(histogram.length, blackouLast);

		int nbAcceptablePoints = 0;
		for (int i = blackOutFirst; i < blackouLast; i++) {
			if (histogram[i] >= 0) 
			{
				resultFloat += histogram[i];
				nbAcceptablePoints++;
			}
		}
		int result = (int) (resultFloat / nbAcceptablePoints);
		return result;
	}

	/**
	 * Returns a new array rescaled so the minimum maps to 0 and the maximum to 100 by integer
	 * division, e.g. 50, 150, 250 become 0, 50, 100; arrays shorter than 10, or flat ones, are
	 * returned unchanged.
	 */
	private long[] lissage(long[] first) {
		if (first.length < 10) {
			return first;
		}
		long[] result = new long[first.length];

		long min = Long.MAX_VALUE;
		long max = 0;
		for (long anFirst : first) {
			min = Math.min(min, anFirst);
			max = Math.max(max, anFirst);
		}

		if (min < max) {
			for (int i = 0; i < first.length; i++) {
				result[i] = (first[i] - min) * 100 / (max - min);
		  }
		}
		else {
			return first;
		}
		return result;
	}	
	
	
	@Override
	public AnatomicalComparisonOffsets compareAnatomy(List<ImageSliceViewer> viewers) {
		// Any Throwable, including a null result dereferenced in compareAnatomyMain, is logged and
		// gives all-zero offsets.
		try {
   		  return compareAnatomyMain(viewers,AnatomicRegions.BONES);
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
			return new AnatomicalComparisonOffsets();
		}		
	}
	
	/**
	 * Uses the default Z spacing of the middle image in getData(), or 0 when none can be computed.
	 */
	private float getSliceThickness(dicomStudy ds) {
		List<dicomImage> data = ds.getData();
		dicomImage di = data.get(ds.getNbSlices() / 2);

		Float f = di.computeDefaultZSpacing();
		if(f != null) {
			return f;
		}
		return (float)0.;
	}

	
	private AnatomicalComparisonOffsets compareAnatomyMain(List<ImageSliceViewer> viewers, AnatomicRegions compareAnatomyMode ) {
		AnatomicalComparisonOffsets offsets = new AnatomicalComparisonOffsets();

		// With fewer than two viewers the offsets stay all zero.
		if(viewers!=null && viewers.size()>=2) {
			boolean firstAndSecondExchanged = false;// to keep the same offset sign for z on the viewers
			dicomStudy ds1 = viewers.get(0).getDicomStudy();
			dicomStudy ds2 = viewers.get(1).getDicomStudy();
			float studyLength1 = Math.abs(getZExtendOfStudy(ds1));
			float studyLength2 = Math.abs(getZExtendOfStudy(ds2));
			// The longer study goes first so the shorter one slides within it; e.g. extents 300
			// and 500 mm swap, and the final offset is negated.
			if(studyLength1<studyLength2) {
				dicomStudy dsTemp = ds2;
				ds2 = ds1;
				ds1 = dsTemp;
				firstAndSecondExchanged = true;
			}
			LOGGER.info("anatomical comparison ==== ST1 = " + getSliceThickness(ds1) + ", ST2 = " + getSliceThickness(ds2) + " [" + ds1.getId() + " - " + ds2.getId() + "]");
			long startTime = System.nanoTime();
			// The thinner spacing sets the target, clamped to at least 1 mm, e.g. 0.625 and 3 mm
			// give 1.
			float targetMmPrecision = Math.min(getSliceThickness(ds1), getSliceThickness(ds2));
			if( targetMmPrecision < 1. ) {
				 targetMmPrecision = 1;
			}
			int originalMm = 20;
			// The start step is 10 mm when the shorter study is under 400 mm, e.g. 350 mm gives
			// 10, and 20 mm otherwise.
			if(Math.min(studyLength1, studyLength2)<400) {
				originalMm = 10;
			}

			CompareAnatomyResult resultSoftTissues = null;
			CompareAnatomyResult resultBones       = null;
			
			// Each search starts with no center, a 0.90 range and null HistogramsInfo, so it
			// builds its own profiles for its region.
			resultSoftTissues = compareAnatomyRecursive( ds1, ds2, originalMm, AnatomicRegions.SOFT_TISSUES, null, 0.90, targetMmPrecision, null);
			LOGGER.info("anatomical comparison ==== computation time = " + (System.nanoTime() - startTime)/1000000 + " msec, offset = " +resultSoftTissues.offsetInMm + " mm, minDiff = " + resultSoftTissues.minDifference + ", mode = "+ AnatomicRegions.SOFT_TISSUES);
			resultBones       = compareAnatomyRecursive( ds1, ds2, originalMm, AnatomicRegions.BONES,        null, 0.90, targetMmPrecision, null);
			LOGGER.info("anatomical comparison ==== computation time = " + (System.nanoTime() - startTime)/1000000 + " msec, offset = " +resultBones.offsetInMm + " mm, minDiff = " + resultBones.minDifference + ", mode = "+ AnatomicRegions.BONES);

			
			
			AnatomicRegions bestMethod = null;
			int offsetZ=Integer.MAX_VALUE;
			

			// Bones below their threshold win outright; otherwise each difference is divided by
			// its region's threshold and the smaller ratio wins, soft tissues on a tie, e.g. 0.5
			// for soft tissues against 1.2 for bones picks soft tissues.
			if(resultBones.minDifference<AnatomicRegions.BONES.getSuccessThreshold()) {
				offsetZ = resultBones.offsetInMm;
				bestMethod = AnatomicRegions.BONES;
			} else {
				double minSoft = resultSoftTissues.minDifference / AnatomicRegions.SOFT_TISSUES.getSuccessThreshold(); 
				float minBones = resultBones.minDifference       / AnatomicRegions.BONES.getSuccessThreshold();

				double minRatios =Math.min(minSoft, minBones);
				
				LOGGER.info("anatomical comparison: ST ratio = "    + minSoft + ", bones ratio = " + minBones);

				if(minSoft == minRatios) {
					offsetZ = resultSoftTissues.offsetInMm;
					bestMethod = AnatomicRegions.SOFT_TISSUES;
				} else {
					offsetZ = resultBones.offsetInMm;
					bestMethod = AnatomicRegions.BONES;
				} 
			}
			LOGGER.info("anatomical comparison: best offset = " + offsetZ + " mm (" + bestMethod + ")");
			offsets.setZOffset(offsetZ * (firstAndSecondExchanged?-1:1));
			
		}
		return offsets;
	}	    		
         
		//
		// recursive method to find if study1 and 2 have the same Z range, and if so what is the Z offset to use for study 1
	    //
		private CompareAnatomyResult compareAnatomyRecursive( dicomStudy ds1, dicomStudy ds2, int mm, AnatomicRegions compareAnatomyMode, Integer center, double range,  float targetMmPrecision, HistogramsInfo histogramsInfo) {
		// On failure this logs and returns null, so callers must handle a null result.
		try {

			// One bin is trimmed at each end of every overlap so edge bins do not count.
			int SKIP_EXTREME_HISTO = 1;
			
			if( histogramsInfo == null ) {
				 histogramsInfo = new HistogramsInfo(targetMmPrecision, ds1, ds2, compareAnatomyMode);
			}

			long[] first  = histogramsInfo.getFirstHistogram(mm);
			long[] second = histogramsInfo.getSecondHistogram(mm);
			// Needs second.length / 6 common bins, capped at 20 and at least 3, e.g. 60 bins need
			// 10, 300 need 20, 12 need 3.
			int minCommonPointsForAcceptableShift = Math.max(Math.min(second.length/6,20),3);
			
			// Soft tissue profiles are rescaled to 0..100 before comparison; bone profiles are
			// compared raw.
			if (compareAnatomyMode == AnatomicRegions.SOFT_TISSUES) {
				first = lissage(first);
				second = lissage(second);
			}
			
			int centerHisto = 0;
			if(center==null) {
				centerHisto = 0;
			} else {
				centerHisto = center;
			}			
			// Shifts span the longer length times range / 1.5 each side of the center, e.g. length
			// 50 and range 0.90 give ±30.
			int rangeHisto = (int)(Math.max(first.length, second.length)  *  range/1.5);
			int minShift = centerHisto-rangeHisto;
			int maxShift = centerHisto+rangeHisto;
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("anatomicalComparison: mode (in Z) = "    + compareAnatomyMode);
				LOGGER.debug("anatomicalComparison: compareWidth = "    + minShift + " --> " + maxShift);
			}
			
			float[] result = new float[maxShift - minShift + 1];
			for (int i = 0; i < result.length; i++) {
				result[i] = 0;
			}

			int counter = 0;
			int theWinnerIs = 0;
			float extramin = Float.MAX_VALUE;

			int mainCounter = 0;
			// Adding the difference of the means to the second profile lines up their levels, so
			// shapes are compared rather than absolute counts.
			int diffMean = computeMeanHistogram(first, 0, first.length)-computeMeanHistogram(second, 0, second.length);
			for (int shift = minShift; shift < maxShift; shift++) {
				mainCounter++;
				int nbCommon = 0;
				long value1 = -1;
				long value2 = -1;

				// first[i] pairs with second[i - shift]; e.g. lengths 50 and 30 at shift -5 give i
				// from 0 to 24 against second[5..29].
				int iMin = Math.max(shift, 0);
				int iMax = Math.min(first.length, shift + second.length);

				
				if (iMax-2*SKIP_EXTREME_HISTO-iMin < minCommonPointsForAcceptableShift) 
					 continue;
				
				for (int i = iMin+SKIP_EXTREME_HISTO; i < iMax-SKIP_EXTREME_HISTO; i++) {
					value1 = first[i];
					value2 = second[i - shift] + diffMean;

					if (value1 >= 0 && value2 >= 0) {
						nbCommon++;
						result[counter] += (value1 - value2) * (value1 - value2);
					}
				}
				// A shift needs strictly more common bins than the minimum; the strict < keeps the
				// earliest shift on ties, and with no valid shift the winner stays 0 with extramin
				// at Float.MAX_VALUE.
				if( nbCommon > minCommonPointsForAcceptableShift) {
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
				LOGGER.debug("anatomicalComparison: optimal shift = " + theWinnerIs + " (" + (theWinnerIs *mm)+ " mm), min2 = "+ extramin);

			String firstdescription = ds1.getAcquisitionDateAsDicomString() + "-" + ds1.getId();
			String seconddescription = ds2.getAcquisitionDateAsDicomString() + "-" + ds2.getId();
			
			if (LOGGER.isDebugEnabled()) 
				LOGGER.debug("anatomicalComparison: you must shift the first IW by (" + compareAnatomyMode + ")" +  theWinnerIs+ "x" + mm + "millimeters, extramin=" + extramin + " mode is " + compareAnatomyMode + ",first="+first.length+"_"+firstdescription+",second="+second.length+"_"+ seconddescription);

			// refine around the current winner with a halved step until the target precision or the full histogram step is reached
			if (mm >= targetMmPrecision*2 && mm/2 >= histogramsInfo.precisionOfTheFullHisto) {
				// Halving the step doubles the bin index, e.g. winner 7 at 20 mm (140 mm) becomes
				// center 14 at 10 mm; with target and full step 1, steps go 20, 10, 5, 2, 1.
				return compareAnatomyRecursive(ds1, ds2, mm/2, compareAnatomyMode, theWinnerIs*2, 0.15, targetMmPrecision, histogramsInfo);
			}      
			return new CompareAnatomyResult(theWinnerIs * mm, extramin);      
			
  		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

   /*********************************************************************
	* return the distance in mm between the two extreme images of a study
	*/
	public static float getZExtendOfStudy(dicomStudy ds) {
		// Returns the last image's Z minus the first's, so it can be negative; a failed read logs
		// and leaves that end at 0, and an empty array gives 0.
		dicomImage[] data = ds.getMprDicomImages();
		float minHeight = 0;
		float maxHeight = 0;
		
		try {
			minHeight = getZCoordOfDI(data[0]);
		} catch (Throwable t) {
			LOGGER.error("Anatomical comparison("+ds.getId()+"): impossible to get Z pos of image 0", t);
		}
		
		try {
			maxHeight = getZCoordOfDI(data[data.length - 1]);
		} catch (Throwable t) {
			LOGGER.error("Anatomical comparison("+ds.getId()+"): impossible to get Z pos of image " + ( data.length - 1 ), t);
		}
		
		return maxHeight - minHeight;
	}
   
	private static float getZCoordOfDI( dicomImage di ) throws Exception {
		// Uses the third image-position component, else parses the string of the element getTLV
		// returns for 0x201041.
		float[] coord = di.getDicomHeader().getImagePositionSingleFrame();
		if(coord != null && coord.length>2) {
			return coord[2];
		} else {
			return new Float(di.getDicomHeader().getTLV(0x201041).getString());
		}
	}

	/*********************************************************
	 * get occupation or proportion of special pixels of the given region in a study
	 */
	private long[] exportHistogram(dicomStudy ds, int mm, AnatomicRegions region) {
		
		// Builds one bin per step over the study's Z extent, each holding the region count of the
		// image nearest that step.
		int step = mm;

		List<dicomImage> data = Arrays.asList(ds.getMprDicomImages());

		float diffHeight = getZExtendOfStudy(ds);

		int numberOfSteps = (int)(Math.abs(diffHeight)/step);
		// pad is images per step, e.g. 100 images over 400 mm at 2 mm give 0.5, so steps 0, 1, 2,
		// 3 read slices 0, 1, 1, 2.
		float pad = Math.abs(data.size()/(diffHeight/step));

		long counter = 0;
		long[] allMaxs = new long[numberOfSteps];
		int previousCounter = -2;
		int sliceNum = -2;
		for (int i = 0; i < numberOfSteps; i++) {
			previousCounter = sliceNum;
			sliceNum = Math.round(i*pad);
			// A step landing on the same slice as the previous one copies that bin instead of
			// rereading it.
			if(sliceNum==previousCounter) {
				counter = allMaxs[i-1];
			}			
			else if(sliceNum<data.size()){
				counter = data.get(sliceNum).getAnatomicalHistoPartialData(region);
				if(counter==-1) { // no value for this image: interpolate between the nearest images that have one
					long counterL = -1; long counterR = -1;
					int posL = -1; int posR = -1;
					// Each scan stops at the first non-negative value, and posL or posR keep the
					// last index tried.
					for(int l = sliceNum-1 ; l>=0 && counterL<0 ; l--) {
						counterL = data.get(l).getAnatomicalHistoPartialData(region);
						posL = l;
					}
					for(int r = sliceNum+1 ; r<data.size() && counterR<0 ; r++) {
						counterR = data.get(r).getAnatomicalHistoPartialData(region);
						posR = r;
					}
					if( counterL>=0 && counterR>=0 ) {
						// Linear weighting by distance, e.g. 100 at slice 8 and 200 at slice 12
						// give 150 for slice 10.
						counter = (counterL*(posR-sliceNum) + counterR*(sliceNum-posL) ) / (posR-posL);  
					} else {
						// With only one side found its value is used; with neither, the bin keeps
						// -1 and counts as no data.
						if(counterL>=0) {
							counter = counterL;
						} else {
							counter = counterR; 
						}
					}
				}
			}
			
			allMaxs[i] = counter;
			// Reset so a step whose slice lies past the last image records 0.
			counter = 0;
		}
		return allMaxs;
	}

	public static boolean isViewerCompatibleWithAnatomicalComparison(ImageSliceViewer window) {
		// The literal is the receiver, so a null viewer type gives false.
		return "3D".equals(window.getViewerType());
	}


}
