/*
 * Estimates how far apart two studies lie along the patient Z axis, and optionally along Y, so
 * that their viewers can be aligned. compareAnatomy passes the first two viewers to
 * compareAnatomyMain. That method runs the Z search first, then, when enabled, a Y search seeded
 * with the Z result. The Z search resamples each study's per-slice anatomical values into
 * millimetre bins and smooths them. It then slides one profile over the other and keeps the shift
 * with the smallest squared slope difference, for both LUNG and BONES. A separate Z path instead
 * matches quantized projection images by a PSNR score. No state is kept between calls.
 */
package lorratec.om.image.anatomicalcomparison.v2;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.IAnatomicRegions;
import lorratec.om.image.IAnatomicalComparison;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.PixelRaster;
import lorratec.om.image.anatomicalcomparison.v2.region.AnatomicRegionsV2;
import lorratec.om.image.anatomicalcomparison.v2.region.AnatomicRegionsV3;
import lorratec.om.image.anatomicalcomparison.v2.result.gui.ResultDisplayerFrame;
import lorratec.om.image.anatomicalcomparison.v2.result.resultComparisonv3;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.mammo.factory.DicomImageFactory;
import lorratec.util.TimingUtilities;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.VoxelPosition3D;

public class AnatomicalComparisonV2 implements IAnatomicalComparison {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REGISTRATION);
    private static final Logger STDEV_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_TEST_STDEV);

    /**
     * Computes both studies' histograms once, at the finest bin width the target precision allows.
     * Coarser bins can then be derived by averaging without reading the slices again. It is
     * created inside compareAnatomyRecursive and lives only for that call.
     */
    private class HistogramsInfo {

        private long[] firstHistoFull = null;
        private long[] secondHistoFull = null;
        /**
         * Bin width of the full histograms in whole millimetres, fixed by the constructor.
         */
        private int precisionOfTheFullHisto = -1;

        public HistogramsInfo(float targetMmPrecision, dicomStudy ds1, dicomStudy ds2, IAnatomicRegions compareAnatomyMode) {

            precisionOfTheFullHisto = 20;

            // Starts at 20 mm and halves with integer division while the half still reaches the
            // target. A target of 1 goes 20, 10, 5, 2, 1. A target of 3 stops at 5, because 5/2 is
            // 2, which is below 3.
            while(precisionOfTheFullHisto/2 >= targetMmPrecision) {
                precisionOfTheFullHisto = precisionOfTheFullHisto/2;
            }
            firstHistoFull = exportHistogram(ds1, precisionOfTheFullHisto, compareAnatomyMode);
            secondHistoFull = exportHistogram(ds2, precisionOfTheFullHisto, compareAnatomyMode);
        }

        /**
         * When mm equals the full precision, the cached array itself is returned, so callers must
         * only read it. compareAnatomyRecursive reads it and then lets ApplyPixelSpacing build new
         * arrays from it.
         */
        public long[] getFirstHistogram(int mm) {
            return getDownsampledHistogram(firstHistoFull, mm);
        }

        public long[] getSecondHistogram(int mm) {
            return getDownsampledHistogram(secondHistoFull, mm);
        }

        /**
         * Averages consecutive full bins into bins of mm millimetres. Negative entries mark bins
         * without data and are left out of the averages.
         */
        private long[] getDownsampledHistogram(long[] original, int mm) {
            if(mm == precisionOfTheFullHisto) {
                return original;
            }
            // Each coarse bin covers mm millimetres of the full histogram; when mm is not a multiple
            // of the full precision, coarse bins group differing numbers of full bins.
            int delta = mm / precisionOfTheFullHisto;
            if(delta == 0) {
                delta = 1;
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Computed delta was (<0) and as 'int' rounded to 0 -> keep 1");
                }
            }
            // A width finer than the full precision is treated as the full precision, so the
            // result never has more bins than the input.
            final int binMm = Math.max(mm, precisionOfTheFullHisto);
            // Trailing bins that don't fill a whole coarse bin are dropped, because of the
            // integer division.
            final long[] result = new long[(original.length * precisionOfTheFullHisto) / binMm];
            final long[] nbPtsComputed = new long[result.length];
            int i = 0;
            while(i < result.length) {
                nbPtsComputed[i] = 0;
                result[i++] = 0;
            }
            // Full bin j goes to coarse bin j * precision / binMm. The loop stops at the last full
            // bin that still maps inside the result. Example: 301 one-millimetre bins with mm = 5
            // give 60 coarse bins, and full bin 300 is never read.
            for(int j = 0; (j * precisionOfTheFullHisto) < (result.length * binMm); j++) {
                if((original[j]) >= 0) {
                    result[(j * precisionOfTheFullHisto) / binMm] += original[j];
                    nbPtsComputed[(j * precisionOfTheFullHisto) / binMm]++;
                }
            }

            // Each coarse bin becomes the mean of its non-negative full bins. When none had data
            // it becomes -1, keeping the missing marker that later sums and means skip.
            for(int k = 0; k < result.length; k++) {
                if(nbPtsComputed[k] > 0L) {
                    result[k] /= nbPtsComputed[k];
                } else {
                    result[k] = -1L;
                }
            }
            return result;
        }
    }

    /**
     * One comparison outcome. offsetInMm is the winning shift in millimetres and minDifference is
     * its mean squared slope difference. stdDev is the smaller of the two profiles' max-minus-min
     * spreads and diffstdDev is the gap between those spreads. numberOfPoints is the smaller of
     * the two profile totals.
     */
    private static class CompareAnatomyResult {

        int offsetInMm = Integer.MAX_VALUE;
        float minDifference = Float.MAX_VALUE;
        float stdDev = Integer.MAX_VALUE;
        int diffstdDev = Integer.MAX_VALUE;
        long numberOfPoints = 0;

        public CompareAnatomyResult(int offset, float minDiff,int stdDevP ,int diffStdDevP,long numberP) {
            offsetInMm = offset;
            minDifference = minDiff;
            stdDev = stdDevP;
            diffstdDev = diffStdDevP;
            numberOfPoints = numberP;
        }

    }

    /**
     * Returns the spread, maximum minus minimum, of the entries in [minIndex, maxIndex) after the
     * bounds are clamped to the array. Negative markers take part in the minimum. An empty range
     * returns 0 - Integer.MAX_VALUE.
     */
    public static int computeStdDevHistogram(long[] array, int minIndex, int maxIndex) {
        double resultFloat = 0;
        minIndex = Math.max(0, minIndex);
        maxIndex = Math.min(array.length, maxIndex);
        long minInside = Integer.MAX_VALUE;
        long maxInside = 0;
        int nbAcceptablePoints = 0;
        for(int i = minIndex; i < maxIndex; i++) {
            minInside = Math.min(array[i], minInside);
            maxInside = Math.max(array[i], maxInside);
        }
        return (int) (maxInside - minInside);
    }

    /**
     * Mean of the non-negative entries in the clamped range, truncated to int. With no such entry
     * the division is 0.0 / 0, giving NaN, and the int cast turns NaN into 0.
     */
    public static int computeMeanHistogram(long[] array, int minIndex, int maxIndex) {
        double resultFloat = 0;
        minIndex = Math.max(0, minIndex);
        maxIndex = Math.min(array.length, maxIndex);
        int nbAcceptablePoints = 0;
        for(int i = minIndex; i < maxIndex; i++) {
            if(array[i] >= 0) {
                resultFloat += array[i];
                nbAcceptablePoints++;
            }
        }
        int result = (int) (resultFloat / nbAcceptablePoints);

        return result;
    }

    /**
     * Sum of the non-negative entries in the clamped range, so -1 markers don't lower it. An empty
     * range gives 0.
     */
    public static long computeSumHistogram(long[] array, int minIndex, int maxIndex) {
        long result = 0;
        minIndex = Math.max(0, minIndex);
        maxIndex = Math.min(array.length, maxIndex);
        for(int i = minIndex; i < maxIndex; i++) {
            if(array[i] >= 0) {
                result += array[i];
            }
        }
        return result;
    }

    /**
     * Moving average: each output is the truncated mean of the inputs from index i - 10 up to, but
     * excluding, min(length - 1, i + 10). For i = 0 in a 50-entry array that covers indices 0 to
     * 9. A one-entry array leaves the window empty, and the long division by zero throws
     * ArithmeticException.
     */
    private long[] lissage(long[] array) {
        final long[] result = new long[array.length];
        long min = Long.MAX_VALUE;
        long max = 0;
        int depth = 10;
        for(int i = 0; i < array.length; i++) {
            int count = 0;
            for(int j = Math.max(0, i - depth); j < Math.min(array.length - 1, i + depth); j++) {
                count++;
                result[i] += array[j];
            }
            result[i] /= count;
        }

        return result;
    }

    /**
     * Any Throwable is logged and turned into a new, empty AnatomicalComparisonOffsets, so callers
     * get an object even when a comparison fails. This includes the NullPointerException caused by
     * a failed histogram comparison.
     */
    @Override
    public AnatomicalComparisonOffsets compareAnatomy(List<ImageSliceViewer> viewers) {
        try {
            long startTime = System.currentTimeMillis();
            AnatomicalComparisonOffsets result = compareAnatomyMain(viewers, AnatomicRegionsV2.BONES);
            LOGGER.info("V2 registration done in {}", TimingUtilities.durationToString(System.currentTimeMillis() - startTime));
            return result;
        } catch(Throwable e) {
            LOGGER.error(e.getMessage(), e);
            return new AnatomicalComparisonOffsets();
        }
    }

    /**
     * Z spacing of the middle slice, or 0 when it can't be computed. compareAnatomyMainInZ raises
     * any value below 1 to 1 mm.
     */
    private float getSliceThickness(dicomStudy ds) {
        final List<dicomImage> data = ds.getData();
        final dicomImage di = data.get((ds.getNbSlices() / 2));
        final Float f = di.computeDefaultZSpacing();
        if(f != null) {
            return f;
        }
        return 0;
    }

    /**
     * Only the Z offset is copied from the Z search. The Y offset comes from a second search
     * seeded with it and is stored negated. When the property useAnatomicalComparisonYAxis is
     * false, Y keeps the default of a new AnatomicalComparisonOffsets.
     */
    private AnatomicalComparisonOffsets compareAnatomyMain(List<ImageSliceViewer> viewers, AnatomicRegionsV2 compareAnatomyMode) {
        final AnatomicalComparisonOffsets inZ = compareAnatomyMainInZ(viewers, compareAnatomyMode);
        final AnatomicalComparisonOffsets consolidation = new AnatomicalComparisonOffsets();
        consolidation.setZOffset(inZ.getZOffset());

        // Y Shift
        if(thisLorratecApplication.getBooleanProperty("useAnatomicalComparisonYAxis", true)) {
            final AnatomicalComparisonOffsets inY = compareAnatomyMainInY(viewers, compareAnatomyMode, inZ);
            consolidation.setYOffset(-inY.getYOffset());
        }

        return consolidation;
    }

    /**
     * Chooses one image from each study that should show the same level, then compares where the
     * first dense row sits along each image's central column.
     */
    private AnatomicalComparisonOffsets compareAnatomyMainInY(List<ImageSliceViewer> viewers, AnatomicRegionsV2 compareAnatomyMode, AnatomicalComparisonOffsets inZ) {
        dicomImage di1;
        dicomImage di2;
        final AnatomicalComparisonOffsets offsets = new AnatomicalComparisonOffsets();
        if(viewers != null && viewers.size() >= 2) {
            final dicomStudy ds1 = viewers.get(0).getDicomStudy();
            final dicomStudy ds2 = viewers.get(1).getDicomStudy();

            di1 = ds1.getMprDicomImages()[0];
            di2 = ds2.getMprDicomImages()[0];
            //true shift Z
            int xSize = di2.getWidth();
            int ySize = di2.getHeight();
            // The centre pixel of ds2's first MPR image is moved along Z by the offset found
            // earlier. That position is then looked up among ds2's images.
            VoxelPosition3D voxelPosition = new VoxelPosition3D(xSize / 2, ySize / 2, 0.0);
            PatientPosition3D patientPosition = di2.getPatientAxes().computePatientPosition(voxelPosition);
            patientPosition.setZ(patientPosition.getZ() + inZ.getZOffset());

            di2 = ds2.getClosestDicomImage(patientPosition);

            int shift = 0;
            // When ds2 has no image at that position, the search is mirrored. ds1's first image is
            // moved by the negative offset and looked up in ds1, and the Y step is skipped if that
            // fails too.
            if(di2 == null) {
                di1 = ds1.getMprDicomImages()[0];
                di2 = ds2.getMprDicomImages()[0];
                xSize = di1.getWidth();
                ySize = di1.getHeight();
                voxelPosition = new VoxelPosition3D(xSize / 2, ySize / 2, 0.0);
                patientPosition = di1.getPatientAxes().computePatientPosition(voxelPosition);
                patientPosition.setZ(patientPosition.getZ() - inZ.getZOffset());
                di1 = ds1.getClosestDicomImage(patientPosition);

                if(di1 == null) {
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug("AnatomicalComparison in Y: impossible to find matching slices => cancel Y alignement... ");
                    }
                    return offsets;
                }
                int index = ds1.getData().lastIndexOf(di1);
                // Uses half of the slices left after the matched image. The shift is capped at
                // half of the other study's slice count when it would exceed that count.
                shift = (ds1.getNbSlices() - index) / 2;
                if(shift > ds2.getNbSlices()) {
                    shift = ds2.getNbSlices() / 2;
                }
                // The matched study's index is clamped to its last MPR image. The other study uses
                // the shift directly as its index.
                di1 = ds1.getMprDicomImages()[(index + shift) < ds1.getMprDicomImages().length ? index + shift : (ds1.getMprDicomImages().length - 1)];
                di2 = ds2.getMprDicomImages()[shift];
            } else {
                int index = ds2.getData().lastIndexOf(di2);
                // Example: ds2 with 100 slices matched at index 40 gives a shift of 30. ds1's MPR
                // image 30 is then paired with ds2's MPR image 70.
                shift = (ds2.getNbSlices() - index) / 2;
                if(shift > ds1.getNbSlices()) {
                    shift = ds1.getNbSlices() / 2;
                }
                di1 = ds1.getMprDicomImages()[shift];
                di2 = ds2.getMprDicomImages()[(index + shift) < ds2.getMprDicomImages().length ? index + shift : (ds2.getMprDicomImages().length - 1)];

            }

            //Find Y shift
            int y1 = findFirstYInDicomImage(di1);
            int y2 = findFirstYInDicomImage(di2);

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("anatomicalComparisonInY : " + y1 + "," + y2);
            }
            // Millimetre difference between the two rows' distances above the image centre.
            // compareAnatomyMain stores it negated.
            offsets.setYOffset(y2 - y1);

        }
        return offsets;
    }

    /**
     * Scans the central column from the top and stops at the first row whose rescaled value, slope
     * times pixel plus shift, exceeds -100. The result is that row's distance above the image
     * centre in millimetres, truncated. Example: height 512, row 100 and spacing 0.8 give (256 -
     * 100) * 0.8 = 124.8, returned as 124. If no row qualifies, row 0 is used.
     */
    public int findFirstYInDicomImage(dicomImage myDicomImage) {
        int width = myDicomImage.getPixelRaster().getWidth();
        int height = myDicomImage.getPixelRaster().getHeight();
        final float slope = myDicomImage.getSlope();
        final int shift = myDicomImage.getShift();
        int result = 0;
        for (int i = 0; i < height; i++) {
            int value = (int) (slope * myDicomImage.getPixelRaster().getPixel(width / 2, i) + shift);
            if(value > -100) {
                result = i;
                break;
            }
        }
        result = height / 2 - result;
        result = (int) (result * myDicomImage.getPixelSpacingY());
        return result;
    }

    /**
     * Z search by histogram profiles. The studies are swapped so that ds1 has the larger absolute
     * Z extent. The result's sign is flipped back at the end, so the offset still refers to the
     * viewers' order.
     */
    private AnatomicalComparisonOffsets compareAnatomyMainInZ(List<ImageSliceViewer> viewers, AnatomicRegionsV2 compareAnatomyMode) {
        final AnatomicalComparisonOffsets offsets = new AnatomicalComparisonOffsets();

        if(viewers != null && viewers.size() >= 2) {
            boolean firstAndSecondExchanged = false;
            dicomStudy ds1;
            dicomStudy ds2;
            final ImageSliceViewer isv1 = viewers.get(0);
            final ImageSliceViewer isv2 = viewers.get(1);
            final boolean isFusionViewerISV1 = isv1.isFusionViewer();
            final boolean isFusionViewerISV2 = isv2.isFusionViewer();
            // For a fusion viewer, the comparison study inside the fusion is used rather than the
            // viewer's own study.
            ds1 = !isFusionViewerISV1 ? isv1.getDicomStudy() : isv1.getComparisonStudyWithinFusion();
            ds2 = !isFusionViewerISV2 ? isv2.getDicomStudy() : isv2.getComparisonStudyWithinFusion();

            final float studyLength1 = Math.abs(getZExtendOfStudy(ds1));
            final float studyLength2 = Math.abs(getZExtendOfStudy(ds2));
            if(studyLength1 < studyLength2) {
                // invert and swap
                final dicomStudy dsTemp = ds2;
                ds2 = ds1;
                ds1 = dsTemp;
                firstAndSecondExchanged = true;
            }
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("anatomical comparison V2 ==== ST1 = " + getSliceThickness(ds1) + "," + ds1.getNumberOfRealImages() + ", ST2 = " + getSliceThickness(ds2) + "," + ds2.getNumberOfRealImages() + " [" + ds1.getId() + " - " + ds2.getId() + "]");
            }

            final long startTime = System.nanoTime();

            // The finer of the two slice spacings, raised to at least 1 mm, sets the bin width of
            // the full histograms built in HistogramsInfo.
            float targetMmPrecision = Math.min(getSliceThickness(ds1), getSliceThickness(ds2));
            if(targetMmPrecision < 1) {
                targetMmPrecision = 1;
            }

            int originalMm = 20;
            if(Math.min(studyLength1, studyLength2) < 400) {
                originalMm = 10; // 10m pour les petits
            }

            // Both region searches run on 5 mm bins.
            originalMm = 5;
            CompareAnatomyResult resultLungTissues = null;
            CompareAnatomyResult resultBones = null;

            // Each region gets its own HistogramsInfo because the per-slice values depend on the
            // region. If the comparison fails it returns null, and the field reads below then
            // throw, which compareAnatomy catches.
            resultLungTissues = compareAnatomyRecursive(ds1, ds2, originalMm, AnatomicRegionsV2.LUNG, null, 0.9, targetMmPrecision, null);
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("anatomical comparison V2 ==== computation time = " + ((System.nanoTime() - startTime) / 1000000) + " msec, offset = " + resultLungTissues.offsetInMm + " mm, minDiff = " + resultLungTissues.minDifference + ", mode = " + AnatomicRegionsV2.LUNG + ", stdDev:" + resultLungTissues.stdDev);
            }

            resultBones = compareAnatomyRecursive(ds1, ds2, originalMm, AnatomicRegionsV2.BONES, null, 0.9, targetMmPrecision, null);
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("anatomical comparison V2 ==== computation time = " + ((System.nanoTime() - startTime) / 1000000) + " msec, offset = " + resultBones.offsetInMm + " mm, minDiff = " + resultBones.minDifference + ", mode = " + AnatomicRegionsV2.BONES + ", stdDev:" + resultBones.stdDev);
            }

            AnatomicRegionsV2 bestMethod = null;
            int offset = Integer.MAX_VALUE;

            if(resultLungTissues.stdDev > 1400 && resultLungTissues.diffstdDev < 1300) {
                bestMethod = AnatomicRegionsV2.LUNG;
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("WINNER IS LUNG " + resultBones.stdDev + " vs " + resultLungTissues.stdDev);
                }
            } else {
                bestMethod = AnatomicRegionsV2.BONES;
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("WINNER IS BONES " + resultBones.stdDev + " vs " + resultLungTissues.stdDev);
                }
            }
            if(bestMethod == AnatomicRegionsV2.LUNG) {
                offset = resultLungTissues.offsetInMm;
            } else {
                offset = resultBones.offsetInMm;
            }

            // The region with the larger minimum spread across the two studies wins, and a tie
            // goes to LUNG. This branch sets the offset that is returned.
            if(resultBones.stdDev > resultLungTissues.stdDev) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("WINNER IS BONES " + resultBones.stdDev + " vs " + resultLungTissues.stdDev);
                }
                offset = resultBones.offsetInMm;
                bestMethod = AnatomicRegionsV2.BONES;
            } else {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("WINNER IS LUNG " + resultBones.stdDev + " vs " + resultLungTissues.stdDev);
                }

                offset = resultLungTissues.offsetInMm;
                bestMethod = AnatomicRegionsV2.LUNG;
            }

            // Test-only output: both study IDs, the lung statistics and whether BONES won are
            // written as one line to the separate stdev logger.
            if(thisLorratecApplication.getBooleanProperty("suicideAfterAnatomyForTest", false)) {
                final StringBuilder sb = new StringBuilder();
                sb.append(ds1.getElMM().getId()).append(" ");
                sb.append(ds2.getElMM().getId()).append(" ");
                sb.append(resultLungTissues.minDifference + " " + resultLungTissues.stdDev + "  " + resultLungTissues.numberOfPoints + " " + resultLungTissues.diffstdDev + " " + (bestMethod == AnatomicRegionsV2.BONES));

                STDEV_LOGGER.info(sb.toString());
            }

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("anatomical comparison V2: best offset = " + offset + " mm (" + bestMethod + ")");
            }

            // The offset was found with the longer study first, so its sign is reversed when that
            // order was opposite to the viewers' order.
            offsets.setZOffset(offset * (firstAndSecondExchanged ? -1 : 1));
        }
        return offsets;
    }

    /**
     * Multiplies each bin by the pixel area of the study's middle real image, the product of the X
     * and Y spacings, and truncates to long. This puts studies with different in-plane spacing on
     * one scale. A -1 marker becomes (long) -area, which is 0 when the area is below 1.
     */
    public long[] ApplyPixelSpacing(long[] original, dicomStudy ds) {
        final long[] result = new long[original.length];
        final float pixelspacingFactor = ds.getDicomImage(ds.getNumberOfRealImages() / 2).getPixelSpacingX() * ds.getDicomImage(ds.getNumberOfRealImages() / 2).getPixelSpacingY();
        for (int i = 0; i < original.length; i++) {
            result[i] = (long) (pixelspacingFactor * original[i]);
        }
        return result;
    }

    /**
     * Finds the shift between the two studies' profiles at bin width mm. Both profiles are scaled
     * and smoothed. Every shift from minShift to maxShift - 1 with enough overlap is scored, and
     * the lowest score wins. It logs and returns null if anything throws.
     */
    @SuppressWarnings("boxing")
    private CompareAnatomyResult compareAnatomyRecursive(dicomStudy ds1, dicomStudy ds2, int mm, AnatomicRegionsV2 compareAnatomyMode, Integer center, double range, float targetMmPrecision, HistogramsInfo histogramsInfo) {
        try {
            final int SKIP_EXTREME_HISTO = 1;

            if(histogramsInfo == null) {
                histogramsInfo = new HistogramsInfo(targetMmPrecision, ds1, ds2, compareAnatomyMode);
            }

            long[] first = histogramsInfo.getFirstHistogram(mm);

            long[] second = histogramsInfo.getSecondHistogram(mm);

            // At least this many overlapping bins are required: a sixth of the second profile,
            // capped at 20. A 40-bin profile gives 6.
            final int minCommonPointsForAcceptableShift = Math.min(second.length / 6, 20);

            first = ApplyPixelSpacing(first, ds1);
            second = ApplyPixelSpacing(second, ds2);

            first = lissage(first);
            second = lissage(second);

            int centerHisto = 0;
            if(center == null) {
                centerHisto = 0;
            } else {
                centerHisto = center;
            }

            final int rangeHisto = (int) (Math.max(first.length, second.length) * range / 1.5);

            // Shifts must keep about 130 mm of overlap, and shift s aligns first[i] with second[i
            // - s]. With mm = 5 the overlap is 26 bins. For profiles of 60 and 40 bins, shifts
            // then run from -14 to 33.
            int minOverlap = 130 / mm;
            int minShift = minOverlap - second.length;
            int maxShift = first.length - minOverlap;

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("anatomicalComparison V2: mode = " + compareAnatomyMode);
                LOGGER.debug("anatomicalComparison V2: first(" + first.length + ") = " + Arrays.toString(first));
                LOGGER.debug("anatomicalComparison V2: second(" + second.length + ") = " + Arrays.toString(second));
                LOGGER.debug("anatomicalComparison V2: compareWidth = " + minShift + " --> " + maxShift);
                LOGGER.debug("meanHistogram " + computeSumHistogram(first, 0, first.length) + " " + computeSumHistogram(second, 0, second.length));
            }

            // One score slot per candidate shift. When maxShift is below minShift, no slot is made
            // and no shift is scored.
            int shiftIndex = (maxShift - minShift + 1);
            float[] result;
            if(shiftIndex > 0) {
                result = new float[shiftIndex];
            } else {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Invalid computed shift index :{} (= maxShift:{} - minShift:{})", shiftIndex, maxShift, minShift);
                }
                result = new float[0];
            }
            for (int i = 0; i < result.length; i++) {
                result[i] = 0;
            }

            int counter = 0;
            int theWinnerIs = 0;

            float extramin = Float.MAX_VALUE;
            int mainCounter = 0;
            int diffMean = computeMeanHistogram(first, 0, first.length) - computeMeanHistogram(second, 0, second.length);
            // The smaller total of the two profiles becomes numberOfPoints in the result.
            long mixSquareError = Math.min(computeSumHistogram(first, 0, first.length), computeSumHistogram(second, 0, second.length));
            // dev1 and dev2 are max-minus-min spreads. stdDev keeps the smaller one and diffstdDev
            // their gap, and the caller uses both to choose a region.
            int dev1 = computeStdDevHistogram(first, 0, first.length);
            int dev2 = computeStdDevHistogram(second, 0, second.length);
            int stdDev = Math.min(dev1, dev2);
            int diffstdDev = Math.abs(dev1 - dev2);

            for (int shift = minShift; shift < maxShift; shift++) {
                mainCounter++;
                int nbCommon = 0;

                long value1 = -1;
                long value2 = -1;

                int iMin = Math.max(shift, 0);
                int iMax = Math.min(first.length, shift + second.length);
                // iMin and iMax bound the overlap in first's indices. One bin is dropped at each
                // end, and the shift is skipped unless the remaining bins reach the minimum.
                if((iMax - 2 * SKIP_EXTREME_HISTO - iMin) >= minCommonPointsForAcceptableShift) {
                    nbCommon = 0;
                    long value3 = 0;
                    long value4 = 0;
                    for (int i = iMin + SKIP_EXTREME_HISTO; i < (iMax - SKIP_EXTREME_HISTO); i++) {

                        value1 = first[i];
                        value2 = second[i - shift] + diffMean;

                        nbCommon++;

                        try {
                            value3 = first[i + 1];
                            value4 = second[i - shift + 1] + diffMean;
                            // Compares slopes: the score is the squared difference between
                            // first[i] - first[i+1] and second[i-shift] - second[i-shift+1]. A
                            // constant added to one whole profile cancels out here, so only the
                            // profiles' shape is matched.
                            result[counter] += (value1 - value3 - value2 + value4) * (value1 - value3 - value2 + value4);
                        } catch(Exception e) {
                            //array indexOut
                        }

                    }
                    // nbCommon becomes iMax - iMin - 2, the number of bins visited. A shift whose
                    // count only equals the minimum still uses a slot but can't become the winner.
                    nbCommon = (iMax - SKIP_EXTREME_HISTO) - (iMin + SKIP_EXTREME_HISTO);
                    if((nbCommon) > minCommonPointsForAcceptableShift) {
                        // The mean squared slope difference is truncated to a whole number before
                        // comparison. Because the test is strict, the first and most negative
                        // shift wins a tie.
                        result[counter] /= (nbCommon);
                        result[counter] = (int) result[counter];
                        if(extramin > Math.abs(result[counter])) {
                            theWinnerIs = shift;
                            extramin = Math.abs(result[counter]);

                        }
                    }

                    if(LOGGER.isTraceEnabled()) {
                        LOGGER.trace("compute delta (result) = (" + minCommonPointsForAcceptableShift + ") :" + shift + " " + result[counter] + " " + nbCommon + " " + (result[counter] / nbCommon) + "$$first:" + (iMin + SKIP_EXTREME_HISTO) + " $$second:" + ((iMin + SKIP_EXTREME_HISTO) - shift));
                    }
                    counter++;

                }
            }

            // Slots left unscored are filled with Integer.MAX_VALUE. The array is only logged.
            for (int i = counter; i < result.length; i++) {
                result[i] = Integer.MAX_VALUE;
            }

            final int stdAppliedDev = (int) (extramin / stdDev);

            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace("anatomicalComparison V2: squared diff = " + Arrays.toString(result));
                LOGGER.trace("anatomicalComparison V2: optimal shift = " + theWinnerIs + " (" + (theWinnerIs * mm) + " mm), min2 = " + extramin + " mm:" + mm + " stdAppliedDev:" + mixSquareError);
            }

            // The winning bin shift times the bin width gives millimetres, so shift 12 at 5 mm is
            // 60 mm. If no shift was scored, offset 0 and minDifference Float.MAX_VALUE are
            // returned.
            return new CompareAnatomyResult(theWinnerIs * mm, extramin, stdDev, diffstdDev, mixSquareError);

        } catch(Exception e) {
            LOGGER.error(e.getMessage(), e);

        }
        return null;
    }

    /**
     * Signed Z distance from the second image to the last, so its sign follows slice order and
     * callers take the absolute value. A single image gives 0. If a read throws, the fallback is
     * index 1 for the start and the next-to-last image for the end. If the fallback also fails,
     * that end stays 0 and the error is logged, so an empty study returns 0.
     */
    public static float getZExtendOfStudy(dicomStudy ds) {
        float minHeight = 0;
        float maxHeight = 0;
        final List<dicomImage> data = ds.getData();
        try {
            if(data.size() > 1) {
                minHeight = getZCoordOfDI(data.get(1));
            } else {
                minHeight = getZCoordOfDI(data.get(0));
            }
        } catch(final Throwable t) {
            try {
                minHeight = getZCoordOfDI(data.get(1));
            } catch(final Throwable tt) {
                LOGGER.error("Anatomical comparison V2(" + ds.getId() + "): impossible to get Z pos of images 0 and 1", tt);
            }
        }
        try {
            maxHeight = getZCoordOfDI(data.get(data.size() - 1));
        } catch(final Throwable t) {
            try {
                maxHeight = getZCoordOfDI(data.get(data.size() - 2));
            } catch(final Throwable tt) {
                LOGGER.error("Anatomical comparison V2(" + ds.getId() + "): impossible to get Z pos of images " + (data.size() - 1) + " and " + (data.size() - 2), tt);
            }
        }
        return maxHeight - minHeight;
    }

    /**
     * Uses the third component of Image Position when present, otherwise parses the Slice Location
     * value. A missing tag or unparsable text throws, and getZExtendOfStudy handles that.
     */
    private static float getZCoordOfDI(dicomImage di) throws Exception {
        final float[] coord = di.getDicomHeader().getImagePositionSingleFrame();
        if(coord != null && coord.length > 2) {
            return coord[2];
        }
        // tag (0020,1041) Slice Location
        return new Float(di.getDicomHeader().getTLV(2101313).getString());
    }

    /**
     * Resamples the per-slice values for the region onto a Z grid of mm-millimetre steps.
     * numberOfSteps is the absolute extent divided by mm, and pad is slices per step, so step i
     * reads the MPR slice nearest i * pad. Entry 0 is never written and stays 0.
     */
    private long[] exportHistogram(dicomStudy ds, int mm, IAnatomicRegions region) {
        int step = mm;
        final List<dicomImage> data = Arrays.asList(ds.getMprDicomImages());
        float diffHeight = getZExtendOfStudy(ds);
        int numberOfSteps = (int) (Math.abs(diffHeight) / step);
        float pad = Math.abs(data.size() / (diffHeight / step));
        long counter = 0;
        long[] allMaxs = new long[numberOfSteps];
        int previousCounter = -2;
        int sliceNum = -2;
        long counterL;
        long counterR;
        for (int i = 1; i < (numberOfSteps); i++) {
            previousCounter = sliceNum;
            sliceNum = Math.round(i * pad);
            // Consecutive steps that land on the same slice reuse the previous value instead of
            // querying it again. A slice index past the last image leaves counter at the 0 set at
            // the end of the previous step.
            if(sliceNum == previousCounter) {
                counter = allMaxs[i - 1];
            } else if(sliceNum < data.size()) {
                counter = data.get(sliceNum).getAnatomicalHistoPartialData(region);
                if(counter == -1) {
                    // no data on this slice: interpolate from the nearest slices that have some
                    counterL = -1;
                    counterR = -1;
                    int posL = -1;
                    int posR = -1;
                    for (int l = sliceNum - 1; (l >= 0) && (counterL < 0); l--) {
                        counterL = data.get(l).getAnatomicalHistoPartialData(region);
                        posL = l;
                    }
                    for (int r = sliceNum + 1; (r < data.size()) && (counterR < 0); r++) {
                        counterR = data.get(r).getAnatomicalHistoPartialData(region);
                        posR = r;
                    }
                    // Linear interpolation by distance. A left value of 100 at slice 3 and a right
                    // value of 300 at slice 7 give 150 for slice 4. When only one side has data
                    // its value is copied. When neither side does, counter stays -1, the missing
                    // marker.
                    if((counterL >= 0) && (counterR >= 0)) {
                        counter = ((counterL * (posR - sliceNum)) + (counterR * (sliceNum - posL))) / (posR - posL);
                    } else if(counterL >= 0) {
                        counter = counterL;
                    } else {
                        counter = counterR;
                    }
                }
            }
            allMaxs[i] = counter;
            counter = 0;
        }

        return allMaxs;

    }

    /**
     * Alternative Z search that matches images rather than profiles. Each study is reduced to a 2
     * mm projection image, and the best 2D translation is found by PSNR. It returns null when the
     * re-scored PSNR is below 1500, which is 15 dB in the hundredths used by compareMaxiSagittal.
     * The swap and the sign flip work as in the other Z search.
     */
    private AnatomicalComparisonOffsets compareAnatomyMainInZ(List<ImageSliceViewer> viewers, AnatomicRegionsV2 compareAnatomyMode, boolean comparisonWithReferenceImage) {
        final AnatomicalComparisonOffsets offsets = new AnatomicalComparisonOffsets();

        if(viewers != null && viewers.size() >= 2) {
            boolean firstAndSecondExchanged = false;
            dicomStudy ds1;
            dicomStudy ds2;
            ds1 = viewers.get(0).getDicomStudy();
            ds2 = viewers.get(1).getDicomStudy();

            final float studyLength1 = Math.abs(getZExtendOfStudy(ds1));
            final float studyLength2 = Math.abs(getZExtendOfStudy(ds2));
            if(studyLength1 < studyLength2) {
                // invert and swap
                final dicomStudy dsTemp = ds2;
                ds2 = ds1;
                ds1 = dsTemp;
                firstAndSecondExchanged = true;
            }
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("anatomical comparison V2 ==== ST1 = " + getSliceThickness(ds1) + "," + ds1.getNumberOfRealImages() + ", ST2 = " + getSliceThickness(ds2) + "," + ds2.getNumberOfRealImages() + " [" + ds1.getId() + " - " + ds2.getId() + "]");
            }

            int originalMm = 2;
            dicomImage maxiCoroDS1 = computeMaxiSagittal(ds1, originalMm);
            dicomImage maxiCoroDS2 = computeMaxiSagittal(ds2, originalMm);

            resultComparisonv3 res = getBestTranslation(maxiCoroDS1, maxiCoroDS2);
            final long resultPSNR = compareMaxiSagittal(maxiCoroDS1, maxiCoroDS2, res.getxValue(), res.getyValue(), false);
            if(resultPSNR < 1500) {
                return null;
            }
            // Projection rows are 2 mm apart, so a vertical translation of 15 rows gives a 30 mm
            // offset.
            int offset = res.getyValue() * originalMm;
            offsets.setZOffset(offset * (firstAndSecondExchanged ? -1 : 1));
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("offsetZv3=" + offset);
            }
        }
        return offsets;
    }

    /**
     * Exhaustive search for the translation with the highest compareMaxiSagittal score. Vertical
     * shifts keep at least 100 rows of overlap. Horizontal shifts stay within 20 columns either
     * side of centring the two widths. Steps come from properties and default to 1. A shift that
     * throws keeps Long.MIN_VALUE and is never kept. If nothing beats Integer.MIN_VALUE, (0, 0) is
     * returned, and on a tie the first best is kept.
     */
    public resultComparisonv3 getBestTranslation(dicomImage maxiCoroDS1, dicomImage maxiCoroDS2) {
        final int limitTranslationWidth = 20;
        final int minimumOverlapping = 100;
        int minX = 0;
        int minY = 0;
        long minValue = Integer.MAX_VALUE;
        long maxValue = Integer.MIN_VALUE;
        int middle = (maxiCoroDS1.getWidth() - maxiCoroDS2.getWidth()) / 2;
        boolean testValue = false;
        final int stepX = thisLorratecApplication.getIntProperty("anatomical.comparison.v2.stepX", 1);
        final int stepY = thisLorratecApplication.getIntProperty("anatomical.comparison.v2.stepY", 1);

        for (int y = -maxiCoroDS2.getHeight() + minimumOverlapping; y < (maxiCoroDS1.getHeight() - minimumOverlapping); y += stepY) {
            for (int x = middle - limitTranslationWidth; x < middle + limitTranslationWidth; x += stepX) {
                testValue = false;
                long value = Long.MIN_VALUE;
                try {
                    value = compareMaxiSagittal(maxiCoroDS1, maxiCoroDS2, x, y, testValue);
                } catch(final Exception exception) {
                    LOGGER.error("Problem while getting best translation", exception);
                }
                if(value > maxValue) {
                    minX = x;
                    minY = y;
                    maxValue = value;
                }
            }
        }
        return new resultComparisonv3(minX, minY);
    }

    /**
     * Scores di2 placed at (shiftx, shifty) inside di1. Pixel differences over the overlap are
     * squared and averaged over the overlap area. The mean is turned into PSNR in hundredths of a
     * decibel, with 5000 as the peak value.
     */
    public long compareMaxiSagittal(dicomImage di1, dicomImage di2, int shiftx, int shifty, boolean test) {
        dicomImage di = null;
        if(test) {
            di = DicomImageFactory.getInstance().getDicomImage(di1.getWidth(), di1.getHeight(), di1.getDepth());
        }
        long total = 0;
        long count = 0;

        final int offsetX = (di1.getWidth() - di2.getWidth()) / 2;
        final int widthDS1 = di1.getWidth();
        final int widthDS2 = di2.getWidth();
        final int minX = Math.max(0, shiftx);
        final int maxX = Math.min(di1.getWidth(), di2.getWidth() + shiftx);

        final int minY = Math.max(0, shifty);
        final int maxY = Math.min(di1.getHeight(), di2.getHeight() + shifty);

        int maxWidth = maxX - minX;
        int maxHeight = maxY - minY;

        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                int value = 0;
                try {
                    // A pixel read that throws leaves value 0 for that point and isn't counted,
                    // but its area still enters the mean below.
                    value = di1.getPixelRaster().getPixel(x, y) - di2.getPixelRaster().getPixel(x - shiftx, y - shifty);
                    count++;
                } catch(final Exception exception) {
                    LOGGER.error("Problem while comparing maxi sagittal", exception);
                }
                final int mse = value * value;
                if(test) {
                    di.getPixelRaster().setPixel(x, y, value);
                }
                total += mse;
            }
        }
        // With no compared pixels the method returns Integer.MAX_VALUE.
        if(count == 0) {
            return Integer.MAX_VALUE;
        }
        final long totalMSE = total / ((long) maxHeight * maxWidth);
        // Example: an MSE of 2500 gives (73.98 - 33.98) * 100 = 4000. An MSE of 0 makes the
        // logarithm negative infinity, and the cast then yields Long.MAX_VALUE.
        final long PSNR = (long) ((((20 * Math.log10(5000)) - (10 * Math.log10(totalMSE)))) * 100);

        // Test mode only: the difference image is marked with 16 bits stored and signed pixels,
        // contrast-adjusted and shown in a window. The calling thread then sleeps for 500 ms.
        if(test) {
            final dicomTLV w = new dicomTLV();

            // tag (0028,0101) Bits Stored
            w.createFromShort(2621697, (short) 16);
            di.getDicomHeader().addATLV(w);
            di.getPixelRaster().setSigned(true);
            di.getPixelRaster().computeMinMax(di.getDicomHeader());
            di.computeBitsStored();
            di.betterContrast();
            final ResultDisplayerFrame f = new ResultDisplayerFrame(di, di.getWidth(), di.getHeight());
            f.setVisible(true);
            try {
                Thread.sleep(500);
            } catch(final Exception exception) {
                LOGGER.error("Problem while sleeping", exception);
            }
        }
        return PSNR;
    }

    /**
     * Builds a projection image with one row per step millimetres along Z and one column per step
     * millimetres down each slice. Each pixel is the maximum raw value across the central 90% of
     * one slice row. That value is rescaled with the slope and shift of MPR image 1, offset by
     * 1024, floored to a multiple of 300 and set to 0 below 1500. At least two MPR images are
     * required.
     */
    public dicomImage computeMaxiSagittal(dicomStudy ds, int step) {
        dicomImage di = null;

        final List<dicomImage> data = Arrays.asList(ds.getMprDicomImages());
        float diffHeight = getZExtendOfStudy(ds);
        int nbslices = data.size();
        int numberOfSteps = (int) (Math.abs(diffHeight) / step);
        // pad is slices per output row, and row y reads slice round(y * pad), clamped to the last
        // slice. An extent shorter than step millimetres gives an image with no rows.
        float pad = Math.abs(data.size() / (float) numberOfSteps);
        final float pixelSpacingX = data.get(1).getPixelSpacingX();
        final float pixelSpacingY = data.get(1).getPixelSpacingY();
        final int realWidth = data.get(1).getWidth();
        final int width = (int) (pixelSpacingX * realWidth / step);
        final int realHeight = data.get(1).getHeight();
        final int height = (int) (pixelSpacingY * realHeight / step);
        final int analyseHeight = (int) (pixelSpacingX * realHeight / step);
        final int stepByY = (int) (step / pixelSpacingX);
        di = DicomImageFactory.getInstance().getDicomImage(height, numberOfSteps, data.get(1).getDepth());
        int stepGrey = 300;
        PixelRaster pixelset = di.getPixelRaster();
        PixelRaster currentone = null;
        int sliceNum = 0;
        int x = 0;
        int y = 0;
        int shift = data.get(1).getShift();
        final IAnatomicRegions margin = AnatomicRegionsV3.BONES;
        try {
            for (y = 0; y < numberOfSteps; y++) {
                sliceNum = Math.min(Math.round(y * pad), data.size() - 1);

                currentone = data.get(sliceNum).getPixelRaster();

                for (int yy = 0; yy < height; yy++) {
                    int temp = 0;
                    try {

                        // maximum intensity along the central 90% of the row
                        for (x = realWidth / 20; x < realWidth * 19 / 20; x++) {

                            // Column yy maps to raster row yy * step / pixelSpacingY, so with step
                            // 2 and spacing 0.5, column 10 reads row 40.
                            final int pix = currentone.getPixel(x, (int) (yy * step / pixelSpacingY));
                            temp = Math.max(temp, pix);
                        }
                    } catch(final Exception sum) {
                        // A failed read ends the scan of that row. The maximum found so far is
                        // kept and the error is logged.
                        LOGGER.error(sum.getMessage(), sum);
                    }
                    // Example: a rescaled value of 700 becomes 1724, is floored to 1500 and kept.
                    // A value of 400 becomes 1424, is floored to 1200 and cleared. Only values of
                    // 476 and above survive.
                    int houndsfield = (int) ((temp) * data.get(1).getSlope()) + shift + 1024;
                    int vv = ((houndsfield) / stepGrey) * stepGrey;
                    if(vv < 1500) {
                        vv = 0;
                    }
                    pixelset.setPixel(yy, y, vv);
                }
            }
        } catch(final Exception e) {
            // Any other failure is logged, and the partly filled image is still returned.
            LOGGER.error(e.getMessage(), e);
        }

        return di;

    }
}
